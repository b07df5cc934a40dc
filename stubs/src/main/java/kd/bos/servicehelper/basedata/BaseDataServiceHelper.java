// Stand-in for the host platform's base data service: control strategies of base data records
// (ctrlstrategy "5" shared with every org, "7" private to the creating org, "2" assigned to the
// orgs listed in the assignment rows, entity bd_basedata_assign) and the filter of the records an
// org may use.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.host.Rows;
import stub.host.Store;

public class BaseDataServiceHelper {

    private static final String ASSIGN = "bd_basedata_assign";

    /** The record's use range now follows its strategy: assignment rows are kept only under "2". */
    public static void baseDataCtrlChangeHandler(DynamicObject data) {
        if ("2".equals(data.getString("ctrlstrategy"))) {
            return;
        }
        String entity = data.getDataEntityType().getName();
        for (DynamicObject row : Rows.find(ASSIGN, new QFilter("entity", "=", entity)
                .and("dataid", "=", data.getPkValue()).toArray(), null, -1)) {
            Store.delete(ASSIGN, row.getPkValue());
        }
    }

    /** A record created by the org: its create and use org. */
    public static void baseDataAddnewHandler(DynamicObject data, long orgId) {
        for (String prop : new String[] {"createorg", "useorg"}) {
            if (data.containsProperty(prop)) {
                data.set(prop, orgId);
            }
        }
    }

    /** Assigns the records of the creating org to the use orgs (once each). */
    public static void batchAssignWithDetail(String entity, long createOrgId, List<Long> dataIds, List<Long> useOrgIds) {
        for (Long dataId : dataIds) {
            for (Long useOrgId : useOrgIds) {
                QFilter filter = new QFilter("entity", "=", entity).and("dataid", "=", dataId).and("useorg", "=", useOrgId);
                if (Rows.find(ASSIGN, filter.toArray(), null, 1).isEmpty()) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ASSIGN);
                    row.set("entity", entity);
                    row.set("dataid", dataId);
                    row.set("createorg", createOrgId);
                    row.set("useorg", useOrgId);
                    Store.save(row);
                }
            }
        }
    }

    /** The records the org may use: its own, the shared ones and those assigned to it. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Object> assigned = Rows.find(ASSIGN, new QFilter("entity", "=", entity).and("useorg", "=", orgId).toArray(),
                null, -1).stream().map(row -> row.get("dataid")).collect(java.util.stream.Collectors.toList());
        return new QFilter("createorg", "=", orgId).or("ctrlstrategy", "=", "5").or("id", "in", assigned);
    }
}
