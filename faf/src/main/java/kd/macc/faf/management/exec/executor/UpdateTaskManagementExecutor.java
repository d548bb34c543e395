/*
 * Records sub-task lifecycle events against an existing task record. A call without a sub-task id
 * adds a new sub-task entry, and a call with one moves that entry to a new status. Both paths load
 * the parent task through getExistTaskByParam, edit its "entryentity" rows and task-level fields
 * in memory, and save the whole task with TaskManagementDataHelper.saveTask inside the transaction
 * opened by execute. The task-level status follows sub-task events: sequence 1 starting marks the
 * task processing, the sub-task whose sequence equals the sub-task count succeeding marks it
 * succeeded, and any failure marks it failed.
 */
package kd.macc.faf.management.exec.executor;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.macc.faf.management.bo.param.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

/**
 * <p>
 * 更新子任务执行器
 */
public class UpdateTaskManagementExecutor extends TaskManagementExecutor<UpdateTaskParam> {

    /**
     * Returns a map holding "taskId" and "subTaskId" when a sub-task is created, and null after an
     * update.
     */
    @Override
    public Object execute(UpdateTaskParam updateTaskParam) {
        Long subTaskId = updateTaskParam.getSubTaskId();
        // TX.required() joins a running transaction or opens one, so the load and the save of one
        // call commit or roll back together.
        try (TXHandle txHandle = TX.required()) {
            if (subTaskId == null || subTaskId <= 0) {
                // 没有子任务id, 新建子任务
                return createSubTask(updateTaskParam);
            } else {
                // 根据子任务id更新子任务结果信息
                updateSubTask(updateTaskParam);
            }
        } catch (Exception ex) {
            // Any failure is rethrown as KDBizException carrying only the original message. This
            // includes TaskExecuteException and arithmetic errors from the progress calculation.
            throw new KDBizException(ex.getMessage());
        }
        return null;
    }


    /**
     * At creation time a sub-task is identified by its sequence within the task. A second create
     * with the same index is therefore rejected rather than adding a duplicate row.
     */
    private Map<String, Object> createSubTask(UpdateTaskParam updateTaskParam) {
        DynamicObject taskDy = getExistTaskByParam(updateTaskParam);
        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");

        // 根据序号判断子任务是否已存在
        int subTaskIndex = updateTaskParam.getSubTaskIndex();
        Optional<DynamicObject> subTaskOption = subTaskEntry.stream().filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();
        if (subTaskOption.isPresent()) {
            throw new TaskExecuteException(String.format(ResManager.loadKDString("新增子任务失败,当前序号子任务已存在,更新子任务参数为 : %s。", "UpdateTaskManagementExecutor_0", "macc-faf-business", new Object[0]), updateTaskParam));
        }

        DynamicObject subTaskDy = new DynamicObject(subTaskEntry.getDynamicObjectType());
        subTaskDy.set("seq", subTaskIndex);
        subTaskDy.set("taskname", updateTaskParam.getSubTaskName());
        subTaskDy.set("subtaskuuid", updateTaskParam.getUuid());
        subTaskDy.set("subtaskstatus", updateTaskParam.getSubTaskStatus());
        subTaskEntry.add(subTaskDy);

        // The task and sub-task ids are read only after the task has been saved.
        TaskManagementDataHelper.saveTask(new DynamicObject[]{taskDy});
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("taskId", taskDy.getLong("id"));
        resultMap.put("subTaskId", subTaskDy.getLong("id"));
        return resultMap;
    }

    /**
     * Updates the entry whose id matches the request. The new status is written before the switch,
     * so the success counts below already include this entry's new status.
     */
    private void updateSubTask(UpdateTaskParam updateTaskParam) {
        DynamicObject taskDy = getExistTaskByParam(updateTaskParam);
        String subTaskStatus = updateTaskParam.getSubTaskStatus();

        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
        // The primitive long from getLong is compared with the boxed sub-task id, which unboxes
        // it, so entries are matched by value.
        Optional<DynamicObject> subTaskOption = subTaskEntry.stream().filter(subTask -> subTask.getLong("id") == updateTaskParam.getSubTaskId()).findFirst();
        if (!subTaskOption.isPresent()) {
            throw new TaskExecuteException(String.format(ResManager.loadKDString("更新子任务不存在,子任务id: %s。", "UpdateTaskManagementExecutor_1", "macc-faf-business", new Object[0]), updateTaskParam.getSubTaskId()));
        }
        DynamicObject subTaskDy = subTaskOption.get();
        int subTaskIndex = subTaskDy.getInt("seq");
        int subTaskCount = updateTaskParam.getSubTaskCount();

        subTaskDy.set("subtaskstatus", subTaskStatus);
        switch (SubTaskStatusEnum.getEnumByCode(subTaskStatus)) {
            case PROCESSING:
                subTaskDy.set("subtaskstarttime", new Date());
                subTaskDy.set("subtaskalgoid", updateTaskParam.getJobId());
                // Only the sub-task with sequence 1 moves the whole task to processing and stamps
                // its start time. That start time later feeds the task's total duration.
                if (subTaskIndex == 1) {
                    taskDy.set("execstatus", TaskStatusEnum.PROCESSING.getCode());
                    taskDy.set("startexectime", new Date());
                }
                break;
            case TODO:
                // 子任务重排重置部分属性
                subTaskDy.set("subtaskalgoid", null);
                subTaskDy.set("subtaskstarttime", null);
                subTaskDy.set("subtaskendtime", null);
                subTaskDy.set("subconsumetime", null);
                subTaskDy.set("subconsumetimestr", null);
                subTaskDy.set("subtaskcomment", null);
                // 进度重新计算
                long countOfSuccess = subTaskEntry.stream().filter(subTask -> SubTaskStatusEnum.SUCCEED == SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus"))).count();
                // Progress is the number of succeeded entries times 100, divided by the request's
                // sub-task count and rounded half-up to two decimals; for example, 3 of 8 gives
                // "37.50%". A count of 0 makes the division throw.
                taskDy.set("progress", new BigDecimal(countOfSuccess).multiply(new BigDecimal("100")).divide(new BigDecimal(subTaskCount), 2, BigDecimal.ROUND_HALF_UP) + "%");

                break;
            case SUCCEED:
                Date subTaskStartTime = subTaskDy.getDate("subtaskstarttime");
                Date endTime = new Date();
                BigDecimal subTaskConsumerTime = null;

                if (subTaskStartTime != null) {
                    // Elapsed milliseconds are divided by 1000 and kept to two decimals, so
                    // 3725400 ms becomes 3725.40 seconds. With no recorded start time, the
                    // duration and its text stay unset.
                    subTaskConsumerTime = new BigDecimal(endTime.getTime() - subTaskStartTime.getTime()).divide(new BigDecimal("1000"), 2, BigDecimal.ROUND_HALF_UP);
                }
                subTaskDy.set("subtaskendtime", endTime);
                subTaskDy.set("subconsumetime", subTaskConsumerTime);
                if (subTaskConsumerTime != null) {
                    int consumeSeconds = subTaskConsumerTime.intValue();
                    // The whole seconds are split into hours, minutes and seconds, so 3725 seconds
                    // gives "1:02:05". Hours are not zero-padded and can exceed 24.
                    subTaskDy.set("subconsumetimestr", String.format("%1$d:%2$02d:%3$02d", consumeSeconds / 3600, consumeSeconds % 3600 / 60, consumeSeconds % 60));
                }
                //更新进度
                long succeededCount = subTaskEntry.stream().filter(subTask -> SubTaskStatusEnum.SUCCEED == SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus"))).count();
                taskDy.set("progress", new BigDecimal(succeededCount).multiply(new BigDecimal("100")).divide(new BigDecimal(subTaskCount), 2, BigDecimal.ROUND_HALF_UP) + "%");

                // Completion is decided by sequence, not by the success count. When the entry
                // whose sequence equals the sub-task count succeeds, the whole task is marked
                // succeeded, and its end time and total duration are computed as for the sub-task.
                if (subTaskIndex == subTaskCount) {
                    // 最后一个子任务完成则认定为全部完成
                    taskDy.set("execstatus", TaskStatusEnum.SUCCEED.getCode());
                    taskDy.set("endexectime", endTime);
                    Date taskStartTime = taskDy.getDate("startexectime");
                    BigDecimal taskConsumerTime = null;
                    if (taskStartTime != null) {
                        taskConsumerTime = new BigDecimal(endTime.getTime() - taskStartTime.getTime()).divide(new BigDecimal("1000"), 2, BigDecimal.ROUND_HALF_UP);
                    }
                    taskDy.set("consumetime", taskConsumerTime);
                    if (taskConsumerTime != null) {
                        int consumeSeconds = taskConsumerTime.intValue();
                        taskDy.set("consumetimestr", String.format("%1$d:%2$02d:%3$02d", consumeSeconds / 3600, consumeSeconds % 3600 / 60, consumeSeconds % 60));
                    }
                }
                break;
            case FAILED:
                // One failed sub-task fails the whole task, and its comment is copied into the
                // task's log field. Progress is left as it was.
                endTime = new Date();
                subTaskDy.set("subtaskendtime", endTime);
                subTaskDy.set("subtaskcomment", updateTaskParam.getSubTaskComment());
                taskDy.set("execstatus", TaskStatusEnum.FAILED.getCode());
                taskDy.set("endexectime", endTime);
                taskDy.set("loginfo", updateTaskParam.getSubTaskComment());
                break;
            // Any other status changes only "subtaskstatus" before the save.
            default:
                break;
        }

        TaskManagementDataHelper.saveTask(new DynamicObject[]{taskDy});
    }

    /**
     * Picks the lookup key by the same rule as execute. Without a sub-task id, the task is found
     * by request id plus the single organization-period pair; otherwise it is found by the
     * request's task id.
     */
    private DynamicObject getExistTaskByParam(UpdateTaskParam updateTaskParam) {
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        Long subTaskId = updateTaskParam.getSubTaskId();
        if (subTaskId == null || subTaskId <= 0L) {
            // 按请求id与组织期间查询任务
            OrgPeriodCombBO orgPeriodCombBO = OrgPeriodCombBO.of(updateTaskParam.getOrgId(), updateTaskParam.getPeriodId());
            queryTaskParam.setRequestId(updateTaskParam.getRequestId());
            queryTaskParam.setOrgPeriodIds(Collections.singletonList(orgPeriodCombBO));
        } else {
            // 按主任务id查询
            Long taskId = updateTaskParam.getTaskId();
            queryTaskParam.setTaskIds(Collections.singletonList(taskId));
        }

        DynamicObject[] ExistTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);
        if (ArrayUtils.isEmpty(ExistTaskDys)) {
            throw new TaskExecuteException(String.format(ResManager.loadKDString("当前更新的任务不存在,更新任务参数为 : %s。", "UpdateTaskManagementExecutor_2", "macc-faf-business", new Object[0]), updateTaskParam));
        }
        // When the query returns several records, only the first one is used.
        return ExistTaskDys[0];
    }
}
