// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public Field getField(int index) {
        return fields[index];
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** -1 when absent. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    /** Throws when absent and check is true, else -1. */
    public int getFieldIndex(String name, boolean check) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        if (check) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + Arrays.toString(fields));
        }
        return -1;
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    public Field getField(String name, boolean check) {
        int index = getFieldIndex(name, check);
        return index < 0 ? null : fields[index];
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
