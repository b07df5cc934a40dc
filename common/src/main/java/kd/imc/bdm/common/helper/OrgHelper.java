/*
 * Resolves organization trees and the enterprises and tax numbers that the current user may see.
 * getChildrenOrgIds walks bdm_org level by level through parent links. getUserHasPermEpInfo maps
 * the user's permitted orgs to their enterprise ids, and getUserHasPermTaxNo turns those ids into
 * tax numbers. When the user has permission on all orgs, the enterprise query runs with no filter
 * at all.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织与企业权限
 */
public class OrgHelper {

    /**
     * 组织的全部下级组织（按 bdm_org 的上级组织 parent 逐级查找）
     * @param includeSelf 是否包含该组织本身
     */
    public static List<Long> getChildrenOrgIds(long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        // Each pass runs one query for the orgs whose parent is in the current level, and the new
        // ids become the next level. The walk ends when a level finds no new ids.
        List<Long> parents = Collections.singletonList(orgId);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id",
                    new QFilter[] { new QFilter("parent", "in", parents) })) {
                long id = org.getLong("id");
                // Skipping known ids and orgId keeps each id once and stops a cycle in the parent
                // links from looping forever. For example A→B→C gives [A, B, C] with includeSelf
                // and [B, C] without it.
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
    public static Set<String> getUserHasPermTaxNo() {
        HasPermOrgResultImpl epInfos = getUserHasPermEpInfo();
        // With all-org permission, the empty filter array queries every enterprise. Otherwise
        // getHasPermOrgs holds the enterprise ids collected by getUserHasPermEpInfo, matched here
        // against the enterprise id.
        QFilter[] filters = epInfos.hasAllOrgPerm() ? new QFilter[0]
                : new QFilter[] { new QFilter("id", "in", epInfos.getHasPermOrgs()) };
        // The set drops duplicate tax numbers.
        Set<String> taxNos = new HashSet<>();
        for (DynamicObject epInfo : QueryServiceHelper.query("bdm_enterprise_baseinfo", "number", filters)) {
            taxNos.add(epInfo.getString("number"));
        }
        return taxNos;
    }

    /**
     * 用户有权限的企业：有权限组织所属企业（epinfo）的 id；有全部组织权限时不限
     */
    public static HasPermOrgResultImpl getUserHasPermEpInfo() {
        HasPermOrgResult orgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        if (orgs.hasAllOrgPerm()) {
            // This result carries an empty id list, so callers must test hasAllOrgPerm first; here
            // an empty list means no limit, not no access.
            return new HasPermOrgResultImpl(true, new ArrayList<>());
        }
        List<Long> epInfoIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bdm_org", "epinfo",
                new QFilter[] { getIdFilter(orgs.getHasPermOrgs()) })) {
            long epInfoId = org.getLong("epinfo");
            // Orgs with no enterprise (epinfo 0) are skipped and repeated enterprises are dropped,
            // keeping the order in which they were first seen.
            if (epInfoId != 0L && !epInfoIds.contains(epInfoId)) {
                epInfoIds.add(epInfoId);
            }
        }
        return new HasPermOrgResultImpl(false, epInfoIds);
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
        return getIdFilter(orgIds, "id");
    }
}
