package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;

/** Hears how one org/period unit of a sync ends. */
public interface SyncDataCallBack {

    void sumFinished(Long org, Long period);

    void onFail(Long org, Long period, String message);

    default void syncFinished(DynamicObject schema, Long org, Long period) {
    }
}
