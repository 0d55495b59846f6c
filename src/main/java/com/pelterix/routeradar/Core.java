package com.pelterix.routeradar;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Shared rules: assistant form patches, form data, login outcome, credentials and Wi-Fi math. */
public final class Core {

    /** Admin web ports probed on the gateway; 80 and 8080 are fingerprinted over HTTP. */
    public static final int[] ADMIN_PORTS = {80, 8080, 443, 8443, 8000, 8888};

    public static final int LOGIN_ACCEPTED = 1;
    public static final int LOGIN_REFUSED = 2;
    public static final int LOGIN_FAILED = 3;

    private Core() { }

    /** One assistant setting: key matches an adapter SettingSpec key. */
    public static final class AssistantItem {
        public final String key, title;
        public AssistantItem(String key, String title) { this.key = key; this.title = title == null ? "" : title; }
    }

    /** Result of patching a form for an item; data is the full map to submit. */
    public static final class AssistantPatch {
        public boolean applicable, alreadyOptimal;
        public String reason = "";
        public final Map<String, String> data = new LinkedHashMap<>();
    }

    // key -> name/label words that identify the field of that setting
    private static String[] wordsFor(String key) {
        switch (key) {
            case "channel": return new String[]{"channel", "القناة"};
            case "wifiSecurity": return new String[]{"encrypt", "security", "auth", "wpa", "التشفير"};
            case "wps": return new String[]{"wps"};
            case "dns": return new String[]{"dns"};
            case "dhcp": return new String[]{"dhcp"};
            case "telnet": return new String[]{"telnet"};
            case "remoteManagement": return new String[]{"remote", "wan_access", "wanaccess", "عن بعد"};
            default: return null;
        }
    }

    private static LegacyHttp.Field fieldFor(String key, LegacyHttp.Form form) {
        String[] words = wordsFor(key);
        if (words == null || form == null) return null;
        // names and ids first: a label may hold a nearby heading that names another field's setting
        for (int pass = 0; pass < 2; pass++)
            for (LegacyHttp.Field f : form.fields) {
                if (isInternalField(f.name, f.type) || "password".equals(f.type)) continue;
                String h = (pass == 0 ? f.name + " " + f.id : f.label).toLowerCase(Locale.US);
                for (String w : words) if (h.contains(w)) return f;
            }
        return null;
    }

    /** The value to set on field f for the item, or null when no option fits. */
    private static String wanted(String key, LegacyHttp.Field f, int targetChannel) {
        if (key.equals("channel")) return String.valueOf(targetChannel);
        if (key.equals("wifiSecurity")) return pick(f, new String[]{"aes", "wpa2"}, "WPA2-PSK-AES");
        if (key.equals("dns")) return pick(f, new String[]{"auto", "isp", "dhcp"}, "auto");
        if (key.equals("dhcp")) return f.type.equals("checkbox") ? "1" : pick(f, new String[]{"1", "on", "enable"}, "1");
        return f.type.equals("checkbox") ? "0" : pick(f, new String[]{"0", "off", "disable"}, "0");
    }

    // the first option matching the earliest word (value equal, or value/label containing it)
    private static String pick(LegacyHttp.Field f, String[] words, String fallback) {
        if (f.options.isEmpty()) return fallback;
        for (String w : words)
            for (int i = 0; i < f.options.size(); i++) {
                String v = f.options.get(i), h = (v + " " + f.optionLabels.get(i)).toLowerCase(Locale.US);
                if (v.equalsIgnoreCase(w) || (w.length() > 1 && h.contains(w))) return v;
            }
        return null;
    }

    private static boolean holds(LegacyHttp.Field f, String value) {
        if (f.type.equals("checkbox")) return f.checked == value.equals("1");
        return value.equals(f.value);
    }

    public static AssistantPatch patchAssistantForm(AssistantItem item, LegacyHttp.Form form, int targetChannel) {
        AssistantPatch p = new AssistantPatch();
        if (item == null || wordsFor(item.key) == null) return p;
        LegacyHttp.Field f = fieldFor(item.key, form);
        if (f == null) return p;
        String v = wanted(item.key, f, targetChannel);
        if (v == null || (item.key.equals("channel") && (targetChannel < 1 || targetChannel > 14))) {
            p.reason = "الحقل " + f.name + " لا يقبل القيمة المقترحة";
            return p;
        }
        p.applicable = true;
        p.alreadyOptimal = holds(f, v);
        p.data.putAll(formData(form));
        if (f.type.equals("checkbox")) { if (v.equals("1")) p.data.put(f.name, f.value.isEmpty() ? "1" : f.value); else p.data.remove(f.name); }
        else p.data.put(f.name, v);
        return p;
    }

    public static boolean verifyAssistantPatch(AssistantItem item, LegacyHttp.Form form, int targetChannel) {
        AssistantPatch p = patchAssistantForm(item, form, targetChannel);
        return p.applicable && p.alreadyOptimal;
    }

    /** What a browser would submit for the form. */
    public static Map<String, String> formData(LegacyHttp.Form form) {
        Map<String, String> out = new LinkedHashMap<>();
        for (LegacyHttp.Field f : form.fields) {
            if (f.name == null || f.name.isEmpty()) continue;
            if ((f.type.equals("checkbox") || f.type.equals("radio")) && !f.checked) continue;
            out.put(f.name, f.value == null ? "" : f.value);
        }
        return out;
    }

    public static boolean isInternalField(String name, String type) {
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        return "hidden".equalsIgnoreCase(type) || n.startsWith("if_") || n.equals("_session_token")
                || n.equals("action") || n.equals("frashnum") || n.contains("logintoken") || n.equals("flag");
    }

    public static String decodeHtmlEntities(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(s);
        int last = 0;
        while (m.find()) {
            out.append(s, last, m.start());
            String e = m.group(1), r;
            try {
                if (e.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                else r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
                        : e.equals("apos") ? "'" : e.equals("nbsp") ? " " : m.group();
            } catch (Exception ex) { r = m.group(); }
            out.append(r);
            last = m.end();
        }
        return out.append(s.substring(last)).toString();
    }

    /** Collapses runs of spaces and blank lines; trims each line. */
    public static String cleanPageText(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (String line : s.replace('\u00a0', ' ').split("\r?\n")) {
            String t = line.replaceAll("[ \\t]+", " ").trim();
            if (!t.isEmpty()) out.append(out.length() > 0 ? "\n" : "").append(t);
        }
        return out.toString();
    }

    private static boolean looksLogin(String url, String body) {
        String b = body == null ? "" : body.toLowerCase(Locale.US);
        String u = url == null ? "" : url.toLowerCase(Locale.US);
        return b.contains("frm_logintoken") || u.contains("login")
                || (b.contains("type=\"password\"") && b.contains("login"));
    }

    /** The router answered with its login page (or a redirect to it) instead of the settings page. */
    public static boolean sessionExpiredConfirmed(int status, String url, String body, boolean settingsPage) {
        if (status == 401 || status == 403) return true;
        return settingsPage && looksLogin(url, body);
    }

    public static int loginOutcome(int status, String url, String body, boolean afterPost) {
        if (status == 0 || status >= 400) return LOGIN_FAILED;
        String b = body == null ? "" : body.toLowerCase(Locale.US);
        if (looksLogin(url, body) || b.contains("error") || b.contains("خطأ")) return LOGIN_REFUSED;
        return LOGIN_ACCEPTED;
    }

    public static String loginDiag(int status, String redirectPath, boolean verifyLogin, boolean hasCookies, int outcome) {
        String head = outcome == LOGIN_ACCEPTED ? "تم الدخول" : outcome == LOGIN_REFUSED
                ? "رفض الراوتر الدخول (عاد لصفحة الدخول أو أظهر خطأ)" : "فشل طلب الدخول";
        return head + " — حالة " + status + "، تحويل: " + (redirectPath == null || redirectPath.isEmpty() ? "لا" : redirectPath)
                + "، كوكيز: " + (hasCookies ? "موجودة" : "لا") + (verifyLogin ? "، مع التحقق" : "");
    }

    public static String credentialKey(String host, String scheme) {
        return (scheme == null ? "http" : scheme.toLowerCase(Locale.US)) + "://" + (host == null ? "" : host.toLowerCase(Locale.US));
    }

    public static String packCredentials(String user, String password) {
        Base64.Encoder e = Base64.getEncoder();
        return e.encodeToString(nz(user).getBytes(java.nio.charset.StandardCharsets.UTF_8)) + ":"
                + e.encodeToString(nz(password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String[] unpackCredentials(String packed) {
        if (packed == null) return null;
        String[] parts = packed.split(":", -1);
        if (parts.length != 2) return null;
        try {
            Base64.Decoder d = Base64.getDecoder();
            return new String[]{new String(d.decode(parts[0]), java.nio.charset.StandardCharsets.UTF_8),
                    new String(d.decode(parts[1]), java.nio.charset.StandardCharsets.UTF_8)};
        } catch (IllegalArgumentException e) { return null; }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    public static int channelFromFreq(int mhz) {
        if (mhz == 2484) return 14;
        if (mhz >= 2412 && mhz <= 2472) return (mhz - 2407) / 5;
        if (mhz >= 5160 && mhz <= 5885) return (mhz - 5000) / 5;
        return 0;
    }

    public static String securityKind(String caps) {
        String c = caps == null ? "" : caps.toUpperCase(Locale.US);
        if (c.contains("SAE") || c.contains("WPA3")) return "WPA3";
        if (c.contains("WPA2") || c.contains("RSN")) return c.contains("TKIP") && !c.contains("CCMP") ? "WPA2 (TKIP)" : "WPA2";
        if (c.contains("WPA")) return "WPA";
        if (c.contains("WEP")) return "WEP";
        return "مفتوحة";
    }

    public static boolean hasWps(String caps) { return caps != null && caps.toUpperCase(Locale.US).contains("WPS"); }

    /** Android's little-endian int address to dotted text. */
    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    public static List<String> subnetHosts(String gateway) {
        List<String> out = new ArrayList<>();
        if (gateway == null || !gateway.matches("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")) return out;
        String[] p = gateway.split("\\.");
        for (String s : p) if (Integer.parseInt(s) > 255) return out;
        for (int i = 1; i <= 254; i++) out.add(p[0] + "." + p[1] + "." + p[2] + "." + i);
        return out;
    }
}
