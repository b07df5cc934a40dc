// Stand-in for the host platform's answer which orgs a user holds a permission on.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResultImpl implements HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
