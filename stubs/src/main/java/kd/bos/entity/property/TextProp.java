// Stand-in for the platform: a text field; an empty text is stored as one blank and read back as "".
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class TextProp extends FieldProp {

    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public String getDbType() {
        return "VARCHAR DEFAULT ' '";
    }

    @Override
    public DataType getAlgoType() {
        return DataType.StringType;
    }

    @Override
    public Object toDbValue(Object value) {
        String s = value == null ? "" : value.toString();
        return s.isEmpty() ? " " : s;
    }

    @Override
    public Object fromDbValue(Object value) {
        return value == null || value.toString().trim().isEmpty() ? "" : value.toString();
    }
}
