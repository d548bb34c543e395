// Stand-in for the platform: permissions. Super users come from system property faf.superuser.ids (comma list,
// default "1"); other users' orgs are the rows of the platform entity perm_userorg.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        for (String id : System.getProperty("faf.superuser.ids", "1").split(",")) {
            if (!id.isBlank() && Long.parseLong(id.trim()) == userId) {
                return true;
            }
        }
        return false;
    }

    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        if (isSuperUser(userId)) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})) {
                orgIds.add(org.getLong("id"));
            }
        } else {
            for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org.id", new QFilter[]{new QFilter("user", "=", userId)})) {
                orgIds.add(row.getLong("org.id"));
            }
        }
        return orgIds;
    }
}
