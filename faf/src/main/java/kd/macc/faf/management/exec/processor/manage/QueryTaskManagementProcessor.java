/*
 * Checks a QUERY request and passes it as soon as any one filter is present: a positive request
 * id, a positive model id, a non-empty task id, org+period or status list, or a non-blank business
 * key. It fails with a localized message only when every one of these is absent.
 */
package kd.macc.faf.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * @description: 取数管控查询请求处理器
 */
public class QueryTaskManagementProcessor extends TaskManagementProcessor<QueryTaskParam> {

    public QueryTaskManagementProcessor() {
        super(TaskOptTypeEnum.QUERY);
    }

    @Override
    ParamCheckResult checkParam(QueryTaskParam queryTaskParam) {
        // 请求id和分析模型id不能都为空
        Long requestId = queryTaskParam.getRequestId();
        // Ids of zero or below count as absent, so a request holding only requestId 0 falls
        // through to the later checks.
        if (null != requestId && requestId > 0) {
            return ParamCheckResult.of(true, "");
        }

        Long modelId = queryTaskParam.getModelId();
        if (null != modelId && modelId > 0) {
            return ParamCheckResult.of(true, "");
        }

        // 任务id
        List<Long> taskIds = queryTaskParam.getTaskIds();
        // Each passing branch returns the same success result, so the order of these checks never
        // changes the outcome.
        if (!CollectionUtils.isEmpty(taskIds)) {
            return ParamCheckResult.of(true, "");
        }

        List<OrgPeriodCombBO> orgPeriodIds = queryTaskParam.getOrgPeriodIds();
        if (!CollectionUtils.isEmpty(orgPeriodIds)) {
            return ParamCheckResult.of(true, "");
        }
        // 任务状态
        List<String> taskStatuses = queryTaskParam.getTaskStatuses();
        if (!CollectionUtils.isEmpty(taskStatuses)) {
            return ParamCheckResult.of(true, "");
        }
        // 业务key
        String businessKey = queryTaskParam.getBusinessKey();
        if (StringUtils.isNotBlank(businessKey)) {
            return ParamCheckResult.of(true, "");
        }
        // Reached only when no filter was supplied at all.
        return ParamCheckResult.of(false, ResManager
                .loadKDString("查询请求参数不能全为空。", "QueryTaskManagementProcessor_0", "macc-faf-business"));
    }

}
