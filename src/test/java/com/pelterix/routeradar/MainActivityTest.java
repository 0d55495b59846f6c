package com.pelterix.routeradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** One test per job, driving MainActivity as a user would against the router stand-in on port 8080. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {
    static RouterStandIn router;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        synchronized (MainActivityTest.class) {
            if (router == null) {
                router = new RouterStandIn("stubs/router/router.properties");
                router.start(8080);
            }
        }
        KeyStoreStandIn.install();
        Phone.feedWifi("stubs/phone/wifi.properties");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void tap(String text) {
        TextView v = Phone.find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        v.performClick();
        Phone.settle();
    }

    EditText field(String label) {
        return (EditText) Phone.after(activity.getWindow().getDecorView(), label, EditText.class);
    }

    String waitFor(String part, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Phone.settle();
            for (TextView t : Phone.texts(activity.getWindow().getDecorView()))
                if (t.getText().toString().contains(part)) return t.getText().toString();
            Thread.sleep(50);
        }
        throw new AssertionError("never shown: " + part);
    }

    String login(String password, boolean remember) throws InterruptedException {
        return login("127.0.0.1:8080", password, remember);
    }

    String login(String address, String password, boolean remember) throws InterruptedException {
        tap("الجلسة");
        field("عنوان الراوتر").setText(address);
        field("اسم المستخدم").setText("admin");
        field("كلمة السر").setText(password);
        if (remember) tap("تذكّر بيانات الدخول");
        tap("دخول");
        return waitFor("م الدخول", 20);
    }

    @Test
    public void drawablesLoadByTheirNames() {
        for (int id : new int[]{R.drawable.header_vip, R.drawable.hero_identity, R.drawable.hero_v2, R.drawable.icon_mark_v2,
                R.drawable.splash_v2, R.mipmap.ic_launcher, R.mipmap.ic_launcher_round}) {
            Drawable d = activity.getDrawable(id);
            assertTrue(d.getIntrinsicWidth() > 0);
        }
    }

    @Test
    public void wifiFactsShowTheNetworkAndLeastCrowdedChannel() throws Exception {
        String shown = waitFor("الشبكة: ", 5);
        assertTrue(shown, shown.contains("BeitNet") && shown.contains("القناة 6") && shown.contains("البوابة: 127.0.0.1")
                && shown.contains("الحماية: WPA2") && shown.contains("WPS ظاهر: نعم") && shown.contains("أقل قناة ازدحامًا: 11"));
    }

    @Test
    public void adminDiscoveryFindsTheRouterAndItsAdapter() throws Exception {
        tap("صفحة الإدارة");
        tap("ابحث عن صفحة الإدارة");
        String shown = waitFor("القدرات", 30);
        assertTrue(shown, shown.contains("127.0.0.1:8080 — حالة 200") && shown.contains("ZTE ZXHN H108N") && shown.contains("reboot"));
    }

    @Test
    public void deviceScanStreamsRowsAndCounts() throws Exception {
        tap("الأجهزة");
        tap("افحص الأجهزة");
        String total = waitFor("عدد الأجهزة: ", 180);
        assertTrue(total, Integer.parseInt(total.substring(total.indexOf(':') + 2)) > 0);
        waitFor("127.0.0.1 ", 1);
    }

    @Test
    public void pingCountsAnswersFromTheRouterPort() throws Exception {
        tap("بنج");
        field("المنفذ").setText("8080");
        field("العدد").setText("2");
        tap("ابدأ البنج");
        assertTrue(waitFor("أُرسل", 20).startsWith("أُرسل 2، وصل 2، الفقد 0%"));
        field("المنفذ").setText("x");
        tap("ابدأ البنج");
        waitFor("أدخل منفذًا وعددًا صحيحين", 1);
    }

    @Test
    public void loginRefusesAWrongPasswordAndRemembersTheRightOne() throws Exception {
        assertTrue(login("wrong", false).startsWith("لم يتم الدخول"));
        assertTrue(login("radar-2026", true).startsWith("تم الدخول إلى ZTE ZXHN H108N"));
        tap("الواي فاي");
        tap("الجلسة");
        assertEquals("radar-2026", field("كلمة السر").getText().toString());
        assertTrue(((CheckBox) Phone.find(activity.getWindow().getDecorView(), "تذكّر بيانات الدخول")).isChecked());
        tap("انسَ كل البيانات المحفوظة");
        waitFor("لا بيانات دخول محفوظة", 1);
    }

    /** A router stand-in asking for HTTP authentication of the given kind (basic, digest), not yet started. */
    static RouterStandIn authRouter(String auth) throws Exception {
        File settings = File.createTempFile("router", ".properties");
        settings.deleteOnExit();
        Files.write(settings.toPath(), ("user=admin\npassword=qamar-5\nauth=" + auth + "\n").getBytes());
        return new RouterStandIn(settings.getPath());
    }

    @Test
    public void basicAuthRouterIsLoggedInAndItsSettingsMapped() throws Exception {
        RouterStandIn basic = authRouter("basic");
        String address = "127.0.0.1:" + basic.start(0);
        try {
            assertTrue(login(address, "wrong", false).startsWith("لم يتم الدخول\nحالة 401"));
            assertTrue(login(address, "qamar-5", false).startsWith("تم الدخول إلى ZTE ZXHN H108N"));
            tap("خريطة الإعدادات");
            tap("ابنِ خريطة الإعدادات");
            waitFor("وجهات: ", 60);
            assertNotNull(Phone.find(activity.getWindow().getDecorView(), "خادم الأسماء DNS"));
        } finally { basic.stop(); }
    }

    @Test
    public void digestAuthRouterIsLoggedInThroughItsChallenge() throws Exception {
        RouterStandIn digest = authRouter("digest");
        try {
            assertTrue(login("127.0.0.1:" + digest.start(0), "qamar-5", false).startsWith("تم الدخول إلى ZTE ZXHN H108N"));
        } finally { digest.stop(); }
    }

    @Test
    public void sessionCookieSurvivesARestart() throws Exception {
        login("radar-2026", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap("خريطة الإعدادات");
        tap("ابنِ خريطة الإعدادات");
        waitFor("وجهات: ", 60);
        assertNotNull(Phone.find(activity.getWindow().getDecorView(), "خادم الأسماء DNS"));
    }

    @Test
    public void settingsMapListsThePagesAndSearchFilters() throws Exception {
        login("radar-2026", false);
        tap("خريطة الإعدادات");
        tap("ابنِ خريطة الإعدادات");
        waitFor("وجهات: ", 60);
        assertNotNull(Phone.find(activity.getWindow().getDecorView(), "خادم الأسماء DNS"));
        field("ابحث في الإعدادات").setText("DHCP");
        tap("بحث");
        assertNotNull(Phone.find(activity.getWindow().getDecorView(), "توزيع العناوين DHCP"));
        assertNull(Phone.find(activity.getWindow().getDecorView(), "خادم الأسماء DNS"));
    }

    @Test
    public void formSaveIsSeenOnReread() throws Exception {
        login("radar-2026", false);
        tap("خريطة الإعدادات");
        tap("ابنِ خريطة الإعدادات");
        waitFor("وجهات: ", 60);
        tap("إعدادات الواي فاي");
        waitFor("SSID", 20);
        field("SSID").setText("Dar");
        tap("احفظ");
        waitFor("حُفظ وظهر بإعادة القراءة (حالة 200)", 20);
        assertEquals("Dar", router.value("Frm_ESSID"));
    }

    @Test
    public void assistantExecutesAndVerifiesAnItem() throws Exception {
        login("radar-2026", false);
        tap("المساعد");
        waitFor("Frm_ESSID", 20);
        tap("نفّذ: إعداد WPS");
        tap("نعم");
        assertTrue(waitFor("إعداد WPS: ", 20).contains("نُفّذ وتُحقق منه"));
        assertEquals("0", router.value("Frm_WPSEnable"));
    }

    @Test
    public void rebootIsConfirmedAndReachesTheRouter() throws Exception {
        login("radar-2026", false);
        int before = router.reboots;
        tap("المساعد");
        tap("إعادة تشغيل الراوتر");
        tap("نعم");
        waitFor("أُرسل أمر إعادة التشغيل", 20);
        assertEquals(before + 1, router.reboots);
    }

    @Test
    public void updateOpensTheNewestDownloadedApk() throws Exception {
        tap("التحديث");
        tap("ثبّت التحديث المنزَّل");
        waitFor("لا تحديث منزَّل", 1);
        File dir = new File(activity.getFilesDir(), "updates");
        dir.mkdirs();
        assertTrue(new File(dir, "old.apk").createNewFile() && new File(dir, "old.apk").setLastModified(1000));
        assertTrue(new File(dir, "new.apk").createNewFile());
        tap("ثبّت التحديث المنزَّل");
        waitFor("فتح مثبّت new.apk", 1);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(ApkProvider.APK_MIME, i.getType());
        assertEquals(ApkProvider.uriFor(new File(dir, "new.apk")), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
