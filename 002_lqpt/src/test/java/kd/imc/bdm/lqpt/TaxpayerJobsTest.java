/*
 * Tests the taxpayer jobs against the stub. TaxpayerQueryTask stores base info, risk type, quota,
 * goods codes and tax rates. TaxpayerService.init stores base, risk and quota data; isRiskTaxPayer
 * refuses risky or abnormal taxpayers with specific error codes; and requestTest sends with the
 * unit credentials passed in. SpbmAndSlvService replaces the stored codes and rates with the
 * platform's current lists.
 */
package kd.imc.bdm.lqpt;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.schedule.TaxpayerQueryTask;
import kd.imc.bdm.lqpt.service.SpbmAndSlvService;
import kd.imc.bdm.lqpt.service.TaxpayerService;
import stub.host.Host;
import stub.lqpt.Taxpayer;

/** TaxpayerQueryTask, TaxpayerService, SpbmAndSlvService. */
class TaxpayerJobsTest extends LqptTestBase {

    @Test
    void taxpayerQueryTaskStoresBaseRiskQuotaCodesAndRatesOncePerDay() {
        String taxNo = taxNo();
        Taxpayer tp = enterprise(taxNo);
        // Risk type 03 and a validity end of yesterday, so the task has to refresh the quota and
        // renew its validity.
        tp.setFxnsrlx("03");
        tp.setSyqjz(LocalDateTime.now().minusDays(1));
        Host.runTask(new TaxpayerQueryTask(), new HashMap<>());
        // A second run on the same day must not refresh the quota again, which the 202007CXSXED
        // log count checks.
        Host.runTask(new TaxpayerQueryTask(), new HashMap<>());

        DynamicObject info = row("bdm_enterprise_info", "nsrmc,nsrztdm", "epinfo.number", taxNo);
        assertEquals(tp.getNsrmc(), info.getString("nsrmc"));
        assertEquals("03", info.getString("nsrztdm"));
        assertEquals("03", row("bdm_enterprise_baseinfo", "fxnsrlx", "number", taxNo).getString("fxnsrlx"));
        DynamicObject sxed = row("bdm_lqpt_sxed", "yxzed,syqjz", "nsrsbh", taxNo);
        // Downloading 800000 leaves 200000 on the stub's side.
        assertAmount("800000", sxed.getBigDecimal("yxzed"));
        assertAmount("200000", tp.getKysyed());
        assertTrue(sxed.getDate("syqjz").after(new Date()), "validity not renewed");
        assertEquals(1, count("bdm_lqpt_log", new QFilter("tax_no", "=", taxNo),
                new QFilter("service", "=", "202007CXSXED")), "quota refreshed twice in a day");
        // The stub's codes carry industry codes 0111 and 6510, and its rates are 0.13, 0.09 and
        // 0.06; all of them end up stored.
        assertEquals(Set.of("0111", "6510"), values("bdm_lqpt_spbm", "zspmlist.hydm", taxNo));
        assertEquals(Set.of("0.13", "0.09", "0.06"), values("bdm_lqpt_sl", "slzsl", taxNo));
    }

    @Test
    void initStoresBaseRiskAndQuotaAndANormalTaxpayerPasses() {
        String taxNo = taxNo();
        Taxpayer tp = enterprise(taxNo);
        tp.setNsrxydj("B");
        TaxpayerService service = new TaxpayerService();
        service.init(taxNo);
        assertEquals(tp.getNsrmc(), row("bdm_enterprise_info", "nsrmc", "epinfo.number", taxNo).getString("nsrmc"));
        assertEquals("B", row("bdm_enterprise_baseinfo", "nsrxydj", "number", taxNo).getString("nsrxydj"));
        assertAmount("800000", row("bdm_lqpt_sxed", "yxzwsyed", "nsrsbh", taxNo).getBigDecimal("yxzwsyed"));
        assertDoesNotThrow(() -> service.isRiskTaxPayer(taxNo));
    }

    @Test
    void riskyTaxpayersAreRefusedWithTheFittingCode() {
        // Each risk flag on the stub maps to its own error code; every case uses a fresh taxpayer
        // so flags do not mix.
        Map<ErrorCode, Consumer<Taxpayer>> risks = Map.of(
                LqptErrorCode.RISK_TAXPAYER_I, tp -> tp.setFxnsrlx("01"),
                LqptErrorCode.RISK_TAXPAYER_REDLEVEL, tp -> tp.setNsryjjb("01"),
                LqptErrorCode.RISK_TAXPAYER_Y, tp -> tp.setFxnasrbz("Y"));
        risks.forEach((code, risk) -> {
            String taxNo = taxNo();
            risk.accept(enterprise(taxNo));
            TaxpayerService service = new TaxpayerService();
            // queryAndSaveRiskInfo runs first so the flag is stored before isRiskTaxPayer throws
            // KDBizException.
            assertTrue(service.queryAndSaveRiskInfo(taxNo));
            assertEquals(code.getCode(), assertThrows(KDBizException.class,
                    () -> service.isRiskTaxPayer(taxNo)).getErrorCode().getCode());
        });
    }

    @Test
    void aTaxpayerOutOfNormalStatusIsRefused() {
        String taxNo = taxNo();
        // Status code 05 set on the stub and stored by init leads to RISK_TAXPAYER_UNNORMAL.
        enterprise(taxNo).setNsrztdm("05");
        TaxpayerService service = new TaxpayerService();
        service.init(taxNo);
        KDBizException e = assertThrows(KDBizException.class, () -> service.isRiskTaxPayer(taxNo));
        assertEquals(LqptErrorCode.RISK_TAXPAYER_UNNORMAL.getCode(), e.getErrorCode().getCode());
    }

    @Test
    void requestTestUsesTheGivenIdsAndFailsOnBadOnes() {
        String taxNo = taxNo();
        // The taxpayer is known to the stub but has no enterprise row, so requestTest can only
        // succeed through the unit id and secret passed in.
        server.registerTaxpayer(taxNo, "未配置企业");
        TaxpayerService service = new TaxpayerService();
        assertDoesNotThrow(() -> service.requestTest(taxNo, null, UNIT, SECRET));
        KDException e = assertThrows(KDException.class,
                () -> service.requestTest(taxNo, null, UNIT, "ffffffffffffffffffffffffffffffff"));
        // A wrong secret makes the platform answer with an error, which surfaces as KDException
        // with code 691003.
        assertEquals("691003", e.getErrorCode().getCode());
    }

    @Test
    void codesAndRatesReplaceWhatIsStored() {
        String taxNo = taxNo();
        Taxpayer tp = enterprise(taxNo);
        // Stale rows the queries must delete: code OLD and rate 0.17.
        save("bdm_lqpt_spbm", "nsrsbh", taxNo, "number", "OLD");
        save("bdm_lqpt_sl", "nsrsbh", taxNo, "slzsl", "0.17");
        tp.addCode("1090101000000000000", "新增代码", "0.13", "3610");
        tp.getRates().remove("0.06");
        SpbmAndSlvService service = new SpbmAndSlvService();
        // The returned counts match the rows stored: the stub's two codes plus the added one, and
        // two rates once 0.06 is removed.
        assertEquals(3, service.querySpbmFromLq(taxNo));
        assertEquals(2, service.queryLvFromLq(taxNo));
        assertEquals(Set.of("1010101020000000000", "3040201990000000000", "1090101000000000000"),
                values("bdm_lqpt_spbm", "number", taxNo));
        assertEquals(Set.of("0111", "6510", "3610"), values("bdm_lqpt_spbm", "zspmlist.hydm", taxNo));
        assertEquals(Set.of("0.13", "0.09"), values("bdm_lqpt_sl", "slzsl", taxNo));
    }
}
