/*
 * Drives the org QR code list, the add dialog, the create form that renders the code, and the
 * preview opened from the status link. data() clears Store and permissions and saves one
 * enterprise and three orgs: sales with the enterprise and status "0", bare with no enterprise,
 * and done with the enterprise and status "1". mobileCloud stores the mobile cloud URL setting
 * that the add and preview paths need; tests that skip it check the refusal. decode reads the PNG
 * back with ZXing, so assertions compare the encoded text rather than image bytes.
 */
package kd.imc.bdm.formplugin.issuesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

public class QrCodePluginTest {

    private DynamicObject sales;
    private DynamicObject bare;
    private DynamicObject done;

    @BeforeEach
    void data() {
        Store.clear();
        Permissions.reset();
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91330100MA2B3C4D5E", "name", "甲公司");
        sales = save("bdm_org", "number", "A01", "name", "销售部", "epinfo", ep, "qrcodestatus", "0");
        bare = save("bdm_org", "number", "A02", "name", "后勤部", "qrcodestatus", "0");
        done = save("bdm_org", "number", "A03", "name", "财务部", "epinfo", ep, "qrcodestatus", "1");
    }

    /**
     * Creates an object of the entity, sets the varargs as name/value pairs, stores it and returns
     * it. Values must come in pairs with a String name first. DrawerStrategyPluginTest reuses it.
     */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        Store.save(obj);
        return obj;
    }

    private static void mobileCloud() {
        // The QR text asserted below is derived from this configured URL.
        save("invsm_param_configuration", "config_type", "bdm_ismc_config_move",
                "config_key", "bdm_ismc_config_move_cloud_url", "config_value", "http://m.example.test/mobile/app");
    }

    /**
     * Binarizes the decoded image with HybridBinarizer and reads it with QRCodeReader; an image
     * with no readable code makes decode throw, which fails the test.
     */
    private static String decode(byte[] png) throws Exception {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
        return new QRCodeReader().decode(bitmap).getText();
    }

    @Test
    void createsTheQrCodeOfAnOrgAndDownloadsIt() throws Exception {
        mobileCloud();
        FormView list = Host.open("bdm_qrcode_list");
        // Only orgs with qrcodestatus "1" are listed, so done is the only row at first.
        assertEquals(List.of(done.getPkValue()), list.listRows().stream().map(DynamicObject::getPkValue).toList());
        Host.itemClick(list, "toolbarap", "addqrcode");
        FormView add = list.formsShown().get(0);

        // Choosing sales in the orgnumber F7 also fills orgname from that org.
        assertEquals(List.of(sales.getPkValue()), Host.f7(add, "orgnumber", -1, sales.getPkValue()));
        assertEquals("销售部", add.getModel().getValue("orgname"));
        Host.click(add, "btnok");
        // Confirming sets the org's status to "1" in the store and opens the create form.
        assertEquals("1", Store.load("bdm_org", sales.getPkValue()).getString("qrcodestatus"));

        FormView create = add.formsShown().get(0);
        Map<?, ?> data = (Map<?, ?>) create.<CustomControl>getControl("qrcodeimage").getData();
        // The display name joins the enterprise name and the org name with a hyphen.
        assertEquals("甲公司-销售部", data.get("orgName"));
        String uri = (String) data.get("qrCode");
        byte[] png = Base64.getDecoder().decode(uri.substring("data:image/png;base64,".length()));
        assertEquals("https://m.example.test/?type=2&id=" + sales.getPkValue(), decode(png));

        // The download event hands the form a URL into the temp file cache, and the bytes read
        // back from it must decode to the same text.
        Host.customEvent(create, "qrcodeimage", "download", uri);
        String url = create.urls().get(0);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            assertEquals("https://m.example.test/?type=2&id=" + sales.getPkValue(), decode(in.readAllBytes()));
        }

        // Exiting returns "1" to the add dialog, which then closes, and the list refreshes to two
        // rows.
        Host.itemClick(create, "toolbarap", "exist");
        assertEquals("1", create.returnData());
        assertTrue(add.isClosed());
        assertEquals(2, list.listRows().size());
    }

    @Test
    void addRefusedWithoutMobileCloudOrPermission() {
        FormView list = Host.open("bdm_qrcode_list");
        Host.itemClick(list, "toolbarap", "addqrcode");
        // Without the mobile cloud setting, add only shows an error and opens nothing; with
        // create_qrcode denied, it throws instead.
        assertTrue(list.lastShown().startsWith("error:未初始化移动云"));
        assertTrue(list.formsShown().isEmpty());
        Permissions.deny("bdm_org", "create_qrcode");
        assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "addqrcode"));
    }

    @Test
    void listShowsOnlyPermittedOrgs() {
        // restrictOrgs limits the visible orgs: sales has status "0", so the list stays empty,
        // while done is shown.
        Permissions.restrictOrgs((Long) sales.getPkValue());
        assertTrue(Host.open("bdm_qrcode_list").listRows().isEmpty());
        Permissions.restrictOrgs((Long) done.getPkValue());
        assertEquals(1, Host.open("bdm_qrcode_list").listRows().size());
    }

    @Test
    void createRefusedWithoutOrgOrEnterprise() {
        FormView add = Host.open("bdm_add_qrcode");
        Host.click(add, "btnok");
        // Confirming with no org chosen only shows a tip.
        assertEquals("tip:请先选择生成二维码的部门", add.lastShown());
        Host.setValue(add, "orgid", bare.getPkValue());
        // An org without an enterprise is refused with an exception, its status stays "0" and no
        // create form opens.
        assertThrows(KDBizException.class, () -> Host.click(add, "btnok"));
        assertEquals("0", Store.load("bdm_org", bare.getPkValue()).getString("qrcodestatus"));
        assertTrue(add.formsShown().isEmpty());
    }

    @Test
    void statusLinkPreviewsTheQrCode() throws Exception {
        mobileCloud();
        FormView list = Host.open("bdm_qrcode_list");
        Host.hyperLink(list, "qrcodestatus", done.getPkValue());
        FormView preview = list.formsShown().get(0);
        assertEquals("bdm_previewqrcode", list.parametersShown().get(0).getCloseCallBack().getActionId());
        String uri = (String) ((Map<?, ?>) preview.<CustomControl>getControl("qrcodeimage").getData()).get("qrCode");
        // 22 is the length of the "data:image/png;base64," prefix stripped before Base64 decoding.
        assertEquals("https://m.example.test/?type=2&id=" + done.getPkValue(),
                decode(Base64.getDecoder().decode(uri.substring(22))));
    }
}
