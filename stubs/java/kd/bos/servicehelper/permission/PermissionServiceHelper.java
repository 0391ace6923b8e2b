package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: answers from the grants in perm_grant rows (user, app, form, permitem, and org
 * where a grant is for one organisation only); without a grant the answer is no.
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the permission item in the organisation, 0 otherwise. */
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permItemId) {
        for (DynamicObject grant : grants(userId, appId, formId, permItemId)) {
            if (grant.get("org") == null || grant.getLong("org") == orgId) {
                return 1;
            }
        }
        return 0;
    }

    /** Whether the user holds the permission item in any organisation. */
    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return !grants(userId, appId, formId, permItemId).isEmpty();
    }

    private static List<DynamicObject> grants(long userId, String appId, String formId, String permItemId) {
        return HostData.find("perm_grant", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("form", "=", formId), new QFilter("permitem", "=", permItemId));
    }
}
