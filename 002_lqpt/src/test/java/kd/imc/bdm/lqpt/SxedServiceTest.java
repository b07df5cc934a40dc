/*
 * Tests SxedService's monthly credit quota against the stub: downloading credit, reserving it per
 * invoice, settling a reservation, sending unused credit back, and the calculateSqed rule for how
 * much to request. calc turns string arguments into BigDecimal and passes null when no minimum is
 * given.
 */
package kd.imc.bdm.lqpt;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.lqpt.service.SxedService;
import stub.lqpt.Taxpayer;

/** The monthly credit quota. */
class SxedServiceTest extends LqptTestBase {

    private final SxedService service = new SxedService();

    private BigDecimal calc(String yxzwsyed, String kysyed, String bysxed, String yxzed, String minSqed) {
        return service.calculateSqed(new BigDecimal(yxzwsyed), new BigDecimal(kysyed), new BigDecimal(bysxed),
                new BigDecimal(yxzed), minSqed == null ? null : new BigDecimal(minSqed));
    }

    @Test
    void quotaIsDownloadedReservedSettledAndPartlyReturned() {
        String taxNo = taxNo();
        Taxpayer tp = enterprise(taxNo);
        // Before any download the stored available volume is 0.
        assertEquals("0", service.querySxed(taxNo).getAvailableVolume());
        assertTrue(service.downLoadSxedFromLqpt(taxNo));
        assertTrue(service.subtract(taxNo, "INV-1", new BigDecimal("1000")));
        // For the row's current version, the uncommitted sum is the 1000 just reserved.
        assertAmount("1000", service.getUnCommitSxed(taxNo, row("bdm_lqpt_sxed", "version", "nsrsbh", taxNo).getLong("version")));
        service.updateSxed(taxNo, "INV-1", true);
        // Trace: download 800000, settle 1000 to leave 799000 unused, send 100000 back to get
        // available 699000 and total 700000. The platform's remaining credit rises from 200000 to
        // 300000.
        service.sendBackSxed(taxNo, new BigDecimal("100000"));

        AllEleCreditQuotaResponseDTO dto = service.querySxed(taxNo);
        assertAmount("699000", dto.getAvailableVolume());
        assertAmount("700000", dto.getTotalVolume());
        assertAmount("300000", row("bdm_lqpt_sxed", "kysyed", "nsrsbh", taxNo).getBigDecimal("kysyed"));
        assertAmount("300000", tp.getKysyed());
        assertEquals(0, count("bdm_lqpt_sxed_log"));
    }

    @Test
    void calculateSqedTakesEachBranch() {
        // Arguments are yxzwsyed, kysyed, bysxed, yxzed and an optional minimum. A null result
        // means nothing is requested, as with 900 unused, and a minimum of 4500 lifts the 4000
        // case to 4500.
        assertAmount("0", calc("0", "0", "1000", "1000", null));
        assertAmount("800", calc("0", "1000", "1000", "0", null));
        assertAmount("4000", calc("100", "5000", "6000", "1000", null));
        assertNull(calc("900", "5000", "6000", "1000", null));
        assertAmount("4500", calc("100", "5000", "6000", "1000", "4500"));
        assertAmount("500", calc("900", "500", "6000", "1000", "1000"));
        assertAmount("400", calc("10", "400", "10000", "9600", null));
    }

    @Test
    void aReservationBeyondTheDownloadedQuotaDownloadsMoreOrIsRefused() {
        String taxNo = taxNo();
        Taxpayer tp = enterprise(taxNo);
        // With the month capped at 1000, download stops there: reserving 900 leaves 100, the
        // platform has 0 left, and a further 200 can be neither covered nor downloaded.
        tp.setBysxed(new BigDecimal("1000"));
        service.downLoadSxedFromLqpt(taxNo);
        assertTrue(service.subtract(taxNo, "INV-1", new BigDecimal("900")));
        assertAmount("1000", row("bdm_lqpt_sxed", "yxzwsyed", "nsrsbh", taxNo).getBigDecimal("yxzwsyed"));
        assertAmount("0", tp.getKysyed());
        assertFalse(service.subtract(taxNo, "INV-2", new BigDecimal("200")));
    }
}
