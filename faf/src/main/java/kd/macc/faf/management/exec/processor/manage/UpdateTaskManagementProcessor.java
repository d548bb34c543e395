/*
 * Validates UPDATE requests for a sub-task and trims the sub-task comment before execution.
 * checkParam first requires a positive sub-task count and a known status code. It then picks one
 * of two ways to identify the sub-task. Without a sub-task id, it needs a 1-based index within the
 * count plus positive request, org and period ids. With a sub-task id, it needs positive task and
 * sub-task ids. beforeExecute cuts the comment to 1024 characters.
 */
package kd.macc.faf.management.exec.processor.manage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * @description: 取数管控-取数任务子任务更新请求处理器
 */
public class UpdateTaskManagementProcessor extends TaskManagementProcessor<UpdateTaskParam> {

    private static final Log logger = LogFactory.getLog(UpdateTaskManagementProcessor.class);

    public UpdateTaskManagementProcessor() {
        super(TaskOptTypeEnum.UPDATE);
    }

    @Override
    ParamCheckResult checkParam(UpdateTaskParam updateTaskParam) {
        logger.info(String.format("[%s - checkParam - 取数任务更新请求参数] updateTaskParam : %s",
                UpdateTaskManagementProcessor.class.getSimpleName(), updateTaskParam.toString()));
        // 子任务总数大于0
        int subTaskCount = updateTaskParam.getSubTaskCount();
        // A count of 0 or any negative value is rejected, and the count then bounds the index
        // check below.
        if (subTaskCount < 1) {
            return ParamCheckResult.of(false, ResManager
                    .loadKDString("子任务总数不合法。", "UpdateTaskManagementProcessor_0", "macc-faf-business"));
        }
        // 子任务更新状态校验
        String subTaskStatus = updateTaskParam.getSubTaskStatus();
        if (StringUtils.isBlank(subTaskStatus)) {
            return ParamCheckResult
                    .of(false, ResManager.loadKDString("子任务更新状态不能为空。", "UpdateTaskManagementProcessor_1", "macc-faf-business"));
        }
        try {
            // An unknown status code throws, and the exception message is returned as the failure
            // text.
            SubTaskStatusEnum.getEnumByCode(subTaskStatus);
        } catch (Exception e) {
            return ParamCheckResult.of(false, e.getMessage());
        }

        // 子任务动态参数
        Long subTaskId = updateTaskParam.getSubTaskId();
        // A null sub-task id selects the index-based path. A non-null id skips the index, request,
        // org and period checks entirely.
        if (subTaskId == null) {
            // 子任务保存索引
            int subTaskIndex = updateTaskParam.getSubTaskIndex();
            // The index is 1-based: with a count of 5, indexes 1 to 5 pass, while 0 and 6 fail.
            if (subTaskIndex < 1 || subTaskIndex > subTaskCount) {
                return ParamCheckResult.of(false, ResManager
                        .loadKDString("子任务索引不合法。", "UpdateTaskManagementProcessor_2", "macc-faf-business"));
            }
            // 请求id
            Long requestId = updateTaskParam.getRequestId();
            if (requestId == null || requestId <= 0) {
                return ParamCheckResult.of(false, ResManager
                        .loadKDString("任务请求id不合法。", "UpdateTaskManagementProcessor_3", "macc-faf-business"));
            }
            // 组织id
            Long orgId = updateTaskParam.getOrgId();
            if (orgId == null || orgId <= 0) {
                return ParamCheckResult.of(false, ResManager
                        .loadKDString("组织id不合法。", "UpdateTaskManagementProcessor_4", "macc-faf-business"));
            }
            // 期间id
            Long period = updateTaskParam.getPeriodId();
            if (period == null || period <= 0) {
                return ParamCheckResult.of(false, ResManager
                        .loadKDString("期间id不合法。", "UpdateTaskManagementProcessor_5", "macc-faf-business"));
            }
        } else {
            // The task id is checked before the sub-task id, so when both are invalid the task id
            // error is the one reported.
            Long taskId = updateTaskParam.getTaskId();
            if (taskId == null || taskId <= 0) {
                return ParamCheckResult.of(false, ResManager
                        .loadKDString("任务id不合法。", "UpdateTaskManagementProcessor_6", "macc-faf-business"));
            }
            // subTaskId is non-null in this branch, so unboxing it for the comparison cannot hit a
            // null.
            if (subTaskId <= 0) {
                return ParamCheckResult.of(false, ResManager
                        .loadKDString("子任务id不合法。", "UpdateTaskManagementProcessor_7", "macc-faf-business"));
            }
        }

        return ParamCheckResult.of(true, "");
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<UpdateTaskParam> beforeWrapperParam) {
        UpdateTaskParam updateTaskParam = beforeWrapperParam.getParam();
        // 备注字段长度处理，避免内容过长
        String subTaskComment = updateTaskParam.getSubTaskComment();
        // A comment longer than 1024 characters is cut to its first 1024; for example, 1500
        // becomes 1024. Blank or shorter comments are left unchanged. The parameter is modified in
        // place, so later steps see the cut text.
        if (StringUtils.isNotBlank(subTaskComment) && subTaskComment.length() > 1024) {
            updateTaskParam.setSubTaskComment(subTaskComment.substring(0, 1024));
        }
    }

    /**
     * Always returns false for update requests.
     */
    @Override
    protected boolean isTriggerDistribute(UpdateTaskParam param) {
        return false;
    }

}
