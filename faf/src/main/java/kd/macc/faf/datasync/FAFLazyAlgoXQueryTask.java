/*
 * Runs one data sync for an analysis model while holding a distributed lock whose key comes from
 * the model's detail table. The lock is tried for one second. If it cannot be taken, or
 * DLockHelper.existsMOPLock reports a lock for the model id, the error text goes to the shared
 * cache under the sync task id and a KDBizException is thrown. Otherwise the lock is handed to
 * FAFDataSyncHelper, which extracts the data.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.util.AnalysisModelUtil;

public class FAFLazyAlgoXQueryTask implements Runnable {
    private static final Log logger = LogFactory.getLog(FAFLazyAlgoXQueryTask.class);
    private final Long syncTaskId;
    private final DistributeCache cache;
    private final DynamicObject analysisModel;
    private final DataExtractingDTO dataExtractingDTO;

    public FAFLazyAlgoXQueryTask(Long syncTaskId, DistributeCache cache, DynamicObject analysisModel, DataExtractingDTO dataExtractingDTO) {
        this.syncTaskId = syncTaskId;
        this.cache = cache;
        this.analysisModel = analysisModel;
        this.dataExtractingDTO = dataExtractingDTO;
    }

    @Override
    public void run() {
        FAFDataSyncHelper syncHelper = null;
        // The key is built from the model's tablenumber, so every task against the same detail
        // entity contends for one lock.
        String lockKey = DLockHelper.getMLockKey(AnalysisModelUtil.buildDetailEntityNumber(this.analysisModel.getString("tablenumber")));
        DLock dLock = DLock.create(lockKey);
        if (dLock.tryLock(1000L)) {
            // This check runs only after the lock is held, so the lock is released before throwing
            // and a refused run leaves nothing locked.
            if (DLockHelper.existsMOPLock(this.analysisModel.getLong("id"))) {
                // 释放锁
                dLock.unlock();
                logger.error("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask modelIdLockError, id:" + analysisModel.getLong("id"));
                FAFDataSyncUtil.updateCacheErrorMessage(this.cache, this.syncTaskId, ResManager.loadKDString("获取分析模型的分布式锁失败。", "FAFLazyAlgoXQueryTask_0", "macc-faf-business", new Object[0]));
                throw new KDBizException(new ErrorCode("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask", "FAFLazyAlgoXQueryTask TryLock error!"));
            }
            try {
                // The helper receives the lock. When syncData returns true this method does not
                // unlock, and the lock stays held after run() returns.
                syncHelper = new FAFDataSyncHelper(this.syncTaskId, this.cache, dLock);
                boolean executeJob = syncHelper.syncData(this.analysisModel, dataExtractingDTO);
                if (!executeJob) {
                    dLock.unlock();
                }
                logger.info("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask executeJob :" + executeJob);
            } catch (Exception e) {
                logger.error("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask error:" + e.getMessage(), e);
                // The exception is not rethrown, so the failure reaches the caller only through
                // the cache message keyed by syncTaskId.
                FAFDataSyncUtil.updateCacheErrorMessage(this.cache, this.syncTaskId, e.getMessage());
                // 任务退出前清理锁，避免造成锁泄漏
                dLock.unlock();
                // The helper is null only when its constructor threw, and then no delete runs.
                // Otherwise model rows for the requested orgs, periods, time type and date range
                // are deleted.
                if (syncHelper != null) {
                    FAFDataSyncDTO dto = new FAFDataSyncDTO(analysisModel, null, dataExtractingDTO.getOrgIds(), dataExtractingDTO.getPeriodIds(), dataExtractingDTO.getTimeType(), dataExtractingDTO.getStartDate(), dataExtractingDTO.getEndDate());
                    syncHelper.deleteModelData(dto);
                }
            }
        } else {
            FAFDataSyncUtil.updateCacheErrorMessage(this.cache, this.syncTaskId, ResManager.loadKDString("获取分析模型的分布式锁失败。", "FAFLazyAlgoXQueryTask_0", "macc-faf-business", new Object[0]));
            throw new KDBizException(new ErrorCode("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask", "FAFLazyAlgoXQueryTask TryLock error!"));
        }
    }
}
