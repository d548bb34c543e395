/*
 * Describes one item of a flex property as read from the flexentry rows of an entity data source.
 * Name, flex field, form number and data type are fixed at construction; value type, value source
 * and assistant type are set afterwards, as EntityDataSource.getFlexPropertyMap does. getOrmInput
 * then gives the input that reads this item's values.
 */
package kd.macc.faf.datasource.dynamic;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.bos.algo.input.OrmInput;

/** One item of a flex property; its values live in the entity {@code formNumber}, keyed by hg. */
public class FlexSourceField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String flexfield;
    private final String formNumber;
    /**
     * EntityDataSource sets String when valuetype is "3" and Long for any other value type.
     */
    private final DataType dataType;
    private String valuetype;
    private String valuesource;
    private Long assistanttype;

    public FlexSourceField(String name, String flexfield, String formNumber, DataType dataType) {
        this.name = name;
        this.flexfield = flexfield;
        this.formNumber = formNumber;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getFlexfield() {
        return flexfield;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    public Long getAssistanttype() {
        return assistanttype;
    }

    public void setAssistanttype(Long assistanttype) {
        this.assistanttype = assistanttype;
    }

    /** The flex value table: key hg, then this item's column. */
    public OrmInput getOrmInput() {
        // Reads columns hg and flexfield from the formNumber entity under the input name
        // faf-sync-data-flex, with no filter.
        return new OrmInput("faf-sync-data-flex", formNumber, "hg," + flexfield, null);
    }
}
