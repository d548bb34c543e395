// Stand-in for the platform: loads whole objects (entries, sub-entries and multi-base-data rows; references are
// loaded when read). The *FromCache calls share loaded objects until the entity is written.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objects = load(new Object[]{pk}, type);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<Object> pks = OrmStore.queryPrimaryKeys(entity, filters, null, 1);
        return pks.isEmpty() ? null : loadSingle(pks.get(0), entity);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        MainEntityType main = type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
        return OrmStore.load(main, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return OrmStore.loadCached(entity, pk);
    }

    /**
     * The selectProperties argument is ignored here and the whole object is loaded, while the
     * platform fills only the listed properties.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        List<Object> pks = OrmStore.queryPrimaryKeys(entity, filters, null, 1);
        return pks.isEmpty() ? null : OrmStore.loadCached(entity, pks.get(0));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(OrmStore.queryPrimaryKeys(entity, filters, null, -1).toArray(), entity);
    }

    /**
     * The selectProperties argument is ignored here and whole objects are loaded, while the
     * platform fills only the listed properties.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return OrmStore.loadCached(entity, Arrays.asList(pks));
    }
}
