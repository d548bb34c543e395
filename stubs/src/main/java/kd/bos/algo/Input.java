// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {

    RowMeta getRowMeta();

    DataSet read();
}
