/*
 * Holds one organization id and one period id as a pair. Task queries and registrations carry
 * lists of these, and TaskManagementDataHelper matches them as exact org-and-period pairs.
 */
package kd.macc.faf.management.bo.param;

/**
 * 组织+期间组合
 */
public class OrgPeriodCombBO {

    private Long orgId;
    private Long periodId;

    /**
     * Either id may be null, and nothing here checks them.
     */
    public static OrgPeriodCombBO of(Long orgId, Long periodId) {
        OrgPeriodCombBO bo = new OrgPeriodCombBO();
        bo.setOrgId(orgId);
        bo.setPeriodId(periodId);
        return bo;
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
}
