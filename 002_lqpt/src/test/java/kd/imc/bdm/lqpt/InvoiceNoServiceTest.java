/*
 * Checks InvoiceNoService's number allocation against the stub. A number sent back is handed out
 * again, and a number marked successful is deleted from bdm_lqpt_invoiceno. Twenty-five requests
 * draw 20-digit numbers that start with the two-digit year, each one greater than the last, across
 * two packs stored in bdm_lqpt_yfm.
 */
package kd.imc.bdm.lqpt;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.lqpt.service.InvoiceNoService;

/** Invoice numbers from platform packs. */
class InvoiceNoServiceTest extends LqptTestBase {

    private final InvoiceNoService service = new InvoiceNoService();

    @Test
    void aNumberSentBackIsHandedOutAgainAndASuccessfulOneIsGone() {
        String taxNo = taxNo();
        enterprise(taxNo);
        String first = service.getInvoiceNo(taxNo, new Date());
        assertNotNull(first);
        service.sendBack(taxNo, first);
        assertEquals(first, service.getInvoiceNo(taxNo, new Date()));
        service.invoiceSuccess(taxNo, first);
        assertFalse(QueryServiceHelper.exists("bdm_lqpt_invoiceno", first));
        assertNotEquals(first, service.getInvoiceNo(taxNo, new Date()));
    }

    @Test
    void numbersAreConsecutiveAndNeverRepeatedAcrossTwoPacks() {
        String taxNo = taxNo();
        enterprise(taxNo);
        String yy = new SimpleDateFormat("yy").format(new Date());
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            numbers.add(service.getInvoiceNo(taxNo, new Date()));
        }
        // Drawing 25 numbers is expected to span exactly two packs for this taxpayer.
        assertEquals(2, count("bdm_lqpt_yfm", new QFilter("nsrsbh", "=", taxNo)));
        for (int i = 0; i < numbers.size(); i++) {
            String no = numbers.get(i);
            assertTrue(no.length() == 20 && no.startsWith(yy), no);
            if (i > 0) {
                // BigInteger is needed because a 20-digit number exceeds the range of long.
                assertEquals(new BigInteger(numbers.get(i - 1)).add(BigInteger.ONE), new BigInteger(no), "after " + i);
            }
        }
    }
}
