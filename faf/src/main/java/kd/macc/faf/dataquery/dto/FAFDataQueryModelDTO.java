/*
 * Reads the data review report's filter and turns it into what the report queries. From the
 * model's dimension entries it builds two maps keyed by dimension number: shown field names and
 * their captions, index-aligned. Base and assistant data dimensions get lists; other types get
 * empty lists. getQueryFieldsInfo joins these with the measure numbers into the select list.
 * getQueryTableEntityNumber picks the detail or wide table by query type, and getQueryFilter takes
 * the common filter given under the wide table's key.
 */
package kd.macc.faf.dataquery.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * What the data review report queries, read from its filter form (faf_dataqueryfilter: analysismodel,
 * querytype) and common filter: the model's detail table (DETAIL) or wide table (SUMMARY), every
 * dimension (base data and assistant data by their shown fields, field_number_tag, else number and
 * name) and every measure.
 */
public class FAFDataQueryModelDTO {

    public static final String KEY_MODEL = "analysismodel";
    public static final String KEY_QUERY_TYPE = "querytype";

    /**
     * Default shown fields when a dimension entry has a blank field_number_tag; their captions
     * come from the localized list built in buildOf.
     */
    private static final List<String> REF_FIELDS = Arrays.asList("number", "name");

    private ReportQueryParam queryParam;
    private DynamicObject model;
    private DataQueryTypeEnum dataQueryTypeEnum;
    /**
     * The LinkedHashMap keeps the model's entry order, which getQueryFieldsInfo then follows when
     * listing fields.
     */
    private final Map<String, List<String>> dimensionNumberFieldNumbersMap = new LinkedHashMap<>();
    private final Map<String, List<String>> dimensionNumberFieldNamesMap = new LinkedHashMap<>();
    private final List<String> measureNumbers = new ArrayList<>();

    public static FAFDataQueryModelDTO buildOf(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        Object modelValue = filter.getValue(KEY_MODEL);
        // The model value may be a loaded object or a bare id, and either gives the model's pk.
        Object modelId = modelValue instanceof DynamicObject ? ((DynamicObject) modelValue).getPkValue() : modelValue;
        Object queryType = filter.getValue(KEY_QUERY_TYPE);
        FAFDataQueryModelDTO dto = new FAFDataQueryModelDTO();
        dto.queryParam = param;
        dto.dataQueryTypeEnum = DataQueryTypeEnum.getEnum(queryType == null ? null : queryType.toString());
        // Both the model and the query type must be set; otherwise it throws before anything is
        // loaded.
        if (modelId == null || dto.dataQueryTypeEnum == null) {
            throw new KDBizException(ResManager.loadKDString("请选择分析模型和查询类型。", "FAFDataQueryModelDTO_0",
                    "macc-faf-formplugin"));
        }
        dto.model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (dto.model == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型不存在。", "FAFDataQueryModelDTO_3", "macc-faf-formplugin"));
        }
        // The localized number and name captions line up by index with REF_FIELDS.
        List<String> refNames = Arrays.asList(
                ResManager.loadKDString("编码", "FAFDataQueryModelDTO_1", "macc-faf-formplugin"),
                ResManager.loadKDString("名称", "FAFDataQueryModelDTO_2", "macc-faf-formplugin"));
        for (DynamicObject entry : dto.model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            List<String> fields = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Other dimension types keep empty lists, and getQueryFieldsInfo then selects the
            // dimension field itself.
            if (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA) {
                String tag = entry.getString("field_number_tag");
                MainEntityType source = EntityMetadataCache.getDataEntityType(FAFDimensionHelper.getDimensionSource(dimension, type));
                // A tag like number,name is split on commas into the shown fields; a blank tag
                // uses REF_FIELDS.
                for (String field : StringUtils.isBlank(tag) ? REF_FIELDS : Arrays.asList(tag.split(","))) {
                    IDataEntityProperty property = source.getProperty(field);
                    fields.add(field);
                    // number and name take the localized captions. Any other field takes its
                    // property's display name, or its own name when the source entity has no such
                    // property. So tag number,taxno with no taxno property gives the number
                    // caption and taxno.
                    names.add(REF_FIELDS.contains(field) ? refNames.get(REF_FIELDS.indexOf(field))
                            : property == null ? field : property.getDisplayName().toString());
                }
            }
            // A later entry with the same dimension number replaces the earlier one in both maps.
            dto.dimensionNumberFieldNumbersMap.put(dimension.getString("number"), fields);
            dto.dimensionNumberFieldNamesMap.put(dimension.getString("number"), names);
        }
        for (DynamicObject entry : dto.model.getDynamicObjectCollection("measure_entry")) {
            dto.measureNumbers.add(entry.getDynamicObject("measure").getString("number"));
        }
        return dto;
    }

    /** The dimension of the model's row with that necessity; an empty dimension when the model has none. */
    public DynamicObject getNecessaryDimensionOfModel(DimensionNecessityEnum necessity) {
        // Returns the first entry whose necessity code matches.
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            if (necessity.getCode().equals(entry.getString("necessity_dim"))) {
                return entry.getDynamicObject("dimension");
            }
        }
        // The fallback is a new, unsaved pa_dimension, so callers get a non-null object that holds
        // only default values.
        return BusinessDataServiceHelper.newDynamicObject("pa_dimension");
    }

    /**
     * For DETAIL with dimension org showing [number, name], a non-reference dimension x and
     * measure amount, the result is id,sourceformid,sourcebillid,org.number,org.name,x,amount.
     * SUMMARY drops the two source fields.
     */
    public String getQueryFieldsInfo() {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        if (dataQueryTypeEnum == DataQueryTypeEnum.DETAIL) {
            fields.add("sourceformid");
            fields.add("sourcebillid");
        }
        dimensionNumberFieldNumbersMap.forEach((dimension, refFields) -> {
            if (refFields.isEmpty()) {
                fields.add(dimension);
            }
            refFields.forEach(f -> fields.add(dimension + "." + f));
        });
        fields.addAll(measureNumbers);
        return String.join(",", fields);
    }

    public String getQueryTableEntityNumber() {
        return dataQueryTypeEnum == DataQueryTypeEnum.DETAIL ? AnalysisModelUtil.buildDetailEntityNumber(getTableNumber())
                : AnalysisModelUtil.buildEntityNumber(getTableNumber());
    }

    /** The common filter given under the model's table key (both query types: the dimension fields are the same), if any. */
    public QFilter[] getQueryFilter() {
        QFilter filter = queryParam.getFilter().getCommFilter().get(AnalysisModelUtil.buildEntityNumber(getTableNumber()));
        // Without a common filter for that key, an empty array is returned, so the query runs
        // unfiltered.
        return filter == null ? new QFilter[0] : new QFilter[]{filter};
    }

    public DataQueryTypeEnum getDataQueryTypeEnum() {
        return dataQueryTypeEnum;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public String getTableNumber() {
        return model.getString("tablenumber");
    }

    public Object getAnaModelId() {
        return model.getPkValue();
    }

    public Long getAnaSystemId() {
        // The analysis system is read through its id field, not by loading the system object.
        return model.getLong("analysis_system_id");
    }

    public Map<String, List<String>> getDimensionNumberFieldNumbersMap() {
        return dimensionNumberFieldNumbersMap;
    }

    public Map<String, List<String>> getDimensionNumberFieldNamesMap() {
        return dimensionNumberFieldNamesMap;
    }

    public List<String> getMeasureNumbers() {
        return measureNumbers;
    }
}
