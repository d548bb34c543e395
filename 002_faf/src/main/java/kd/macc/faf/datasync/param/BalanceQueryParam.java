package kd.macc.faf.datasync.param;

import java.io.Serializable;

/**
 * 余额表取数请求：一个组织、一个期间的科目余额。
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = -2630153806170418872L;

    private final Long orgId;
    private final Long periodId;
    private final long accountTableId;
    private final Long bookTypeId;

    public BalanceQueryParam(Long orgId, Long periodId, long accountTableId, Long bookTypeId) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.accountTableId = accountTableId;
        this.bookTypeId = bookTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }
}
