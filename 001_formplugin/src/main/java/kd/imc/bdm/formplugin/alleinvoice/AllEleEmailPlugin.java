/*
 * Dialog that asks for an email address and hands it back to the opening page, which uses it to
 * send activation emails. On OK the address must be non-blank and pass RegexUtil.isEmail. Only
 * then is it returned to the parent and the dialog closed. btncancel is registered, but click
 * handles only btnok.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.RegexUtil;

public class AllEleEmailPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            String email = (String) this.getModel().getValue("email");
            if (StringUtils.isBlank(email)) {
                this.getView().showTipNotification("邮箱必填");
                return;
            }
            if (!RegexUtil.isEmail(email)) {
                this.getView().showTipNotification("邮箱格式有误");
                return;
            }
            // The parent receives the address as returnData, and only when both checks above
            // passed.
            this.getView().returnDataToParent(email);
            this.getView().close();
        }
    }

}
