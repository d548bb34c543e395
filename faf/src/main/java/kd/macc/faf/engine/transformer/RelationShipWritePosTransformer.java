/*
 * Holds mapping relations that derive a target field's value from a combination of source field
 * values. Each Relation joins its source values with "_" in list order and looks the joined key up
 * in its map.
 */
package kd.macc.faf.engine.transformer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 映射关系转换器：按源字段取值组合（以"_"连接）查映射表，把目标值写到目标字段的位置。
 */
public class RelationShipWritePosTransformer implements Serializable {

    private static final long serialVersionUID = -3409911530950329113L;

    protected final List<Relation> relations;

    protected RelationShipWritePosTransformer(List<Relation> relations) {
        this.relations = relations;
    }

    public static RelationShipWritePosTransformer buildRelationShipWritePosTransformer(String outputEntityName,
                                                                                       List<Relation> relations) {
        return new RelationShipWritePosTransformer(relations);
    }

    /**
     * 一条映射关系：目标字段、参与组合的源字段、组合值到目标值的映射。
     */
    public static class Relation implements Serializable {

        private static final long serialVersionUID = 6207484541203617155L;

        private final String targetField;
        private final List<String> sourceFields;
        private final Map<String, Object> mapping;

        public Relation(String targetField, List<String> sourceFields, Map<String, Object> mapping) {
            this.targetField = targetField;
            // The order of sourceFields matters, because it fixes the order of the values in the
            // lookup key.
            this.sourceFields = sourceFields;
            this.mapping = mapping;
        }

        public String getTargetField() {
            return targetField;
        }

        /** 源字段取值按顺序以"_"连接后查映射，未配置的组合返回 null。 */
        public Object lookup(Function<String, Object> valueOfField) {
            // String.valueOf turns a null field value into "null", so such a row matches only a
            // key written with that text. Example: fields [org, account] with values 101 and 6001
            // give the key "101_6001".
            String key = sourceFields.stream().map(f -> String.valueOf(valueOfField.apply(f)))
                    .collect(Collectors.joining("_"));
            return mapping.get(key);
        }
    }
}
