/*
 * Exposes task registration, status update, query, existence check, cancel, retry and manual fail.
 * Register, update and query run through the matching TaskManagementProcessor. Cancel, retry and
 * manual fail first run a query, then rewrite execstatus on the loaded tasks in changeStatus and
 * save them. Every result is re-wrapped by copyResult, which copies success, code and message but
 * not data. Each method therefore sets data itself: text for register and update, an array for
 * query, "true" or "false" for isExist, and a count for status changes.
 */
package kd.macc.faf.mservice.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.exec.processor.manage.QueryTaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.RegisterTaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.UpdateTaskManagementProcessor;
import kd.macc.faf.management.helper.TaskManagementDataHelper;
import kd.macc.faf.mservice.TaskManagementService;

/**
 * 任务管理服务实现（macc.faf.TaskManagementService）
 */
public class TaskManagementServiceImpl implements TaskManagementService {

    private static final Log logger = LogFactory.getLog(TaskManagementServiceImpl.class);

    @Override
    public GenericServiceResult<String> registerTask(String requestParamsJson) {
        return toStringResult(new RegisterTaskManagementProcessor().process(requestParamsJson));
    }

    /**
     * Creating a sub-task answers the JSON {"taskId":…,"subTaskId":…} as data.
     */
    @Override
    public GenericServiceResult<String> updateTaskStatus(String requestParamsJson) {
        return toStringResult(new UpdateTaskManagementProcessor().process(requestParamsJson));
    }

    /**
     * Only the task ids go into the query, and every status qualifies, so tasks that have already
     * failed are written again with a new end time. Null or empty ids add no id criterion. No log
     * text is passed, so loginfo keeps its value.
     */
    @Override
    public GenericServiceResult<String> manualFail(List<Long> taskIds) {
        QueryTaskParam queryTaskParam = new QueryTaskParam();
        queryTaskParam.setTaskIds(taskIds);
        return changeStatus(SerializationUtils.toJsonString(queryTaskParam), EnumSet.allOf(TaskStatusEnum.class),
                TaskStatusEnum.FAILED, null);
    }

    /**
     * Waiting and running tasks matching the query become FAILED; running jobs are not stopped.
     */
    @Override
    public GenericServiceResult<String> cancelTask(String paramsJsonStr) {
        // The localized cancel text is stored in loginfo of each task that changes.
        return changeStatus(paramsJsonStr, EnumSet.of(TaskStatusEnum.TODO, TaskStatusEnum.PROCESSING), TaskStatusEnum.FAILED,
                ResManager.loadKDString("任务已取消。", "TaskManagementServiceImpl_0", "macc-faf-business"));
    }

    /**
     * Failed tasks matching the query go back to TODO with their sub-tasks and run data cleared.
     */
    @Override
    public GenericServiceResult<String> retryTask(String paramsJsonStr) {
        return changeStatus(paramsJsonStr, EnumSet.of(TaskStatusEnum.FAILED), TaskStatusEnum.TODO, null);
    }

    @Override
    public GenericServiceResult<DynamicObject[]> queryTask(String jsonStr) {
        GenericServiceResult<Object> processResult = new QueryTaskManagementProcessor().process(jsonStr);
        GenericServiceResult<DynamicObject[]> result = copyResult(processResult);
        // A failed query has no data, so an empty array takes its place and callers can read the
        // length without a null check.
        result.setData(processResult.getData() == null ? new DynamicObject[0] : (DynamicObject[]) processResult.getData());
        return result;
    }

    @Override
    public GenericServiceResult<String> isExist(String paramsJsonStr) {
        GenericServiceResult<DynamicObject[]> queryResult = queryTask(paramsJsonStr);
        GenericServiceResult<String> result = copyResult(queryResult);
        // On failure the data stays null and only success, code and message are passed on. A
        // successful query that finds 2 tasks answers "true".
        if (Boolean.TRUE.equals(queryResult.getSuccess())) {
            result.setData(String.valueOf(queryResult.getData().length > 0));
        }
        return result;
    }

    /**
     * Sets the status on the queried tasks whose status is in fromStatuses; data is how many changed.
     */
    private GenericServiceResult<String> changeStatus(String queryJson, Set<TaskStatusEnum> fromStatuses,
                                                      TaskStatusEnum toStatus, String logInfo) {
        GenericServiceResult<DynamicObject[]> queryResult = queryTask(queryJson);
        if (!Boolean.TRUE.equals(queryResult.getSuccess())) {
            return copyResult(queryResult);
        }
        // Tasks with an unknown execstatus map to null, which no EnumSet contains, so they are
        // never changed. Example: cancelling tasks with statuses "0", "2" and "3" changes only the
        // first, and the data is "1".
        DynamicObject[] tasks = Arrays.stream(queryResult.getData())
                .filter(task -> fromStatuses.contains(TaskStatusEnum.getEnumByCode(task.getString("execstatus"))))
                .toArray(DynamicObject[]::new);
        Date now = new Date();
        for (DynamicObject task : tasks) {
            task.set("execstatus", toStatus.getCode());
            // A failed task gets the shared end time and, when given, the log text; its other
            // fields are left as they were.
            if (TaskStatusEnum.FAILED == toStatus) {
                task.set("endexectime", now);
                if (logInfo != null) {
                    task.set("loginfo", logInfo);
                }
            } else {
                // Progress restarts at "0%", and the times, log and entryentity rows are cleared
                // together, so no value from the earlier run remains on the task.
                task.set("progress", "0%");
                task.set("startexectime", null);
                task.set("endexectime", null);
                task.set("consumetime", null);
                task.set("consumetimestr", null);
                task.set("loginfo", null);
                task.getDynamicObjectCollection("entryentity").clear();
            }
        }
        try {
            // All changed tasks are saved in one call. A failure is logged and returned as
            // SERVER_ERROR, and the count is reported only after the save succeeds.
            TaskManagementDataHelper.saveTask(tasks);
        } catch (Exception e) {
            logger.error("[TaskManagementServiceImpl - changeStatus] save fail", e);
            return GenericServiceResult.fail(TaskResultCodeEnum.SERVER_ERROR.getCode(), e.getMessage());
        }
        return GenericServiceResult.success(String.valueOf(tasks.length));
    }

    private GenericServiceResult<String> toStringResult(GenericServiceResult<Object> processResult) {
        GenericServiceResult<String> result = copyResult(processResult);
        Object data = processResult.getData();
        // String data passes through unchanged, null stays null, and any other object becomes JSON
        // text.
        result.setData(data == null || data instanceof String ? (String) data : SerializationUtils.toJsonString(data));
        return result;
    }

    /**
     * Copies success, code and message but never data, because the data type differs between
     * source and result; each caller sets the data itself.
     */
    private static <T> GenericServiceResult<T> copyResult(GenericServiceResult<?> source) {
        GenericServiceResult<T> result = new GenericServiceResult<>();
        result.setSuccess(source.getSuccess());
        result.setCode(source.getCode());
        result.setMessage(source.getMessage());
        return result;
    }
}
