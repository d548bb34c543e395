/*
 * Looks up the orgs on which the current user holds a fixed permission item for an entity in an
 * app.
 */
package kd.macc.faf.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Orgs the current user may use.
 */
public class OrgHelper {

    private static final String PERM_ITEM_QUERY = "3KAS06ROI392";

    public static Set<Long> getPermOrgSet(String entityNumber, String appId) {
        // Copies the result into a new HashSet, so each caller gets a mutable set of its own.
        return new HashSet<>(PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityNumber, PERM_ITEM_QUERY));
    }
}
