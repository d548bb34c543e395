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
            if (refers(type, entity, pk)) {
                refs.add(new BaseDataRefenceKey(number));
            }
        }
        return refs;
    }

    private static boolean refers(DynamicObjectType type, String entity, Object pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = p instanceof EntryProp ? ((EntryProp<?>) p).getDynamicCollectionItemPropertyType()
                    : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getDynamicCollectionItemPropertyType() : null;
            if (item != null && refers(item, entity, pk)) {
                return true;
            }
            if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())) {
                Object id = ((BasedataProp) p).idOf(pk);
                if (id != null && DB.query(DBRoute.of("sys"), "SELECT 1 FROM " + type.getAlias() + " WHERE " + p.getAlias() + " = ? LIMIT 1",
                        new Object[]{id}, rs -> rs.next())) {
                    return true;
                }
            }
        }
        return false;
    }
}
