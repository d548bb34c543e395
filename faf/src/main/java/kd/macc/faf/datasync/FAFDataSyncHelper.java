/*
 * Runs a whole-model extraction in stages. It checks for enabled schemes, records the deletion
 * scope in the scope field, and clears that scope. It then builds one job session per scheme and
 * commits the sessions one at a time through AlgoX callbacks. After the last one it builds and
 * chains the summary sessions in the same way. The scope field is shared with fail, which reuses
 * it to delete partial data. syncData sets scope before the first commit, so fail can never see it
 * unset.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.impl.EntitySyncSchema;
import kd.macc.faf.datasync.task.FAFStandardEntityProcessTask;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.summary.FAFSummaryDataHelper;

/**
 * 整个模型的取数：先删除范围内的模型数据，再依次执行各启用取数方案的作业、汇总作业；
 * 进度与结果写入缓存（任务 id），结束或失败时释放模型锁，失败时删除范围内已取的数据。
 */
public class FAFDataSyncHelper {

    private static final Log logger = LogFactory.getLog(FAFDataSyncHelper.class);

    private final Long syncTaskId;
    private final DistributeCache cache;
    private final DLock lock;
    /**
     * Set once per syncData call, before any session is committed. fail depends on it to roll back
     * the same range.
     */
    private FAFDataSyncDTO scope;

    public FAFDataSyncHelper(Long syncTaskId, DistributeCache cache, DLock lock) {
        this.syncTaskId = syncTaskId;
        this.cache = cache;
        this.lock = lock;
    }

    /**
     * 返回 true 表示作业已异步提交，由本类释放锁；返回 false 表示没有可执行的取数方案。
     */
    public boolean syncData(DynamicObject model, DataExtractingDTO dto) {
        // Only schemes of this model whose enable flag matches the enabled code are considered.
        // Only ids are read here.
        QFilter filter = new QFilter("analysismodel", "=", model.getPkValue()).and("enable", "=", EnableStatusEnum.enable.getCodeString());
        DynamicObjectCollection schemes = QueryServiceHelper.query("pa_syncdataschema", "id", filter.toArray());
        // With no scheme nothing is deleted or built, so existing model data stays as it was.
        if (schemes.isEmpty()) {
            FAFDataSyncUtil.updateCacheErrorMessage(cache, syncTaskId,
                    ResManager.loadKDString("未配置取数方案。", "FAFDataSyncHelper_0", "macc-faf-business"));
            return false;
        }
        // This scope carries no scheme. Its rollback statements are used for the delete below and
        // again in fail.
        scope = new FAFDataSyncDTO(model, null, dto.getOrgIds(), dto.getPeriodIds(), dto.getTimeType(),
                dto.getStartDate(), dto.getEndDate());
        // The delete runs before any session is built, so the jobs write into a range that has
        // just been emptied.
        deleteModelData(scope);
        // One DataSyncModel is shared by every non-balance schema built in the loop.
        DataSyncModel syncModel = new DataSyncModel(model);
        List<JobSession> sessions = new ArrayList<>(schemes.size());
        for (DynamicObject row : schemes) {
            // The query returned ids only, so each scheme is loaded in full to reach its data
            // source and map entries.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(row.get("id"), "pa_syncdataschema");
            // 余额表按余额取数规则（账簿类型、科目表）建作业，模型不能取余额时不执行
            if (DataSourceTypeEnum.GLBALANCE == DataSourceTypeEnum.getEnum(scheme.getString("datasource.datasource_type"))) {
                // Each balance scheme gets its own executor and session. When exec returns false,
                // no session is added and the scheme is skipped.
                AlgoXExecutor executor = new AlgoXExecutor(model, dto);
                if (executor.exec(scheme)) {
                    sessions.add(executor.getSession());
                }
                continue;
            }
            FAFDataSyncDTO syncDTO = new FAFDataSyncDTO(model, scheme, dto.getOrgIds(), dto.getPeriodIds(),
                    dto.getTimeType(), dto.getStartDate(), dto.getEndDate());
            EntitySyncSchema schema = new EntitySyncSchema(scheme, syncModel,
                    new EntityDataSource(scheme.getDynamicObject("datasource")));
            // Every other source type gets a session from FAFStandardEntityProcessTask, keyed by
            // the data source type of this scheme's DTO.
            sessions.add(FAFStandardEntityProcessTask.createSession(syncDTO.getDataSourceType(), syncDTO, schema));
        }
        // Sessions start at index 0 with progress reporting on. The summary runs only after every
        // extraction session has finished.
        commit(sessions, 0, true, () -> summary(model, dto));
        // true comes back while the jobs are still running. From here on, this class is
        // responsible for releasing the lock.
        return true;
    }

    /** 依次提交作业，前一个完成后提交下一个，全部完成后执行 next。 */
    private void commit(List<JobSession> sessions, int index, boolean progress, Runnable next) {
        // Past the last session the continuation runs. With an empty list, next runs at once on
        // the calling thread.
        if (index >= sessions.size()) {
            next.run();
            return;
        }
        // Each session gets a two-hour limit. The next one is submitted only from this callback,
        // so sessions never overlap.
        sessions.get(index).asyncCommit(2, TimeUnit.HOURS, new AlgoXCallBack() {
            @Override
            public void onFinished() {
                try {
                    // Progress tops out at 90 so the rest is left for the summary. For example,
                    // with 3 sessions the values are 30.0, 60.0 and 90.0.
                    if (progress) {
                        FAFDataSyncUtil.updateCacheMessage(cache, syncTaskId,
                                String.valueOf(90f * (index + 1) / sessions.size()));
                    }
                    // The recursive call is inside the try, so an error while submitting the next
                    // session also goes to fail.
                    commit(sessions, index + 1, progress, next);
                } catch (Exception e) {
                    fail(e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                // A failed session ends the chain, and later sessions are never committed.
                fail(e);
            }
        });
    }

    /** 汇总范围内的明细：按期间逐个汇总，日期区间一次汇总。 */
    private void summary(DynamicObject model, DataExtractingDTO dto) {
        // The value "true" marks the end of the extraction stage before the summary sessions are
        // built.
        FAFDataSyncUtil.updateCacheMessage(cache, syncTaskId, "true");
        // Each period maps to parameters holding just that period. A null period, as in a
        // date-range run, gives an empty period set, and the start and end dates carry the scope.
        List<JobSession> sessions = FAFSummaryDataHelper.createSessions(model, dto.getTimeType(), dto.getPeriodIds(),
                period -> DataSyncParams.of(dto.getTimeType(), dto.getOrgIdSet(),
                        period == null ? null : Collections.singleton(period), dto.getStartDate(), dto.getEndDate()));
        // Progress is off for the summary. Success writes summarySuccess and releases the lock.
        commit(sessions, 0, false, () -> {
            FAFDataSyncUtil.updateCacheMessage(cache, syncTaskId, "summarySuccess");
            lock.unlock();
        });
    }

    private void fail(Exception e) {
        logger.error("faf-sync-data: FAFDataSyncHelper fail", e);
        // The finally block releases the lock even when the cache write or the rollback delete
        // throws.
        try {
            FAFDataSyncUtil.updateCacheErrorMessage(cache, syncTaskId, e.getMessage());
            deleteModelData(scope);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs the scope's two rollback statements in turn, each on its own route, and skips any that
     * the scope returns as null.
     */
    public void deleteModelData(FAFDataSyncDTO scope) {
        FAFExecuteDB executeDB = scope.getRollbackExcuteDBs();
        FAFExecuteDB collectExecuteDB = scope.getRollbackCollectExecuteDBs();
        if (executeDB != null) {
            DB.execute(executeDB.getDbRoute(), executeDB.getSql(), executeDB.getParams());
        }
        if (collectExecuteDB != null) {
            DB.execute(collectExecuteDB.getDbRoute(), collectExecuteDB.getSql(), collectExecuteDB.getParams());
        }
    }
}
