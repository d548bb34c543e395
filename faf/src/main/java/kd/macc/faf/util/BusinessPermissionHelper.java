package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Org permissions of a user on an entity, united over the apps that publish the module's entities.
 */
public class BusinessPermissionHelper {

    private static final String[] APP_IDS = {"faf", "pa"};

    public static List<Long> getUnionAppPermissionList(long userId, String entityNumber, String permItemId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (String appId : APP_IDS) {
            orgIds.addAll(PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId));
        }
        return new ArrayList<>(orgIds);
    }
}
