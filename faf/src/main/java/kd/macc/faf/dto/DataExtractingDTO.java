/*
 * Carries one data-extraction request: the org and period ids or a start/end date range, plus
 * mutable settings for how the run is registered. The selection fields are final and set only by
 * the constructor, while registerTask, taskExecType, force and batchNo are set afterwards and stay
 * false or null until then.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/** A data-extraction request: orgs and periods (or a date range), and how the run is registered. */
public class DataExtractingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both id sets are kept as the references passed in, not copied, so later changes to the
     * caller's sets show through the getters.
     */
    private final Set<Long> orgIdSet;
    private final String timeType;
    private final Date startDate;
    private final Date endDate;
    private final String periodBaseData;
    private final Set<Long> periodIdSet;
    private final String periodDimNumber;
    private boolean registerTask;
    private String taskExecType;
    private boolean force;
    private String batchNo;

    public DataExtractingDTO(Set<Long> orgIdSet, String timeType, Date startDate, Date endDate, String periodBaseData,
                             Set<Long> periodIdSet, String orgDimNumber, String periodDimNumber) {
        this.orgIdSet = orgIdSet;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodBaseData = periodBaseData;
        this.periodIdSet = periodIdSet;
        this.periodDimNumber = periodDimNumber;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    /**
     * A null set yields an empty array instead of null, so callers can loop without a check. For
     * example, the set {7, 9} gives a two-element array in the set's iteration order.
     */
    public Long[] getOrgIds() {
        return orgIdSet == null ? new Long[0] : orgIdSet.toArray(new Long[0]);
    }

    /**
     * Same null handling as getOrgIds: no period set means an empty array.
     */
    public Long[] getPeriodIds() {
        return periodIdSet == null ? new Long[0] : periodIdSet.toArray(new Long[0]);
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** Exclusive in date mode. */
    public Date getEndDate() {
        return endDate;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public boolean isRegisterTask() {
        return registerTask;
    }

    public void setRegisterTask(boolean registerTask) {
        this.registerTask = registerTask;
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

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
