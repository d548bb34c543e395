package kd.macc.faf.algox;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;

/**
 * One left join: right entity, left and right keys, and the right fields carried over. The right
 * rows must hold the right key first, then the link fields in the order they were added.
 */
public class FAFJoinLinkInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private String leftField;
    private String rightField;
    private final Map<String, DataType> linkFields = new LinkedHashMap<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public void addLinkField(String field, DataType type) {
        linkFields.put(field, type);
    }

    public Map<String, DataType> getLinkFields() {
        return linkFields;
    }

    /** Name of a carried field in the joined row: {@code <leftField>_<linkField>}. */
    public String getJoinedFieldName(String linkField) {
        return leftField + "_" + linkField;
    }

    /** The joined name of the first link field; it replaces the left key when regrouping. */
    public String getReplaceGroupField() {
        return getJoinedFieldName(linkFields.keySet().iterator().next());
    }
}
