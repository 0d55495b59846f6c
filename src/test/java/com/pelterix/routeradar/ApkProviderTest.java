package com.pelterix.routeradar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {

    @Test
    public void onlyABareApkInUpdatesOpensReadOnly() throws Exception {
        ApkProvider p = Robolectric.setupContentProvider(ApkProvider.class, ApkProvider.AUTHORITY);
        File dir = new File(p.getContext().getFilesDir(), "updates");
        dir.mkdirs();
        File apk = new File(dir, "app.apk");
        apk.createNewFile();
        new File(dir, "notes.txt").createNewFile();
        new File(p.getContext().getFilesDir(), "outside.apk").createNewFile();
        assertNotNull(p.openFile(ApkProvider.uriFor(apk), "r"));
        refused(p, ApkProvider.uriFor(apk), "rw");
        refused(p, ApkProvider.uriFor(new File(dir, "notes.txt")), "r");
        refused(p, ApkProvider.uriFor(new File(dir, "missing.apk")), "r");
        refused(p, Uri.parse("content://" + ApkProvider.AUTHORITY + "/..%2Foutside.apk"), "r");
    }

    static void refused(ApkProvider p, Uri uri, String mode) {
        try {
            p.openFile(uri, mode);
            fail("opened " + uri + " " + mode);
        } catch (FileNotFoundException expected) { }
    }
}
