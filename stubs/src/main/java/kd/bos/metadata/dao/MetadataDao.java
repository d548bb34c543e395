// Stand-in for the platform: designer metadata store. save registers the entity type (replacing an older one),
// creates its table or adds missing columns, and (re)creates the table indexes.
package kd.bos.metadata.dao;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    private static final Map<String, EntityMetadata> SAVED = new ConcurrentHashMap<>();

    public static boolean checkNumber(String number) {
        return EntityMetadataCache.exists(number);
    }

    public static EntityMetadata readEntityMetadata(String number) {
        return SAVED.get(number);
    }

    public static synchronized void save(EntityMetadata meta) {
        String number = meta.getKey();
        MainEntityType type = EntityMetadataCache.newMainType(number, meta.getName(), false, false);
        for (EntityItem<?> item : meta.getItems()) {
            DynamicProperty p = item.createProperty();
            if (type.getProperty(p.getName()) == null) {
                type.addProperty(p);
            }
        }
        EntityMetadataCache.register(type);
        for (Map.Entry<String, String> index : meta.getTableIndexMap().entrySet()) {
            String columns = Arrays.stream(index.getValue().split(",")).map(String::trim).filter(c -> !c.isEmpty())
                    .collect(Collectors.joining(", "));
            DB.ddl("DROP INDEX IF EXISTS " + index.getKey());
            if (!columns.isEmpty()) {
                DB.ddl("CREATE INDEX " + index.getKey() + " ON " + type.getAlias() + " (" + columns + ")");
            }
        }
        SAVED.put(number, meta);
    }
}
