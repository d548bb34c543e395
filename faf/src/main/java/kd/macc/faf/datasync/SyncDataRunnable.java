/*
 * Runs one data synchronisation pass for an analysis model while holding a distributed lock. It
 * deletes the previous data for the scope, runs one AlgoX extraction job per schema, then runs one
 * summary job. Progress goes to a task-instance service and the outcome goes to a
 * SyncDataCallBack. The scope is a single org and period when both are set, and otherwise the
 * ranges in the DataExtractingDTO. Extraction jobs are committed asynchronously with at most seven
 * in flight, and run() waits for all of them before summarising. A failed job stops further
 * submissions and the summary.
 */
package kd.macc.faf.datasync;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.bservice.check.DataCheckRuleExecParams;
import kd.macc.faf.bservice.check.DataCheckRuleExecutor;
import kd.macc.faf.bservice.check.DataCheckRunModeEnum;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.exec.AlgoXSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.mservice.SubTask;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskExecTypeEnum;

/**
 * <p>sync data runnable.
 *
 */
public class SyncDataRunnable implements Runnable {
    private final static Log logger = LogFactory.getLog(SyncDataRunnable.class);
    private static final int MAX_THREAD = 7;
    /**
     * Shared cache into which onFailMessage writes the final error text, keyed by requestId.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * Seven permits cap how many extraction jobs run at once, and the queue is fair. Each
     * committed job holds one permit until its callback returns it. The final acquire(MAX_THREAD) in
     * run() then takes all seven, which makes it a barrier.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);
    /**
     * Identifies this pass; it keys the cached error message and is sent with every registered
     * subtask.
     */
    private final Long requestId;
    private final DataSyncModel model;
    /**
     * Holds one subtask per schema in schema order, filled by registerTask; run() walks it in that
     * order.
     */
    private final Queue<SubTask> syncTaskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Last subtask, registered with index taskCount; exeSummary reports into it.
     */
    private SubTask summaryTask;
    /**
     * Volatile because AlgoX callback threads set it while the run() thread reads it, both after
     * each acquire and in exeSummary.
     */
    private volatile boolean haveFailSyncTask;
    /**
     * Created by lock() in either lock mode and closed by unlock(); several exit paths reach
     * unlock().
     */
    private DLock dLock;
    /**
     * When org and period are both non-null the pass runs in period mode; otherwise lock, scope
     * and summary parameters come from dataExtDTO.
     */
    private Long org;
    private Long period;
    private SyncDataCallBack callBack;
    /**
     * Set once any schema yields a committed job; if it stays false, the summary job is skipped
     * and reported as succeeded.
     */
    private boolean haveSyncDataJob = false;
    /**
     * Stays 0 until registerTask runs; it is then sent as subTaskCount on every status update.
     */
    private int taskCount = 0;
    private DynamicObject[] schemaDynamics;
    private DataExtractingDTO dataExtDTO;

    public SyncDataRunnable(DataSyncModel model, Long requestId) {
        this.model = model;
        this.requestId = requestId;
    }

    public void setSchemaDynamics(DynamicObject[] schemaDynamics) {
        this.schemaDynamics = schemaDynamics;
    }

    /**
     * A no-op once tasks exist or when no schemas were set, so it is safe to call again from
     * run(). For three schemas, taskCount becomes 4. The schemas are pushed with indexes 1 to 3
     * and become SubTasks 0 to 2, and the summary is pushed with index 4.
     */
    public void registerTask() {
        if (taskCount > 0 || null == schemaDynamics) {
            return;
        }
        //注册子任务
        taskCount = schemaDynamics.length + 1;
        for (int i = 0; i < schemaDynamics.length; i++) {
            DynamicObject schema = schemaDynamics[i];
            String taskname = String.format(ResManager.loadKDString("数据获取-%s",
                    "SyncDataRunnable_0", "macc-faf-business"), schema.getString("name"));
            String pushSubTask = pushSubTask(i + 1, taskname);
            SubTask task = new SubTask(i, pushSubTask);
            task.setData(schema);
            syncTaskQueue.add(task);
        }
        // 增加一个汇总子任务，用于执行汇总规则
        String pushSubTask = pushSubTask(
                taskCount, ResManager.loadKDString("汇总计算", "SyncDataRunnable_1", "macc-faf-business"));
        summaryTask = new SubTask(taskCount, pushSubTask);
    }

    public void setOrg(final Long org) {
        this.org = org;
    }

    public void setPeriod(final Long period) {
        this.period = period;
    }

    /**
     * Every success and failure path ends here, so setCallBack must be called before run() or
     * those paths throw KDBizException.
     */
    public SyncDataCallBack getCallBack() {
        if (this.callBack == null) {
            throw new KDBizException("call back not is null.");
        }
        return this.callBack;
    }

    public void setCallBack(SyncDataCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void run() {
        // When locking fails, no schema subtasks are registered. taskCount is forced to 1, and a
        // single lock subtask is pushed and immediately marked failed.
        if (!lock()) {
            String comment = ResManager.
                    loadKDString("获取分析模型的分布式锁失败", "SyncDataRunnable_9", "macc-faf-business");
            taskCount = 1; //获取分布式锁失败，更新子任务
            String subtaskInfo = pushSubTask(taskCount,
                    ResManager.loadKDString("获取分布式锁", "SyncDataRunnable_11", "macc-faf-business"));
            SubTask subTask = new SubTask(taskCount, subtaskInfo);
            onFailMessage(subTask, comment, null);
            return;
        }
        // Registration happens only after the lock is held, so a rejected pass leaves just the
        // lock subtask.
        registerTask();
        // 获取数据
        SubTask tempPushSubTask = null;
        try {
            // Old data for the scope is removed before extraction, so a rerun replaces earlier
            // results rather than adding to them.
            deleteModelData();
            for (SubTask subTask : syncTaskQueue) {
                DynamicObject schema = (DynamicObject) subTask.getData();
                tempPushSubTask = subTask;

                // Each schema gets a fresh executor; in period mode it also gets a fresh DTO.
                AlgoXExecutor executor = new AlgoXExecutor(model.getDynamic(), getDataExtractingDTO());
                executor.exec(schema);
                // When no job was committed there is no matching data. The subtask is closed as
                // succeeded right away and no semaphore permit is taken.
                if (!executor.isCommit()) {
                    releaseSubTask(subTask,
                            SubTaskStatusEnum.SUCCEED,
                            ResManager.loadKDString("没有满足条件的数据", "SyncDataRunnable_2",
                                    "macc-faf-business"));
                    getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);
                    continue;
                }

                JobSession jobSession = executor.getSession();
                haveSyncDataJob = true;
                // Blocks while seven jobs are in flight, until a callback returns a permit.
                semaphore.acquire();
                // Checked after the wait, so a failure reported while this thread was blocked
                // stops new submissions. The failing callback has already released the lock
                // through onFailMessage.
                if (haveFailSyncTask) {
                    return;
                }
                // asyncCommit returns the job id, which commitSubTask records while moving the
                // subtask to PROCESSING. Each job has a two-hour limit.
                commitSubTask(subTask, jobSession.asyncCommit(2, TimeUnit.HOURS, new AlgoXCallBack() {
                    @Override
                    public void onFinished() {
                        // The finally block returns the permit even if the status update or
                        // callback throws; otherwise the final acquire(MAX_THREAD) would never
                        // complete.
                        try {
                            releaseSubTask(subTask,
                                    SubTaskStatusEnum.SUCCEED,
                                    "");
                            getCallBack().syncFinished(
                                    (DynamicObject) subTask.getData(), org, period);
                        } finally {
                            semaphore.release();
                        }
                    }

                    @Override
                    public void onFailed(final Exception e) {
                        try {
                            // Set before reporting so that the run() loop and exeSummary see the
                            // failure as early as possible.
                            haveFailSyncTask = true; // 标记为同步数据失败
                            onFailMessage(subTask, ResManager.loadKDString("执行取数任务失败",
                                    "SyncDataRunnable_3", "macc-faf-business"), e);
                        } finally {
                            semaphore.release();
                        }
                    }
                }));
            }
            // Returns only when every in-flight job has given its permit back. If no job was
            // committed, all seven permits are free and it returns at once.
            semaphore.acquire(MAX_THREAD);
        } catch (Exception e) {
            // 3.1 记录执行日志，修改获取状态为失败
            onFailMessage(tempPushSubTask,
                    ResManager.loadKDString("创建取数任务失败",
                            "SyncDataRunnable_4", "macc-faf-business"), e);
            return;
        }

        // Reached only after all extraction jobs have ended, so the summary reads complete data.
        try {
            // 4.获取汇总方案，执行汇总
            exeSummary();
        } catch (Exception e) {
            onFailMessage(summaryTask,
                    ResManager.loadKDString("创建汇总任务失败",
                            "SyncDataRunnable_5", "macc-faf-business"), e);
        }
    }

    /**
     * Decides among three outcomes: skip after a failed extraction, immediate success when nothing
     * was extracted, or an async summary job.
     */
    private void exeSummary() {
        // The summary subtask keeps its registered status here; the failure was already reported
        // by the failing job.
        if (haveFailSyncTask) {
            //如果执行汇总前发现有同步数据失败的任务，则不再执行汇总
            unlock();
            return;
        }

        // 没有取数任务时，直接返回汇总任务成功
        if (!haveSyncDataJob) {
            unlock();
            releaseSubTask(summaryTask, SubTaskStatusEnum.SUCCEED,
                    ResManager.loadKDString("没有满足条件的数据", "SyncDataRunnable_2", "macc-faf-business"));
            getCallBack().sumFinished(org, period);
            return;
        }

        // 4.2 创建作业
        AlgoXSummaryExecutor executor = new AlgoXSummaryExecutor(model.getDynamic(), getDataSyncParams());
        JobSession jobSession = executor.exec();
        // A null session means no summary job could be built; onFailMessage marks it failed and
        // releases the lock.
        if (jobSession == null) {
            onFailMessage(summaryTask, ResManager.
                            loadKDString("创建汇总任务失败", "SyncDataRunnable_5", "macc-faf-business"),
                    null);
            return;
        }

        // 4.3 提交作业
        commitSubTask(summaryTask, jobSession.asyncCommit(2, TimeUnit.HOURS, new AlgoXCallBack() {
            @Override
            public void onFinished() {
                unlock();
                releaseSubTask(summaryTask,
                        SubTaskStatusEnum.SUCCEED,
                        "");
                executeCheck();
                getCallBack().sumFinished(org, period);
            }

            @Override
            public void onFailed(final Exception e) {
                onFailMessage(summaryTask, ResManager.
                                loadKDString("执行汇总任务失败",
                                        "SyncDataRunnable_8", "macc-faf-business"),
                        e);
            }
        }));
    }

    /**
     * Runs up to two rollback statements, one for detail data and one for collected data, each on
     * its own DB route; a null statement is skipped.
     */
    private void deleteModelData() {
        FAFDataSyncDTO dto = getFAFDataSyncDTO();
        FAFExecuteDB executeDB = dto.getRollbackExcuteDBs();
        FAFExecuteDB collectExecuteDBs = dto.getRollbackCollectExecuteDBs();
        if (executeDB != null) {
            DB.execute(executeDB.getDbRoute(), executeDB.getSql(), executeDB.getParams());
        }
        if (collectExecuteDBs != null) {
            DB.execute(collectExecuteDBs.getDbRoute(), collectExecuteDBs.getSql(), collectExecuteDBs.getParams());
        }
    }

    private FAFDataSyncDTO getFAFDataSyncDTO() {
        // A period-mode unit covers exactly one org and one period with PERIOD time type. Otherwise
        // (a date range) the scope comes from the extraction DTO.
        if (null != org && null != period) {
            return new FAFDataSyncDTO(model.getDynamic(), null,
                    new Object[]{org}, new Object[]{period}, TimeTypeEnum.PERIOD.getCode(), null, null);
        }
        return new FAFDataSyncDTO(model.getDynamic(), null,
                dataExtDTO.getOrgIds(), dataExtDTO.getPeriodIds(), dataExtDTO.getTimeType(),
                dataExtDTO.getStartDate(), dataExtDTO.getEndDate());
    }

    /**
     * In range mode it returns the shared DTO from setDataExtractingDTO, so that setter must be
     * called before run().
     */
    private DataExtractingDTO getDataExtractingDTO() {
        // Built fresh on each call for a period-mode unit, so each schema executor gets its own
        // DTO.
        if (null != org && null != period) {
            return new DataExtractingDTO(Collections.singleton(org),
                    TimeTypeEnum.PERIOD.getCode(), null, null,
                    model.getPeriodField().getString("dimensionsource.number"),
                    Collections.singleton(period), model.getOrgNumber(), model.getPeriodNumber());
        }
        return this.dataExtDTO;
    }

    public void setDataExtractingDTO(DataExtractingDTO dataExtDTO) {
        this.dataExtDTO = dataExtDTO;
    }

    /**
     * Mirrors getFAFDataSyncDTO's scope choice. Period mode adds the single org and period, and
     * range mode copies types, id sets and dates from dataExtDTO.
     */
    private DataSyncParams getDataSyncParams() {
        DataSyncParams params = new DataSyncParams();
        if (null != org && null != period) {
            params.getOrgIdSet().add(this.org);
            params.getPeriodIdSet().add(this.period);
            params.setTimeType(TimeTypeEnum.PERIOD.getCode());
        } else {
            params.setTimeType(dataExtDTO.getTimeType());
            params.setOrgIdSet(dataExtDTO.getOrgIdSet());
            params.setPeriodIdSet(dataExtDTO.getPeriodIdSet());
            params.setStartDate(dataExtDTO.getStartDate());
            params.setEndDate(dataExtDTO.getEndDate());
        }
        return params;
    }

    /**
     * Every subtask helper and executeCheck depends on this flag. dataExtDTO must therefore be set
     * even in period mode, because pushSubTask calls this method.
     */
    private boolean isRegisterTask() {
        return dataExtDTO.isRegisterTask();
    }

    /**
     * The two modes exclude each other. Period mode takes the per model, org and period lock and
     * then checks that no model-wide lock exists. Model mode takes the model-wide lock and then
     * checks that no per-period lock exists for the model. If the other lock is present, its own
     * lock is released and false is returned.
     */
    private boolean lock() {
        if (null != org && null != period) {
            String mopLockKey = DLockHelper.getMOPLockKey((Long) model.getPkValue(), org, period);
            dLock = DLock.create(mopLockKey);
            if (dLock.tryLock(1000L)) {
                if (!DLockHelper.existsMLock(model.getEntitynumber_d())) {
                    return true;
                } else {
                    dLock.unlock();
                    logger.info(
                            "faf-sync-data: runnable lock fail, model number:{},org:{},peirod:{}",
                            model.getNumber(), org, period);
                }
            }
        } else {
            String lockKey = DLockHelper.getMLockKey(model.getEntitynumber_d());
            dLock = DLock.create(lockKey);
            if (dLock.tryLock(1000L)) {
                if (!DLockHelper.existsMOPLock((Long) model.getPkValue())) {
                    return true;
                } else {
                    dLock.unlock();
                    logger.info("faf-sync-data: runnable lock fail, model number: {}",
                            model.getNumber());
                }
            }
        }

        return false;
    }

    /**
     * Closes whichever lock lock() created; dLock is null only if lock() never ran.
     */
    private void unlock() {
        if (dLock != null) {
            dLock.close();
        }
    }

    /**
     * Builds the text from the base message plus the exception detail. The cause's message
     * replaces the exception's own, and a temp_file_limit message becomes the localised disk-space
     * hint. A KDException cause then overrides that hint, which is why the check comes last. For
     * example, base "X" with a KDException cause "Y" gives "X：Y。".
     */
    private void onFailMessage(SubTask subTask, String message, Exception e) {
        unlock();
        StringBuilder sb = new StringBuilder(message);
        if (e != null) {
            logger.error("faf-sync-data: onFailMessage", e);
            String errMessage = e.getMessage();

            Throwable cause = e.getCause();
            if (cause != null) {
                errMessage = e.getCause().getMessage();
            }
            if (errMessage != null && errMessage.contains("temp_file_limit")) {
                errMessage = ResManager.
                        loadKDString("获取的数据量超出磁盘空间，请修改取数条件重新取数或联系系统管理员",
                                "SyncDataRunnable_10", "macc-faf-business");
            }

            if (e.getCause() instanceof KDException) {
                errMessage = e.getCause().getMessage();
            }
            sb.append("：").append(errMessage);
        }
        sb.append("。");
        String collectMessage = sb.toString();

        // The subtask is marked FAILED before the cache and callback are updated; releaseSubTask
        // does nothing for a null subtask.
        releaseSubTask(subTask,
                SubTaskStatusEnum.FAILED,
                collectMessage);

        // 记录执行日志，修改获取状态
        FAFDataSyncUtil.updateCacheErrorMessage(cache, this.requestId, collectMessage);
        getCallBack().onFail(this.org, this.period, collectMessage);
    }

    /**
     * Never throws. It returns an empty string when registration is off, the service's data on
     * success, and null on failure or exception. That value becomes the SubTask's taskInfo.
     */
    private String pushSubTask(int subTaskIndex, String subtaskname) {
        if (!isRegisterTask()) {
            return "";
        }
        try {
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskIndex", subTaskIndex);
            params.put("subTaskCount", taskCount);
            params.put("requestId", this.requestId);
            params.put("orgId", this.org);
            params.put("periodId", this.period);
            params.put("subTaskName", subtaskname);
            params.put("taskExecType", dataExtDTO.getTaskExecType());
            params.put("subTaskStatus", SubTaskStatusEnum.TODO.getCode());

            GenericServiceResult<String> result = TaskInstServiceHelper.update(params);
            if (result.getSuccess()) {
                return result.getData();
            }
            if (logger.isInfoEnabled()) {
                logger.info("faf-sync-data:pushSubTask fail: {} ", result.getMessage());
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:pushSubTask Exception:", ex);
        }
        return null;
    }


    /**
     * Parses taskInfo as JSON to get taskId and subTaskId, then moves the subtask to PROCESSING
     * with the job id. Failures are only logged, so the job proceeds regardless.
     */
    private void commitSubTask(SubTask pushSubTask, String jobId) {
        if (!isRegisterTask()) {
            return;
        }
        try {
            Map<String, Object> object = (Map<String, Object>)
                    SerializationUtils.fromJsonString(pushSubTask.getTaskInfo(), Map.class);
            TaskInstParams params = new TaskInstParams();
            params.put("taskId", object.get("taskId"));
            params.put("subTaskId", object.get("subTaskId"));
            params.put("subTaskCount", taskCount);
            params.put("jobId", jobId);
            params.put("subTaskStatus", SubTaskStatusEnum.PROCESSING.getCode());

            GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
            if (!result.getSuccess()) {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:commitSubTask fail:{}", result.getMessage());
                }
            } else {
                Object data = result.getData();
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:commitSubTask success: {}", data);
                }
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:commitSubTask Exception:", ex);
        }
    }

    /**
     * Writes the final status and comment using the ids from taskInfo. Service errors and parse
     * errors are logged and never reach the caller, so the reporting paths continue.
     */
    private void releaseSubTask(SubTask subTask,
                                SubTaskStatusEnum subTaskStatus,
                                String subTaskComment) {
        if (!isRegisterTask()) {
            return;
        }
        try {
            if (subTask == null) {
                return;
            }
            Map<String, Object> object = (Map<String, Object>)
                    SerializationUtils.fromJsonString(subTask.getTaskInfo(), Map.class);

            TaskInstParams params = new TaskInstParams();
            params.put("taskId", object.get("taskId"));
            params.put("subTaskId", object.get("subTaskId"));
            params.put("subTaskCount", taskCount);
            params.put("subTaskStatus", subTaskStatus.getCode());
            params.put("subTaskComment", subTaskComment);

            GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
            if (!result.getSuccess()) {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:releaseSubTask fail: {}", result.getMessage());
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:releaseSubTask success: {}", result.getData());
                }
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:releaseSubTask Exception:", ex);
        }
    }

    /**
     * Runs the data-check rules only when tasks are registered. A non-"success" code is logged and
     * exceptions are swallowed, so the summary callback still fires afterwards.
     */
    public void executeCheck() {
        try {
            if (isRegisterTask()) {
                DataCheckRuleExecParams params = getDataCheckRuleExecParams();
                DataCheckRuleExecutor executor = DataCheckRuleExecutor.create(params);
                ErrorCode exec = executor.execute();
                if (!"success".equals(exec.getCode())) {
                    if (logger.isInfoEnabled()) {
                        logger.info("executeCheck fail: {}", exec.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("executeCheck:", ex);
        }
    }

    /**
     * Runs in AUTO_END_SYNC_DATA mode over the single org and period fields. Messages are sent
     * only when the execution type is MANUAL.
     */
    private DataCheckRuleExecParams getDataCheckRuleExecParams() {
        DataCheckRuleExecParams params = new DataCheckRuleExecParams();
        params.setBatchNo(dataExtDTO.getBatchNo());
        params.setModelPkvalue((Long) model.getPkValue());
        params.setOrgList(Collections.singletonList(this.org));
        params.setPeriodList(Collections.singletonList(this.period));
        params.setRunmode(DataCheckRunModeEnum.AUTO_END_SYNC_DATA.getCode());
        params.setSendMessage(
                TaskExecTypeEnum.MANUAL.getCode().equals(dataExtDTO.getTaskExecType()));

        return params;
    }
}
