package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Scope of one sync or summary run. */
public class DataSyncParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> orgIdSet = new HashSet<>();
    private Set<Long> periodIdSet = new HashSet<>();
    private String timeType;
    private Date startDate;
    private Date endDate;
    private boolean execCalc = true;
    private final Map<String, Object> exts = new HashMap<>(4);

    /** A run over the given orgs and periods (ids may be null), or the date range. */
    public static DataSyncParams of(String timeType, Collection<Long> orgIds, Collection<Long> periodIds, Date start, Date end) {
        DataSyncParams params = new DataSyncParams();
        if (orgIds != null) {
            params.orgIdSet.addAll(orgIds);
        }
        if (periodIds != null) {
            params.periodIdSet.addAll(periodIds);
        }
        params.timeType = timeType;
        params.startDate = start;
        params.endDate = end;
        return params;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet == null ? new HashSet<>() : orgIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet == null ? new HashSet<>() : periodIdSet;
    }

    /** The period summarised: the first of the period set, null when there is none. */
    public Long getPeriodId() {
        return periodIdSet.isEmpty() ? null : periodIdSet.iterator().next();
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** Whether calculation measures are computed by the summary; true unless switched off. */
    public boolean getExecCalc() {
        return execCalc;
    }

    public void setExecCalc(boolean execCalc) {
        this.execCalc = execCalc;
    }

    public Map<String, Object> getExts() {
        return exts;
    }
}
