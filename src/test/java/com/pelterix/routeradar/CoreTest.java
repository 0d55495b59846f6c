package com.pelterix.routeradar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class CoreTest {

    static LegacyHttp.Form form(String inner) {
        LegacyHttp.Response r = new LegacyHttp.Response();
        r.status = 200;
        r.url = "http://127.0.0.1/page";
        r.body = "<html><body><form method=\"post\" action=\"/save\">" + inner + "</form></body></html>";
        return new LegacyHttp().parsePage(r).forms.get(0);
    }

    static Core.AssistantPatch patch(String key, String inner, int mode) {
        return Core.patchAssistantForm(new Core.AssistantItem(key, key), form(inner), mode);
    }

    @Test
    public void patchSetsTheRecommendedValuePerSetting() {
        String hidden = "<input type=\"hidden\" name=\"IF_ACTION\" value=\"apply\">";
        Core.AssistantPatch p = patch("channel", hidden + "<select name=\"Frm_Channel\"><option value=\"0\">Auto</option>"
                + "<option value=\"1\" selected>1</option><option value=\"11\">11</option></select>", 11);
        assertTrue(p.applicable && !p.alreadyOptimal);
        assertEquals("11", p.data.get("Frm_Channel"));
        assertEquals("apply", p.data.get("IF_ACTION"));
        p = patch("wifiSecurity", "<select name=\"Frm_Authentication\"><option value=\"OPEN\">Open</option>"
                + "<option value=\"WPA2-PSK\">WPA2</option><option value=\"WPA2-PSK-AES\">WPA2 AES</option></select>", 6);
        assertEquals("WPA2-PSK-AES", p.data.get("Frm_Authentication"));
        p = patch("dns", "<select name=\"Frm_DNSMode\"><option value=\"manual\" selected>Manual</option>"
                + "<option value=\"isp\">From ISP</option></select>", 6);
        assertEquals("isp", p.data.get("Frm_DNSMode"));
        p = patch("dhcp", "DHCP start <input name=\"Frm_MinAddress\" value=\"x\"><input type=\"checkbox\" name=\"Frm_DHCPEnable\" value=\"on\">", 6);
        assertEquals("on", p.data.get("Frm_DHCPEnable"));
        assertEquals("x", p.data.get("Frm_MinAddress"));
        p = patch("telnet", "<input type=\"checkbox\" name=\"Frm_TelnetEnable\" value=\"1\" checked>", 6);
        assertTrue(p.applicable && !p.alreadyOptimal);
        assertFalse(p.data.containsKey("Frm_TelnetEnable"));
        p = patch("remoteManagement", "<input type=\"radio\" name=\"Frm_RemoteEnable\" value=\"1\" checked>"
                + "<input type=\"radio\" name=\"Frm_RemoteEnable\" value=\"0\">", 6);
        assertEquals("0", p.data.get("Frm_RemoteEnable"));
    }

    @Test
    public void patchIsNotApplicableOrAlreadyOptimalWhereItShouldBe() {
        String wps = "<select name=\"Frm_WPSEnable\"><option value=\"1\">On</option><option value=\"0\" selected>Off</option></select>";
        Core.AssistantPatch p = patch("wps", wps, 6);
        assertTrue(p.applicable && p.alreadyOptimal);
        assertTrue(Core.verifyAssistantPatch(new Core.AssistantItem("wps", ""), form(wps), 6));
        assertFalse(Core.verifyAssistantPatch(new Core.AssistantItem("wps", ""), form(wps.replace(" selected", "")), 6));
        p = patch("dns", "<input name=\"Frm_SSID\" value=\"x\">", 6);
        assertFalse(p.applicable);
        assertEquals("", p.reason);
        p = patch("adminPassword", "<input name=\"Frm_Password\" value=\"x\">", 6);
        assertFalse(p.applicable);
        p = patch("channel", "<input name=\"Frm_Channel\" value=\"6\">", 36);
        assertFalse(p.applicable);
        assertFalse(p.reason.isEmpty());
        p = patch("wifiSecurity", "<select name=\"Frm_Authentication\"><option value=\"OPEN\">Open</option></select>", 6);
        assertFalse(p.applicable);
        assertTrue(p.data.isEmpty());
    }

    @Test
    public void formDataSubmitsWhatABrowserWould() {
        Map<String, String> d = Core.formData(form("<input name=\"a\" value=\"1\"><input type=\"checkbox\" name=\"b\" value=\"on\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"y\" checked><input type=\"radio\" name=\"r\" value=\"1\">"
                + "<input type=\"radio\" name=\"r\" value=\"2\" checked><select name=\"s\"><option value=\"v1\">One</option>"
                + "<option value=\"v2\" selected>Two</option></select>"));
        assertEquals("{a=1, c=y, r=2, s=v2}", d.toString());
        assertTrue(Core.isInternalField("x", "hidden") && Core.isInternalField("IF_ERRORSTR", "text")
                && Core.isInternalField("_SESSION_TOKEN", "text") && Core.isInternalField("Frm_Logintoken", "text"));
        assertFalse(Core.isInternalField("Frm_ESSID", "text"));
    }

    @Test
    public void entitiesAndPageTextAreCleaned() {
        assertEquals("a & b < \"c\" é ة", Core.decodeHtmlEntities("a &amp; b &lt; &quot;c&quot; &#233; &#x629;"));
        assertEquals("&bogus;", Core.decodeHtmlEntities("&bogus;"));
        assertEquals("", Core.decodeHtmlEntities(null));
        assertEquals("a b\nc", Core.cleanPageText("  a \t b \n\n \u00a0\n c  "));
    }

    @Test
    public void loginOutcomeAndSessionExpiry() {
        assertEquals(Core.LOGIN_ACCEPTED, Core.loginOutcome(200, "http://r/start.ghtml", "<title>Main</title>", true));
        assertEquals(Core.LOGIN_REFUSED, Core.loginOutcome(200, "http://r/", "<input name=\"Frm_Logintoken\">", true));
        assertEquals(Core.LOGIN_REFUSED, Core.loginOutcome(200, "http://r/x", "Error: wrong password", true));
        assertEquals(Core.LOGIN_FAILED, Core.loginOutcome(500, "http://r/x", "", true));
        assertEquals(Core.LOGIN_FAILED, Core.loginOutcome(0, "http://r/x", "", true));
        String diag = Core.loginDiag(200, "/start.ghtml", true, true, Core.LOGIN_ACCEPTED);
        assertTrue(diag, diag.contains("/start.ghtml") && diag.contains("كوكيز: موجودة"));
        assertTrue(Core.loginDiag(200, "", false, false, Core.LOGIN_REFUSED).contains("كوكيز: لا"));
        assertTrue(Core.sessionExpiredConfirmed(401, "http://r/a", "", false));
        assertTrue(Core.sessionExpiredConfirmed(200, "http://r/login.htm", "", true));
        assertFalse(Core.sessionExpiredConfirmed(200, "http://r/wlan.htm", "<form><input name=\"ssid\"></form>", true));
    }

    @Test
    public void credentialsRoundTripAndMalformedValuesAreRefused() {
        String[] back = Core.unpackCredentials(Core.packCredentials("ad:min", "p@ss:كلمة=/+"));
        assertArrayEquals(new String[]{"ad:min", "p@ss:كلمة=/+"}, back);
        assertNull(Core.unpackCredentials("no-separator"));
        assertNull(Core.unpackCredentials("a:b:c"));
        assertNull(Core.unpackCredentials("!!:??"));
        assertEquals("http://router.lan:8080", Core.credentialKey("Router.LAN:8080", "HTTP"));
    }

    @Test
    public void wifiFactsHelpers() {
        assertEquals(1, Core.channelFromFreq(2412));
        assertEquals(13, Core.channelFromFreq(2472));
        assertEquals(14, Core.channelFromFreq(2484));
        assertEquals(36, Core.channelFromFreq(5180));
        assertEquals(0, Core.channelFromFreq(0));
        assertEquals("WPA3", Core.securityKind("[WPA2-PSK-CCMP][SAE][ESS]"));
        assertEquals("WPA2", Core.securityKind("[WPA2-PSK-CCMP][WPS][ESS]"));
        assertEquals("WPA", Core.securityKind("[WPA-PSK-TKIP][ESS]"));
        assertEquals("WEP", Core.securityKind("[WEP][ESS]"));
        assertEquals("مفتوحة", Core.securityKind("[ESS]"));
        assertTrue(Core.hasWps("[WPA2-PSK-CCMP][WPS][ESS]"));
        assertFalse(Core.hasWps("[ESS]"));
        assertEquals("192.168.1.254", Core.intToIp(0xFE01A8C0));
        assertEquals(254, Core.subnetHosts("10.0.0.1").size());
        assertEquals("10.0.0.254", Core.subnetHosts("10.0.0.1").get(253));
        assertTrue(Core.subnetHosts("10.0.300.1").isEmpty());
        assertTrue(Core.subnetHosts("router").isEmpty());
    }
}
