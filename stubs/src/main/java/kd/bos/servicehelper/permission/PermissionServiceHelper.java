// Stand-in for the host platform's permission service, answered from stub.host.Permissions.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import stub.host.Permissions;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return Permissions.orgs() == null ? new HasPermOrgResultImpl(true, new ArrayList<>())
                : new HasPermOrgResultImpl(false, new ArrayList<>(Permissions.orgs()));
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return Permissions.has(orgId, entityNum, permItemId) ? 1 : 0;
    }
}
