/*
 * Serializable request for a summary run over a model, given orgs and either period ids or a start
 * and end date. The model is wrapped in a DataSyncModel, which needCaculate, buildCalculateDTO and
 * the measure getters read. needCaculate decides whether a calculation pass runs.
 * buildCalculateDTO turns the model's calculation measures into the join and measure list that the
 * group reduce function consumes.
 */
package kd.macc.faf.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.enums.TimeTypeEnum;

/** Scope of a summary: model, orgs, periods or a date range, and whether calculation measures run. */
public class FAFSummaryDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataSyncModel syncModel;
    private final Long[] orgIds;
    private final Long[] periodIds;
    private final String timeType;
    private final Date startDate;
    private final Date endDate;
    /**
     * This field is not final, so setExecuteCalculte can turn it on or off after construction.
     */
    private boolean executeCalculate;

    public FAFSummaryDataDTO(DynamicObject model, Long[] orgIds, Long[] periodIds, String timeType, Date startDate, Date endDate) {
        // Calculation measures are off unless the caller asks for them.
        this(model, orgIds, periodIds, timeType, startDate, endDate, false);
    }

    public FAFSummaryDataDTO(DynamicObject model, Long[] orgIds, Long[] periodIds, String timeType, Date startDate, Date endDate,
                             boolean executeCalculate) {
        this.syncModel = new DataSyncModel(model);
        this.orgIds = orgIds;
        this.periodIds = periodIds;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.executeCalculate = executeCalculate;
    }

    public void setExecuteCalculte(boolean executeCalculate) {
        this.executeCalculate = executeCalculate;
    }

    public boolean isExecuteCalculate() {
        return executeCalculate;
    }

    /** Calculation measures run only when asked, by period, and when the model has usable ones. */
    public boolean needCaculate() {
        // timeType must equal the period code, so a date-range scope never calculates, even when
        // asked to.
        return executeCalculate && TimeTypeEnum.PERIOD.getCode().equals(timeType)
                && !syncModel.getCalculateMeasureList().isEmpty();
    }

    /**
     * Joins each summary row's period with bd_period (year, quarter, number), so the rows of one
     * year can be regrouped and the cumulative measures computed.
     */
    public FAFSummaryCalculateDTO buildCalculateDTO() {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName("bd_period");
        // The left field is the model's period column, taken from getPeriodNumber, and the right
        // field is the bd_period id.
        link.setLeftField(syncModel.getPeriodNumber());
        link.setRightField("id");
        link.addLinkField("periodyear", DataType.IntegerType);
        link.addLinkField("periodquarter", DataType.IntegerType);
        link.addLinkField("periodnumber", DataType.IntegerType);
        FAFSummaryCalculateDTO dto = new FAFSummaryCalculateDTO(link);
        for (DynamicObject measure : syncModel.getCalculateMeasureList()) {
            // The year and quarter flags come from substrings of dimensionattrnb. Text with
            // neither substring yields a measure that copies its base value per period. Text with
            // both is treated as a year measure, because calculate then ignores the quarter.
            String attr = measure.getString("dimensionattrnb");
            dto.addMeasure(measure.getString("number"), measure.getString("measure.number"),
                    attr != null && attr.contains("periodyear"), attr != null && attr.contains("periodquarter"));
        }
        return dto;
    }

    public List<String> getOrdinaryMeasureNumbers() {
        return new ArrayList<>(syncModel.getOrdinaryMeasure());
    }

    public DynamicObject getModel() {
        return syncModel.getDynamic();
    }

    public Long[] getOrgIds() {
        return orgIds;
    }

    public Long[] getPeriodIds() {
        return periodIds;
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
