/*
 * Tests the email dialog: an empty or malformed address shows a tip and keeps the dialog open, and
 * a valid one is returned to the parent as the dialog closes.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;

class AllEleEmailPluginTest {

    @Test
    void returnsOnlyAWellFormedEmail() {
        FormView view = Host.open("bdm_auth_email");
        Host.click(view, "btnok");
        assertEquals("tip:邮箱必填", view.lastShown());
        Host.setValue(view, "email", "someone@");
        Host.click(view, "btnok");
        assertEquals("tip:邮箱格式有误", view.lastShown());
        assertFalse(view.isClosed());
        Host.setValue(view, "email", "finance@example.com");
        Host.click(view, "btnok");
        assertEquals("finance@example.com", view.returnData());
        assertTrue(view.isClosed());
    }
}
