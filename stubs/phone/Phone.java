/*
 * Phone launcher (stand-in for a phone): runs MainActivity under Robolectric outside surefire and
 * reads commands from stdin. Wi-Fi facts come from stubs/phone/wifi.properties through Robolectric's
 * ShadowWifiManager; the keystore stand-in is installed first. Started by stubs/start.
 *
 * Commands: show | tap <text> | type <hint or label>=<text> | pick <label>=<option> | wait [seconds]
 *           | shot <file.png> | quit
 */
package com.pelterix.routeradar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Phone {

    /** Feeds the Wi-Fi facts of a properties file to Robolectric's WifiManager. */
    public static void feedWifi(String file) throws Exception {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) { p.load(r); }
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadow = shadowOf(wm);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo si = shadowOf(info);
        si.setSSID(p.getProperty("ssid"));
        si.setBSSID(p.getProperty("bssid"));
        si.setRssi(Integer.parseInt(p.getProperty("rssi")));
        si.setFrequency(Integer.parseInt(p.getProperty("frequency")));
        si.setLinkSpeed(Integer.parseInt(p.getProperty("linkSpeed")));
        si.setInetAddress(InetAddress.getByName(p.getProperty("ip")));
        si.setSupplicantState(SupplicantState.COMPLETED);
        si.setNetworkId(1);
        shadow.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipInt(p.getProperty("ip"));
        dhcp.gateway = ipInt(p.getProperty("gateway"));
        dhcp.dns1 = ipInt(p.getProperty("dns1"));
        dhcp.dns2 = ipInt(p.getProperty("dns2"));
        shadow.setDhcpInfo(dhcp);
        List<ScanResult> scans = new ArrayList<>();
        for (int i = 1; p.getProperty("scan." + i) != null; i++) {
            String[] s = p.getProperty("scan." + i).split(",");
            scans.add(ShadowScanResult.newInstance(s[0], s[1], s[2], Integer.parseInt(s[3]), Integer.parseInt(s[4])));
        }
        shadow.setScanResults(scans);
    }

    /** Android's little-endian int form of a dotted address. */
    static int ipInt(String ip) throws Exception {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    @Test
    public void run() throws Exception {
        KeyStoreStandIn.install();
        feedWifi(System.getProperty("phone.wifi", "stubs/phone/wifi.properties"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            View root = a.getWindow().getDecorView();
            int eq = line.indexOf('=');
            if (line.equals("quit")) break;
            else if (line.equals("show")) {
                for (TextView t : texts(root)) {
                    CharSequence s = t.getText().length() == 0 && t.getHint() != null ? "(" + t.getHint() + ")" : t.getText();
                    System.out.println("  [" + t.getClass().getSimpleName() + "] " + s);
                }
                for (Spinner s : views(root, Spinner.class)) System.out.println("  [Spinner] " + s.getSelectedItem());
            } else if (line.startsWith("tap ")) {
                TextView hit = find(root, line.substring(4));
                if (hit == null) System.out.println("  no view with text " + line.substring(4));
                else { hit.performClick(); settle(); System.out.println("  tapped"); }
            } else if (line.startsWith("type ") && eq > 0) {
                View v = after(root, line.substring(5, eq), EditText.class);
                if (v == null) System.out.println("  no field " + line.substring(5, eq));
                else { ((EditText) v).setText(line.substring(eq + 1)); System.out.println("  typed"); }
            } else if (line.startsWith("pick ") && eq > 0) {
                Spinner s = (Spinner) after(root, line.substring(5, eq), Spinner.class);
                String want = line.substring(eq + 1);
                boolean done = false;
                for (int i = 0; s != null && i < s.getCount(); i++)
                    if (want.equals(String.valueOf(s.getItemAtPosition(i)))) { s.setSelection(i); done = true; }
                System.out.println(done ? "  picked" : "  no such list or option");
            } else if (line.equals("wait") || line.startsWith("wait ")) {
                long end = System.currentTimeMillis() + 1000L * (line.length() > 5 ? Integer.parseInt(line.substring(5).trim()) : 5);
                while (System.currentTimeMillis() < end) { settle(); Thread.sleep(50); }
                System.out.println("  waited");
            } else if (line.startsWith("shot ")) {
                View d = root;
                Bitmap bmp = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
                d.draw(new Canvas(bmp));
                try (FileOutputStream out = new FileOutputStream(line.substring(5))) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  saved " + d.getWidth() + "x" + d.getHeight());
            } else System.out.println("  unknown command");
        }
        c.pause().stop().destroy();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(View root, String text) {
        TextView hit = null;
        for (TextView t : texts(root)) if (text.contentEquals(t.getText())) hit = t;
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
            for (TextView t : texts(d.getWindow().getDecorView())) if (text.contentEquals(t.getText())) hit = t;
        return hit;
    }

    /** The view of the given kind whose hint is label, or the first one after a text reading label. */
    static View after(View root, String label, Class<?> kind) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        boolean seen = false;
        for (View v : all) {
            if (kind.isInstance(v) && (seen || (v instanceof TextView && ((TextView) v).getHint() != null
                    && label.contentEquals(((TextView) v).getHint())))) return v;
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) seen = true;
        }
        return null;
    }

    static List<TextView> texts(View v) {
        return views(v, TextView.class);
    }

    static <T> List<T> views(View v, Class<T> kind) {
        List<View> all = new ArrayList<>();
        collect(v, all);
        List<T> out = new ArrayList<>();
        for (View x : all) if (kind.isInstance(x)) out.add(kind.cast(x));
        return out;
    }

    static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
