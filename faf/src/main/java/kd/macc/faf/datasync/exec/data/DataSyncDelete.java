/*
 * Subtracts the measure values of given detail rows from the summary rows they point to, then
 * writes the new totals back. The constructor fixes the list of measures: ordinary measures first,
 * then calculated measures tied to a period dimension sourced from bd_period. Some of these
 * calculated measures are mapped to another measure whose detail value is subtracted in their
 * place. batchUpdateSummaryMeasure reads summary ids from the detail entity, loads those summary
 * rows into memory, subtracts each linked detail's values, and sends one batch UPDATE through the
 * "fias" route.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;

/**
 * 单据删除后，同步更新汇总表的数据
 */
public class DataSyncDelete implements Serializable {
    private static final long serialVersionUID = -6037560715032367400L;
	
    private final DataSyncModel model;
    /**
     * The order of this list decides both the selected columns and the position of each UPDATE
     * parameter.
     */
    private final List<String> measures = new ArrayList<>();
    /**
     * Maps a calculated measure number to the measure whose detail value is subtracted for it.
     */
    private final Map<String, String> linkMeasureMap = new LinkedHashMap<>();

    public DataSyncDelete(Object modelPkvalue) {
        this(BusinessDynamicObjectFactory.createDataSyncModel(modelPkvalue));
    }

    public DataSyncDelete(DataSyncModel model) {
        this.model = model;
        // 构建需要扣减的金额相关的字段
        List<DynamicObject> calculateMeasureList = model.getCalculateMeasureList();
        // 先放普通金额
        measures.addAll(model.getOrdinaryMeasure());
        // 放入计算列
        for (DynamicObject dynamicObject : calculateMeasureList) {
            // Calculated measures on any other dimension are left out of measures, so this class
            // never updates them.
            if (Objects.equals(model.getPeriodField().getPkValue(), dynamicObject.get("dimension_id"))) {
                final DynamicObject periodField = model.getPeriodField();
                if (!"bd_period".equals(periodField.getString("dimensionsource.number"))) {
                    continue;
                }
                final String number = dynamicObject.getString("number");
                measures.add(number);
                // 找到关联的金额字段即可
                final String dimensionattrnb = dynamicObject.getString("dimensionattrnb");
                // For example, an attribute containing "periodyear" subtracts the detail's
                // measure.number column, while other attributes subtract the detail column of the
                // same name.
                if (dimensionattrnb.contains("periodyear") || dimensionattrnb.contains("periodquarter")) {
                    linkMeasureMap.put(number, dynamicObject.getString("measure.number"));
                }
            }
        }
    }

    public void batchUpdateSummaryMeasure(Set<Object> detailPkSet) {
        int measureSize = measures.size();
        //1、构建查询字段
        List<String> selectFieldList = new ArrayList<>(measureSize + 2);
        // With measures [amount, qty], the summary query selects "id,amount,qty" and the detail
        // query selects "id,amount,qty,summaryid".
        selectFieldList.add("id");
        selectFieldList.addAll(measures);
        String summarySelectFields = String.join(",", selectFieldList);
        selectFieldList.add("summaryid");
        String detailSelectFields = String.join(",", selectFieldList);
        String entitynumber = model.getEntitynumber();
        String entitynumber_d = model.getEntitynumber_d();

        //1、查询关联单据明细
        QFilter[] detailIdFilter = new QFilter("id", "in", detailPkSet).toArray();
        //1.1、查询汇总id，java内存去重
        Set<Object> summaryIdSet = QueryServiceHelper.query(entitynumber_d, "summaryid", detailIdFilter)
                .stream()
                .map(p -> p.get("summaryid"))
                .collect(Collectors.toSet());

        //1.2、查询汇总单数据
        Map<Long, Map<String, BigDecimal>> summaryMeasureMap = new HashMap<>(summaryIdSet.size());
        QFilter[] summaryIdFilter = new QFilter("id", "in", summaryIdSet).toArray();
        try (DataSet summaryDataSet = QueryServiceHelper.queryDataSet("DataSyncDelete.getSummaryData", entitynumber, summarySelectFields, summaryIdFilter, "id")) {
            while (summaryDataSet.hasNext()) {
                Row summary = summaryDataSet.next();
                Long summaryId = summary.getLong("id");
                // One in-memory value map per summary id, updated in place by the subtraction
                // loop.
                Map<String, BigDecimal> measureMap = summaryMeasureMap.computeIfAbsent(summaryId, k -> new HashMap<>(measures.size()));
                for (String measure : measures) {
                    measureMap.put(measure, summary.getBigDecimal(measure));
                }
            }
        }
        //1.3、从汇总单的金额中扣减明细的金额
        try (DataSet detailDataSet = QueryServiceHelper.queryDataSet("DataSyncDelete.getDetailData", entitynumber_d, detailSelectFields, detailIdFilter, "id")) {
            while (detailDataSet.hasNext()) {
                Row detail = detailDataSet.next();
                Long summaryId = detail.getLong("summaryid");
                // Details with no summary link, or whose summary row was not loaded, leave the
                // totals unchanged.
                if (summaryId == null || Objects.equals(summaryId, 0L)) {
                    continue;
                }
                Map<String, BigDecimal> measureMap = summaryMeasureMap.get(summaryId);
                if (measureMap == null) {
                    continue;
                }
                for (String measure : measures) {
                    BigDecimal summaryMeasureVal = measureMap.get(measure);
                    String ordMeasure = linkMeasureMap.get(measure);
                    BigDecimal ordMeasureVal;
                    if (ordMeasure == null) {
                        ordMeasureVal = detail.getBigDecimal(measure);
                    } else {
                        ordMeasureVal = detail.getBigDecimal(ordMeasure);
                    }
                    // Several details of one summary subtract cumulatively; for example, 100 - 30
                    // - 20 leaves 50.
                    measureMap.put(measure, safeSubtract(summaryMeasureVal, ordMeasureVal));
                }
            }
        }
        // The table is "t_" plus the entity number, and each column is "f" plus the measure name.
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + entitynumber);
        boolean hasBuild = false;
        //2、更新汇总单的金额值
        List<Object[]> paramList = new ArrayList<>(summaryMeasureMap.size());
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : summaryMeasureMap.entrySet()) {
            Object[] params = new Object[measures.size() + 1];
            Long summaryId = entry.getKey();
            Map<String, BigDecimal> measureMap = entry.getValue();
            for (int i = 0; i < measures.size(); i++) {
                String measure = measures.get(i);
                params[i] = measureMap.get(measure);
                // 构建更新sql
                if (!hasBuild) {
                    builder.set("f" + measure);
                }
            }
            if (!hasBuild) {
                builder.where("fid");
            }
            params[measures.size()] = summaryId;
            paramList.add(params);
            hasBuild = true;
        }

        // When no summary row was loaded, no statement is sent.
        if (!paramList.isEmpty()) {
            DB.executeBatch(DBRoute.of("fias"), builder.toUpdateSQL(), paramList);
        }
    }

    /**
     * A null summary value stays null, and a null detail value leaves the summary value as it was.
     */
    private BigDecimal safeSubtract(BigDecimal val, BigDecimal subtrahend) {
        if (val == null) {
            return null;
        }
        if (subtrahend == null) {
            return val;
        }
        return val.subtract(subtrahend);
    }

}
