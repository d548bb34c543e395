/*
 * Runs the calculation step of an analysis task as a group of sub-tasks, each passing one
 * RdbSQLInfo from the calculate iterator to the shared calculate handler and yielding a Long
 * count. When the iterator reports multiple SQL statements, the inherited parallel job runs, fed
 * by doGetNextSubTask pulling statements one at a time, and hasSubTask answers false once the
 * iterator is drained or the group is cancelled. Otherwise realTask takes a single statement and
 * executes it directly as sub-task 0. Results reaching processTaskResult are summed into
 * taskResult, which doTaskJob returns, and status goes to the FAFWorkTaskStatusConsumer singleton
 * before work starts.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.util.concurrent.Callable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.task.IDataAbstractParallelWorkTaskGroup;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;
import kd.macc.faf.handle.IFAFDataHandler;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.rdb.RdbSQLAbstractCalculateIterator;
import kd.macc.faf.rdb.RdbSQLInfo;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * <p>
 *     分析后台运行任务组，单SQL需处理运行内部SQL子任务的队列
 *     多SQL可直接并行任务
 * </p>
 *
 */
public class FAFCalculateWorkTaskGroup extends IDataAbstractParallelWorkTaskGroup<Long, Callable<Long>, IDataSimpleWorkTaskStatisticStatus> {

    private static final Log logger = LogFactory.getLog(FAFCalculateWorkTaskGroup.class);
    // 是否多SQL语句
    boolean multipleSQLQuery;
    // 计算迭代器
    RdbSQLAbstractCalculateIterator calculateIterator;
    // 计算处理器
    IFAFDataHandler<Long> calculateHandler;

    /**
     * The mode is read from the iterator once here, so it stays fixed for the life of the group;
     * taskResult starts at 0L so the sums in processTaskResult begin from zero.
     */
    protected FAFCalculateWorkTaskGroup(Serializable taskKey, Serializable version, IExceptionListener exceptionListener, RdbSQLAbstractCalculateIterator calculateIterator, IFAFDataHandler<Long> calculateHandler) {
        super(taskKey, version, exceptionListener);
        this.calculateIterator = calculateIterator;
        this.multipleSQLQuery = calculateIterator.isMultipleSQLQuery();
        this.calculateHandler = calculateHandler;
        this.taskResult = 0L;
    }

    /**
     * Same setup as the other constructor, but the parent receives no exception listener.
     */
    protected FAFCalculateWorkTaskGroup(Serializable taskKey, Serializable version, RdbSQLAbstractCalculateIterator calculateIterator, IFAFDataHandler<Long> calculateHandler) {
        super(taskKey, version, null);
        this.calculateIterator = calculateIterator;
        this.multipleSQLQuery = calculateIterator.isMultipleSQLQuery();
        this.calculateHandler = calculateHandler;
        this.taskResult = 0L;
    }

    @Override
    protected Long doTaskJob() {
        realTask();
        return this.taskResult;
    }

    void realTask() {
        String outputDynEntity = calculateIterator.getEntityNumber();
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Start Do Task Job: multipleSQLQuery=%s, outputDynEntity=%s", multipleSQLQuery, outputDynEntity));
        }
        // Publishes the group's status event before any SQL runs.
        updateTaskStatistics(0, 0, 0);

        if (multipleSQLQuery) {
            this.taskResult = super.doTaskJob();
        } else {
            // 单SQL迭代器内部只调用一次next
            initializeTaskJob();
            // If the iterator returns null here, the sub-task built from it returns 0 instead of
            // calling the handler.
            Callable<Long> singleQueryWorkTask = createOlapQuerySubTask("RdbInnerSingleQueryTask", calculateIterator.next());
            // Runs the lone sub-task at index 0 with FALSE in the last tuple slot, while sub-tasks
            // from doGetNextSubTask carry TRUE there.
            executeSubTask(0, new ThreeValueTuple<>(singleQueryWorkTask, Boolean.FALSE, Boolean.FALSE));
        }

        if (logger.isInfoEnabled()) {
            logger.info(String.format("Complete Do Task Job on [%sms]: multipleSQLQuery=%s, outputDynEntity=%s, taskResult=%s", getTaskExecutionTime(), multipleSQLQuery, outputDynEntity, this.taskResult));
        }
    }

    // 创建统一的计算任务
    protected Callable<Long> createOlapQuerySubTask(String taskTypeName, final RdbSQLInfo rdbSQLInfo) {
        // Each sub-task captures its own SQL info and the group's handler when it is created, and
        // reports failures to the group's subTaskExceptionListener.
        return new IDataAbstractWorkTask<Long>(taskTypeName, subTaskExceptionListener) {
            RdbSQLInfo _subTaskSqlInfo = rdbSQLInfo;
            IFAFDataHandler<Long> _subCalculateHandler = calculateHandler;

            @Override
            protected Long doTaskJob() {
                if (_subTaskSqlInfo == null)  {
                    return 0L;
                }
                return _subCalculateHandler.handle(_subTaskSqlInfo);
            }
        };
    }

    /**
     * 迭代查询
     */
    @Override
    protected ThreeValueTuple<Callable<Long>, Boolean, Boolean> doGetNextSubTask() {
        // A null from the iterator means no statements remain, and returning null here supplies no
        // further sub-task.
        RdbSQLInfo curRdbSQLInfo = calculateIterator.next();
        if (curRdbSQLInfo == null) {
            return null;
        }
        return new ThreeValueTuple<>(createOlapQuerySubTask("RDBInnerMultiQueryTask", curRdbSQLInfo), Boolean.FALSE, Boolean.TRUE);
    }

    @Override
    protected Long processTaskResult(int taskIndex, Callable<Long> task, Object taskResult) {
        // Null results count as zero, so sub-task results 5, null and 7 give a taskResult of 12.
        this.taskResult += taskResult != null ? (Long) taskResult : 0;
        return this.taskResult;
    }

    /**
     * 是否有下一个子任务，对于动态添加的任务组，在运行过程中任务组结束必须重写该方法
     */
    @Override
    public boolean hasSubTask() {
        // Single-SQL groups never offer further sub-tasks, because their one statement is run
        // directly in realTask; multi-SQL groups stop once the iterator has no next element or the
        // group is cancelled.
        return multipleSQLQuery && calculateIterator.hasNext() && !isCancelled();
    }

    /**
     * 更新取数任务运行情况到状态消费者
     */
    protected void updateTaskStatistics(final int fetchDataCnt, final int processDataCnt, final int skipErrorDataCnt) {
        IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent = this.getWorkTaskStatusEvent();
        try {
            // An interrupt while pushing the status event is rethrown as a KDBizException with a
            // localized message.
            getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
        } catch (InterruptedException e) {
            throw new KDBizException(
                    e,
                    new ErrorCode("updateTaskStatistics", ResManager.loadKDString("更新取数任务条数失败", "FAFCalculateWorkTaskGroup_0", "macc-faf-common", new Object[0])),
                    new Object[0]);
        }
    }

    @Override
    protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
        // Every group of this type reports to the same singleton consumer.
        return FAFWorkTaskStatusConsumer.getInstance();
    }
}
