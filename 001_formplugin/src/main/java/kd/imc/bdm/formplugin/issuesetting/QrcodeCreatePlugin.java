/*
 * Backs the QR-code preview form opened from the organization list. On creation it reads the
 * organization from the custom parameters, builds a QR image from the mobile cloud host and the
 * organization id, shows it in an HTML custom control and sets the organization's qrcodestatus to
 * "1". The page cache carries state between events: rowIndex, orgNumber, the download file name
 * and a STATUS flag. A download is a round trip: the toolbar asks the HTML control for the image,
 * and customEvent decodes the returned data URL into a temporary PNG file.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.helper.QrCodeUtil;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class QrcodeCreatePlugin extends AbstractFormPlugin {

    private static final String CUSTOM_CONTROL_QRIMAGE = "qrcodeimage";
    private static final Log LOGGER = LogFactory.getLog(QrcodeCreatePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        String[] toolbars = {"toolbarap"};
        addItemClickListeners(toolbars);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "exist":
                this.getView().returnDataToParent("clodse");
                this.getView().close();
                break;
            case "btn_download":
                downloadQrcode();
                break;
            default:
                break;
        }
    }

    /**
     * Sends eventKey download to the HTML control instead of building the file here; customEvent
     * expects an event named download that carries the image as a data URL.
     */
    private void downloadQrcode() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("eventKey", "download");
        ViewUtil.bindDataToHtml(this, params, CUSTOM_CONTROL_QRIMAGE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String orgName = (String) customParams.get("orgName");
        String epName = (String) customParams.get("epName");
        getPageCache().put("rowIndex", String.valueOf(customParams.get("rowIndex")));
        String orgNumber = (String) customParams.get("orgNumber");
        getPageCache().put("orgNumber", orgNumber);
        // Turns the organization number back into its id, which is encoded in the code. The first
        // match is used, and an empty result stops the form with an error.
        DynamicObject[] orgArray = BusinessDataServiceHelper.load("bdm_org", "id", new QFilter("number", "=", orgNumber).toArray());
        if (null == orgArray || orgArray.length == 0) {
            throw new KDBizException("没有找到组织编号为" + orgNumber + "对应的组织信息");
        }
        String orgId = String.valueOf(orgArray[0].get("id"));
        //生成二维码
        HashMap<String, Object> params = new HashMap<>();
        String baseUrl;
        // Under unit tests a fixed base URL replaces the configured one, so no configuration
        // lookup is needed.
        if (UnitTestHelper.isUnitTest()) {
            baseUrl = "http://demo-host.example/demo";
        } else {
            baseUrl = ImcConfigUtil.getValue("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url");
        }
        // Returning here leaves STATUS unset, so closing the form sends nothing back to the list.
        if (StringUtils.isBlank(baseUrl)) {
            this.getView().showErrorNotification("请先初始化移动云");
            return;
        }
        baseUrl = baseUrl.substring(baseUrl.indexOf("//") + 2);
        // 只保留主机部分，地址可能不带路径
        int slashIndex = baseUrl.indexOf('/');
        baseUrl = "https://" + (slashIndex < 0 ? baseUrl : baseUrl.substring(0, slashIndex));
        String tableQrCode;
        try {
            // Generator failures are logged with their cause and rethrown as a business error, so
            // no image is bound and the status stays unchanged.
            tableQrCode = QrCodeUtil.generateCodeAsBase64Str(baseUrl, "2", orgId);
        } catch (Exception e1) {
            LOGGER.error(e1.getMessage(), e1);
            throw new KDBizException("生成二维码失败");
        }
        params.put("qrCode", "data:image/png;base64," + tableQrCode);
        // The enterprise and organization names, joined by a hyphen, serve as the caption and,
        // through the page cache, as the download file name.
        String fileName = epName + "-" + orgName;
        getPageCache().put("qrcodeName", fileName);
        params.put("orgName", fileName);
        ViewUtil.bindDataToHtml(this, params, CUSTOM_CONTROL_QRIMAGE);

        // 组织已创建二维码，就修改qrcodestatus字段
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "qrcodestatus", new QFilter("number", "=", orgNumber).toArray());
        // Reloads only qrcodestatus for the same number and saves it as "1", the value the list
        // filter keeps.
        if (orgs.length > 0) {
            orgs[0].set("qrcodestatus", "1");
            SaveServiceHelper.update(orgs[0]);
        }
        // 定义缓存标志，关闭时据此通知列表页
        getPageCache().put("STATUS", "SUCCESS");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // 接收自定义事件
        String key = e.getEventName();
        if ("download".equals(key)) {
            // Strips the data URL prefix added when the image was bound, so that only Base64 text
            // is decoded.
            String imageBase64Str = e.getEventArgs().replace("data:image/png;base64,", "");
            byte[] imageBytes = Base64.getDecoder().decode(imageBase64Str);
            ByteArrayInputStream in = new ByteArrayInputStream(imageBytes);
            String qrcodeName = getPageCache().get("qrcodeName");
            // 以企业和组织名称命名二维码
            String downloadName = qrcodeName + "开票二维码";

            // 生成下载路径
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(downloadName + "." + FileType.PNG.getFileExtension(), in, 5000);
            this.getView().openUrl(url);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 发送一个字符串参数给父页面
        if ("SUCCESS".equals(getPageCache().get("STATUS"))) {
            this.getView().returnDataToParent(getPageCache().get("rowIndex"));
        }
    }
}
