package kd.macc.faf.helper;

import kd.bos.dlock.DLock;

/**
 * Keys of the model locks: a model-wide lock (by detail entity) and model/org/period locks.
 */
public class DLockHelper {

    private static final String M_PREFIX = "faf/model/";
    private static final String MOP_PREFIX = "faf/mop/";

    public static String getMLockKey(String detailEntityNumber) {
        return M_PREFIX + detailEntityNumber;
    }

    public static String getMOPLockKey(Long modelId, Long orgId, Long periodId) {
        return MOP_PREFIX + modelId + "/" + orgId + "/" + periodId;
    }

    public static boolean existsMLock(String detailEntityNumber) {
        return DLock.isLocked(getMLockKey(detailEntityNumber));
    }

    /** True when any model/org/period lock of the model is held. */
    public static boolean existsMOPLock(Long modelId) {
        return DLock.isAnyLocked(MOP_PREFIX + modelId + "/");
    }
}
