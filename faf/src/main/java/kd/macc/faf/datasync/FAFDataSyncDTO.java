/*
 * Holds the scope of one sync run (model, org ids, and either period ids or a date range) and,
 * when a scheme is given, the mappings parsed from it. The constructor runs parseScheme, which
 * fills fieldMappings, defaultValueMap, conditionMap, transFormMap and dimConditionDTOS from the
 * scheme's dimension and measure entries and only afterwards derives flexFields and entryNumber
 * from them. The builders turn this state into the target row meta, select fields, filters, join
 * links, insert SQL and sync POJO. The sync model and source entity type are looked up lazily into
 * transient fields.
 */
package kd.macc.faf.datasync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.engine.task.impl.FAFDataSyncTaskBuilder;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ScriptBuilder;

/**
 * 一次取数的范围（模型、组织、期间或日期区间）及一个取数方案解析出的映射；不带方案时只用于回滚范围内的模型数据。
 * 引用属性维度（源字段-引用属性）先把源字段写入临时列 {@code <维度>$id}，再按 getTransFormMap 查出引用属性替换到维度。
 */
public class FAFDataSyncDTO implements Serializable {

    private static final long serialVersionUID = -1726839520305530180L;

    /**
     * Fixed entry for business vouchers; its id is selected and joined to the sub-entry auxiliary
     * items.
     */
    private static final String BIZVOUCHER_ENTRY = "entryentity";

    private final DynamicObject model;
    private final DynamicObject scheme;
    private final Object[] orgIds;
    private final Object[] periodIds;
    private final String timeType;
    private final Date startDate;
    private final Date endDate;

    /**
     * Transient caches, rebuilt on first use after deserialization by getSyncModel and
     * getSourceType.
     */
    private transient DataSyncModel syncModel;
    private transient MainEntityType sourceType;

    /**
     * Target field (dimension or measure number, or a <dimension>$id temporary column) to source
     * field path, in scheme order.
     */
    private final Map<String, String> fieldMappings = new LinkedHashMap<>();
    /**
     * Dimension or measure number to the constant configured for it; blank constants are not
     * stored.
     */
    private final Map<String, Object> defaultValueMap = new LinkedHashMap<>();
    /**
     * Measure number to its condition_tag text, for measures taken by condition.
     */
    private final Map<String, String> conditionMap = new LinkedHashMap<>();
    /**
     * Reference entity to a map from a row column to the comma-joined select items looked up
     * through that column.
     */
    private final Map<String, Map<String, String>> transFormMap = new LinkedHashMap<>();
    private final List<DimConditionDTO> dimConditionDTOS = new ArrayList<>();
    /**
     * Flex property paths that some mapped source field starts with, followed by "_".
     */
    private final Set<String> flexFields = new LinkedHashSet<>();
    /**
     * Entry whose id is selected; null when every mapping and condition property lies on the
     * header.
     */
    private String entryNumber;

    public FAFDataSyncDTO(DynamicObject model, DynamicObject scheme, Object[] orgIds, Object[] periodIds,
                          String timeType, Date start, Date end) {
        this.model = model;
        this.scheme = scheme;
        // Null ids become empty arrays, so the rollback builders return null instead of failing
        // and toLongSet yields an empty set.
        this.orgIds = orgIds == null ? new Object[0] : orgIds;
        this.periodIds = periodIds == null ? new Object[0] : periodIds;
        this.timeType = timeType;
        this.startDate = start;
        this.endDate = end;
        // Without a scheme nothing is parsed and every map stays empty.
        if (scheme != null) {
            parseScheme();
        }
    }

    private void parseScheme() {
        for (DynamicObject row : scheme.getDynamicObjectCollection(FAFDataSyncTaskBuilder.DIMENSION_ENTRY)) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            String number = dimension.getString("number");
            String field = row.getString("dimensionfield");
            String selectType = row.getString("dimselecttype");
            // 映射关系维度由转换器按其他维度的值写入
            if (DimensionSelectTypeEnum.CONSTANT.getCode().equals(selectType)) {
                if (StringUtils.isNotEmpty(row.getString("dimdefaultvalue"))) {
                    defaultValueMap.put(number, row.getString("dimdefaultvalue"));
                }
            } else if (!DimensionSelectTypeEnum.MAPPING.getCode().equals(selectType) && StringUtils.isNotEmpty(field)) {
                addDimensionMapping(number, field);
            }
            // A dimension condition is parsed whatever the select type, so a constant dimension
            // can still carry one.
            String conditionJson = row.getString("dimconditionval_tag");
            if (StringUtils.isNotEmpty(conditionJson)) {
                dimConditionDTOS.add(buildDimCondition(number, conditionJson));
            }
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection(FAFDataSyncTaskBuilder.MEASURE_ENTRY)) {
            String number = row.getString("measure.number");
            SelectTypeEnum selectType = SelectTypeEnum.getEnum(row.getString("selecttype"));
            // Each measure lands in at most one map; a measure whose selected input is blank lands
            // in none.
            if (selectType == SelectTypeEnum.CONDITION && StringUtils.isNotEmpty(row.getString("condition_tag"))) {
                conditionMap.put(number, row.getString("condition_tag"));
            } else if (selectType == SelectTypeEnum.CONSTANT && StringUtils.isNotEmpty(row.getString("measuredefaultvalue"))) {
                defaultValueMap.put(number, row.getString("measuredefaultvalue"));
            } else if ((selectType == SelectTypeEnum.MEASUREFIELD || selectType == SelectTypeEnum.DIMMEASUREFIELD)
                    && StringUtils.isNotEmpty(row.getString("measurefield"))) {
                fieldMappings.put(number, row.getString("measurefield"));
            }
        }
        // Runs after both entry loops because flexFields and entryNumber are derived from the
        // finished fieldMappings and conditionMap.
        Set<String> flexPaths = getSourceType().getAllFields().values().stream()
                .filter(p -> p instanceof FlexProp)
                .map(p -> FAFUtils.getPathPropertyName(p).getKey())
                .collect(Collectors.toSet());
        for (String source : fieldMappings.values()) {
            // A source such as <flex>_<item> marks the flex property <flex> as needed, so
            // getSelectFields selects the whole flex field instead of the item.
            flexPaths.stream().filter(flex -> source.startsWith(flex + "_")).findFirst().ifPresent(flexFields::add);
        }
        if (getDataSourceType() == DataSourceTypeEnum.BIZVOUCHER) {
            entryNumber = BIZVOUCHER_ENTRY;
        } else {
            Set<String> paths = new LinkedHashSet<>(fieldMappings.values());
            paths.addAll(getConditionProperties());
            // The head before the first dot decides: for "entryentity.amount" the head is
            // entryentity, kept when the source type declares it as an entry.
            entryNumber = paths.stream().map(path -> path.split("\\.")[0])
                    .filter(head -> getSourceType().getProperty(head) instanceof EntryProp)
                    .findFirst().orElse(null);
        }
    }

    /** "源字段-引用属性"先取源字段到临时列，再查引用属性；查不到引用实体时不取数。 */
    private void addDimensionMapping(String number, String field) {
        // A plain field maps directly; only the "source-refProperty" form goes through a lookup.
        if (!field.contains("-")) {
            fieldMappings.put(number, field);
            return;
        }
        // The split limit of 2 keeps later hyphens in the property: "a-b-c" gives source a and
        // property b-c.
        String[] split = field.split("-", 2);
        String entity = getRefEntity(split[0]);
        // With no reference entity the dimension gets no mapping at all and stays empty in the
        // target rows.
        if (StringUtils.isNotEmpty(entity)) {
            fieldMappings.put(number + "$id", split[0]);
            // For dimension D and "material-name" this maps D$id to material and asks the
            // reference entity for "name as D_ref", keyed by the D$id column.
            addTransForm(entity, number + "$id", split[1] + " as " + number + "_ref");
        }
    }

    /** 源字段引用的基础资料实体；业务凭证辅助项（dim_）按辅助项类型取。 */
    private String getRefEntity(String sourceField) {
        if (sourceField.startsWith("dim_")) {
            // Auxiliary items use the code after the dim_ prefix; a code missing from
            // ai_asstacttype gives null.
            return DataSyncBusinessHelper.getAIasstacttypeBaseEntiyIdMap(sourceField.substring("dim_".length()));
        }
        // Only the last path segment is looked up, so "entryentity.material" resolves the property
        // material; a property that is not basedata gives null.
        IDataEntityProperty property = getSourceType().getAllFields().get(sourceField.substring(sourceField.lastIndexOf('.') + 1));
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    /** 维度字段取值实体：基础资料取维度来源，辅助资料取辅助资料明细。 */
    private String getDimensionEntity(String dimensionNumber) {
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimensionNumber.equals(dimension.getString("number"))) {
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
                return type == null ? null : FAFDimensionHelper.getDimensionSource(dimension, type);
            }
        }
        // A number that matches no dimension of the model, like an unknown dimension type above,
        // gives null.
        return null;
    }

    private void addTransForm(String entity, String key, String selectField) {
        // A repeated key appends with a comma unless the same item is already listed: "name as
        // D_ref" plus "group as D_group" gives "name as D_ref,group as D_group".
        transFormMap.computeIfAbsent(entity, k -> new LinkedHashMap<>())
                .merge(key, selectField, (old, add) -> Arrays.asList(old.split(",")).contains(add) ? old : old + "," + add);
    }

    /**
     * 条件中的维度引用属性（如 material.group）按维度取值实体查出，列名为把"."换成"_"的别名。
     */
    private DimConditionDTO buildDimCondition(String dimensionNumber, String conditionJson) {
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        Map<String, String> fieldMap = new HashMap<>();
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            String fieldName = filterRow.getFieldName();
            int dot = fieldName.indexOf('.');
            // A plain field name is read straight from the row under its own name.
            if (dot == -1) {
                fieldMap.put(fieldName, fieldName);
                continue;
            }
            String head = fieldName.substring(0, dot);
            String entity = getDimensionEntity(head);
            // When the head is not a model dimension with a known source, the field is left out of
            // fieldMap.
            if (entity != null) {
                // Every dot becomes an underscore, so material.group is read back as column
                // material_group from the lookup keyed by the material column.
                String alias = fieldName.replace('.', '_');
                addTransForm(entity, head, fieldName.substring(dot + 1) + " as " + alias);
                fieldMap.put(fieldName, alias);
            }
        }
        // The script is built from the whole condition, including rows whose field was left out of
        // fieldMap.
        String script = new ScriptBuilder(null, filterCondition).buildScript().getValue();
        return new DimConditionDTO(script, fieldMap, dimensionNumber);
    }

    private Set<String> getConditionProperties() {
        Set<String> properties = new LinkedHashSet<>();
        for (String condition : conditionMap.values()) {
            // Parsed against the data source entity, so this needs the scheme.
            properties.addAll(new CalculateCondition(getDataSourceNumber(), condition).parseProperty());
        }
        return properties;
    }

    private DataSyncModel getSyncModel() {
        if (syncModel == null) {
            syncModel = new DataSyncModel(model);
        }
        return syncModel;
    }

    private MainEntityType getSourceType() {
        if (sourceType == null) {
            sourceType = EntityMetadataCache.getDataEntityType(getDataSourceNumber());
        }
        return sourceType;
    }

    public DynamicObject getModel() {
        return model;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public DataSourceTypeEnum getDataSourceType() {
        // Requires a non-null scheme, since the type is read from the scheme's data source.
        return DataSourceTypeEnum.getEnum(scheme.getString("datasource.datasource_type"));
    }

    public String getDataSourceNumber() {
        // An empty entitynumber falls back to the form of the data source type.
        return new EntityDataSource(scheme.getDynamicObject("datasource")).getEntityNumber();
    }

    /** 明细表的表名（t_ + 明细实体编码）。 */
    public String getTableNumber() {
        return "t_" + getSyncModel().getEntitynumber_d();
    }

    public Set<Long> getOrgIdSet() {
        return toLongSet(orgIds);
    }

    public Set<Long> getPeriodIdSet() {
        return toLongSet(periodIds);
    }

    private static Set<Long> toLongSet(Object[] ids) {
        // Nulls are dropped and each id goes through toString, so 12 and "12" both give 12L and
        // collapse to one entry; a non-numeric id throws NumberFormatException.
        return Arrays.stream(ids).filter(Objects::nonNull).map(id -> Long.valueOf(id.toString()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    public Map<String, Map<String, String>> getTransFormMap() {
        return transFormMap;
    }

    public List<DimConditionDTO> getDimConditionDTOS() {
        return dimConditionDTOS;
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    /** 目标行：id、sourcebillid、模型全部维度、普通度量，以及引用属性维度的临时列。 */
    public RowMeta buildNewRowMeta() {
        // Column order: id, sourcebillid, model dimensions in entry order, ordinary measures as
        // decimals, then each <dimension>$id column as a long.
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("sourcebillid", DataType.LongType));
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            fields.add(new Field(dimension.getString("number"), FAFDimensionHelper.getDimensionAlgoDataType(dimension)));
        }
        for (String measure : getSyncModel().getOrdinaryMeasure()) {
            fields.add(new Field(measure, DataType.BigDecimalType));
        }
        for (String target : fieldMappings.keySet()) {
            if (target.endsWith("$id")) {
                fields.add(new Field(target, DataType.LongType));
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    public FAFDataSyncPOJO buildPaDataSyncPOJO() {
        List<String> measures = getSyncModel().getOrdinaryMeasure();
        // Keys are levels: 1 for measures read from the header, 2 for measures read from an entry.
        Map<Integer, Set<String>> levelMeasureMap = new HashMap<>(4);
        for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
            String source = entry.getValue();
            // Only measure mappings are grouped; dimension mappings travel in fieldMappings alone.
            if (measures.contains(entry.getKey())) {
                // For "entryentity.amount" the head entryentity is an entry, giving level 2;
                // "amount" gives level 1.
                boolean inEntry = source.contains(".") && getSourceType().getProperty(source.split("\\.")[0]) instanceof EntryProp;
                levelMeasureMap.computeIfAbsent(inEntry ? 2 : 1, k -> new HashSet<>()).add(source);
            }
        }
        return new FAFDataSyncPOJO(getDataSourceNumber(), entryNumber, fieldMappings, defaultValueMap, conditionMap,
                levelMeasureMap, getSubEntryFlexSet(), FAFDataSyncTaskBuilder.buildMappingRelationShip(scheme.getLong("id")));
    }

    /** 业务凭证子分录辅助项：映射源字段 dim_<辅助项编码> 的编码。 */
    private Set<String> getSubEntryFlexSet() {
        // Other data sources have no sub-entry items, so the set is empty.
        if (getDataSourceType() != DataSourceTypeEnum.BIZVOUCHER) {
            return Collections.emptySet();
        }
        // A source dim_abc contributes abc; order follows fieldMappings and duplicates collapse.
        return fieldMappings.values().stream().filter(source -> source.startsWith("dim_"))
                .map(source -> source.substring("dim_".length())).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** id、分录 id（别名为分录名）、映射的源字段（辅助核算取其组合字段，业务凭证辅助项除外）和条件取值用到的属性。 */
    public String getSelectFields() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        // The entry id is aliased to the entry name so buildSubEntryJoinLinkInfo can join on that
        // column.
        if (entryNumber != null) {
            fields.add(entryNumber + ".id as " + entryNumber);
        }
        for (String source : fieldMappings.values()) {
            if (!source.startsWith("dim_")) {
                // Auxiliary items are skipped because their values come from the sub-entry join; a
                // flex item source is replaced by its flex property path, and the set removes
                // repeats.
                fields.add(flexFields.stream().filter(flex -> source.startsWith(flex + "_")).findFirst().orElse(source));
            }
        }
        fields.addAll(getConditionProperties());
        return String.join(",", fields);
    }

    /**
     * 按组织、期间（或日期区间）过滤源数据；subEntry 为 true 时再限定业务凭证辅助项。
     */
    public QFilter[] buildQFilter(boolean subEntry) {
        List<QFilter> filters = new ArrayList<>(4);
        // The source field mapped to the model's org dimension; an unmapped org or an empty id set
        // adds no org filter.
        String orgSource = fieldMappings.get(getSyncModel().getOrgNumber());
        if (orgSource != null && !getOrgIdSet().isEmpty()) {
            filters.add(new QFilter(orgSource, "in", getOrgIdSet()));
        }
        String periodSource = fieldMappings.get(getSyncModel().getPeriodNumber());
        if (periodSource != null) {
            if (TimeTypeEnum.DATE.getCode().equals(timeType)) {
                // The date range is half-open, start inclusive and end exclusive, the same bounds
                // the rollback deletes.
                filters.add(new QFilter(periodSource, ">=", startDate).and(periodSource, "<", endDate));
            } else if (!getPeriodIdSet().isEmpty()) {
                filters.add(new QFilter(periodSource, "in", getPeriodIdSet()));
            }
        }
        if (subEntry) {
            // For sources other than business vouchers getSubEntryFlexSet is empty, so this is an
            // in over an empty set.
            filters.add(new QFilter("entryentity.subentryentity.flexfield", "in", getSubEntryFlexSet()));
        }
        return filters.toArray(new QFilter[0]);
    }

    /** 辅助核算组合字段关联辅助核算值表（键 hg），带出 key 列。 */
    public FAFJoinLinkInfo buildGLAssistJoinLinkInfo(String flexField, String key) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setLeftField(flexField);
        link.setRightField("hg");
        link.addLinkField(key, DataType.StringType);
        return link;
    }

    public RowMeta buildSubEntryRowMeta() {
        // Row shape of the sub-entry items: entry id, item code, item value; entryid is the join
        // key used by buildSubEntryJoinLinkInfo.
        return new RowMeta(new Field[]{new Field("entryid", DataType.LongType),
                new Field("flexfield", DataType.StringType), new Field("value", DataType.StringType)});
    }

    /** 分录 id 关联业务凭证子分录的辅助项，带出 {@code <entryNumber>_flexfield}、{@code <entryNumber>_value}。 */
    public FAFJoinLinkInfo buildSubEntryJoinLinkInfo(String entryNumber) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName(DataSourceTypeEnum.BIZVOUCHER.getFormId());
        link.setLeftField(entryNumber);
        link.setRightField("entryid");
        link.addLinkField("flexfield", DataType.StringType);
        link.addLinkField("value", DataType.StringType);
        return link;
    }

    public boolean isHaveTime() {
        // True when the detail entity declares a createtime property.
        return EntityMetadataCache.getDataEntityType(getSyncModel().getEntitynumber_d()).getProperty("createtime") != null;
    }

    public boolean isCreateStamp() {
        return EntityMetadataCache.getDataEntityType(getSyncModel().getEntitynumber_d()).getProperty("createstamp") != null;
    }

    /** 插入明细表：同 DataSyncModel.buildInsertDetailTableSQL，来源单据类型为传入的带引号常量。 */
    public String getInsertSQL(RowMeta rowMeta, String quotedFormId) {
        // Drops the first and last character, so "'abc'" is passed as abc; a value shorter than
        // two characters throws.
        return getSyncModel().buildInsertDetailTableSQL(rowMeta, quotedFormId.substring(1, quotedFormId.length() - 1));
    }

    /** 删除范围内的明细数据；没有组织或期间时为 null。 */
    public FAFExecuteDB getRollbackExcuteDBs() {
        return buildRollback(getSyncModel().getEntitynumber_d());
    }

    /** 删除范围内的汇总数据；没有组织或期间时为 null。 */
    public FAFExecuteDB getRollbackCollectExecuteDBs() {
        return buildRollback(getSyncModel().getEntitynumber());
    }

    private FAFExecuteDB buildRollback(String entityNumber) {
        boolean dateRange = TimeTypeEnum.DATE.getCode().equals(timeType);
        // With no org ids, or in period mode with no period ids, nothing scopes the delete, so
        // null is returned.
        if (orgIds.length == 0 || (!dateRange && periodIds.length == 0)) {
            return null;
        }
        // Column names are the model field numbers prefixed with f.
        String period = "f" + getSyncModel().getPeriodNumber();
        List<Object> params = new ArrayList<>(Arrays.asList(orgIds));
        // For 2 orgs and 3 periods this builds DELETE FROM t_<entity> WHERE f<org> IN (?,?) AND
        // f<period> IN (?,?,?), with params orgs first, then periods, matching the placeholder
        // order.
        StringBuilder sql = new StringBuilder("DELETE FROM t_").append(entityNumber)
                .append(" WHERE f").append(getSyncModel().getOrgNumber()).append(" IN (").append(placeholders(orgIds.length)).append(")");
        if (dateRange) {
            sql.append(" AND ").append(period).append(" >= ? AND ").append(period).append(" < ?");
            params.add(startDate);
            params.add(endDate);
        } else {
            sql.append(" AND ").append(period).append(" IN (").append(placeholders(periodIds.length)).append(")");
            params.addAll(Arrays.asList(periodIds));
        }
        return new FAFExecuteDB(DBRoute.of("fias"), sql.toString(), params.toArray());
    }

    private static String placeholders(int count) {
        // A count of 3 gives "?,?,?" and a count of 0 an empty string.
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
