// Stand-in for the platform: a report's filter: common filters by entity number and the filter form's values.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final Map<String, QFilter> commFilter = new HashMap<>();
    private final Map<String, Object> filterItems = new HashMap<>();

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public Object getValue(String key) {
        return filterItems.get(key);
    }

    public void addFilterItem(String key, Object value) {
        filterItems.put(key, value);
    }
}
