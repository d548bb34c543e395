// Stand-in for the platform: deletes the rows matching the filters with their entry rows.
package kd.bos.servicehelper.operation;

import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return OrmStore.delete(entity, filters);
    }
}
