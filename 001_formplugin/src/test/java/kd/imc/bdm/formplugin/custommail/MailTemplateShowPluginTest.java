/*
 * Opens the mail preview form on its own and checks that its HTML control holds a complete
 * document, running from "<html" to "</html>".
 */
package kd.imc.bdm.formplugin.custommail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.form.control.Html;

import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;

class MailTemplateShowPluginTest {

    @Test
    void fillsThePreviewHtml() {
        FormView view = Host.open("bdm_mail_show");
        String html = ((Html) view.getControl("htmlap")).getConent();
        assertTrue(html.startsWith("<html") && html.trim().endsWith("</html>"), html);
    }
}
