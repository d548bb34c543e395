/*
 * Carries the inputs of DataCheckRuleExecutor. execute checks every org in orgList against every
 * period in periodList, so both lists must be set. It copies batchNo and runmode onto each report
 * it writes.
 */
package kd.macc.faf.bservice.check;

import java.util.List;

public class DataCheckRuleExecParams {

    private String batchNo;
    private Long modelPkvalue;
    private List<Long> orgList;
    private List<Long> periodList;
    /**
     * runmode is written as each report's runmode code, read later by
     * DataCheckBusinessHelper.exsitRunModeReport.
     */
    private String runmode;
    /**
     * sendMessage only decides whether execute logs its summary message at info level.
     */
    private boolean sendMessage;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getModelPkvalue() {
        return modelPkvalue;
    }

    public void setModelPkvalue(Long modelPkvalue) {
        this.modelPkvalue = modelPkvalue;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Long> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Long> periodList) {
        this.periodList = periodList;
    }

    public String getRunmode() {
        return runmode;
    }

    public void setRunmode(String runmode) {
        this.runmode = runmode;
    }

    public boolean isSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }
}
