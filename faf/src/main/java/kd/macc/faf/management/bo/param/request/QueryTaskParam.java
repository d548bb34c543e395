/*
 * Carries the criteria of a task query, which TaskParamFactory parses from the request JSON.
 * TaskManagementDataHelper.loadDysByParam turns each field that is set into a filter and ignores
 * null, empty or blank ones, so an empty object applies no criterion. TaskManagementServiceImpl
 * also builds one directly for manual fail, with only the task ids set.
 */
package kd.macc.faf.management.bo.param.request;

import java.util.List;

import kd.macc.faf.management.bo.param.OrgPeriodCombBO;

/**
 * 任务查询请求参数
 */
public class QueryTaskParam {

    private Long requestId;
    private Long modelId;
    private List<Long> taskIds;
    /**
     * Each entry must match a task's org and period together, not each on its own.
     */
    private List<OrgPeriodCombBO> orgPeriodIds;
    /**
     * Matched against the task's execstatus, so these are TaskStatusEnum codes such as "0" or "3".
     */
    private List<String> taskStatuses;
    private String businessKey;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public List<String> getTaskStatuses() {
        return taskStatuses;
    }

    public void setTaskStatuses(List<String> taskStatuses) {
        this.taskStatuses = taskStatuses;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
