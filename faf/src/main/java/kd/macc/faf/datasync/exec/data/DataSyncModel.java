/*
 * Wraps an analysis-model record and derives what a data sync needs from it: the summary and
 * detail table entity numbers, the org, period and account dimensions, the list of columns to
 * select, and SQL for inserting detail rows, inserting summary rows and marking detail rows as
 * used. The constructor scans the dimension entry once. Entity numbers, column lists, measure
 * lists and the hash-column flag are built lazily on first use and then cached in fields. The two
 * import link-list methods share the importSystemSource field, so getSourceType stays null until
 * one of them has run. Every non-new dimension and measure they see must share one source type.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.helper.BizVoucherHelper;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;

public class DataSyncModel extends DataSync {

    private static final long serialVersionUID = -3427836709756664553L;

    /**
     * Dimension numbers in dimension-entry order, filled once by the constructor.
     */
    private final List<String> allDimensionFields;

    private String entityname;

    private String entityname_d;

    private DynamicObject orgField = null;

    private DynamicObject periodField = null;

    private DynamicObject accountField = null;

    /**
     * Set by generator together with ordinaryMeasure and calculateMeasure; all three stay null
     * until one of their getters runs.
     */
    private List<String> fields;

    private List<String> ordinaryMeasure;

    private List<DynamicObject> calculateMeasure;

    private Object periodtypeID;

    /**
     * Cached result of haveHashDim; null means the metadata has not been checked yet.
     */
    private Boolean haveHashDim;

    private Object accountTableId;

    /**
     * Cached dimension mapping rows for getMatchImportDimension, loaded on its first call.
     */
    private List<DynamicObject> importDimensionLinkList;

    /**
     * The single import source type shared by dimensions and measures. The first non-new item seen
     * by either link-list method sets it, and it is kept across later calls.
     */
    private ImportSystemSourceTypeEnum importSystemSource = null;

    /**
     * Each entry row is classified by its necessity code, and if several rows carry the same code
     * the last one wins. Period and account rows also keep their dimension's group_id as
     * periodtypeID and accountTableId.
     */
    public DataSyncModel(DynamicObject dynamic) {
        super(dynamic);
        DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
        allDimensionFields = new ArrayList<>(entry.size());
        for (DynamicObject dyn : entry) {
            DynamicObject dimension = dyn.getDynamicObject("dimension");
            String number = dimension.getString("number");
            allDimensionFields.add(number);
            String necessity = dyn.getString("necessity_dim");
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                orgField = dimension;
            }
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                periodField = dimension;
                periodtypeID = dimension.get("group_id");
            }
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                accountField = dimension;
                accountTableId = dimension.get("group_id");
            }
        }
    }

    /**
     * 判断是否为三个必须维度
     */
    public boolean isNecessity(Object pkValue) {
        // A null key never matches.
        if (pkValue == null) {
            return false;
        }
        // If any of the three necessity dimensions is absent, the answer is false, even when the
        // key matches one that is present.
        if (orgField == null || periodField == null || accountField == null) {
            return false;
        }
        return Objects.equals(pkValue, orgField.getPkValue()) || Objects
                .equals(pkValue, periodField.getPkValue()) || Objects
                .equals(pkValue, accountField.getPkValue());
    }

    /**
     * 分析模型实体简单编码
     */
    public String getEntitynumber() {
        if (entityname == null) {
            generatorEntityInfo();
        }
        return entityname;
    }

    /**
     * 分析模型明细表实体简单编码
     */
    public String getEntitynumber_d() {
        if (entityname_d == null) {
            generatorEntityInfo();
        }
        return entityname_d;
    }

    /**
     * 生成分析模型关联实体编码信息
     */
    private void generatorEntityInfo() {
        // Both the summary and detail entity numbers are derived from tablenumber in one step, so
        // one call serves both getters. An empty tablenumber means the model's data table is gone
        // and raises a business error.
        String tablenumber = dynamic.getString("tablenumber");
        if (StringUtils.isEmpty(tablenumber)) {
            throw new KDBizException(ResManager
                    .loadKDString("分析模型数据表不存在或被删除。", "DataSyncModel_0", "macc-faf-business",
                            new Object[0]));
        }
        entityname = AnalysisModelUtil.buildEntityNumber(tablenumber);
        entityname_d = AnalysisModelUtil.buildDetailEntityNumber(tablenumber);
    }

    /**
     * 构建插入明细表语句,缺少汇总
     */
    public String buildInsertDetailTableSQL(RowMeta rowMeta, String sourceformid) {
        // Each row-meta field name becomes a column with an "f" prefix on table "t_" plus the
        // detail entity number; for example, field org becomes column forg.
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber_d());
        for (String fieldName : rowMeta.getFieldNames()) {
            builder.insert("f" + fieldName);
        }
        // New detail rows get fcollectstatus 0, where summary rows built by getInsertSumTableSQL
        // get 1. The operation status starts as UNUSED, and getUpdateDetailTableSQL later sets it
        // to USED.
        return builder.insert("fcollectstatus", "0")
                .insert("foperationstatus", OperationStatusEnum.UNUSED.getCodeString())
                .insert("fdatastatus", "0")
                .insert("fdel", "0")
                .insert("fsituationtype", "0")
                .insert("foffstatus", "0")
                .insertV("fsourceformid", sourceformid)
                .toInsertSQL();
    }

    /**
     * Returns an empty string rather than null when there is no org dimension; getOrgField throws
     * instead.
     */
    public String getOrgNumber() {
        if (orgField == null) {
            return "";
        }
        return orgField.getString("number");
    }

    public DynamicObject getOrgField() {
        if (orgField == null) {
            throw new KDBizException("org is null.");
        }
        return orgField;
    }

    /**
     * Returns an empty string when there is no period dimension; getPeriodField throws instead.
     */
    public String getPeriodNumber() {
        if (periodField == null) {
            return "";
        }
        return periodField.getString("number");
    }

    public DynamicObject getPeriodField() {
        if (periodField == null) {
            throw new KDBizException("period is null.");
        }
        return periodField;
    }

    public String getAccountFieldNumber() {
        if (accountField == null) {
            return "";
        }
        return accountField.getString("number");
    }

    /**
     * Unlike the org and period getters, this returns null when no account dimension exists.
     */
    public DynamicObject getAccountField() {
        return accountField;
    }

    public Object getAccountTableId() {
        return accountTableId;
    }

    /**
     * Comma-joined column list from generator, for example
     * "id,operationstatus,collectstatus,org,period,amt".
     */
    public String getSelectFields() {
        if (fields == null) {
            generator();
        }
        return String.join(",", fields);
    }

    public List<DynamicObject> getCalculateMeasureList() {
        if (calculateMeasure == null) {
            generator();
        }
        return calculateMeasure;
    }

    public Object getPeriodtypeID() {
        if (periodtypeID == null) {
            generator();
        }
        return periodtypeID;
    }

    public DynamicObjectCollection getDimensionEntry() {
        return dynamic.getDynamicObjectCollection("dimension_entry");
    }

    public DynamicObjectCollection getMeasureEntry() {
        return dynamic.getDynamicObjectCollection("measure_entry");
    }

    public List<String> getAllDimensionFields() {
        return allDimensionFields;
    }

    public List<String> getOrdinaryMeasure() {
        if (ordinaryMeasure == null) {
            generator();
        }
        return ordinaryMeasure;
    }

    /**
     * Builds fields in this order: id, dimhash when both tables have hash columns,
     * operationstatus, collectstatus, every dimension number, the ordinary measures, and finally
     * the calculable calculation measures. Example with dimensions org and period, ordinary
     * measure amt, calculable measure ytd and no hash:
     * id,operationstatus,collectstatus,org,period,amt,ytd.
     */
    private void generator() {
        DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection mEntry = dynamic.getDynamicObjectCollection("measure_entry");
        fields = new ArrayList<>(dEntry.size() + mEntry.size());
        fields.add("id");
        if (haveHashDim()) {
            fields.add("dimhash");
        }
        fields.add("operationstatus");
        fields.add("collectstatus");
        for (DynamicObject entry : dEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String number = dimension.getString("number");
            fields.add(number);
        }
        calculateMeasure = new ArrayList<>(mEntry.size());
        ordinaryMeasure = new ArrayList<>(8);
        List<String> tempCalculatefields = new ArrayList<>(2);
        for (DynamicObject entry : mEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            String measuretype = measure.getString("measuretype");
            // A calculation measure that fails ableCalculate is left out of both fields and
            // calculateMeasure. Every other measure type counts as ordinary.
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measuretype)) {
                if (ableCalculate(measure)) {
                    tempCalculatefields.add(number);
                    calculateMeasure.add(measure);
                }
            } else {
                ordinaryMeasure.add(number);
                fields.add(number);
            }
        }
        // Calculation columns are appended after all ordinary measures, so they always trail the
        // list.
        fields.addAll(tempCalculatefields);
    }

    /**
     * 判是否可计算。
     * (维度中有取系统期间，且期间维度与分析模型相同时可计算)
     */
    private boolean ableCalculate(DynamicObject measure) {
        // Loads the measure's own dimension from cache. The measure is calculable only when that
        // dimension has the same number as this model's period dimension and its source is the
        // bd_period entity. With no period dimension, getPeriodNumber returns an empty string, so
        // a non-empty number never matches.
        DynamicObject dimension = BusinessDataServiceHelper
                .loadSingleFromCache(measure.getDynamicObject("dimension").getPkValue(), "pa_dimension");
        String number = dimension.getString("number");
        return getPeriodNumber().equals(number) && "bd_period".equals(
                dimension.getDynamicObject("dimensionsource").getPkValue());
    }

    /**
     * 获得导入数据的方式和匹配关系。
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> getImportInfo() {
        // Both link lists are fetched first because they set importSystemSource, which
        // getSourceType reads next.
        Map<String, Object> map = new HashMap<>();
        List<DynamicObject> importdimensionLinkList = getImportDimensionLinkList();
        List<DynamicObject> importMeasurenLinkList = getImportMeasureLinkList();
        // With no import source, or only new items, there is nothing to import.
        if (getSourceType() == null || getSourceType() == ImportSystemSourceTypeEnum.NEW) {
            return Collections.emptyMap();
        }
        map.put("importType", getSourceType());
        map.put("importdimensionLinkList", importdimensionLinkList);
        map.put("importMeasurenLinkList", importMeasurenLinkList);
        // For ASSTACT the map carries the type and both link lists but no importSystemId.
        if (getSourceType() == ImportSystemSourceTypeEnum.ASSTACT) {
            return map;
        }
        // Each loop returns on its first row, so importSystemId is the immodel of the first
        // dimension link row. When there are no dimension links, it comes from the first measure
        // link row instead.
        if (!importdimensionLinkList.isEmpty()) {
            for (DynamicObject dynamicObject : importdimensionLinkList) {
                map.put("importSystemId", dynamicObject.get("immodel"));
                return map;
            }
        }
        if (!importMeasurenLinkList.isEmpty()) {
            for (DynamicObject dynamicObject : importMeasurenLinkList) {
                map.put("importSystemId", dynamicObject.get("immodel"));
                return map;
            }
        }
        return Collections.emptyMap();
    }

    public List<DynamicObject> getImportDimensionLinkList() {
        DynamicObjectCollection dEntry = getDimensionEntry();
        // Keys dimensions by id after dropping those whose systemsource is NEW. Collectors.toMap
        // throws IllegalStateException if the same dimension id appears twice.
        Map<Long, DynamicObject> dimensionMap = dEntry.stream()
                .map(entry -> entry.getDynamicObject("dimension"))
                .filter(dynamicObject -> {
                    ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum
                            .getEnumByCode(dynamicObject.getString("systemsource"));
                    return systemsource != ImportSystemSourceTypeEnum.NEW;
                })
                .collect(Collectors.toMap(
                        dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject));
        if (dimensionMap.isEmpty()) {
            return Collections.emptyList();
        }
        for (DynamicObject dimension : dimensionMap.values()) {
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum
                    .getEnumByCode(dimension.getString("systemsource"));
            if (systemsource == ImportSystemSourceTypeEnum.NEW) {
                continue;
            }
            // The first source type seen is kept in the shared field. Any later dimension or
            // measure with a different type raises a business error, including a type recorded by
            // an earlier call.
            if (importSystemSource == null) {
                importSystemSource = systemsource;
            } else if (importSystemSource != systemsource) {
                throw new KDBizException("sync schema import dimensino/measure is multi type.");
            }
        }

        // ASSTACT mapping rows are matched on their own id, while BCM and EPM rows are matched on
        // their dimension column. Any other type gives an empty list.
        if (importSystemSource == ImportSystemSourceTypeEnum.ASSTACT) {
            QFilter qfilter = new QFilter("id", "in", dimensionMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    importSystemSource.getDimmappingTable(),
                    importSystemSource.getSelectFields(), qfilter.toArray()
            );
            return new ArrayList<>(collection);
        } else if (importSystemSource == ImportSystemSourceTypeEnum.BCM
                || importSystemSource == ImportSystemSourceTypeEnum.EPM
        ) {
            QFilter qfilter = new QFilter("dimension", "in", dimensionMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    importSystemSource.getDimmappingTable(),
                    importSystemSource.getSelectFields(), qfilter.toArray()
            );
            return new ArrayList<>(collection);
        }
        return Collections.emptyList();
    }

    public List<DynamicObject> getImportMeasureLinkList() {
        DynamicObjectCollection mEntry = getMeasureEntry();
        Map<Long, DynamicObject> measureMap = mEntry.stream()
                .map(entry -> entry.getDynamicObject("measure"))
                .filter(dynamicObject -> {
                    ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum
                            .getEnumByCode(dynamicObject.getString("systemsource"));
                    return systemsource != ImportSystemSourceTypeEnum.NEW;
                })
                .collect(Collectors.toMap(
                        dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject));
        if (measureMap.isEmpty()) {
            return Collections.emptyList();
        }
        for (DynamicObject measure : measureMap.values()) {
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum
                    .getEnumByCode(measure.getString("systemsource"));
            if (systemsource == ImportSystemSourceTypeEnum.NEW) {
                continue;
            }
            if (importSystemSource == null) {
                importSystemSource = systemsource;
            } else if (importSystemSource != systemsource) {
                throw new KDBizException("sync schema import dimensino/measure is multi type.");
            }
        }

        // Measure mapping rows are queried only for BCM and EPM. For any other type, including
        // ASSTACT, the list is empty, although the measures still took part in the type check
        // above.
        ImportSystemSourceTypeEnum importSourceType = importSystemSource;
        if (importSourceType == ImportSystemSourceTypeEnum.BCM
                || importSourceType == ImportSystemSourceTypeEnum.EPM) {
            QFilter qfilter = new QFilter("measure", "in", measureMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    importSourceType.getMeasureMappingTable(),
                    importSourceType.getMeasureMappingSelectFields(), qfilter.toArray()
            );
            return new ArrayList<>(collection);
        }
        return Collections.emptyList();
    }

    /**
     * Maps each import-side dimension key to its display name for the given source type. When
     * dimensionId is given, only rows for that dimension are used.
     */
    public Map<String, String> getMatchImportDimension(DataSourceTypeEnum sourceType, Long dimensionId) {
        // The link list is loaded once and then reused on every later call.
        if (importDimensionLinkList == null) {
            importDimensionLinkList = getImportDimensionLinkList();
        }
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dynamicObject : importDimensionLinkList) {
            long dimension = dynamicObject.getLong("dimension");
            if (dimensionId != null && !Objects.equals(dimensionId, dimension)) {
                continue;
            }
            // Business-voucher keys and names come from the asstacttype flexfiled and name fields
            // with BizVoucherHelper prefixes added. BCM and EPM use imdimnumber and imdimname. Any
            // other source type leaves the map empty.
            if (sourceType == DataSourceTypeEnum.BIZVOUCHER) {
                map.put(BizVoucherHelper.addPrefix(dynamicObject.getString("asstacttype.flexfiled")),
                        BizVoucherHelper.addNamePrefix(dynamicObject.getString("asstacttype.name")));
            } else if (sourceType == DataSourceTypeEnum.BCM || sourceType == DataSourceTypeEnum.EPM) {
                map.put(dynamicObject.getString("imdimnumber"), dynamicObject.getString("imdimname"));
            }
        }
        // Drops the entry stored under a null number, which HashMap accepts as a key.
        map.remove(null);
        return map;
    }

    /**
     * Returns the numbers of all dimensions except the period, sorted by dimension id so the order
     * does not depend on entry order. getPeriodField is called for each element, so a non-empty
     * entry with no period dimension throws.
     */
    public List<String> getHashDimensionList() {
        DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
        return dEntry.stream().map(dynamicObject -> dynamicObject.getDynamicObject("dimension"))
                .filter(dynamicObject -> !Objects.equals(dynamicObject.getPkValue(), getPeriodField().getPkValue()))
                .sorted(Comparator.comparingLong(dy -> dy.getLong("id")))
                .map(dy -> dy.getString("number"))
                .collect(Collectors.toList());
    }

    /**
     * Builds an update on the detail table. It sets fsummaryid and, when hash columns exist,
     * fdimhash as typed values, marks the row USED, and selects it by fid.
     */
    public FAFSQLBuilder getUpdateDetailTableSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber_d())
                .set("fsummaryid", DataType.LongType);
        if (haveHashDim()) {
            builder.set("fdimhash", DataType.StringType);
        }
        builder.set("foperationstatus", OperationStatusEnum.USED.getCodeString())
                .where()
                .eq("fid", DataType.LongType);
        return builder;
    }

    /**
     * Reads fields directly, so a getter that runs generator, such as getSelectFields, must be
     * called first. collectstatus and operationstatus are skipped here because they are inserted
     * below with fixed values.
     */
    public String getInsertSumTableSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber());
        for (String field : fields) {
            if (field.equals("collectstatus")) {
                continue;
            }
            if (field.equals("operationstatus")) {
                continue;
            }
            builder.insert("f" + field);
        }
        // Summary rows get fcollectstatus 1, where detail rows get 0.
        builder.insert("fcollectstatus", "1")
                .insert("foperationstatus", OperationStatusEnum.UNUSED.getCodeString())
                .insert("fdatastatus", "0")
                .insert("fdel", "0")  // 汇总表删除标志为未删除
                .insert("fsituationtype", "0")
                .insert("foffstatus", "0");
        // fcreatetime is added only when the summary entity's metadata declares a createtime
        // property.
        if (isHaveTimeField()) {
            builder.insert("fcreatetime");
        }
        return builder.toInsertSQL();
    }

    public boolean isHaveTimeField() {
        return EntityMetadataCache.getDataEntityType(getEntitynumber()).getProperty("createtime") != null;
    }

    /**
     * True only when both the summary and the detail entity carry the dimension-hash column. The
     * result is cached, so the metadata is checked once.
     */
    public boolean haveHashDim() {
        if (haveHashDim == null) {
            haveHashDim = AnalysisModelHashUtil.isModelContainsDimHash(getEntitynumber())
                    && AnalysisModelHashUtil.isModelContainsDimHash(getEntitynumber_d());
        }
        return haveHashDim;
    }

    /**
     * Read from analysis_system_id on the wrapped record.
     */
    public Long getSystemId() {
        return getDynamic().getLong("analysis_system_id");
    }

    /**
     * Null until getImportDimensionLinkList or getImportMeasureLinkList has run.
     */
    public ImportSystemSourceTypeEnum getSourceType() {
        return importSystemSource;
    }
}
