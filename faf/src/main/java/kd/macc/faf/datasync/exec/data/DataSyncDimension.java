/*
 * Holds the sync rule for one analysis dimension: the target dimension, the source field that
 * feeds it, how the value is transferred and an optional default value. The match methods check
 * whether a candidate source (entity property, flex field, assistant-type row or base data
 * reference) fits the dimension, first by its algo data type and then by its dimension type. Once
 * a source is chosen through setDimensionfield, setSourceProperty or setSourceFlexField,
 * createSyncTransfer turns the settings into a DataSyncTransfer, and getQFilter builds date-range
 * filters for chosen periods. The record in dynamic and the field number come from DataSync and
 * are read throughout.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.DataSyncBusinessHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 维度数据同步转换规则
 */
public class DataSyncDimension extends DataSync {

    private static final long serialVersionUID = -8086423195496204545L;

    /**
     * Decides how broadly candidates match: BigDecimalType accepts only decimal properties,
     * AnyType accepts base data, text, combo and date fields, and any other type defers to the
     * dimension type.
     */
    private final DataType dataType;
    /**
     * Source field key; starts as the dimension's own number and is replaced by setDimensionfield
     * or setSourceNumber.
     */
    private String sourceNumber;
    /**
     * Source entity property; read by getSourceRefFieldEntityname, and getQFilter only builds a
     * filter when it is a DateTimeProp.
     */
    private IDataEntityProperty sourceProperty;
    /**
     * Text after "-" in a "field-refproperty" dimension field value.
     */
    private String sourceRefField;
    private FlexSourceField flexField;
    /**
     * Transfer type handed to DataSyncTransfer; "1" by default, switched to "6" for
     * "field-refproperty" values.
     */
    private String selectType;
    /**
     * Kept as a string; getDefaultValue may convert it to Long.
     */
    private String defaultValue;
    /**标识是否自动匹配的*/
    private boolean autoMatch;

    public DataSyncDimension(String number, DataType dataType) {
        super(number);
        this.autoMatch = false;
        this.dataType = dataType;
        // Without a dimension record, the source field defaults to the dimension number itself.
        this.sourceNumber = number;
        this.selectType = "1";
    }

    public DataSyncDimension(DynamicObject dynamic) {
        super(dynamic);
        this.autoMatch = false;
        // The algo data type comes from the dimension record through the helper.
        this.dataType = FAFDimensionHelper.getDimensionAlgoDataType(dynamic);
        this.sourceNumber = this.number;
        this.selectType = "1";
    }

    /**
     * Returns null when no dimension record is held.
     */
    public FAFDimensionTypeEnum getDimensiontype() {
        if (this.dynamic == null) {
            return null;
        } else {
            return FAFDimensionTypeEnum.getEnum(this.dynamic.getString("dimensiontype"));
        }
    }

    /**
     * Base data dimensions use their configured source entity, while assistant data and period
     * dimensions use fixed entities; other types have no source entity.
     */
    public String getSourceEntityname() {
        FAFDimensionTypeEnum dimensionTypeEnum = getDimensiontype();
        switch (dimensionTypeEnum) {
            case DATABASE:
                return this.dynamic.getString("dimensionsource_id");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            case PERIOD:
                return "pa_analysisperiod";
            default:
                return null;
        }
    }

    public Long getAssistanttype() {
        return this.dynamic.getLong("assistantsource_id");
    }

    public String getDisplayName() {
        return this.dynamic.getString("name");
    }

    /**
     * A property is usable only when both its display name and alias are non-empty and neither
     * starts with "##".
     */
    public boolean isUsable(IDataEntityProperty property) {
        LocaleString displayName = property.getDisplayName();
        if (displayName == null) {
            return false;
        }
        return !this.unUsable(displayName.toString()) && !this.unUsable(property.getAlias());
    }

    private boolean unUsable(String propertyName) {
        return StringUtils.isEmpty(propertyName) || propertyName.startsWith("##");
    }

    /**
     * Checks run in order: usability, then decimal type, then the auto-match name check, then
     * AnyType, then the dimension type. For example, an assistant data dimension with assistant
     * type 100 matches an AssistantProp whose assistant type id is "100"; the ids are compared as
     * strings.
     */
    public boolean match(IDataEntityProperty property) {
        if (!this.isUsable(property)) {
            return false;
        } else if (this.dataType == DataType.BigDecimalType) {
            return property instanceof DecimalProp;
        } else {
            // The name check comes after the decimal branch, so decimal dimensions match on type
            // alone even when auto-matching.
            if (this.autoMatch && !Objects.equals(this.getDisplayName(), property.getDisplayName().toString())) {
                return false;
            } else if (this.dataType == DataType.AnyType) {
                return property instanceof BasedataProp || property instanceof TextProp
                        || property instanceof ComboProp || property instanceof DateTimeProp;
            } else {
                FAFDimensionTypeEnum dimensiontype = this.getDimensiontype();
                switch (dimensiontype) {
                    case DATABASE:
                        String entityname = this.getSourceEntityname();
                        return property instanceof BasedataProp && Objects.equals(((BasedataProp) property).getBaseEntityId(), entityname);
                    case ASSISTANTDATA:
                        if (property instanceof AssistantProp) {
                            return Objects.equals(((AssistantProp) property).getAsstTypeId(), String.valueOf(this.getAssistanttype()));
                        }
                        return property instanceof BasedataProp && Objects.equals(((BasedataProp) property).getBaseEntityId(), "bos_assistantdata_detail");
                    case OTHER:
                    case DENUMS:
                        return property instanceof TextProp || property instanceof ComboProp;
                    case DATE:
                        return property instanceof DateTimeProp;
                    default:
                        return false;
                }
            }
        }
    }

    /**
     * Flex field value types line up with dimension types: "1" must carry the same value source as
     * a base data dimension, "2" the same assistant type as an assistant data dimension, and "3"
     * fits other and enum dimensions. Decimal and date dimensions never match a flex field.
     */
    public boolean match(FlexSourceField flexField) {
        if (this.dataType == DataType.BigDecimalType) {
            return false;
        }

        if (this.autoMatch && !Objects.equals(this.getDisplayName(), flexField.getName())) {
            return false;
        }

        if (this.dataType == DataType.AnyType) {
            return Objects.equals(flexField.getValuetype(), "1") || Objects.equals(flexField.getValuetype(), "2") || Objects.equals(flexField.getValuetype(), "3");
        }

        FAFDimensionTypeEnum dimensiontype = this.getDimensiontype();
        switch (dimensiontype) {
            case DATABASE:
                String entityname = this.getSourceEntityname();
                return Objects.equals(flexField.getValuetype(), "1") && Objects.equals(flexField.getValuesource(), entityname);
            case ASSISTANTDATA:
                return Objects.equals(flexField.getValuetype(), "2") && Objects.equals(flexField.getAssistanttype(), this.getAssistanttype());
            case OTHER:
            case DENUMS:
                return Objects.equals(flexField.getValuetype(), "3");
            case DATE:
                return false;
            default:
                return false;
        }
    }

    public boolean matchAIasstacttype(Row row) {
        if (this.dataType == DataType.BigDecimalType) {
            return false;
        } else if (this.dataType == DataType.AnyType) {
            return true;
        }

        // Row datatype "1" is compared against base data dimensions and "2" against assistant data
        // dimensions; any other value matches only OTHER dimensions, not DENUMS.
        String datatype = row.getString("datatype");
        switch (datatype) {
            case "1":
                if (FAFDimensionTypeEnum.DATABASE.eq(this.getDimensiontype()) && Objects.equals(this.getSourceEntityname(), row.get("valuesource"))){
                    return true;
                }
                break;
            case "2":
                if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(this.getDimensiontype()) && Objects.equals(this.getAssistanttype(), row.getLong("assistanttype"))){
                    return true;
                }
                break;
            default:
                if (FAFDimensionTypeEnum.OTHER.eq(this.getDimensiontype())) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A reference to the assistant data detail entity with a non-null type must match an assistant
     * data dimension of that type. Anything else, including that entity with a null type, is
     * compared as base data by entity name.
     */
    public boolean matchComassist(String baseEntityId, Long assistantTypeId) {
        if (this.dataType == DataType.BigDecimalType) {
            return false;
        }

        if (this.dataType == DataType.AnyType) {
            return true;
        }

        if ("bos_assistantdata_detail".equals(baseEntityId) && assistantTypeId != null) {
            return FAFDimensionTypeEnum.ASSISTANTDATA == this.getDimensiontype() && Objects.equals(this.getAssistanttype(), assistantTypeId);
        }
        String entityname = this.getSourceEntityname();
        return FAFDimensionTypeEnum.DATABASE == this.getDimensiontype()
                && Objects.equals(baseEntityId, entityname);
    }

    /**
     * 设置维度字段
     */
    public void setDimensionfield(String dimensionfield) {
        // An empty value is stored as is, and the select type is left unchanged.
        if (StringUtils.isEmpty(dimensionfield)) {
            this.sourceNumber = dimensionfield;
            return;
        }

        // 格式为"源字段-引用属性"时，按引用字段处理
        if (dimensionfield.contains("-")) {
            // For example, "a-b" gives source "a", reference "b" and type "6". "a-" splits to
            // ["a"] because trailing empty strings are dropped, so the reference keeps its earlier
            // value. "-b" gives an empty source.
            this.setSelectType("6");
            String[] split = dimensionfield.split("-");
            if (split.length > 0) {
                this.sourceNumber = split[0];
            }
            if (split.length > 1) {
                this.sourceRefField = split[1];
            }
        } else {
            // A plain field value does not reset a select type set earlier.
            this.sourceNumber = dimensionfield;
        }

    }

    public String getSourceNumber() {
        return this.sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public IDataEntityProperty getSourceProperty() {
        return this.sourceProperty;
    }

    public void setSourceProperty(IDataEntityProperty sourceProperty) {
        this.sourceProperty = sourceProperty;
    }

    public FlexSourceField getFlexField() {
        return this.flexField;
    }

    public void setSourceFlexField(FlexSourceField flexField) {
        this.flexField = flexField;
    }

    /**
     * The flex field must be set before this call. It joins the source entity's field to the flex
     * entity's "hg" column and adds the flex field with its data type.
     */
    public FAFJoinLinkInfo getFlexFieldJoinInfo() {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        //来源实体
        link.setEntityName(flexField.getFormNumber());
        //维度源数据实体源字段
        link.setLeftField(this.getSourceNumber());
        //右边关联字段固定为hg
        link.setRightField("hg");
        //添加关联关系的字段
        link.addLinkField(flexField.getFlexfield(), flexField.getDataType());

        return link;
    }

    public String getSourceRefField() {
        return this.sourceRefField;
    }

    /**
     * 取维度字段的关联实体
     */
    public String getSourceRefFieldEntityname() {
        // Resolution order: the base data entity of the source property, then the flex field's
        // value source, then the "dim_" lookup, and otherwise an empty string.
        if (this.sourceProperty instanceof BasedataProp) {
            return ((BasedataProp) this.sourceProperty).getBaseEntityId();
        } else {
            FlexSourceField flexField = this.getFlexField();
            if (flexField != null) {
                return flexField.getValuesource();
            }
            // dim_开头的字段按去掉前缀后的标识取关联实体
            if (sourceNumber != null && sourceNumber.startsWith("dim_")) {
                // For example, "dim_123" looks up the entity for id "123".
                String aiDiemnsionId = this.sourceNumber.substring("dim_".length());
                return DataSyncBusinessHelper.getAIasstacttypeBaseEntiyIdMap(aiDiemnsionId);
            }
            return "";
        }
    }

    public String getSelectType() {
        return this.selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public Object getDefaultValue() {
        // Null or empty values come back unchanged.
        if (StringUtils.isEmpty(this.defaultValue)) {
            return this.defaultValue;
        }

        String sourceEntityname = this.getSourceEntityname();
        if (StringUtils.isNotEmpty(sourceEntityname)) {
            // Converts to Long only when a source entity exists and the data type is LongType; a
            // non-numeric default then throws NumberFormatException.
            return dataType == DataType.LongType ? Long.valueOf(this.defaultValue) : this.defaultValue;
        }
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }


    public String getDefaultValueText() {
        if (StringUtils.isEmpty(this.defaultValue)) {
            return null;
        }

        String sourceEntityname = this.getSourceEntityname();
        if (StringUtils.isNotEmpty(sourceEntityname)) {
            // Looks up the display name by id using the converted default, so a Long id is
            // compared as a Long.
            QFilter qFilter = new QFilter("id", "=", this.getDefaultValue());
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(sourceEntityname, "name", qFilter.toArray());
            if (dynamicObject != null) {
                return dynamicObject.getString("name");
            }
        }
        FAFDimensionTypeEnum dimensiontype = this.getDimensiontype();
        // Enum dimensions show the title of the entry whose value equals the default, or the raw
        // default if no entry matches.
        if (dimensiontype == FAFDimensionTypeEnum.DENUMS) {
            return this.getDynamic().getDynamicObjectCollection("entryentityenums").stream()
                    .filter(entry -> this.defaultValue.equals(entry.getString("value")))
                    .findFirst()
                    .map(dy -> dy.getString("title"))
                    .orElse(this.defaultValue);
        }
        return this.defaultValue;
    }


    /**
     * 生成字段转换类
     * @return 字段转换类
     */
    public DataSyncTransfer createSyncTransfer() {
        // Copies number, data type, select type, converted default and source field into the
        // transfer, plus the flex field key when a flex field is set.
        DataSyncTransfer syncTransfer = new DataSyncTransfer(this.number, this.dataType);
        syncTransfer.setTransferType(this.getSelectType());
        syncTransfer.setValue(this.getDefaultValue());
        syncTransfer.setSourceFieldName(this.getSourceNumber());
        if (this.getFlexField() != null) {
            syncTransfer.setFlexfield(this.getFlexField().getFlexfield());
        }
        return syncTransfer;
    }


    /**
     * 根据期间生成源日期字段的过滤条件
     * @return QFilter
     */
    public QFilter getQFilter(Set<Long> periodIdSet){

        // Stays null when the source property is not a date field, when the source entity is
        // neither period entity, or when no periods load; callers must allow a null filter.
        QFilter periodFilter = null;

        String dimensionEntityname = this.getSourceEntityname();

        String sourceField = this.sourceNumber;

        if(this.getSourceProperty() instanceof DateTimeProp){

            List<QFilter> periodQFilters = new ArrayList<>(periodIdSet.size());

            // The two period entities name their start column differently: begindate versus
            // startdate.
            if("bd_period".equals(dimensionEntityname)){
                Map<Object,DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period",
                        "id, begindate, enddate", new QFilter[] {new QFilter("id","in", periodIdSet)});
                for(DynamicObject dyn : periodMap.values()){
                    periodQFilters.add(new QFilter(sourceField, ">=", dyn.get("begindate")).and(sourceField,"<=",dyn.get("enddate")));
                }
            }else if("pa_analysisperiod".equals(dimensionEntityname)){
                Map<Object,DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("pa_analysisperiod",
                        "id, startdate, enddate", new QFilter[] {new QFilter("id","in", periodIdSet)});
                for(DynamicObject dyn : periodMap.values()){
                    periodQFilters.add(new QFilter(sourceField, ">=", dyn.get("startdate")).and(sourceField,"<=",dyn.get("enddate")));
                }
            }

            // Each period becomes one closed date range, and the ranges are joined with or. With
            // periods covering January and March, a date passes if it falls in either month.
            for(QFilter filter : periodQFilters){
                if(periodFilter == null){
                    periodFilter = filter;
                } else {
                    periodFilter.or(filter);
                }
            }
        }
        return periodFilter;
    }

    public boolean isAutoMatch() {
        return autoMatch;
    }

    /**
     * When true, each match method except the decimal branch also requires the candidate's name to
     * equal the dimension's display name.
     */
    public void setAutoMatch(boolean autoMatch) {
        this.autoMatch = autoMatch;
    }

    /**
     * 是否导入维度
     * @return boolean
     */
    public boolean isImport() {
        // Source systems "1", "2" and "3" count as imported; with no record the result is false.
        if (this.dynamic != null) {
            String systemsource = this.dynamic.getString("systemsource");
            return Arrays.asList("1", "2", "3").contains(systemsource);
        }
        return false;
    }

    @Override
    public String toString() {
        // Lists only the source field, select type, default and number, for logging.
        return "{" +
                "sourceNumber='" + sourceNumber + '\'' +
                ", selectType='" + selectType + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", number='" + number + '\'' +
                '}';
    }

}
