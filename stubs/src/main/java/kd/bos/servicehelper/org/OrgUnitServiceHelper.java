// Stand-in for the host platform's org unit service: the root of the org tree is the stand-in's
// one company, org 1 (RequestContext's default org).
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static final long ROOT_ORG_ID = 1L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
