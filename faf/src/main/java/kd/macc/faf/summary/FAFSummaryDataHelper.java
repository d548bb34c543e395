package kd.macc.faf.summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.exec.AlgoXSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.enums.TimeTypeEnum;

/**
 * Summarises a scope's detail rows into the model's wide table, the way the sync does, and reports
 * the end to the shared cache under the request id.
 */
public class FAFSummaryDataHelper {

    private static final Log logger = LogFactory.getLog(FAFSummaryDataHelper.class);

    private final String requestId;
    private final FAFSummarySceneEnum scene;
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    public FAFSummaryDataHelper(String requestId, FAFSummarySceneEnum scene) {
        this.requestId = requestId;
        this.scene = scene;
    }

    /**
     * Deletes the scope's summary rows and runs one summary job per period (one for a date range),
     * then writes "summarySuccess" to the cache. Runs in the caller's thread, which holds the lock.
     */
    public void summary(FAFSummaryDataDTO dto, DLock lock) {
        logger.info("faf-summary: scene {}, request {}", scene, requestId);
        FAFExecuteDB rollback = new FAFDataSyncDTO(dto.getModel(), null, dto.getOrgIds(), dto.getPeriodIds(),
                dto.getTimeType(), dto.getStartDate(), dto.getEndDate()).getRollbackCollectExecuteDBs();
        if (rollback != null) {
            DB.execute(rollback.getDbRoute(), rollback.getSql(), rollback.getParams());
        }
        List<JobSession> sessions = createSessions(dto.getModel(), dto.getTimeType(), dto.getPeriodIds(), periodId -> {
            DataSyncParams params = DataSyncParams.of(dto.getTimeType(), Arrays.asList(dto.getOrgIds()),
                    periodId == null ? null : Collections.singleton(periodId), dto.getStartDate(), dto.getEndDate());
            params.setExecCalc(dto.isExecuteCalculate());
            params.getExts().put("dto", dto);
            return params;
        });
        for (JobSession session : sessions) {
            session.commit(2, TimeUnit.HOURS);
        }
        FAFDataSyncUtil.updateCacheMessage(cache, Long.valueOf(requestId), "summarySuccess");
    }

    /** One summary job per period (one with no period for a date range); null jobs are left out. */
    public static List<JobSession> createSessions(DynamicObject model, String timeType, Long[] periodIds,
                                                  Function<Long, DataSyncParams> paramsOfPeriod) {
        List<JobSession> sessions = new ArrayList<>();
        for (Long periodId : TimeTypeEnum.DATE.getCode().equals(timeType) ? new Long[]{null} : periodIds) {
            JobSession session = new AlgoXSummaryExecutor(model, paramsOfPeriod.apply(periodId)).exec();
            if (session != null) {
                sessions.add(session);
            }
        }
        return sessions;
    }
}
