/*
 * Turns the links scraped from a router's web pages into a deduplicated, sectioned list of
 * settings destinations, filters that list by a search query, and writes a message when a fetched
 * page gave no values. canonicalPage reduces an href to a bare page name, which isFrameJunk and
 * classify use to drop layout or asset links and to map the rest, through ordered keyword rules,
 * to a section, a name and a description. buildTree merges duplicates and orders the result by
 * SECTIONS, and search and matches read the keywords it builds. Every member is static, and no
 * mutable state is shared.
 */
package com.pelterix.routeradar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionEngine {
    /**
     * Parallel arrays indexed 0 to 5: index i of SECTIONS, SECTION_ICONS and SECTION_DESC describe
     * one section, and classify passes these indices to entry.
     */
    public static final String[] SECTIONS = {"الحالة","الإعداد السريع","الشبكة","الأمان","التطبيقات","الإدارة"};
    public static final String[] SECTION_ICONS = {"diag","assistant","router","shield","sliders","info"};
    public static final String[] SECTION_DESC = {"معلومات جهازك وخطك واتصالك كما يراها الراوتر","ضبط أساسي سريع للإنترنت والواي فاي بخطوات قصيرة","الإنترنت والواي فاي والشبكة الداخلية والعناوين","الحماية والجدار الناري ومن يتصل بشبكتك","خدمات إضافية مثل الوصول عن بُعد وتحويل المنافذ","حساب الإدارة والسجلات والنسخ والتحديث وإعادة التشغيل"};

    /**
     * One menu entry: section holds a SECTIONS title, href is the first raw link kept for the
     * page, and keywords is the lowercased text that matches searches.
     */
    public static final class Destination {
        public final String section;
        public final String name;
        public final String description;
        public final String href;
        public final String keywords;
        Destination(String section, String name, String description, String href, String keywords) {
            this.section = section; this.name = name; this.description = description; this.href = href; this.keywords = keywords;
        }
    }

    /**
     * Only static helpers, so no instances are made.
     */
    private SessionEngine() {}

    /**
     * Example: "/getpage.gch?pid=1&nextpage=net_wlan_basic_t.gch" takes the nextpage branch and
     * yields "net_wlan_basic", while "/cgi-bin/Status.asp?x=1" keeps "Status.asp?x=1" after the
     * last slash and yields "status"; null gives "".
     */
    public static String canonicalPage(String href) {
        String v = href == null ? "" : href.trim();
        String lowered = v.toLowerCase(java.util.Locale.US);
        int idx = lowered.indexOf("nextpage=");
        String path;
        if (idx >= 0) {
            // Offset 9 is the length of "nextpage=", and the value ends at the next &, ? or #.
            path = v.substring(idx + 9).split("[&?#]")[0];
        } else {
            int slash = v.lastIndexOf('/');
            if (slash >= 0) v = v.substring(slash + 1);
            path = v.split("[?#]")[0];
        }
        path = path.toLowerCase(java.util.Locale.US);
        // "_t.gch" is removed before ".gch", and ".html" before ".htm", so the longer suffix goes
        // whole instead of leaving "_t" or "l"; replace strips these strings anywhere in the name,
        // not only at its end.
        return path.replace("_t.gch", "").replace(".gch", "").replace(".ghtml", "")
            .replace(".html", "").replace(".htm", "").replace(".asp", "").replace(".cgi", "");
    }

    /**
     * True when any needle is a substring of h; with no needles it is false.
     */
    private static boolean has(String h, String... needles) {
        for (String n : needles) if (h.contains(n)) return true;
        return false;
    }

    /**
     * A link is junk if its page name contains logout or help, if its page or text exactly equals
     * one of the layout words below, or if the raw href points at a stylesheet, image or script
     * with a query.
     */
    public static boolean isFrameJunk(String href, String text) {
        String c = canonicalPage(href);
        String t = text == null ? "" : text.trim().toLowerCase(java.util.Locale.US);
        if (has(c, "logout", "help") || t.equals("logout") || t.equals("help")) return true;
        String[] junk = {"top", "left", "main", "menu", "banner", "header", "footer",
            "frame", "frameset", "nav", "navigation", "title", "logo",
            "blank", "empty", "index", "home", "start", "default",
            "template", "getpage", "login", "welcome"};
        // Exact equality here, unlike the substring test above, so "main" is junk but "mainsetup"
        // is not.
        for (String j : junk) if (c.equals(j) || t.equals(j)) return true;
        String raw = href == null ? "" : href.toLowerCase(java.util.Locale.US);
        return raw.contains(".css") || raw.contains(".png") || raw.contains(".jpg")
            || raw.contains(".gif") || raw.contains(".js?");
    }

    /**
     * Returns {section title, name, description} from entry, or null for empty, junk or
     * unrecognised links. The first rule that matches wins, so the order of the rules decides
     * ties.
     */
    public static String[] classify(String href, String text) {
        if (href == null || href.isEmpty() || isFrameJunk(href, text)) return null;
        String c = canonicalPage(href);
        // Matching runs on the page name and the lowercased link text together, so either one can
        // trigger a rule.
        String h = c + " " + (text == null ? "" : text.toLowerCase(java.util.Locale.US));
        // "info" also matches "information", so most info pages count as status pages for the
        // rules below.
        boolean statusy = has(h, "status", "statistic", "info", "حالة", "معلومات");

        if (has(h, "device information", "dev_info", "deviceinfo", "معلومات الجهاز"))
            return entry(0, "معلومات الجهاز", "الموديل وإصدار النظام ومدة التشغيل");
        if (has(h, "user interface", "userinterface"))
            return entry(0, "حالة الواجهات", "حالة منافذ الشبكة وواجهات الاتصال");
        // "wlan" does not contain "wan", so "wlan_status" falls through to the Wi-Fi status rule
        // further down.
        if (has(h, "wan connection", "wan_status", "wanstatus") || (statusy && has(h, "wan")))
            return entry(0, "حالة اتصال الإنترنت", "نوع الاتصال وعنوانه وحالته ومدته");
        if (has(h, "adsl", "dsl") && statusy)
            return entry(0, "حالة خط DSL", "سرعة الخط وتوهينه وهامش الضوضاء");
        if (statusy && has(h, "wlan", "wireless", "wifi"))
            return entry(0, "حالة الواي فاي", "الشبكة اللاسلكية والمتصلون بها الآن");
        if (statusy && has(h, "lan"))
            return entry(0, "حالة الشبكة الداخلية", "عناوين الشبكة الداخلية وأجهزتها");

        if (has(h, "quick setup", "quicksetup", "الإعداد السريع"))
            return entry(1, "الإعداد السريع", "ضبط الإنترنت والواي فاي بخطوات قصيرة");
        if (has(h, "wps")) return entry(3, "إعداد WPS", "الاتصال السريع بالزر أو الرقم، وإغلاقه أأمن");
        // A MAC filter page that mentions "acl" is caught here, in section 3, before the
        // remote-access rule below, which also lists "acl".
        if (has(h, "mac") && has(h, "filter", "acl", "تصفية", "حظر"))
            return entry(3, "حظر أجهزة بعنوان MAC", "منع أجهزة محددة من دخول شبكتك");
        if (has(h, "parental", "رقابة")) return entry(3, "الرقابة الأبوية", "مواعيد ومواقع مسموحة لأجهزة أبنائك");
        if (has(h, "firewall", "security", "حماية", "جدار"))
            return entry(3, "الحماية والجدار الناري", "صد الاتصالات الضارة عن شبكتك");

        // With no "mac" in the text, an "acl" page lands in section 4 here.
        if (has(h, "telnet", "ftp", "remote", "acl", "accessctrl", "access_ctrl",
                "manager_access", "الإدارة عن بُعد"))
            return entry(4, "الإدارة عن بُعد وخدمات Telnet وFTP", "من يصل لإدارة راوترك ومن أين، وإغلاق القديم منها");
        if (has(h, "upnp")) return entry(4, "خدمة UPnP", "فتح منافذ تلقائي للتطبيقات والألعاب");
        if (has(h, "dmz")) return entry(4, "منطقة DMZ", "توجيه كل الاتصالات الواردة لجهاز واحد");
        if (has(h, "portforward", "port_forward", "virtual server", "تحويل منافذ"))
            return entry(4, "تحويل المنافذ", "وصول خارجي لخدمة على جهاز داخل بيتك");
        if (has(h, "ddns", "dynamic dns")) return entry(4, "اسم نطاق ديناميكي DDNS", "اسم ثابت لبيتك رغم تغير عنوانه");
        if (has(h, "tr069", "tr-069", "cwmp"))
            return entry(4, "إدارة الشركة TR-069", "إدارة مزود الخدمة لراوترك عن بُعد");
        if (has(h, "application", "التطبيقات")) return entry(4, "التطبيقات والخدمات", "خدمات إضافية يقدمها راوترك");

        if (has(h, "wlan", "wireless", "wifi", "wi-fi", "ssid", "الواي فاي"))
            return entry(2, "إعدادات الواي فاي", "اسم الشبكة والقناة والتشفير وكلمة السر");
        if (has(h, "dhcp")) return entry(2, "توزيع العناوين DHCP", "عناوين تلقائية لكل جهاز يتصل");
        if (has(h, "dns")) return entry(2, "خادم الأسماء DNS", "ترجمة أسماء المواقع لعناوين");
        if (has(h, "ipv6")) return entry(2, "إعدادات IPv6", "عناوين الجيل السادس لشبكتك");
        if (has(h.replace("router", ""), "route", "routing", "توجيه"))
            return entry(2, "جدول التوجيه", "مسارات حركة البيانات داخل شبكتك");
        if (has(h, "nat")) return entry(2, "ترجمة العناوين NAT", "مشاركة عنوان إنترنت واحد لكل أجهزتك");
        // Tests only the page name, so a page like "wan_dsl" goes to DSL settings, while a link
        // whose text alone says WAN still reaches the general WAN rule.
        if (has(c, "dsl", "adsl", "vdsl") && has(c, "wan"))
            return entry(2, "إعدادات خط DSL", "ضبط خط الهاتف الحامل لإنترنتك");
        if (has(h, "wan", "internet", "الإنترنت"))
            return entry(2, "إعدادات الإنترنت WAN", "اتصالك بمزود الخدمة ونوعه وبياناته");
        if (has(h, "dsl", "adsl", "vdsl", "الخط"))
            return entry(2, "إعدادات خط DSL", "ضبط خط الهاتف الحامل لإنترنتك");
        if (has(h, "lan", "local", "الشبكة الداخلية"))
            return entry(2, "إعدادات الشبكة الداخلية", "عنوان راوترك داخل البيت ونطاق عناوينه");
        if (has(h, "network", "الشبكة")) return entry(2, "إعدادات الشبكة", "ضبط شبكتك الداخلية والخارجية");

        if (has(h, "password", "account", "user_mng", "usermng", "كلمة السر"))
            return entry(5, "حساب الإدارة وكلمة السر", "من يدخل إعدادات راوترك وبأي كلمة سر");
        if (has(h, "backup", "restore", "نسخ احتياطي"))
            return entry(5, "نسخ احتياطي واستعادة", "حفظ إعداداتك واستعادتها عند الحاجة");
        if (has(h, "upgrade", "firmware", "تحديث النظام"))
            return entry(5, "تحديث نظام الراوتر", "ترقية برنامج تشغيل راوترك");
        if (has(h, "reboot", "restart", "إعادة تشغيل"))
            return entry(5, "إعادة تشغيل الراوتر", "إطفاء راوترك وتشغيله من جديد");
        if (has(h, "log", "سجل")) return entry(5, "سجل أحداث الراوتر", "ما حدث في راوترك ومتى");
        if (has(h, "time", "ntp", "الوقت")) return entry(5, "وقت الراوتر", "ساعة راوترك ومنطقته الزمنية");
        if (has(h, "diag", "ping", "تشخيص"))
            return entry(5, "أدوات تشخيص الراوتر", "اختبار الاتصال من داخل راوترك");
        if (has(h, "administration", "manager", "management", "admin", "إدارة"))
            return entry(5, "إدارة الراوتر العامة", "ضبط عام لجهاز راوترك نفسه");
        // Status pages that no specific rule claimed get a generic status entry in section 0.
        if (statusy) return entry(0, "حالة الراوتر", "حالة جهازك واتصاله الآن");

        // Short Arabic link texts are kept under their own name
        String t = text == null ? "" : text.trim();
        // Link text that holds an Arabic-block character (U+0600 to U+06FF), has at most 40
        // characters and is not a URL or page path becomes its own entry in section 5, using the
        // text as its name.
        if (t.matches(".*[\\u0600-\\u06FF].*") && t.length() <= 40
                && !t.contains("://") && !t.contains(".gch")) return entry(5, t, "قسم من إعدادات راوترك كما سمّاه");
        return null;
    }

    // Returns {section title, display name, description}
    private static String[] entry(int section, String name, String description) {
        // section must be 0 to 5, or the array access throws.
        return new String[]{SECTIONS[section], name, description};
    }

    /**
     * A null list gives an empty result, and null or empty links are skipped.
     */
    public static List<Destination> buildTree(List<LegacyHttp.Link> links) {
        Map<String, Destination> byPage = new LinkedHashMap<>();
        if (links != null) {
            for (LegacyHttp.Link l : links) {
                if (l == null || l.href == null || l.href.isEmpty()) continue;
                String[] m = classify(l.href, l.text);
                if (m == null) continue;
                String page = canonicalPage(l.href);
                // An href such as "/" gives an empty page name, so the raw href becomes the key
                // instead.
                if (page.isEmpty()) page = l.href;
                Destination d = new Destination(m[0], m[1], m[2], l.href,
                    (m[0] + " " + m[1] + " " + m[2] + " " + page + " " +
                        (l.text == null ? "" : l.text)).toLowerCase(java.util.Locale.US));
                // The first link for each page wins, and later links to the same page are dropped.
                byPage.putIfAbsent(page, d);
            }
        }
        Map<String, Destination> byName = new LinkedHashMap<>();
        // A second pass keeps only the first destination per section and name, so two pages
        // classified alike show once.
        for (Destination d : byPage.values()) byName.putIfAbsent(d.section + "|" + d.name, d);
        List<Destination> out = new ArrayList<>();
        // Groups the output in SECTIONS order, and within a section keeps first-seen order.
        for (String s : SECTIONS) {
            for (Destination d : byName.values()) if (d.section.equals(s)) out.add(d);
        }
        return out;
    }

    /**
     * A blank query matches everything. Otherwise each whitespace-separated term must appear in
     * the keywords, name or description; terms are lowercased, but the name and description are
     * compared as stored.
     */
    public static boolean matches(Destination d, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        for (String term : query.trim().toLowerCase(java.util.Locale.US).split("\\s+")) {
            if (!d.keywords.contains(term) && !d.name.contains(term) && !d.description.contains(term))
                return false;
        }
        return true;
    }

    /**
     * Filters with matches, then sorts stably so entries whose name contains the trimmed query
     * come first. Boolean.compare puts false before true. With an empty query every name contains
     * "", so the order from buildTree stays as it is.
     */
    public static List<Destination> search(List<Destination> tree, String query) {
        List<Destination> out = new ArrayList<>();
        if (tree != null) for (Destination d : tree) if (matches(d, query)) out.add(d);
        String q = query == null ? "" : query.trim();
        out.sort((a, b) -> Boolean.compare(!a.name.contains(q), !b.name.contains(q)));
        return out;
    }

    /**
     * Returns the tree as plain links whose text is the display name, not the original link text.
     */
    public static List<LegacyHttp.Link> treeLinks(List<LegacyHttp.Link> links) {
        List<LegacyHttp.Link> out = new ArrayList<>();
        for (Destination d : buildTree(links)) {
            LegacyHttp.Link l = new LegacyHttp.Link();
            l.href = d.href; l.text = d.name; out.add(l);
        }
        return out;
    }

    /**
     * Returns "" when dropdowns were found or page is null; otherwise explains why no values could
     * be shown. page.response, page.frames and page.forms are read without null checks.
     */
    public static String noValuesReason(LegacyHttp.Page page, int dropdownsFound) {
        if (dropdownsFound > 0 || page == null) return "";
        // A status of 400 or more gets a short message with the code, and the frame and form
        // details are skipped.
        int status = page.response.status;
        if (status >= 400) return "رد الراوتر بحالة " + status +
            " على هذه الوجهة، فلا محتوى إعدادات فيها. قد تكون الجلسة انتهت أو الوجهة غير متاحة في موديلك.";
        // This flag tracks extra bodies that were fetched; the frame count is appended separately
        // from page.frames.
        boolean hasExtraBodies = page.extraBodies != null && !page.extraBodies.isEmpty();
        StringBuilder m = new StringBuilder("استنفد التطبيق طرق القراءة: الصفحة نفسها");
        if (!page.frames.isEmpty()) m.append(" وإطاراتها (").append(page.frames.size()).append(")");
        m.append(" ونماذجها وجداولها وسكربتاتها ونداءات Ajax فيها");
        if (hasExtraBodies) m.append("، وجلب ").append(page.extraBodies.size()).append(" \u0645\u062d\u062a\u0648\u0649 \u0625\u0636\u0627\u0641\u064a\u064b\u0627 \u0645\u0646\u0647\u0627");
        m.append("، ولم يجد قيمة إعداد واحدة قابلة للعرض. ");
        // The final clause differs by whether the page had any forms at all.
        m.append(page.forms.isEmpty()
            ? "الصفحة بلا نماذج إعدادات، فقد تكون قائمة تنقل فقط أو تُبنى بمتصفح كامل."
            : "نماذجها بلا قيم ظاهرة، فقد تُملأ من ذاكرة المتصفح فقط.");
        m.append(" \u0623\u0631\u0633\u0644 \u062a\u0634\u062e\u064a\u0635\u064b\u0627 \u0622\u0645\u0646\u064b\u0627 \u0628\u0623\u0633\u0645\u0627\u0621 \u0627\u0644\u0635\u0641\u062d\u0627\u062a \u0648\u0627\u0644\u062d\u0642\u0648\u0644 \u0644\u062a\u0637\u0648\u064a\u0631 \u0645\u062d\u0648\u0644 \u0645\u0648\u062f\u064a\u0644\u0643.");
        return m.toString();
    }
}
