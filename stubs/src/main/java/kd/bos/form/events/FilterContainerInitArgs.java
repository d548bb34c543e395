// Stand-in for the platform: raised when a list's filter panel is built; holds its columns by field name.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();

    public FilterContainerInitArgs(Object source, List<FilterColumn> filterColumns) {
        super(source);
        for (FilterColumn column : filterColumns) {
            columns.put(column.getFieldName(), column);
        }
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.get(fieldName);
    }
}
