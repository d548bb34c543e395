// Stand-in for the platform: saves objects (insert or update), assigning ids to new objects and entry rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        return OrmStore.save(objects);
    }

    public static void update(DynamicObject object) {
        OrmStore.save(new DynamicObject[]{object});
    }
}
