package com.pelterix.routeradar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdaptersTest {

    @Test
    public void modelIsDetectedFromServerHtmlOrTitle() {
        assertTrue(Adapters.detectModel("", "", "ZXHN H108N") instanceof Adapters.ZteZxhnH108nAdapter);
        assertTrue(Adapters.detectModel("", "<b>H108N</b>", "") instanceof Adapters.ZteZxhnH108nAdapter);
        assertTrue(Adapters.detectModel("lighttpd", "<title>Router</title>", "Router") instanceof Adapters.GenericAdapter);
    }

    @Test
    public void guidedItemsAndTheGenericAdapterNeverExecute() {
        Adapters.ModelAdapter zte = Adapters.detectModel("", "", "ZXHN H108N");
        assertFalse(zte.supportsItem("adminPassword"));
        assertTrue(zte.supportsItem("wps"));
        Adapters.ExecResult r = zte.executeItem(null, "http://unused", new Core.AssistantItem("adminPassword", "x"), 6);
        assertFalse(r.executed);
        assertTrue(r.failReason.contains("كلمة سر الإدارة"));
        r = new Adapters.GenericAdapter().executeItem(null, "http://unused", new Core.AssistantItem("wps", "WPS"), 6);
        assertFalse(r.executed || r.verified);
        assertFalse(new Adapters.GenericAdapter().reboot(null, "http://unused").executed);
        assertTrue(Adapters.execDiag("", null, null, null).contains("غير معروف"));
    }
}
