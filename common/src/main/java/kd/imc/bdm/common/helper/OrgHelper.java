package kd.imc.bdm.common.helper;

import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * 组织与企业权限
 */
public class OrgHelper {

    /**
     * 组织的全部下级组织（按 bdm_org 的上级组织 parent 逐级查找）
     * @param includeSelf 是否包含该组织本身
     */
    public static List<Long> getChildrenOrgIds(long orgId, boolean includeSelf) {
        List<Long> ids = new java.util.ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        List<Long> parents = java.util.Collections.singletonList(orgId);
        while (!parents.isEmpty()) {
            List<Long> children = new java.util.ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.servicehelper.QueryServiceHelper.query("bdm_org", "id",
                    new QFilter[] { new QFilter("parent", "in", parents) })) {
                long id = org.getLong("id");
                if (!ids.contains(id) && id != orgId) {
                    ids.add(id);
                    children.add(id);
                }
            }
            parents = children;
        }
        return ids;
    }

    /**
     * 用户有权限的企业税号
     */
    public static java.util.Set<String> getUserHasPermTaxNo() {
        kd.bos.permission.api.HasPermOrgResultImpl epInfos = getUserHasPermEpInfo();
        QFilter[] filters = epInfos.hasAllOrgPerm() ? new QFilter[0]
                : new QFilter[] { new QFilter("id", "in", epInfos.getHasPermOrgs()) };
        java.util.Set<String> taxNos = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject epInfo : kd.bos.servicehelper.QueryServiceHelper
                .query("bdm_enterprise_baseinfo", "number", filters)) {
            taxNos.add(epInfo.getString("number"));
        }
        return taxNos;
    }

    /**
     * 用户有权限的企业：有权限组织所属企业（epinfo）的 id；有全部组织权限时不限
     */
    public static kd.bos.permission.api.HasPermOrgResultImpl getUserHasPermEpInfo() {
        kd.bos.permission.api.HasPermOrgResult orgs = kd.bos.servicehelper.permission.PermissionServiceHelper
                .getUserHasPermOrgs(kd.bos.context.RequestContext.get().getCurrUserId());
        if (orgs.hasAllOrgPerm()) {
            return new kd.bos.permission.api.HasPermOrgResultImpl(true, new java.util.ArrayList<>());
        }
        List<Long> epInfoIds = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.servicehelper.QueryServiceHelper.query("bdm_org", "epinfo",
                new QFilter[] { getIdFilter(orgs.getHasPermOrgs()) })) {
            long epInfoId = org.getLong("epinfo");
            if (epInfoId != 0L && !epInfoIds.contains(epInfoId)) {
                epInfoIds.add(epInfoId);
            }
        }
        return new kd.bos.permission.api.HasPermOrgResultImpl(false, epInfoIds);
    }

    /**
     * 按 id 过滤指定字段
     */
    public static QFilter getIdFilter(List<Long> ids, String field) {
        return new QFilter(field, "in", ids);
    }

    /**
     * 按组织 id 过滤
     */
    public static QFilter getIdFilter(List<Long> orgIds) {
        return new QFilter("id", "in", orgIds);
    }
}
