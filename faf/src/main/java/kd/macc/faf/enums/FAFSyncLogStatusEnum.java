/*
 * Outcome of a sync log entry: success or failure.
 */
package kd.macc.faf.enums;

public enum FAFSyncLogStatusEnum {

    SUCCESS,
    FAILURE
}
