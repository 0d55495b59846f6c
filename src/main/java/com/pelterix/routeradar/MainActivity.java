package com.pelterix.routeradar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The app's start: one screen at a time, built in code, network work on background threads. */
public class MainActivity extends Activity {
    private final LegacyHttp http = new LegacyHttp();
    private String base = "";
    private String fingerprint = "";
    private Adapters.ModelAdapter adapter = new Adapters.GenericAdapter();
    private int targetChannel = 6;
    private LegacyHttp.SessionMap sessionMap;
    private List<SessionEngine.Destination> tree = new ArrayList<>();
    private final List<String> diagLines = new ArrayList<>();
    private final AtomicBoolean cancel = new AtomicBoolean();
    private LinearLayout content;
    private SharedPreferences prefs;

    interface Job { String run() throws Exception; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("session", MODE_PRIVATE);
        base = prefs.getString("base", "");
        http.importCookies(prefs.getString("cookies", ""));
        fingerprint = prefs.getString("fingerprint", "");
        if (!fingerprint.isEmpty()) adapter = Adapters.detectModel(fingerprint, "", "");
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(24, 24, 24, 24);
        scroll.addView(root);
        LinearLayout brand = new LinearLayout(this);
        brand.addView(image(R.drawable.icon_mark_v2));
        brand.addView(image(R.drawable.splash_v2));
        root.addView(brand);
        String[] names = {"الواي فاي", "صفحة الإدارة", "الأجهزة", "بنج", "الجلسة", "خريطة الإعدادات", "المساعد", "التحديث"};
        Runnable[] pages = {this::pageWifi, this::pageAdmin, this::pageDevices, this::pagePing, this::pageSession,
                this::pageMap, this::pageAssistant, this::pageUpdate};
        LinearLayout row = null;
        for (int i = 0; i < names.length; i++) {
            if (i % 4 == 0) { row = new LinearLayout(this); root.addView(row); }
            Button b = new Button(this);
            b.setText(names[i]);
            Runnable page = pages[i];
            b.setOnClickListener(v -> { cancel.set(true); content.removeAllViews(); page.run(); });
            row.addView(b);
        }
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        setContentView(scroll);
        pageWifi();
    }

    // -------- small view helpers --------

    private ImageView image(int res) {
        ImageView v = new ImageView(this);
        v.setImageResource(res);
        return v;
    }

    private TextView text(LinearLayout into, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        into.addView(t);
        return t;
    }

    private Button button(LinearLayout into, String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(l);
        into.addView(b);
        return b;
    }

    private EditText edit(String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        content.addView(e);
        return e;
    }

    /** Runs job on a background thread and shows its text (or error) in out. */
    private void background(TextView out, Job job) {
        out.setText("جارٍ العمل…");
        new Thread(() -> {
            String r;
            try { r = job.run(); } catch (Exception e) { r = "خطأ: " + e.getMessage(); }
            String shown = r;
            runOnUiThread(() -> out.setText(shown));
        }).start();
    }

    private String gateway() {
        String gw = Net.readWifi(this).gateway;
        return gw.isEmpty() ? "192.168.1.1" : gw;
    }

    private boolean needBase(TextView out) {
        if (!base.isEmpty()) return true;
        out.setText("لا عنوان راوتر بعد: ابحث عن صفحة الإدارة أو اكتبه في شاشة الجلسة");
        return false;
    }

    // -------- Wi-Fi facts --------

    private void pageWifi() {
        content.addView(image(R.drawable.hero_v2));
        Net.WifiState w = Net.readWifi(this);
        if (!w.connected) text(content, "غير متصل بشبكة واي فاي");
        else {
            int best = 1, fewest = Integer.MAX_VALUE;
            for (int ch : new int[]{1, 6, 11}) {
                int n = 0;
                for (int c : w.neighborChannels24) if (Math.abs(c - ch) < 5) n++;
                if (n < fewest) { fewest = n; best = ch; }
            }
            targetChannel = best;
            text(content, "الشبكة: " + w.ssid + "\nBSSID: " + w.bssid + "\nالإشارة: " + w.rssi + " dBm"
                    + "\nالتردد: " + w.frequency + " MHz — القناة " + w.channel + "\nسرعة الربط: " + w.linkSpeedMbps + " Mbps"
                    + "\nعنوان الهاتف: " + w.phoneIp + "\nالبوابة: " + w.gateway + "\nDNS 1: " + w.dns1 + "\nDNS 2: " + w.dns2
                    + "\nالحماية: " + w.security + "\nWPS ظاهر: " + (w.wpsVisible ? "نعم" : "لا")
                    + "\nالشبكات المجاورة: " + w.neighborCount + "\nأقل قناة ازدحامًا: " + best);
        }
        button(content, "إعادة الفحص", v -> { Net.startScan(this); content.removeAllViews(); pageWifi(); });
    }

    // -------- admin page discovery --------

    private void pageAdmin() {
        TextView out = new TextView(this);
        button(content, "ابحث عن صفحة الإدارة", v -> {
            cancel.set(false);
            background(out, () -> {
                List<String> hosts = new ArrayList<>();
                hosts.add(gateway());
                StringBuilder sb = new StringBuilder();
                for (Net.AdminHit h : Net.scanAdmin(hosts, cancel, (d, t, l) -> runOnUiThread(() -> out.setText(d + "/" + t + " " + l)))) {
                    sb.append(h.label()).append(" — حالة ").append(h.status).append(" — ").append(h.server)
                            .append(" — ").append(h.title).append('\n');
                    if (h.status > 0 && fingerprint.isEmpty()) {
                        base = h.url().substring(0, h.url().length() - 1);
                        prefs.edit().putString("base", base).apply();
                        fingerprint = (h.server + " " + h.title).trim();
                        adapter = Adapters.detectModel(h.server, h.body, h.title);
                        sb.append(Adapters.supportStatusText(adapter)).append("\nالقدرات: ").append(adapter.capabilities()).append('\n');
                    }
                }
                return sb.length() == 0 ? "لم تُعثر على صفحة إدارة" : sb.toString();
            });
        });
        content.addView(out);
    }

    // -------- devices --------

    private void pageDevices() {
        TextView out = new TextView(this);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        button(content, "افحص الأجهزة", v -> {
            cancel.set(false);
            rows.removeAllViews();
            String gw = gateway();
            background(out, () -> "عدد الأجهزة: " + Net.scanDevices(Core.subnetHosts(gw), cancel,
                    (d, t, l) -> runOnUiThread(() -> out.setText(d + "/" + t)),
                    hit -> runOnUiThread(() -> text(rows, hit.ip + " " + hit.name + " " + hit.ms + " ms"))).size());
        });
        content.addView(out);
        content.addView(rows);
    }

    // -------- ping --------

    private void pagePing() {
        EditText host = edit("العنوان", gateway());
        EditText port = edit("المنفذ", "80");
        EditText count = edit("العدد", "4");
        TextView out = new TextView(this);
        button(content, "ابدأ البنج", v -> {
            String h = host.getText().toString().trim();
            int p, c;
            try { p = Integer.parseInt(port.getText().toString().trim()); c = Integer.parseInt(count.getText().toString().trim()); }
            catch (NumberFormatException e) { out.setText("أدخل منفذًا وعددًا صحيحين"); return; }
            if (h.isEmpty()) { out.setText("أدخل عنوانًا"); return; }
            background(out, () -> {
                Net.PingResult r = Net.ping(h, p, c);
                return "أُرسل " + r.sent + "، وصل " + r.received + "، الفقد " + r.lossPercent() + "%\nأدنى/متوسط/أقصى: "
                        + r.minMs + "/" + r.avgMs + "/" + r.maxMs + " ms";
            });
        });
        content.addView(out);
    }

    // -------- router session --------

    private EditText baseField, userField;
    private TextView sessionOut;

    private static String hostOf(String url) {
        String[] u = LegacyHttp.splitUrl(url);
        return u[0] + ":" + u[1];
    }

    private void pageSession() {
        content.addView(image(R.drawable.hero_identity));
        CredentialStore store = new CredentialStore(this);
        baseField = edit("عنوان الراوتر", base);
        userField = edit("اسم المستخدم", "");
        EditText password = edit("كلمة السر", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox remember = new CheckBox(this);
        remember.setText("تذكّر بيانات الدخول");
        content.addView(remember);
        if (!base.isEmpty() && store.has(hostOf(base), "http")) {
            String[] saved = store.load(hostOf(base), "http");
            if (saved != null) { userField.setText(saved[0]); password.setText(saved[1]); remember.setChecked(true); }
        }
        Button login = new Button(this);
        login.setText("دخول");
        login.setOnClickListener(new LoginClickListener(this, store, password, remember, login));
        content.addView(login);
        sessionOut = text(content, "");
        button(content, "انسَ كل البيانات المحفوظة", v -> {
            store.deleteAll();
            sessionOut.setText(store.hasAny() ? "بقيت بيانات محفوظة" : "لا بيانات دخول محفوظة");
        });
        button(content, "خروج", v -> {
            http.clearCredentials();
            prefs.edit().remove("cookies").apply();
            sessionOut.setText("خرجت من جلسة الراوتر");
        });
    }

    void onLoginClick(CredentialStore store, EditText password, CheckBox remember, Button login, View view) {
        String b = baseField.getText().toString().trim();
        String user = userField.getText().toString().trim(), pw = password.getText().toString();
        if (b.isEmpty() || user.isEmpty() || pw.isEmpty()) { sessionOut.setText("أدخل العنوان واسم المستخدم وكلمة السر"); return; }
        if (!b.startsWith("http")) b = "http://" + b;
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        String url = b;
        boolean keep = remember.isChecked();
        login.setEnabled(false);
        background(sessionOut, () -> {
            try {
                http.clearCredentials();
                http.username = user;
                http.password = pw;
                LegacyHttp.Page page = http.fetchPage(url + "/");
                LegacyHttp.Form form = null;
                for (LegacyHttp.Form f : page.forms)
                    for (LegacyHttp.Field fd : f.fields) if ("password".equals(fd.type)) form = f;
                int status = page.response.status;
                if (form == null && status != 200) return status == 401 ? "لم يتم الدخول\nحالة 401" : "لا نموذج دخول في " + url;
                // no login form but 200: the router took the HTTP (Basic/Digest) authentication
                LegacyHttp.Response r = page.response;
                String diag = "";
                if (form != null) {
                    Map<String, String> data = Core.formData(form);
                    boolean userSet = false;
                    for (LegacyHttp.Field fd : form.fields) {
                        if ("password".equals(fd.type)) data.put(fd.name, pw);
                        else if (!userSet && "text".equals(fd.type) && !Core.isInternalField(fd.name, fd.type)) { data.put(fd.name, user); userSet = true; }
                    }
                    r = http.submitLogin(form.action, data, url + "/", true, true);
                    diag = "\n" + http.lastLoginDiag;
                }
                boolean ok = form == null || http.lastLoginOutcome == Core.LOGIN_ACCEPTED;
                if (ok) {
                    base = url;
                    adapter = Adapters.detectModel(page.response.server, page.response.body, page.response.title);
                    fingerprint = (page.response.server + " " + page.response.title).trim();
                    prefs.edit().putString("base", base).putString("cookies", http.cookieHeader())
                            .putString("fingerprint", fingerprint).apply();
                    if (keep) store.save(hostOf(url), "http", user, pw); else store.delete(hostOf(url), "http");
                }
                return (ok ? "تم الدخول إلى " + r.title : "لم يتم الدخول") + diag;
            } finally { runOnUiThread(() -> login.setEnabled(true)); }
        });
    }

    // -------- settings map --------

    private void pageMap() {
        TextView out = new TextView(this);
        EditText query = edit("ابحث في الإعدادات", "");
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        button(content, "ابنِ خريطة الإعدادات", v -> {
            if (!needBase(out)) return;
            background(out, () -> {
                List<String> seeds = new ArrayList<>();
                for (String p : Adapters.mergedCandidatePaths(adapter, "generic")) seeds.add(base + p);
                for (String p : adapter.sessionSeedPaths()) seeds.add(base + p);
                sessionMap = http.crawlSession(base + "/", 40, seeds);
                tree = SessionEngine.buildTree(sessionMap.destinations);
                runOnUiThread(() -> showTree(list, tree));
                return "صفحات: " + sessionMap.fetched + " — وجهات: " + tree.size();
            });
        });
        button(content, "بحث", v -> showTree(list, SessionEngine.search(tree, query.getText().toString())));
        content.addView(out);
        content.addView(list);
        showTree(list, tree);
    }

    private void showTree(LinearLayout list, List<SessionEngine.Destination> shown) {
        list.removeAllViews();
        for (int i = 0; i < SessionEngine.SECTIONS.length; i++) {
            boolean header = false;
            for (SessionEngine.Destination d : shown) {
                if (!d.section.equals(SessionEngine.SECTIONS[i])) continue;
                if (!header) { text(list, SessionEngine.SECTIONS[i] + " — " + SessionEngine.SECTION_DESC[i]); header = true; }
                button(list, d.name, v -> openPage(d.href));
            }
        }
    }

    private void openPage(String href) {
        content.removeAllViews();
        TextView out = text(content, "");
        background(out, () -> {
            LegacyHttp.Page page = http.fetchValidated(href);
            runOnUiThread(() -> renderForm(page));
            return page.response.title;
        });
    }

    // -------- form view and save --------

    private void renderForm(LegacyHttp.Page page) {
        int shown = 0, dropdowns = 0;
        for (LegacyHttp.Form form : page.forms) {
            Map<String, EditText> texts = new LinkedHashMap<>();
            Map<String, Spinner> spinners = new LinkedHashMap<>();
            Map<String, List<String>> selectValues = new LinkedHashMap<>();
            Map<String, CheckBox> checks = new LinkedHashMap<>();
            Map<String, String> checkValues = new LinkedHashMap<>();
            Map<String, RadioGroup> radios = new LinkedHashMap<>();
            Map<String, List<String>> radioValues = new LinkedHashMap<>();
            Map<String, String> hidden = new LinkedHashMap<>();
            for (LegacyHttp.Field f : form.fields) {
                if (Core.isInternalField(f.name, f.type)) { hidden.put(f.name, f.value); continue; }
                String label = f.label.isEmpty() ? f.name : f.label;
                if (f.type.equals("select")) {
                    text(content, label);
                    Spinner s = new Spinner(this);
                    s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, f.optionLabels));
                    s.setSelection(Math.max(0, f.options.indexOf(f.value)));
                    content.addView(s);
                    spinners.put(f.name, s);
                    selectValues.put(f.name, f.options);
                    dropdowns++;
                } else if (f.type.equals("checkbox")) {
                    CheckBox c = new CheckBox(this);
                    c.setText(label);
                    c.setChecked(f.checked);
                    content.addView(c);
                    checks.put(f.name, c);
                    checkValues.put(f.name, f.value.isEmpty() ? "1" : f.value);
                } else if (f.type.equals("radio")) {
                    RadioGroup g = radios.get(f.name);
                    if (g == null) {
                        text(content, label);
                        g = new RadioGroup(this);
                        content.addView(g);
                        radios.put(f.name, g);
                        radioValues.put(f.name, new ArrayList<>());
                    }
                    RadioButton r = new RadioButton(this);
                    r.setText(f.value);
                    g.addView(r);
                    radioValues.get(f.name).add(f.value);
                    if (f.checked) g.check(r.getId());
                } else {
                    text(content, label);
                    EditText e = new EditText(this);
                    e.setText(f.value);
                    if (f.type.equals("password"))
                        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    content.addView(e);
                    texts.put(f.name, e);
                }
                shown++;
            }
            if (texts.isEmpty() && spinners.isEmpty() && checks.isEmpty() && radios.isEmpty()) continue;
            LinearLayout result = new LinearLayout(this);
            result.setOrientation(LinearLayout.VERTICAL);
            Button save = new Button(this);
            save.setText("احفظ");
            save.setOnClickListener(new SaveFormClickListener(this, texts, spinners, selectValues, checks,
                    checkValues, radios, radioValues, hidden, form, "POST".equals(form.method), page.response.url, result));
            content.addView(save);
            content.addView(result);
        }
        if (shown == 0) text(content, SessionEngine.noValuesReason(page, dropdowns));
    }

    void onSaveFormClick(Map<String, EditText> texts, Map<String, Spinner> spinners, Map<String, List<String>> selectValues,
            Map<String, CheckBox> checks, Map<String, String> checkValues, Map<String, RadioGroup> radios,
            Map<String, List<String>> radioValues, Map<String, String> hidden, LegacyHttp.Form form, boolean post, String pageUrl,
            LinearLayout result, View view) {
        Map<String, String> data = new LinkedHashMap<>(hidden);
        for (Map.Entry<String, EditText> e : texts.entrySet())
            data.put(e.getKey(), e.getValue().getText().toString());
        for (Map.Entry<String, Spinner> e : spinners.entrySet())
            data.put(e.getKey(), selectValues.get(e.getKey()).get(e.getValue().getSelectedItemPosition()));
        for (Map.Entry<String, CheckBox> e : checks.entrySet())
            if (e.getValue().isChecked()) data.put(e.getKey(), checkValues.get(e.getKey()));
        for (Map.Entry<String, RadioGroup> e : radios.entrySet()) {
            RadioGroup g = e.getValue();
            int i = g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId()));
            if (i >= 0) data.put(e.getKey(), radioValues.get(e.getKey()).get(i));
        }
        result.removeAllViews();
        TextView out = text(result, "");
        background(out, () -> {
            http.referer = pageUrl;
            LegacyHttp.Response r = post ? http.postForm(form.action, data)
                    : http.get(form.action + (form.action.contains("?") ? "&" : "?") + encode(data));
            LegacyHttp.Page again = http.fetchValidated(pageUrl);
            java.util.Set<Map.Entry<String, String>> reread = new java.util.HashSet<>();
            for (LegacyHttp.Form f : again.forms) reread.addAll(Core.formData(f).entrySet());
            List<String> missing = new ArrayList<>();
            for (Map.Entry<String, String> e : data.entrySet())
                if (!Core.isInternalField(e.getKey(), "") && !reread.contains(e))
                    missing.add(e.getKey());
            return missing.isEmpty() ? "حُفظ وظهر بإعادة القراءة (حالة " + r.status + ")"
                    : "أُرسل (حالة " + r.status + ") لكن إعادة القراءة لم تُظهر: " + missing;
        });
    }

    private static String encode(Map<String, String> data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : data.entrySet())
            sb.append(sb.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
        return sb.toString();
    }

    // -------- settings assistant, reboot --------

    private void confirm(String message, Runnable yes) {
        new AlertDialog.Builder(this, R.style.RoyalDialog).setMessage(message)
                .setPositiveButton("نعم", (d, w) -> yes.run()).setNegativeButton("إلغاء", null).show();
    }

    private static String exec(Adapters.ExecResult r) {
        StringBuilder sb = new StringBuilder(r.resultAr);
        if (!r.failReason.isEmpty()) sb.append("\n").append(r.failReason);
        for (String l : r.diagLines) sb.append("\n- ").append(l);
        return sb.toString();
    }

    private void pageAssistant() {
        content.addView(image(R.drawable.header_vip));
        TextView summary = text(content, "");
        if (!needBase(summary)) return;
        background(summary, () -> {
            StringBuilder sb = new StringBuilder(adapter.displayName());
            for (Map.Entry<String, String> e : adapter.readSettings(http, base).entrySet())
                sb.append("\n").append(e.getKey()).append(": ").append(e.getValue());
            return sb.toString();
        });
        for (Adapters.SettingSpec spec : adapter.specs()) {
            TextView row = text(content, spec.titleAr + (spec.guidedNote.isEmpty() ? "" : " — " + spec.guidedNote));
            if (adapter.supportsItem(spec.key))
                button(content, "نفّذ: " + spec.titleAr, v -> confirm("تنفيذ «" + spec.titleAr + "» على راوترك؟", () ->
                        background(row, () -> {
                            Adapters.ExecResult r = adapter.executeItem(http, base, new Core.AssistantItem(spec.key, spec.titleAr), targetChannel);
                            synchronized (diagLines) { diagLines.addAll(r.diagLines); }
                            return spec.titleAr + ": " + exec(r);
                        })));
        }
        if (adapter instanceof Adapters.GenericAdapter && sessionMap != null) {
            for (String key : new String[]{"channel", "wifiSecurity", "wps", "dns", "dhcp", "telnet", "remoteManagement"}) {
                LegacyHttp.Page p = sessionMap.findFormPage(new Core.AssistantItem(key, key), targetChannel);
                text(content, key + ": " + (p == null ? "لم يظهر في صفحات جلستك" : p.response.url));
            }
        }
        TextView diag = new TextView(this);
        button(content, "تشخيص التنفيذ", v -> diag.setText(Adapters.execDiag(fingerprint, adapter, new ArrayList<>(diagLines), null)));
        if (adapter.capabilities().contains(Adapters.CAP_REBOOT))
            button(content, "إعادة تشغيل الراوتر", v -> confirm("إعادة تشغيل الراوتر الآن؟", () ->
                    background(diag, () -> exec(adapter.reboot(http, base)))));
        content.addView(diag);
    }

    // -------- install a downloaded update --------

    private void pageUpdate() {
        TextView out = text(content, "");
        button(content, "ثبّت التحديث المنزَّل", v -> {
            File[] files = new File(getFilesDir(), "updates").listFiles();
            File newest = null;
            if (files != null)
                for (File f : files)
                    if (f.isFile() && f.getName().endsWith(".apk") && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
            if (newest == null) { out.setText("لا تحديث منزَّل"); return; }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(ApkProvider.uriFor(newest), ApkProvider.APK_MIME);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(i); out.setText("فتح مثبّت " + newest.getName()); }
            catch (Exception e) { out.setText("تعذّر فتح المثبّت: " + e.getMessage()); }
        });
    }
}
