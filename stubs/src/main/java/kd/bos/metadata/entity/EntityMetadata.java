// Stand-in for the platform: designer metadata of an entity: key (= entity number), caption, field items and the
// indexes of its table (index name -> comma-separated column list; blank columns are skipped).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadata {

    private final String key;
    private String name;
    private final List<EntityItem<?>> items = new ArrayList<>();
    private Map<String, String> tableIndexMap = new LinkedHashMap<>();

    public EntityMetadata(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The item with this key, or null. */
    public EntityItem<?> getItem(String key) {
        return items.stream().filter(i -> key.equals(i.getKey())).findFirst().orElse(null);
    }

    public Map<String, String> getTableIndexMap() {
        return tableIndexMap;
    }

    public void setTableIndexMap(Map<String, String> tableIndexMap) {
        this.tableIndexMap = tableIndexMap;
    }
}
