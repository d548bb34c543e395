/*
 * Validates and pre-screens requests to register a data-fetch task under the REGISTER operation.
 * checkParam checks fields in a fixed order and rejects the request at the first one that is
 * missing or out of range, with a localized message. beforeExecute queries existing tasks using
 * the request's model, org+period pairs and business key. It cancels registration with error 401
 * when matching tasks are to-do or processing. Unless force is set, it also cancels with
 * TO_CONFIRM when matching tasks have already succeeded.
 */
package kd.macc.faf.management.exec.processor.manage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.enums.TaskTypeEnum;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

/**
 * @description: 取数管控-取数任务注册请求处理器
 */
public class RegisterTaskManagementProcessor extends TaskManagementProcessor<RegisterTaskParam> {

    private static final Log logger = LogFactory.getLog(RegisterTaskManagementProcessor.class);

    public RegisterTaskManagementProcessor() {
        super(TaskOptTypeEnum.REGISTER);
    }

    @Override
    ParamCheckResult checkParam(RegisterTaskParam registerTaskParam) {
        // The whole parameter is logged through toString before any check runs, so rejected
        // requests are recorded too.
        logger.info(String.format("[%s - checkParam - 取数任务注册请求参数] registerTaskParam : %s",
                RegisterTaskManagementProcessor.class.getSimpleName(), registerTaskParam.toString()));
        // 云id
        String cloudId = registerTaskParam.getCloudId();
        if (StringUtils.isBlank(cloudId)) {
            return ParamCheckResult.of(false, ResManager
                    .loadKDString("云id不能为空。", "RegisterTaskManagementProcessor_0", "macc-faf-business"));
        }
        // 应用id
        String appId = registerTaskParam.getAppId();
        if (StringUtils.isBlank(appId)) {
            return ParamCheckResult.of(false, ResManager
                    .loadKDString("appId不能为空。", "RegisterTaskManagementProcessor_1", "macc-faf-business"));
        }
        // 任务类型
        String taskType = registerTaskParam.getTaskType();
        if (StringUtils.isBlank(taskType)) {
            return ParamCheckResult.of(false, ResManager
                    .loadKDString("任务类型不能为空。", "RegisterTaskManagementProcessor_2", "macc-faf-business"));
        }

        // getEnumByCode is expected to throw for an unknown code, and that exception's message
        // becomes the failure text.
        try {
            TaskTypeEnum.getEnumByCode(taskType);
        } catch (Exception e) {
            return ParamCheckResult.of(false, e.getMessage());
        }

        // 分析模型不能为空
        Long anaModelId = registerTaskParam.getAnaModelId();
        // Null, zero and negative ids are all rejected; only positive values pass.
        if (anaModelId == null || anaModelId <= 0) {
            return ParamCheckResult
                    .of(false, ResManager.loadKDString("分析模型id不合法。", "RegisterTaskManagementProcessor_3", "macc-faf-business"));
        }

        // 取数请求id
        Long requestId = registerTaskParam.getRequestId();
        if (requestId == null || requestId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("请求id不合法。", "RegisterTaskManagementProcessor_4", "macc-faf-business"));
        }

        // 创建人参数id
        Long creatorId = registerTaskParam.getCreatorId();
        if (creatorId == null || creatorId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("创建人id不合法。", "RegisterTaskManagementProcessor_5", "macc-faf-business"));
        }

        // 组织+期间参数不能不合法
        List<OrgPeriodCombBO> orgPeriodIds = registerTaskParam.getOrgPeriodIds();
        if (CollectionUtils.isEmpty(orgPeriodIds)) {
            return ParamCheckResult.of(false, ResManager
                    .loadKDString("[组织+期间]参数集合不能为空。", "RegisterTaskManagementProcessor_6", "macc-faf-business"));
        }
        // A list of 100 entries passes and a list of 101 fails.
        if (orgPeriodIds.size() > 100) {
            return ParamCheckResult.of(false, ResManager
                    .loadKDString("[组织+期间]参数集合数量不能超过100。", "RegisterTaskManagementProcessor_7", "macc-faf-business"));
        }

        // 业务key值
        String businessKey = registerTaskParam.getBusinessKey();
        if (StringUtils.isBlank(businessKey)) {
            return ParamCheckResult.of(false, ResManager
                    .loadKDString("业务Key参数值不能为空。", "RegisterTaskManagementProcessor_12", "macc-faf-business"));
        }

        // 任务执行类型
        String taskExecType = registerTaskParam.getTaskExecType();
        if (StringUtils.isBlank(taskExecType)) {
            return ParamCheckResult
                    .of(false, ResManager
                            .loadKDString("任务执行类型参数值不能为空。", "RegisterTaskManagementProcessor_8", "macc-faf-business"));
        }

        return ParamCheckResult.of(true, "");
    }

    /**
     * Runs two lookups in order. The check for pending or running tasks comes first and always
     * cancels. The success check runs only when force is false and asks for confirmation rather
     * than refusing. Cancellation is reported only through the wrapper's cancel flag, error code
     * and message.
     */
    @Override
    protected void beforeExecute(BeforeWrapperParam<RegisterTaskParam> beforeWrapperParam) {
        RegisterTaskParam registerTaskParam = beforeWrapperParam.getParam();
        // 如果直接有待执行或者执行中的任务，直接返回
        // 先查询条件中对应组织+数据的任务
        DynamicObject[] waitingTaskDys = getExistTaskByStatuses(registerTaskParam, TaskStatusEnum.TODO.getCode(),
                TaskStatusEnum.PROCESSING.getCode());
        // The task type and the period named in the message come from the first returned record
        // only.
        if (!ArrayUtils.isEmpty(waitingTaskDys)) {
            // 所属任务类型（取表头所属任务类型）
            TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByCode(waitingTaskDys[0].getString("tasktype"));
            // 所属组织
            Set<String> orgNames = Arrays
                    .stream(waitingTaskDys).map(dy -> dy.getDynamicObject("org").getString("name"))
                    .collect(Collectors.toSet());
            // When there are more than 10 distinct names, only 10 are listed, joined by "、",
            // followed by the total. For example, 12 orgs yield ten names plus a count of 12. Set
            // iteration order is unspecified, so which ten appear is not fixed.
            String orgNameStr = orgNames.size() > 10
                    ? String.format(ResManager.loadKDString("%1$s等%2$s个组织", "RegisterTaskManagementProcessor_11",
                    "macc-faf-business"), orgNames.stream().limit(10).collect(Collectors.joining("、")), orgNames.size())
                    : String.join("、", orgNames);
            // 所属期间，取表头对应期间第一个
            beforeWrapperParam.setCancel(true);
            beforeWrapperParam.setErrorCode(TaskResultCodeEnum.CLIENT_ERROR_401.getCode());
            beforeWrapperParam.setCancelMessage(String.format(ResManager
                            .loadKDString("所选组织（%1$s）在%2$s已有待执行或执行中的%3$s任务，请重新选择组织。",
                                    "RegisterTaskManagementProcessor_9", "macc-faf-business"),
                    orgNameStr, waitingTaskDys[0].getDynamicObject("period").getString("name"), taskTypeEnum.getText()));
            // Returning here skips the success check, so force has no effect while pending or
            // running tasks exist.
            return;
        }
        // 强制执行为true，则不再校验
        boolean force = registerTaskParam.isForce();
        // With force true, the success check is skipped and a repeat run of an already-succeeded
        // task is not stopped here.
        if (!force) {
            // 校验-所属任务类型（取表头所属任务类型）、所属组织、所属期间，是否存在已执行成功的任务
            DynamicObject[] succeedTaskDys = getExistTaskByStatuses(registerTaskParam, TaskStatusEnum.SUCCEED.getCode());
            if (!ArrayUtils.isEmpty(succeedTaskDys)) {
                // 所属任务类型（取表头所属任务类型）
                TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByCode(succeedTaskDys[0].getString("tasktype"));
                // 所属组织
                Set<String> orgNames = Arrays
                        .stream(succeedTaskDys).map(dy -> dy.getDynamicObject("org").getString("name"))
                        .collect(Collectors.toSet());
                String orgNameStr = orgNames.size() > 10
                        ? String.format(ResManager.loadKDString("%1$s等%2$s个组织", "RegisterTaskManagementProcessor_11",
                        "macc-faf-business"), orgNames.stream().limit(10).collect(Collectors.joining("、")), orgNames.size())
                        : String.join("、", orgNames);
                // 所属期间，取表头对应期间第一个
                beforeWrapperParam.setCancel(true);
                // This uses a different code from the 401 refusal above; a later request with
                // force set skips this check.
                beforeWrapperParam.setErrorCode(TaskResultCodeEnum.TO_CONFIRM.getCode());
                beforeWrapperParam.setCancelMessage(String.format(ResManager
                                .loadKDString("所选组织（%1$s）在%2$s已执行过该%3$s任务，请确认是否继续执行。",
                                        "RegisterTaskManagementProcessor_10", "macc-faf-business"),
                        orgNameStr, succeedTaskDys[0].getDynamicObject("period").getString("name"), taskTypeEnum.getText()));
            }
        }
    }

    /**
     * Reuses the data helper's query path by filling a query parameter with the registration's
     * model id, org+period list, business key and the given statuses. The registration's request
     * id is not copied into the query.
     */
    protected DynamicObject[] getExistTaskByStatuses(RegisterTaskParam registerTaskParam, String... taskStatuses) {
        // The cast assumes the factory returns a QueryTaskParam for QUERY when given a null
        // argument.
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setModelId(registerTaskParam.getAnaModelId());
        queryTaskParam.setOrgPeriodIds(registerTaskParam.getOrgPeriodIds());
        queryTaskParam.setTaskStatuses(Stream.of(taskStatuses).collect(Collectors.toList()));
        queryTaskParam.setBusinessKey(registerTaskParam.getBusinessKey());
        return TaskManagementDataHelper.loadDysByParam(queryTaskParam);
    }

    /**
     * Always returns false for registration requests.
     */
    @Override
    protected boolean isTriggerDistribute(RegisterTaskParam param) {
        return false;
    }

}
