package com.pelterix.routeradar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialStoreTest {

    @Test
    public void savedCredentialsAreEncryptedLoadedAndDeleted() {
        KeyStoreStandIn.install();
        Context c = RuntimeEnvironment.getApplication();
        CredentialStore store = new CredentialStore(c);
        assertTrue(store.save("Router:80", "http", "admin", "s3cret:كلمة"));
        assertTrue(store.save("other:8080", "http", "u", "p"));
        assertArrayEquals(new String[]{"admin", "s3cret:كلمة"}, store.load("router:80", "http"));
        String stored = c.getSharedPreferences("router_credentials", Context.MODE_PRIVATE).getString("http://router:80", "");
        assertFalse(stored.contains("s3cret"));
        c.getSharedPreferences("router_credentials", Context.MODE_PRIVATE).edit()
                .putString("http://other:8080", stored.substring(0, stored.length() - 4) + "AAAA").commit();
        assertNull(store.load("other:8080", "http"));
        store.delete("router:80", "http");
        assertFalse(store.has("router:80", "http"));
        assertTrue(store.hasAny());
        store.deleteAll();
        assertFalse(store.hasAny());
    }
}
