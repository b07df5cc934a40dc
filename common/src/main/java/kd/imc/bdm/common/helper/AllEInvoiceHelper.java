/*
 * Reads full e-invoice accounts from the account form by tax number: either every account of an
 * organization's enterprise or one specific account.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 全电开票账号（bdm_alleinvoice_account）
 */
public class AllEInvoiceHelper {

    /**
     * 组织所属企业税号下的全电开票账号
     */
    public static List<String> queryIssueAllEAccount(DynamicObject org) {
        List<String> accounts = new ArrayList<>();
        String taxNo = org.getString("epinfo.number");
        // An organization without a linked enterprise tax number gets an empty, modifiable list
        // rather than null, and no query runs.
        if (StringUtils.isBlank(taxNo)) {
            return accounts;
        }
        // Loads only the account column and collects it in load order; two rows holding the same
        // account both appear in the list.
        for (DynamicObject account : BusinessDataServiceHelper.load("bdm_alleinvoice_account", "alleinvoiceaccount",
                new QFilter("taxno", "=", taxNo).toArray())) {
            accounts.add(account.getString("alleinvoiceaccount"));
        }
        return accounts;
    }

    /**
     * 税号下的某个全电开票账号，账号为空或不存在时为 null
     */
    public static DynamicObject queryAccount(String taxNo, String account) {
        if (StringUtils.isBlank(account)) {
            return null;
        }
        QFilter filter = new QFilter("taxno", "=", taxNo).and("alleinvoiceaccount", "=", account);
        // Both the tax number and the account must match. Only the id is loaded, so the result
        // serves as an existence check or a reference, not a full record.
        return BusinessDataServiceHelper.loadSingle("bdm_alleinvoice_account", "id", filter.toArray());
    }
}
