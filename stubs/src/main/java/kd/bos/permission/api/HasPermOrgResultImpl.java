// Stand-in for the host platform's answer which orgs a user holds a permission on.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResultImpl implements HasPermOrgResult {
    private boolean allOrgPerm;
    private List<Long> hasPermOrgs = new ArrayList<>();

    public HasPermOrgResultImpl() {
    }

    public HasPermOrgResultImpl(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public void setHasAllOrgPerm(boolean allOrgPerm) {
        this.allOrgPerm = allOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }
}
