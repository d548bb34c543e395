/*
 * Builds the merge inputs for summarizing synced data: detail-table rows filtered by the run's
 * orgs and its period or date range, plus, when calculation is on, summary-table rows from earlier
 * periods. DataSyncModel supplies entity numbers, column lists and calculation measures;
 * DataSyncParams supplies orgs, periods, dates and flags. The summary DTO is created once and
 * reused across batches.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.summary.FAFSummaryDataDTO;

public class DataSyncSummary implements Serializable {

    private static final long serialVersionUID = -5484876038590466914L;

    private final DataSyncModel model;

    private final DataSyncParams params;

    /**
     * 汇总计算相关数据,分批执行，只需生成一次
     */
    private FAFSummaryDataDTO dto;

    public DataSyncSummary(DynamicObject model, DataSyncParams params) {
        this(new DataSyncModel(model), params);
    }

    public DataSyncSummary(DataSyncModel model, DataSyncParams params) {
        this.model = model;
        this.params = params;
    }

    /**
     * 构建查询过滤条件,若返回 null 则不执行
     */
    private List<QFilter> getExecQFilters(boolean isSum) {
        // The list holds one filter, org in the run's org ids, to which the date or period
        // condition is joined. Each filter later becomes one OrmInput.
        List<QFilter> qFilters = new ArrayList<>(101);
        qFilters.add(new QFilter(model.getOrgNumber(), "in", params.getOrgIdSet()));

        // In date mode the range is half-open: the start date is included and the end date
        // excluded.
        if (Objects.equals(TimeTypeEnum.DATE.getCode(), params.getTimeType())) {
            QFilter dateFilter = new QFilter(model.getPeriodNumber(), ">=", params.getStartDate())
                    .and(model.getPeriodNumber(), "<", params.getEndDate());
            for (QFilter qFilter : qFilters) {
                qFilter.and(dateFilter);
            }
        } else {
            // The detail query uses only the run's period, while the summary query uses the
            // earlier periods from getPrePeriod. A null or empty set returns null, so no summary
            // input is built.
            Set<Object> periodIdSet = isSum ? getPrePeriod(params.getPeriodId())
                    : Collections.singleton(params.getPeriodId());
            if (periodIdSet == null || periodIdSet.isEmpty()) {
                return null;
            }
            QFilter periodFilter = new QFilter(model.getPeriodNumber(), "in", periodIdSet);
            for (QFilter qFilter : qFilters) {
                qFilter.and(periodFilter);
            }
        }
        return qFilters;
    }

    /**
     * 获取相同期间类型，同年度，同季度（计算度量含年度属性时不限季度）, 且小于给定期间的所有非调整期间。
     * 没有计算度量时返回 null。
     */
    private Set<Object> getPrePeriod(Long periodId) {
        // Without calculation measures there is nothing to accumulate, so null is returned.
        List<DynamicObject> calculateMeasure = model.getCalculateMeasureList();
        if (calculateMeasure == null || calculateMeasure.isEmpty()) {
            return null;
        }
        Object periodtypeID = model.getPeriodtypeID();
        boolean containsYear = false;
        for (DynamicObject dynamicObject : calculateMeasure) {
            String dimensionattrnb = dynamicObject.getString("dimensionattrnb");
            // If any calculation measure's dimension attribute mentions periodyear, the range
            // covers the whole year; otherwise it stays within the quarter.
            if (dimensionattrnb.contains("periodyear")) {
                containsYear = true;
            }
        }
        DynamicObject bdPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        int yearInt = bdPeriod.getInt("periodyear");
        int periodquarterInt = bdPeriod.getInt("periodquarter");
        int periodnumberInt = bdPeriod.getInt("periodnumber");

        // Example: a period with periodnumber 5 in quarter 2 yields the non-adjusting periods of
        // the same type and year that are numbered below 5 and lie in quarter 2, which is period 4
        // for monthly periods. With a year attribute it yields periods 1 to 4.
        QFilter prePeriodQfilter = new QFilter("periodtype", "=", periodtypeID)
                .and("isadjustperiod", "=", "0")
                .and("periodyear", "=", yearInt);
        if (!containsYear) {
            prePeriodQfilter.and("periodquarter", "=", periodquarterInt);
        }
        prePeriodQfilter.and("periodnumber", "<", periodnumberInt);
        Map<Object, DynamicObject> newPeriod = BusinessDataServiceHelper
                .loadFromCache("bd_period", prePeriodQfilter.toArray());
        return newPeriod.values().stream()
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
    }

    /**
     * 获取 Map Reduce Merge Task
     */
    public List<MergeInput> getMergeInputs() {
        MergeInput mergeInput = new MergeInput();
        List<QFilter> execQFilters = getExecQFilters(false);
        if (execQFilters == null) {
            throw new KDBizException("data sync end ,summary params is null.");
        }
        // One OrmInput is built per filter, and detail inputs also select summaryid.
        Input[] inputs = new Input[execQFilters.size()];
        for (int i = 0; i < execQFilters.size(); i++) {
            inputs[i] = new OrmInput("faf.summary.input", model.getEntitynumber_d(),
                    model.getSelectFields() + ",summaryid",
                    execQFilters.get(i).toArray()
            );
        }
        mergeInput.setDetailInput(inputs);

        // A summary-table input is added only when needCalc holds and earlier periods exist.
        if (needCalc()) {
            List<QFilter> execQFiltersSum = getExecQFilters(true);
            if (execQFiltersSum != null) {
                Input[] inputsSum = new Input[execQFiltersSum.size()];
                for (int i = 0; i < execQFiltersSum.size(); i++) {
                    inputsSum[i] = new OrmInput("faf.summary.input", model.getEntitynumber(),
                            model.getSelectFields(),
                            execQFiltersSum.get(i).toArray()
                    );
                }
                mergeInput.setSumInput(inputsSum);
            }
        }
        // Detail and summary inputs all go into a single MergeInput.
        return Collections.singletonList(mergeInput);
    }

    public DataSyncModel getModel() {
        return model;
    }

    /**
     * Calculation runs only when the params enable it, the run is period-based, and the model has
     * at least one calculable measure.
     */
    public boolean needCalc() {
        return params.getExecCalc() && TimeTypeEnum.PERIOD.getCode().equals(params.getTimeType())
                && !getModel().getCalculateMeasureList().isEmpty();
    }

    public FAFSummaryDataDTO getFAFSummaryDataDTO() {
        if (this.dto == null) {
            // A DTO passed in the params exts under "dto" is reused. Otherwise one is built from
            // the model record and the params, with the execute-calculation flag copied from the
            // params.
            Object dto = this.params.getExts().get("dto");
            if (dto instanceof FAFSummaryDataDTO) {
                this.dto = (FAFSummaryDataDTO) dto;
            } else {
                this.dto = new FAFSummaryDataDTO(
                        this.model.getDynamic(),
                        this.params.getOrgIdSet().toArray(new Long[0]),
                        this.params.getPeriodIdSet().toArray(new Long[0]),
                        this.params.getTimeType(),
                        this.params.getStartDate(),
                        this.params.getEndDate()
                );
                this.dto.setExecuteCalculte(this.params.getExecCalc());
            }
        }
        return this.dto;
    }
}
