/*
 * Reads the mapping rows of a sync data scheme and turns each into a Relation for
 * RelationShipWritePosTransformer. Only dimension rows whose select type is MAPPING and whose
 * mapping_tag is non-empty contribute.
 */
package kd.macc.faf.engine.task.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.engine.transformer.RelationShipWritePosTransformer.Relation;
import kd.macc.faf.enums.DimensionSelectTypeEnum;

/**
 * 读取取数方案（pa_syncdataschema）的映射配置。
 */
public class FAFDataSyncTaskBuilder {

    public static final String DIMENSION_ENTRY = "dimensionentry";

    public static final String MEASURE_ENTRY = "measureentry";

    private FAFDataSyncTaskBuilder() {
    }

    /**
     * 维度取值方式为“映射关系”的行，mapping_tag 为 JSON：
     * {"sourcefields":["维度1","维度2"],"values":{"值1_值2":"目标值"}}。
     */
    @SuppressWarnings("unchecked")
    public static List<Relation> buildMappingRelationShip(long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "pa_syncdataschema");
        List<Relation> relations = new ArrayList<>(2);
        for (DynamicObject row : scheme.getDynamicObjectCollection(DIMENSION_ENTRY)) {
            String mapping = row.getString("mapping_tag");
            // Rows of other select types, and mapping rows with no JSON, are skipped, so the list
            // may come back empty.
            if (!DimensionSelectTypeEnum.MAPPING.getCode().equals(row.getString("dimselecttype"))
                    || StringUtils.isEmpty(mapping)) {
                continue;
            }
            // The JSON is parsed into a plain map. sourcefields becomes the Relation's ordered
            // field list, values becomes its key-to-target map, and the dimension number becomes
            // the target field.
            Map<String, Object> config = SerializationUtils.fromJsonString(mapping, Map.class);
            relations.add(new Relation(row.getString("dimension.number"),
                    (List<String>) config.get("sourcefields"), (Map<String, Object>) config.get("values")));
        }
        return relations;
    }
}
