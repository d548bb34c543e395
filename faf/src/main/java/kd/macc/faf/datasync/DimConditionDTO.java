/*
 * Holds one dimension condition from a data sync scheme, as built by
 * FAFDataSyncDTO.buildDimCondition: the script text, a map from each condition field name to its
 * column alias in the row, and the number of the dimension it belongs to.
 */
package kd.macc.faf.datasync;

import java.io.Serializable;
import java.util.Map;

/**
 * 维度取数条件：脚本、脚本变量到行字段的映射，以及条件不满足时清空的模型字段。
 */
public class DimConditionDTO implements Serializable {

    private static final long serialVersionUID = 4180273342916520573L;

    private final String condition;
    private final Map<String, String> fieldMap;
    private final String sourceModelField;

    public DimConditionDTO(String condition, Map<String, String> fieldMap, String sourceModelField) {
        this.condition = condition;
        this.fieldMap = fieldMap;
        this.sourceModelField = sourceModelField;
    }

    public String getCondition() {
        return condition;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public String getSourceModelField() {
        return sourceModelField;
    }
}
