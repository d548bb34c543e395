// Stand-in for the platform: finds the entities whose stored rows reference a base-data row (by scanning the
// reference fields of every known entity).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class BaseDataRefrenceHelper {

    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String number : EntityMetadataCache.allNumbers()) {
            MainEntityType type;
            try {
                type = EntityMetadataCache.getDataEntityType(number);
            } catch (RuntimeException e) {
                continue;
            }
            String prop = findRef(type, entity, pk);
            if (prop != null) {
                refs.add(new BaseDataRefenceKey(number, prop));
            }
        }
        return refs;
    }

    private static String findRef(DynamicObjectType type, String entity, Object pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = p instanceof EntryProp ? ((EntryProp<?>) p).getDynamicCollectionItemPropertyType()
                    : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getDynamicCollectionItemPropertyType() : null;
            String found = item != null ? findRef(item, entity, pk) : null;
            if (found != null) {
                return p instanceof MulBasedataProp ? p.getName() : found;
            }
            if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())) {
                Object id = ((BasedataProp) p).idOf(pk);
                boolean used = id != null && DB.query(DBRoute.of("sys"), "SELECT 1 FROM " + type.getAlias() + " WHERE " + p.getAlias() + " = ? LIMIT 1",
                        new Object[]{id}, rs -> rs.next());
                if (used) {
                    return p.getName();
                }
            }
        }
        return null;
    }
}
