package com.pelterix.routeradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** LegacyHttp and the ZTE adapter against the router stand-in, started in-process on a free port. */
public class LegacyHttpTest {
    static RouterStandIn router;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        router = new RouterStandIn("stubs/router/router.properties");
        base = "http://127.0.0.1:" + router.start(0);
    }

    @AfterClass
    public static void stop() { router.stop(); }

    /** Logs in the way MainActivity does: the login form's data with the user and password filled. */
    static LegacyHttp login(String password) throws Exception {
        LegacyHttp http = new LegacyHttp();
        LegacyHttp.Form form = http.fetchPage(base + "/").forms.get(0);
        Map<String, String> data = Core.formData(form);
        data.put("Frm_Username", "admin");
        data.put("Frm_Password", password);
        http.submitLogin(form.action, data, base + "/", true, true);
        return http;
    }

    @Test
    public void loginIsRefusedOrAcceptedWithItsDiagnosis() throws Exception {
        LegacyHttp wrong = login("nope");
        assertEquals(Core.LOGIN_REFUSED, wrong.lastLoginOutcome);
        assertTrue(wrong.lastLoginDiag.contains("تحويل: لا"));
        LegacyHttp right = login("radar-2026");
        assertEquals(Core.LOGIN_ACCEPTED, right.lastLoginOutcome);
        assertTrue(right.lastLoginDiag, right.lastLoginDiag.contains("/start.ghtml") && right.hasCookies());
    }

    @Test
    public void settingsPageWithoutSessionIsTheLoginPage() throws Exception {
        String page = base + "/getpage.gch?pid=1002&nextpage=net_wlan_t.gch";
        LegacyHttp.Response r = new LegacyHttp().get(page);
        assertTrue(Core.sessionExpiredConfirmed(r.status, r.url, r.body, true));
        LegacyHttp http = login("radar-2026");
        LegacyHttp restored = new LegacyHttp();
        restored.importCookies(http.cookieHeader());
        r = restored.get(page);
        assertFalse(Core.sessionExpiredConfirmed(r.status, r.url, r.body, true));
    }

    @Test
    public void settingsFormIsParsedWithLabelsOptionsAndInternalFields() throws Exception {
        LegacyHttp.Page p = login("radar-2026").fetchValidated(base + "/getpage.gch?pid=1002&nextpage=net_wlan_security_t.gch");
        LegacyHttp.Form f = p.forms.get(0);
        assertEquals("POST", f.method);
        Map<String, String> data = Core.formData(f);
        assertEquals(router.value("Frm_Authentication"), data.get("Frm_Authentication"));
        assertTrue(data.containsKey("IF_ACTION"));
        for (LegacyHttp.Field fd : f.fields) {
            if (fd.name.equals("Frm_Authentication")) assertTrue(fd.options.contains("WPA2-PSK-AES"));
            if (fd.name.equals("Frm_KeyPassphrase")) assertEquals("Passphrase", fd.label);
        }
    }

    @Test
    public void adapterExecutesOnlyWithASessionAndVerifiesByRereading() throws Exception {
        Adapters.ModelAdapter zte = Adapters.detectModel("Mini Web Server 1.0 ZTE corp 2005.", "", "ZTE ZXHN H108N");
        Core.AssistantItem dhcp = new Core.AssistantItem("dhcp", "DHCP");
        Adapters.ExecResult r = zte.executeItem(new LegacyHttp(), base, dhcp, 6);
        assertFalse(r.executed);
        assertEquals("0", router.value("Frm_DHCPEnable"));
        r = zte.executeItem(login("radar-2026"), base, dhcp, 6);
        assertTrue(r.resultAr, r.executed && r.verified);
        assertEquals("1", router.value("Frm_DHCPEnable"));
        assertEquals("192.168.1.2", router.value("Frm_MinAddress"));
        r = zte.executeItem(login("radar-2026"), base, dhcp, 6);
        assertTrue(r.alreadyOptimal);
    }
}
