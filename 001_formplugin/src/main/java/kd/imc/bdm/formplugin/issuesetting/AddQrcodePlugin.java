/*
 * Lets a user pick an organization and create a QR code for it, then marks the organization so it
 * cannot be picked again. beforeF7Select restricts the org picker. afterF7Select copies the chosen
 * org's id, name and enterprise data into the form. The OK click checks permission, flags the org
 * and opens the bdm_createqrcode dialog. When that dialog closes, closedCallBack passes its action
 * id to the parent view and closes this form.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class AddQrcodePlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Value stored in qrcodestatus once a QR code has been requested; the F7 filter excludes orgs
     * that hold it.
     */
    private static final String QRCODESTATUS_TRUE = "1";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        BasedataEdit basedataEdit = this.getView().getControl("orgnumber");
        basedataEdit.addAfterF7SelectListener(this);
        basedataEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            PermissionHelper.checkPermission("bdm", "bdm_business_setting", ImcPermItemEnum.CREATE_QRCODE);
            // orgid is filled only by afterF7Select, so a blank value means no org has been picked
            // yet.
            Object orgid = this.getView().getModel().getValue("orgid");
            if (StringUtils.isBlank(orgid)) {
                getView().showTipNotification("请先选择生成二维码的部门");
                return;
            }
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgid, "bdm_org");
            String orgName = org.getString("name");
            String epName = org.getString("epinfo.name");
            String number = org.getString("number");
			// An org without enterprise information gives a null epinfo.name and stops here,
			// before any status change.
			if (null == epName) {
				throw new KDBizException("请先给选中组织绑定企业信息，再创建二维码");
			}
            HashMap<String, Object> map = new HashMap<>();
            map.put("orgName", orgName);
            map.put("epName", epName);
            map.put("rowIndex", "1");
            map.put("orgNumber", number);
			// The status is saved before the dialog opens. From then on this org no longer appears
			// in the orgnumber F7 list, whatever happens in the dialog.
			org.set("qrcodestatus", QRCODESTATUS_TRUE);
			SaveServiceHelper.update(org);
            // The map carries the names and number the QR code dialog shows, with a fixed row
            // index of 1. The action id matches the one checked in closedCallBack.
            ViewUtil.openDialog(this, null, map, "bdm_createqrcode", "bdm_createqrcode");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("bdm_createqrcode".equals(actionId)) {
            this.getView().returnDataToParent(actionId);
            this.getView().close();
        }
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        QFilter orgFilter = new QFilter("id", "in", afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue());
        // The org is reloaded with all its properties so the nested epinfo object is available.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", PropertieUtil.getAllPropertiesSplitByComma("bdm_org"), orgFilter.toArray());
        if (org != null) {
            this.getView().getModel().setValue("orgid", org.getPkValue());
            this.getView().getModel().setValue("orgname", org.getString("name"));
           DynamicObject epinfo = org.getDynamicObject("epinfo");
            // The enterprise tax number and name are filled only when the org has epinfo;
            // otherwise the earlier values stay.
            if(epinfo != null){
                this.getView().getModel().setValue("eptaxno", epinfo.getString("number"));
                this.getView().getModel().setValue("epname", epinfo.getString("name"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        if ("orgnumber".equals(source.getKey())) {
            List<QFilter> list = Lists.newArrayList();
            // Only orgs that reference an enterprise and do not yet hold the requested status are
            // offered.
            list.add(new QFilter("epinfo", ">", 0));
            list.add(new QFilter("qrcodestatus", "!=", QRCODESTATUS_TRUE));
            evt.setCustomQFilters(list);
        }
    }
}
