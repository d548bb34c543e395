/*
 * Holds the mapping settings one extraction operator needs and travels with it when the operator
 * is serialized. Every field is fixed in the constructor except transformer. transformer is null
 * until buildTransformer is called with the output row layout, and stays null when no relation
 * targets a field in that layout. The maps and sets are stored as passed in, and the getters
 * return them directly.
 */
package kd.macc.faf.datasync;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.engine.transformer.RelationShipWritePosTransformer.Relation;

/**
 * 取数算子使用的映射配置（随算子序列化）。
 */
public class FAFDataSyncPOJO implements Serializable {

    private static final long serialVersionUID = -6794410926458263853L;

    private final String dataSourceNumber;
    private final String entryNumber;
    /** 目标字段 → 源字段 */
    private final Map<String, String> fieldMappings;
    private final Map<String, Object> defaultValueMap;
    /** 目标度量 → 取数条件 */
    private final Map<String, String> conditionMap;
    /** 层级（1 单据头，2 分录）→ 源度量字段 */
    private final Map<Integer, Set<String>> levelMeasureMap;
    private final Set<String> subEntryFlexSet;
    private final List<Relation> relations;
    /**
     * Null until buildTransformer runs, and rebuilt on every call to it.
     */
    private AlgoXRelationShipWritePosTransformer transformer;

    public FAFDataSyncPOJO(String dataSourceNumber, String entryNumber, Map<String, String> fieldMappings,
                           Map<String, Object> defaultValueMap,
                           Map<String, String> conditionMap, Map<Integer, Set<String>> levelMeasureMap,
                           Set<String> subEntryFlexSet, List<Relation> relations) {
        this.dataSourceNumber = dataSourceNumber;
        this.entryNumber = entryNumber;
        this.fieldMappings = fieldMappings;
        this.defaultValueMap = defaultValueMap;
        this.conditionMap = conditionMap;
        this.levelMeasureMap = levelMeasureMap;
        this.subEntryFlexSet = subEntryFlexSet;
        this.relations = relations;
    }

    /** 只保留目标字段在行结构中的映射关系；没有时转换器为 null。 */
    public void buildTransformer(RowMeta newRowMeta) {
        // A relation is kept only when its target field has an index other than -1 in the row
        // layout. For example, with relations to a and b and a layout holding only a, the
        // transformer covers a alone.
        List<Relation> usable = relations.stream()
                .filter(relation -> newRowMeta.getFieldIndex(relation.getTargetField(), false) != -1)
                .collect(Collectors.toList());
        transformer = usable.isEmpty() ? null : new AlgoXRelationShipWritePosTransformer(usable);
    }

    public AlgoXRelationShipWritePosTransformer getTransformer() {
        return transformer;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public Map<Integer, Set<String>> getLevelMeasureMap() {
        return levelMeasureMap;
    }

    public Set<String> getSubEntryFlexSet() {
        return subEntryFlexSet;
    }

    /** 单据头度量与分录行同时取数时，单据头度量只能计入单据的第一行。 */
    public boolean isMultiLevelMeasure() {
        // For example, entryNumber "entry" with levelMeasureMap {1: [amount]} gives true. A
        // non-null entryNumber requires a non-null levelMeasureMap.
        return entryNumber != null && levelMeasureMap.containsKey(1);
    }
}
