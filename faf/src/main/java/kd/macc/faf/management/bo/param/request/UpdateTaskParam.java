/*
 * Carries one sub-task create or update request for the UPDATE processor, parsed from the request
 * JSON by TaskParamFactory. It names the parent task, the sub-task, its position among its
 * siblings and the status to record, plus the org and period it concerns.
 */
package kd.macc.faf.management.bo.param.request;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 子任务新增/更新请求参数
 */
public class UpdateTaskParam {

    private Long taskId;
    /**
     * Object type rather than primitive, so it stays null when the request leaves it out.
     */
    private Long subTaskId;
    /**
     * Primitive ints read 0 when the request omits them, so an explicit 0 cannot be told apart
     * from an absent value.
     */
    private int subTaskIndex;
    private int subTaskCount;
    private String subTaskName;
    private String uuid;
    private String subTaskStatus;
    private String jobId;
    private String subTaskComment;
    private Long requestId;
    private Long orgId;
    private Long periodId;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public int getSubTaskIndex() {
        return subTaskIndex;
    }

    public void setSubTaskIndex(int subTaskIndex) {
        this.subTaskIndex = subTaskIndex;
    }

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public String getSubTaskName() {
        return subTaskName;
    }

    public void setSubTaskName(String subTaskName) {
        this.subTaskName = subTaskName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(String subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getSubTaskComment() {
        return subTaskComment;
    }

    public void setSubTaskComment(String subTaskComment) {
        this.subTaskComment = subTaskComment;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Serialized as JSON through SerializationUtils, the same rendering RegisterTaskParam uses, so
     * logged parameters read alike.
     */
    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
