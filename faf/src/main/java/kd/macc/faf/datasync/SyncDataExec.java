/*
 * A sync step that is first validated and then run. Each stage reports through an ErrorCode.
 */
package kd.macc.faf.datasync;

import kd.bos.exception.ErrorCode;

public interface SyncDataExec {

    ErrorCode valid();

    ErrorCode sync();
}
