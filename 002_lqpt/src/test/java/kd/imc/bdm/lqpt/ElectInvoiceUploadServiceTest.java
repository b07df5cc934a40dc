/*
 * Exercises ElectInvoiceUploadService against the stub platform: an upload reserves credit and
 * logs the reservation, and a later uploadResult call settles or returns it. send fills every
 * request with the same seller, buyer and totals of 100 plus 13 tax, so each accepted invoice
 * takes 100 of credit. upload also requires code 0000 and returns the sllsh used to poll the
 * result. Each outcome is checked through the unused credit in bdm_lqpt_sxed and the reservation
 * rows in bdm_lqpt_sxed_log.
 */
package kd.imc.bdm.lqpt;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.*;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys.ElecInvoiceUploadBuildInfo;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys.ElecInvoiceUploadEstateSale;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys.ElecInvoiceUploadFreight;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.electinvoiceupload.ElectInvoiceUploadResponse;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import stub.lqpt.Taxpayer;

/** Invoice upload against reserved credit, and its result. */
class ElectInvoiceUploadServiceTest extends LqptTestBase {

    private final ElectInvoiceUploadService service = new ElectInvoiceUploadService();

    private LqptResponse send(ElectInvoiceUploadRequest request, String taxNo, String fphm, String buyer) {
        request.setNsrsbh(taxNo);
        request.setFphm(fphm);
        request.setKprq("2026-01-05");
        request.setXsfmc("销方");
        request.setGmfnsrsbh(buyer);
        request.setGmfmc("购方");
        request.setHjje(new BigDecimal("100"));
        request.setHjse(new BigDecimal("13"));
        request.setJshj(new BigDecimal("113"));
        return service.uploadInvoiceData(request);
    }

    private String upload(ElectInvoiceUploadRequest request, String taxNo, String fphm, String buyer) {
        LqptResponse response = send(request, taxNo, fphm, buyer);
        // The failure message carries the request class and the platform description, so a failing
        // variant can be told apart.
        assertEquals("0000", response.getErrcode(), request.getClass().getSimpleName() + " " + response.getDescription());
        return ((ElectInvoiceUploadResponse) response.getData()).getSllsh();
    }

    /**
     * Unused credit already downloaded for the taxpayer, read from the stored row rather than from
     * the stub.
     */
    private static BigDecimal unused(String taxNo) {
        return row("bdm_lqpt_sxed", "yxzwsyed", "nsrsbh", taxNo).getBigDecimal("yxzwsyed");
    }

    @Test
    void anAcceptedUploadSettlesItsCreditAndNumber() {
        String taxNo = taxNo();
        String buyer = taxNo();
        enterprise(taxNo);
        server.registerTaxpayer(buyer, "购方");
        String fphm = new InvoiceNoService().getInvoiceNo(taxNo, new Date());
        String sllsh = upload(new ElectInvoiceUploadOilRequest(), taxNo, fphm, buyer);
        // Uploading alone only reserves: one log row exists for the invoice number while the
        // stored unused credit is still 800000.
        assertEquals(1, count("bdm_lqpt_sxed_log", new QFilter("invoice_no", "=", fphm)));
        assertAmount("800000", unused(taxNo));

        // Settling a 0000 result takes the 100 out of unused credit (800000 to 799900), clears the
        // reservation log and deletes the used number from bdm_lqpt_invoiceno.
        assertEquals("0000", service.uploadResult(taxNo, sllsh).getErrcode());
        assertAmount("799900", unused(taxNo));
        assertEquals(0, count("bdm_lqpt_sxed_log"));
        assertFalse(QueryServiceHelper.exists("bdm_lqpt_invoiceno", fphm));
    }

    @Test
    void aRefusedUploadGivesItsCreditBack() {
        String taxNo = taxNo();
        enterprise(taxNo);
        // The buyer is a fresh tax number never registered with the stub, so the platform refuses
        // it at the result stage.
        String sllsh = upload(new ElectInvoiceUploadOilRequest(), taxNo, "26000000000000000001", taxNo());
        LqptResponse result = service.uploadResult(taxNo, sllsh);
        // The refusal comes back as code 02 with its description, and the reserved 100 is
        // returned: unused credit stays 800000 and no log row remains.
        assertEquals("02", result.getErrcode());
        assertEquals("购买方纳税人识别号不存在", result.getDescription());
        assertAmount("800000", unused(taxNo));
        assertEquals(0, count("bdm_lqpt_sxed_log"));
    }

    @Test
    void aRepeatedUploadIsAnswered03AndChargedOnce() {
        String taxNo = taxNo();
        Taxpayer tp = enterprise(taxNo);
        // Empty buyer tax number; the second upload reuses the same invoice number.
        upload(new ElectInvoiceUploadOilRequest(), taxNo, "26000000000000000003", "");
        LqptResponse again = service.uploadResult(taxNo, upload(new ElectInvoiceUploadOilRequest(), taxNo, "26000000000000000003", ""));
        // The duplicate is answered 03 with its description, and the stub's unused credit drops
        // only once, by 100, to 799900.
        assertEquals(List.of("03", "重复上传"), List.of(again.getErrcode(), again.getDescription()));
        assertAmount("799900", tp.getYxzwsyed());
    }

    @Test
    void anInvoiceBeyondTheQuotaIsNotSent() {
        String taxNo = taxNo();
        // The month's credit on the stub is capped at 50, below the 100 this invoice needs, so the
        // service refuses with 6102 and no QDFPSC call is logged.
        enterprise(taxNo).setBysxed(new BigDecimal("50"));
        assertEquals("6102", send(new ElectInvoiceUploadOilRequest(), taxNo, "26000000000000000002", "").getErrcode());
        assertEquals(0, count("bdm_lqpt_log", new QFilter("service", "like", "%QDFPSC")));
    }

    @Test
    void everyUploadVariantIsAcceptedUnderItsAbility() {
        String taxNo = taxNo();
        enterprise(taxNo);
        ElectInvoiceUploadBuildRequest build = new ElectInvoiceUploadBuildRequest();
        build.setJzfwtdys(new ElecInvoiceUploadBuildInfo());
        build.getJzfwtdys().setJzxmmc("项目");
        ElectInvoiceUploadEstateSaleRequest sale = new ElectInvoiceUploadEstateSaleRequest();
        sale.setBdcxstdys(new ElecInvoiceUploadEstateSale());
        sale.getBdcxstdys().setBdcdz("地址");
        ElectInvoiceUploadEstateLeaseRequest lease = new ElectInvoiceUploadEstateLeaseRequest();
        lease.setBdczldz("地址");
        lease.setZlqqz("2026-01-01 2026-12-31");
        ElectInvoiceUploadFreightRequest freight = new ElectInvoiceUploadFreightRequest();
        freight.setYsmxList(List.of(new ElecInvoiceUploadFreight()));
        // Five request variants, each with its own special element filled in, uploaded with
        // invoice numbers ending 0 to 4.
        List<ElectInvoiceUploadRequest> all = List.of(build, sale, lease, freight, new ElectInvoiceUploadOilRequest());
        for (int i = 0; i < all.size(); i++) {
            String sllsh = upload(all.get(i), taxNo, "2600000000000000010" + i, "");
            assertEquals("0000", service.uploadResult(taxNo, sllsh).getErrcode(), all.get(i).getClass().getSimpleName());
        }
        // Five accepted uploads of 100 each: 800000 - 500 = 799500.
        assertAmount("799500", unused(taxNo));
        // With the QDFPSC suffix removed, the logged service names show the ability code each
        // variant was sent under, expected in upload order.
        assertEquals(List.of("202007", "202007", "202038", "202026", "202007"), QueryServiceHelper.query("bdm_lqpt_log",
                "service", new QFilter("service", "like", "%QDFPSC").toArray()).stream()
                .map(r -> r.getString("service").replace("QDFPSC", "")).toList());
    }
}
