// Stand-in for the host platform's permission data: by default the current user holds every
// permission on every org; a test may narrow it to some orgs or deny a permission item.
package stub.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Permissions {

    private static List<Long> orgs;
    private static final Set<String> DENIED = new HashSet<>();

    private Permissions() {
    }

    /** Back to every permission on every org. */
    public static void reset() {
        orgs = null;
        DENIED.clear();
    }

    /** The user holds permissions on these orgs only. */
    public static void restrictOrgs(Long... orgIds) {
        orgs = new ArrayList<>(List.of(orgIds));
    }

    /** The user lacks this permission item on this entity. */
    public static void deny(String entity, String permItem) {
        DENIED.add(entity + "/" + permItem);
    }

    /** The orgs the user holds permissions on, or null for all of them. */
    public static List<Long> orgs() {
        return orgs;
    }

    public static boolean has(long orgId, String entity, String permItem) {
        return !DENIED.contains(entity + "/" + permItem) && (orgs == null || orgs.contains(orgId));
    }
}
