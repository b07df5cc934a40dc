/*
 * Embeds one stored account record for a tax number. The "taxno" custom parameter is used to look
 * up the matching bdm_einvoice_account id. That record is then opened read-only inside this page's
 * "flexpanelap" panel. A missing parameter map, an empty tax number or no match each show an error
 * notification and open nothing.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EInvoiceLoginPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            getView().showErrorNotification("参数不能为空");
            return;
        }
        String taxno = (String) customParams.get("taxno");
        if(StringUtils.isEmpty(taxno)){
            getView().showErrorNotification("参数不能为空");
            return;
        }
        // Only the id is fetched, because the embedded form loads its own data from the primary
        // key.
        DynamicObject object = QueryServiceHelper.queryOne("bdm_einvoice_account", "id", new QFilter("taxno", "=", taxno).toArray());
        if (object == null) {
            getView().showErrorNotification("税号错误");
            return;
        }

        BillShowParameter param = new BillShowParameter();
        param.setPkId(object.get("id"));
        param.setFormId("bdm_einvoice_account");
        // InContainer together with the target key places the form in this page's panel instead of
        // a separate window. VIEW status keeps it read-only.
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }
}
