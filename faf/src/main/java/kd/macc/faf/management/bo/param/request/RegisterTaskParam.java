/*
 * Carries the fields of a task registration request for the REGISTER processor, which checks it
 * and then executes it. TaskParamFactory fills it from the request JSON, or returns it with every
 * field unset when the JSON is blank.
 */
package kd.macc.faf.management.bo.param.request;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.faf.management.bo.param.OrgPeriodCombBO;

/**
 * 任务注册请求参数
 */
public class RegisterTaskParam {

    private String cloudId;
    private String appId;
    private String taskType;
    private Long anaModelId;
    private Long requestId;
    private Long creatorId;
    /**
     * Org and period pairs that the registration covers, in the same shape QueryTaskParam uses to
     * match tasks.
     */
    private List<OrgPeriodCombBO> orgPeriodIds;
    private String businessKey;
    private String businessInfo;
    private String taskExecType;
    /**
     * Primitive, so it reads false unless the request sets it, while the object fields stay null.
     */
    private boolean force;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(Long anaModelId) {
        this.anaModelId = anaModelId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBusinessInfo() {
        return businessInfo;
    }

    public void setBusinessInfo(String businessInfo) {
        this.businessInfo = businessInfo;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * Renders the object as JSON rather than a field list, so log lines that print the parameter,
     * such as the distribute log in TaskManagementProcessor, show every field.
     */
    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
