package kd.macc.faf.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.task.impl.FAFDataEntityCreateTask;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.model.impl.IDataMapEntry;

public class FAFTableUtil {

    /**
     * Runs the table task of the model on the calling thread: Create_Table_Task builds the detail
     * table and, unless onlyDetailTable, the wide table. The entry holds the status and, on failure,
     * the reason; with throwOnFailure a failure is thrown instead.
     */
    @SuppressWarnings("unchecked")
    public static IDataMapEntry<FAFSyncLogStatusEnum, String> createOrDropTable(Long modelId, FAFWorkTaskTypeEnum taskType, String tableNumber,
                                                                               String tableName, Boolean onlyDetailTable, boolean throwOnFailure) {
        IDataMapEntry<FAFSyncLogStatusEnum, String> result;
        if (taskType != FAFWorkTaskTypeEnum.Create_Table_Task) {
            result = new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, String.format(
                    ResManager.loadKDString("不支持的任务类型：%s", "FAFTableUtil_0", "macc-faf-formplugin"), taskType));
        } else {
            FAFWorkTaskMeta meta = new FAFWorkTaskMeta(modelId, tableNumber, tableName, Boolean.TRUE.equals(onlyDetailTable));
            result = (IDataMapEntry<FAFSyncLogStatusEnum, String>) new FAFDataEntityCreateTask(meta).call();
        }
        if (throwOnFailure && (result == null || result.getKey() != FAFSyncLogStatusEnum.SUCCESS)) {
            throw new KDBizException(result == null ? "failure" : result.getValue());
        }
        return result;
    }
}
