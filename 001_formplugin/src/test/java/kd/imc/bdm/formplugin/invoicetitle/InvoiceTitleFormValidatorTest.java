/*
 * Saves "bdm_invice_title_strate" bills built by title and checks the validator messages and
 * stored values. title opens a new bill with org, createorg, buyer type, tax number, id code and
 * an email. save returns the operation message, empty on success. stored reads one property of the
 * saved record from Store.
 */
package kd.imc.bdm.formplugin.invoicetitle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.formplugin.goodsinfo.GoodsData;
import org.junit.jupiter.api.Test;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Store;

class InvoiceTitleFormValidatorTest {

    /**
     * Each call opens a new unsaved bill; the email is set so tests can see it stored empty.
     */
    private static FormView title(long org, String buyerType, String taxNo, String idCode) {
        FormView view = Host.open("bdm_invice_title_strate");
        DynamicObject title = view.getModel().getDataEntity();
        title.set("org", org);
        title.set("createorg", org);
        title.set("buyertype", buyerType);
        title.set("taxno", taxNo);
        title.set("idcode", idCode);
        title.set("email", "old@example.com");
        return view;
    }

    private static String save(FormView view) {
        return Host.operate(view, "save").getMessage();
    }

    private static String stored(FormView view, String prop) {
        return Store.load("bdm_invice_title_strate", view.getModel().getDataEntity().getPkValue()).getString(prop);
    }

    @Test
    void titlesNeedAWellFormedUniqueTaxNoOrIdNumberAndCopyTheDefaultAddress() {
        GoodsData.reset();
        // A company title (buyertype "1") with two addresses and no default is rejected.
        FormView company = title(10L, "1", "91330100MA2TITLE01", "330102199001011234");
        DynamicObject item = company.getModel().getDataEntity().getDynamicObjectCollection("items").addNew();
        DynamicObject second = company.getModel().getDataEntity().getDynamicObjectCollection("items").addNew();
        item.set("itemaddr", "杭州市一号");
        second.set("itemaddr", "杭州市二号");
        assertEquals("请设置一个默认的地址信息", save(company));
        // Marking the second address default saves the bill and copies 杭州市二号 into addr; email and
        // idcode are stored empty.
        second.set("isdefault", true);
        assertEquals("", save(company));
        assertEquals(List.of("杭州市二号", "", ""), List.of(stored(company, "addr"), stored(company, "email"), stored(company, "idcode")));
        // Saving again passes, so the bill's own tax number is not counted as a duplicate.
        assertEquals("", save(company));
        // The same tax number repeats at org 10 but is accepted at org 20. A hyphen is rejected,
        // and so is a 16-character number, since only 15, 17, 18 or 20 characters pass.
        assertEquals("纳税人识别号[91330100MA2TITLE01]已存在", save(title(10L, "1", "91330100MA2TITLE01", "")));
        assertEquals("", save(title(20L, "1", "91330100MA2TITLE01", "")));
        assertEquals("请按要求填写\"税号\"。税号只能填写数字和字母。", save(title(10L, "1", "9133-0100MA2TITLE", "")));
        assertEquals("购买方纳税人识别号非15、17、18、20位，请确认税号是否正确", save(title(10L, "1", "9133010012345678", "")));

        // A person title (buyertype "2") saves with an X-ending id code, and its email is stored
        // empty.
        FormView person = title(10L, "2", "", "33010219900101123X");
        assertEquals("", save(person));
        assertEquals("", stored(person, "email"));
        // A repeat of that id at org 10 is rejected. A 10-character id fails the 15-or-18 length
        // rule, and a person with no id saves.
        assertEquals("身份证号[33010219900101123X]已存在", save(title(10L, "2", "", "33010219900101123X")));
        assertEquals("个人身份证号非15、18位，请确认身份证号是否正确", save(title(10L, "1", "", "3301021990")));
        assertEquals("", save(title(10L, "2", "", "")));
    }
}
