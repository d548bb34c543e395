/*
 * Immutable request for one organisation's balances in one period, with an optional account table
 * and book type plus the balance settings. The ids are serialised with the object. param is
 * transient, so a deserialised copy has param null and getParam is only usable where the object
 * was built.
 */
package kd.macc.faf.datasync.param;

import java.io.Serializable;

import kd.macc.faf.datasync.exec.input.glbalance.GlBalanceParam;

/**
 * 余额表取数请求：一个组织、一个期间的科目余额。
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = -2630153806170418872L;

    private final Long orgId;
    private final Long periodId;
    /**
     * Primitive long: GlBalanceCustomizedInput treats 0 as no account table condition.
     */
    private final long accountTableId;
    /**
     * GlBalanceCustomizedInput treats both null and 0 as no book type condition.
     */
    private final Long bookTypeId;
    private final transient GlBalanceParam param;

    public BalanceQueryParam(Long orgId, Long periodId, long accountTableId, Long bookTypeId, GlBalanceParam param) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.accountTableId = accountTableId;
        this.bookTypeId = bookTypeId;
        this.param = param;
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

    public GlBalanceParam getParam() {
        return param;
    }
}
