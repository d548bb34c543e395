/*
 * Holds filter conditions for a source entity as JSON strings keyed by field, and turns them into
 * usable forms on prepare. For each non-empty JSON, prepare parses a FilterCondition, builds a
 * script formula with ScriptBuilder, and records a DataSyncTransfer for every filter row whose
 * dotted field name reaches through a basedata property. Call order: putConditionJson first, then
 * prepare once, then the getters. Before prepare runs, getFilterCondition, getDataSyncTransfer and
 * getFormulaStr read null maps and throw NullPointerException.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.ScriptBuilder;

/**
 * 过滤条件配置类
 */
public class DataSyncCondition implements Serializable {

    private static final long serialVersionUID = 5034287775994679023L;

    /**
     * 源实体
     */
    public final MainEntityType dataEntityType;

    /**
     * 字段，条件json映射
     * key = 字段名称
     * value = 条件的json
     */
    private final Map<String, String> setValConditionMap;

    /**
     * 跨实体引用的字段
     * key = 字段名称  例  fbasedataid.periodyear
     */
    private Map<String, DataSyncTransfer> dataSyncTransferMap;

    /**
     * 字段，过滤条件脚本公式
     */
    private Map<String, String> scriptMap;

    /**
     * 过滤条件配置映射
     * key = 字段名称
     * value = filterCondition
     */
    private Map<String, FilterCondition> filterConditionMap;


    /**
     * Only the JSON map exists at first; the other three maps stay null until prepare.
     */
    public DataSyncCondition(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        this.setValConditionMap = new LinkedHashMap<>();
    }


    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * 设置条件
     *
     * @param dimNumber        : String
     * @param dimConditionJson : String
     */
    public void putConditionJson(String dimNumber, String dimConditionJson) {
        // A second put for the same field replaces the earlier JSON, and insertion order decides
        // the order prepare follows.
        setValConditionMap.put(dimNumber, dimConditionJson);
    }

    public Set<String> getConditionFields() {
        // Includes fields whose JSON is empty, which prepare skips.
        return setValConditionMap.keySet();
    }

    /**
     * 获取配置的过滤条件
     *
     * @param fieldKey : String
     * @return : FilterCondition
     */
    public FilterCondition getFilterCondition(String fieldKey) {
        // After prepare, this returns null for fields whose JSON was empty.
        return filterConditionMap.get(fieldKey);
    }

    public DataSyncTransfer getDataSyncTransfer(String fieldName) {
        // Keyed by the full dotted name from a filter row, not by the configured field key.
        return dataSyncTransferMap.get(fieldName);
    }

    /**
     * 获取字段对应的过滤条件脚本公式
     *
     * @param fieldKey : String
     * @return : String
     */
    public String getFormulaStr(String fieldKey) {
        return scriptMap.get(fieldKey);
    }

    /**
     * 是否已经配置过条件
     *
     * @return : boolean
     */
    public boolean isConfig() {
        // An entry with empty JSON still counts as configured.
        return !setValConditionMap.isEmpty();
    }


    public void prepare(RowMeta rowMeta) {
        // Only the first call does any work, so conditions put later, or a different rowMeta, are
        // ignored.
        if (filterConditionMap != null) {
            return;
        }

        // 构建过滤条件
        this.filterConditionMap = new LinkedHashMap<>(setValConditionMap.size());
        this.dataSyncTransferMap = new LinkedHashMap<>();
        this.scriptMap = new LinkedHashMap<>(setValConditionMap.size());
        Set<Map.Entry<String, String>> entries = setValConditionMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            final String fieldKey = entry.getKey();
            final String dimConditionJson = setValConditionMap.get(fieldKey);
            // Empty JSON yields no filter, no transfers and no script for that field.
            if (StringUtils.isEmpty(dimConditionJson)) {
                continue;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(dimConditionJson, FilterCondition.class);
            this.filterConditionMap.put(fieldKey, filterCondition);
            final List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
            for (SimpleFilterRow filterRow : filterRows) {
                String fieldName = filterRow.getFieldName();
                // For example, "fbasedataid.periodyear" gives index 11, source field "fbasedataid"
                // and referenced field "periodyear".
                final int charIndex = fieldName.indexOf('.');
                if (charIndex > -1) {
                    String sourceFieldName = fieldName.substring(0, charIndex);
                    final IDataEntityProperty property = dataEntityType.getAllFields().get(sourceFieldName);
                    // A dotted name whose first part is not a basedata property gets no transfer.
                    if (property instanceof BasedataProp) {
                        String entityNumber = ((BasedataProp) property).getBaseEntityId();
                        String refField = fieldName.substring(charIndex + 1);
                        DataSyncTransfer transfer = new DataSyncTransfer(fieldName, FAFDimensionHelper.getEntityFieldDataType(entityNumber, refField));

                        transfer.setTransferType("6");
                        transfer.setSourceFieldName(sourceFieldName);
                        transfer.setSourceFieldNameIndex(rowMeta.getFieldIndex(sourceFieldName));
                        transfer.setSourceRefField(refField);
                        transfer.setSourceRefFieldEntityname(entityNumber);
                        // The same dotted name in several conditions keeps only the last transfer
                        // built.
                        dataSyncTransferMap.put(filterRow.getFieldName(), transfer);
                    }
                }
            }
            ScriptBuilder scriptBuilder = new ScriptBuilder(dataEntityType, filterCondition);
            ScriptBuilder.ValueAndDesc buildScripts = scriptBuilder.buildScript();
            this.scriptMap.put(fieldKey, buildScripts.getValue());
        }

    }
}
