// Stand-in for the host platform's request context: the current user, org and tenant.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    /**
     * One shared context with fixed user 1 and org 1, unlike the platform, which keeps one per
     * request.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "1";
    private long orgId = 1L;
    private final TenantInfo tenantInfo = new TenantInfo();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantInfo.getId();
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public String getTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The tenant this process serves. */
    public static class TenantInfo {
        private final String id = "imc_tenant";
        private final String name = "imc_tenant";

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
