/*
 * Picks a per-model router adapter and runs assistant settings through it. detectModel tests the
 * fixed MODEL_ADAPTERS array in order and falls back to GenericAdapter, which matches anything,
 * reads nothing and never executes. The ZTE adapter maps each setting key to a SettingSpec listing
 * candidate pages under the GP prefix. executeItem fetches those pages in turn and patches the
 * first applicable form through Core. It then re-fetches that page for fresh form data, submits,
 * waits and re-reads the page to verify. Outcomes land in a mutable ExecResult with Arabic
 * messages and diagnostic lines made of page and field names.
 */
package com.pelterix.routeradar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Per-model router adapter layer. */
public final class Adapters {

    /** Standard capability keys. */
    public static final String CAP_WIFI_SETTINGS = "wifiSettings";
    public static final String CAP_SPEED_LIMIT = "speedLimit";
    public static final String CAP_BLOCK_USER = "blockUser";
    public static final String CAP_REBOOT = "reboot";

    /**
     * Shared contract for any adapter. Callers that need only detection and path hints use this
     * type; setting execution lives in ModelAdapter.
     */
    public interface RouterAdapter {
        String id();
        String displayName();
        boolean matches(String serverHeader, String html, String title);
        Set<String> capabilities();

        /**
         * The default gives no hints, so an adapter that does not override this contributes
         * nothing to sessionSeedPaths or mergedCandidatePaths.
         */
        default List<String> candidatePaths(String context) {
            return Collections.emptyList();
        }

        /** Candidate paths of all known setting contexts, without duplicates. */
        default List<String> sessionSeedPaths() {
            // A LinkedHashSet keeps first-seen order and drops repeats. For the ZTE adapter, dns
            // and dhcp both list net_dhcp_t.gch, and telnet and remoteManagement share two pages,
            // so each of those URLs appears once.
            LinkedHashSet<String> paths = new LinkedHashSet<>();
            // The "generic" context matches no ZTE spec key, so candidatePaths falls back to the
            // dsl pages for it.
            for (String context : new String[]{"channel", "dns", "telnet", "remoteManagement",
                    "wps", "wifiSecurity", "dhcp", "adminPassword", "generic"}) {
                paths.addAll(candidatePaths(context));
            }
            return new ArrayList<>(paths);
        }
    }

    /**
     * One configurable setting: key is what specFor matches, autoExecutable gates executeItem,
     * guidedNote becomes the failure text when execution is not automatic, and pages is the order
     * in which pages are tried.
     */
    public static final class SettingSpec {
        public final String key;
        public final String titleAr;
        public final boolean autoExecutable;
        public final String guidedNote;
        public final List<String> pages;

        public SettingSpec(String key, String titleAr, boolean autoExecutable, String guidedNote,
                           String... pages) {
            this.key = key;
            this.titleAr = titleAr;
            this.autoExecutable = autoExecutable;
            // A null note becomes "", so failReason built from it is never null.
            this.guidedNote = guidedNote == null ? "" : guidedNote;
            // The varargs array is copied into an unmodifiable list, so later writes to the
            // caller's array do not change the spec.
            this.pages = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(pages)));
        }
    }

    /** A router model with known setting pages and fields. */
    public interface ModelAdapter extends RouterAdapter {

        List<SettingSpec> specs();

        /**
         * Linear scan in specs() order; the first spec with an equal key wins, and null means the
         * key is unknown. A null key returns null without error, because equals is called on the
         * spec's key.
         */
        default SettingSpec specFor(String key) {
            for (SettingSpec s : specs()) if (s.key.equals(key)) return s;
            return null;
        }

        /**
         * Unknown keys and guided-only specs both give false.
         */
        default boolean supportsItem(String key) {
            SettingSpec s = specFor(key);
            return s != null && s.autoExecutable;
        }

        Map<String, String> readSettings(LegacyHttp http, String base);
        ExecResult executeItem(LegacyHttp http, String base, Core.AssistantItem item, int targetChannel);
        ExecResult reboot(LegacyHttp http, String base);
        List<String> supportedModels();
    }

    /**
     * Filled in step by step by executeItem and reboot. executed means the router accepted the
     * save with a 2xx or 3xx status, verified means a re-read confirmed the change, and
     * alreadyOptimal means nothing was sent.
     */
    public static final class ExecResult {
        public boolean executed;
        public boolean verified;
        public boolean alreadyOptimal;
        public Core.AssistantPatch patch;
        public String resultAr = "";
        public String failReason = "";
        /** Safe, secret-free diagnostics: page names + field names only. */
        public final List<String> diagLines = new ArrayList<>();
        public String pageUrl = "";
        public String formAction = "";
        /**
         * Defaults to POST until executeItem copies the chosen form's method here.
         */
        public String formMethod = "POST";
    }

    /**
     * Order matters: detectModel returns the first adapter whose matches is true. GenericAdapter
     * stays out of this array because its matches is always true, and it would hide every adapter
     * after it.
     */
    private static final ModelAdapter[] MODEL_ADAPTERS = new ModelAdapter[]{
            new ZteZxhnH108nAdapter()
    };

    private Adapters() { }

    /**
     * Concatenates each adapter's list in array order. GenericAdapter adds nothing, because it is
     * not in the array.
     */
    public static List<String> supportedModels() {
        List<String> out = new ArrayList<>();
        for (ModelAdapter adapter : MODEL_ADAPTERS) out.addAll(adapter.supportedModels());
        return out;
    }

    public static String supportedModelsText() {
        StringBuilder out = new StringBuilder();
        for (String model : supportedModels()) {
            // The Arabic comma separates entries, with no separator before the first.
            if (out.length() > 0) out.append("، ");
            out.append(model);
        }
        return out.toString();
    }

    /**
     * A null adapter is treated the same as the generic fallback, so callers can pass the
     * detectModel result or nothing.
     */
    public static String supportStatusText(ModelAdapter adapter) {
        if (adapter == null || adapter instanceof GenericAdapter) {
            return "موديل راوترك غير مدعوم بعد بمحول مخصص؛ التشخيص والتوجيه يعملان، والتنفيذ الآلي لا يُدّعى. "
                    + "المدعوم حاليًا: " + supportedModelsText();
        }
        return "موديلك مدعوم بمحول مخصص: " + adapter.displayName()
                + ". التنفيذ على صفحات وحقول موديلك المعروفة بالاسم، بموافقتك وتحقق بإعادة القراءة.";
    }

    /**
     * Never returns null. When nothing matches, a new GenericAdapter is returned on each call.
     */
    public static ModelAdapter detectModel(String serverHeader, String html, String title) {
        for (ModelAdapter adapter : MODEL_ADAPTERS) {
            if (adapter.matches(serverHeader, html, title)) return adapter;
        }
        return new GenericAdapter();
    }

    public static RouterAdapter detect(String serverHeader, String html, String title) {
        return detectModel(serverHeader, html, title);
    }

    /**
     * A null adapter yields an empty list. Otherwise the adapter's paths are returned in order
     * with duplicates removed.
     */
    public static List<String> mergedCandidatePaths(RouterAdapter adapter, String context) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (adapter != null) out.addAll(adapter.candidatePaths(context));
        return new ArrayList<>(out);
    }

    /**
     * Builds a multi-line Arabic report. A null or empty fingerprint prints as unknown, and a null
     * adapter prints as generic.
     */
    public static String execDiag(String fingerprint, ModelAdapter adapter,
                                  List<String> seedLines, List<String> termLines) {
        StringBuilder out = new StringBuilder();
        out.append("تشخيص تنفيذ المساعد الذكي — رادار الراوتر\n");
        out.append("الموديل/البصمة: ").append(fingerprint == null || fingerprint.isEmpty()
                ? "غير معروف" : fingerprint).append("\n");
        out.append("المحول: ").append(adapter == null ? "عام/غير مدعوم"
                : adapter.displayName()).append("\n");
        // Seed lines are each prefixed with a dash and kept as given, repeats included.
        if (seedLines != null) for (String s : seedLines) out.append("- ").append(s).append("\n");
        if (termLines != null) {
            // Term lines are de-duplicated in first-seen order and printed without a prefix.
            for (String term : new LinkedHashSet<>(termLines)) out.append(term).append("\n");
        }
        out.append("لا قيم ولا كلمات سر في هذا التشخيص؛ أسماء صفحات وحقول فقط.");
        return out.toString();
    }

    /**
     * Fallback for unrecognised routers. Every query returns empty results, and every action
     * returns an ExecResult with executed and verified left false.
     */
    public static final class GenericAdapter implements ModelAdapter {
        public String id() { return "generic-unsupported"; }
        public String displayName() { return "موديل غير مدعوم بعد بمحول مخصص — تشخيص وتوجيه فقط"; }
        public boolean matches(String serverHeader, String html, String title) { return true; }
        public Set<String> capabilities() { return Collections.emptySet(); }
        public List<String> supportedModels() { return Collections.emptyList(); }
        public List<SettingSpec> specs() { return Collections.emptyList(); }
        public Map<String, String> readSettings(LegacyHttp http, String base) {
            return new LinkedHashMap<>();
        }
        /**
         * The item and channel are ignored. The reason quotes the currently supported model list,
         * so it follows MODEL_ADAPTERS.
         */
        public ExecResult executeItem(LegacyHttp http, String base, Core.AssistantItem item,
                                      int targetChannel) {
            ExecResult result = new ExecResult();
            result.failReason = "موديل راوترك غير مدعوم بعد بمحول مخصص في رادار الراوتر، "
                    + "فلن يدّعي المساعد تنفيذًا لا يعرف صفحات وحقول موديلك بالاسم؛ "
                    + "الموديلات المدعومة حاليًا: " + Adapters.supportedModelsText()
                    + ". أرسل تشخيص التنفيذ الآمن ليُطوَّر محول موديلك";
            result.resultAr = "لم يُنفَّذ: " + result.failReason;
            result.diagLines.add("محول: عام/غير مدعوم — لا تنفيذ آلي");
            return result;
        }
        /**
         * No diagnostic line is added here, unlike executeItem.
         */
        public ExecResult reboot(LegacyHttp http, String base) {
            ExecResult result = new ExecResult();
            result.failReason = "إعادة التشغيل الآلية لموديل غير مدعوم غير متاحة؛ "
                    + "أعد تشغيل راوترك من زر الطاقة أو من صفحة إدارته";
            result.resultAr = "لم يُنفَّذ: " + result.failReason;
            return result;
        }
    }

    /**
     * Adapter for one model. Every request URL is base + GP + a page name taken from SPECS.
     */
    public static final class ZteZxhnH108nAdapter implements ModelAdapter {
        private static final String GP = "/getpage.gch?pid=1002&nextpage=";
        /**
         * The list order sets how specFor resolves keys. Each spec's page order sets which page
         * executeItem and readSettings try first.
         */
        private static final List<SettingSpec> SPECS = Arrays.asList(
                new SettingSpec("wifi", "إعدادات الواي فاي الأساسية", false,
                        "اسم الشبكة وكلمة سرها وإخفاؤها بإدخالك وموافقتك المنفصلة",
                        "net_wlan_t.gch", "net_wlan_basic_t.gch", "net_wlan_essid_t.gch"),
                new SettingSpec("channel", "قناة الواي فاي", true, "",
                        "net_wlan_t.gch", "net_wlan_basic_t.gch", "wlan_basic_t.gch"),
                new SettingSpec("wifiSecurity", "حماية الواي فاي والتشفير", true, "",
                        "net_wlan_security_t.gch", "net_wlan_secrity_t.gch", "net_wlan_essid_t.gch"),
                new SettingSpec("wps", "إعداد WPS", true, "",
                        "net_wlan_wps_t.gch", "app_wps_t.gch", "sec_wps_t.gch"),
                new SettingSpec("dns", "خادم الأسماء DNS", true, "",
                        "app_dns_t.gch", "net_dns_t.gch", "net_dhcp_t.gch"),
                new SettingSpec("dhcp", "توزيع العناوين DHCP", true, "",
                        "net_dhcp_t.gch", "net_lan_t.gch", "app_dhcp_t.gch"),
                new SettingSpec("telnet", "خدمات Telnet وFTP", true, "",
                        "app_acl_t.gch", "manager_access_t.gch", "sec_acl_t.gch"),
                new SettingSpec("remoteManagement", "الإدارة عن بُعد", true, "",
                        "app_acl_t.gch", "manager_access_t.gch", "app_remote_t.gch",
                        "manager_remote_t.gch"),
                new SettingSpec("adminPassword", "حساب الإدارة وكلمة السر", false,
                        "كلمة سر الإدارة بإدخالك أنت فقط، لا يغيّرها المساعد وحده",
                        "manager_account_t.gch", "manager_user_t.gch", "manager_usermng_t.gch"),
                new SettingSpec("devices", "الأجهزة المتصلة والحظر", false,
                        "الحظر بتحديد MAC يُنفَّذ من صفحة الحظر إن ظهرت في جلستك؛ لا يُدّعى قبل ظهورها والتحقق منها",
                        "app_dhcp_t.gch", "net_dhcp_t.gch", "sec_acl_t.gch"),
                new SettingSpec("dsl", "بيانات خط DSL والإنترنت", false,
                        "عرض وتشخيص فقط", "status_dev_info_t.gch", "net_wan_t.gch"),
                new SettingSpec("reboot", "إعادة تشغيل الراوتر", false,
                        "بموافقة صريحة منفصلة فقط", "manager_dev_conf_t.gch"));

        public String id() { return "zte-zxhn-h108n"; }
        public String displayName() { return "محول ZTE ZXHN H108N مخصص — صفحات وحقول معروفة بالاسم"; }
        /**
         * Nulls become empty strings before the three inputs are joined, entity-decoded and
         * lower-cased. For example, a server header "Mini Web Server" plus a title containing
         * "ZTE" matches through the third clause.
         */
        public boolean matches(String serverHeader, String html, String title) {
            String all = Core.decodeHtmlEntities((serverHeader == null ? "" : serverHeader) + " "
                    + (html == null ? "" : html) + " " + (title == null ? "" : title)).toLowerCase();
            return all.contains("zxhn") || all.contains("h108n")
                    || (all.contains("zte") && all.contains("mini web server"));
        }
        /**
         * A new set is built on each call, so a caller may change it without affecting the
         * adapter.
         */
        public Set<String> capabilities() {
            return new LinkedHashSet<>(Arrays.asList(CAP_WIFI_SETTINGS, CAP_REBOOT));
        }
        public List<String> supportedModels() {
            return Arrays.asList("ZTE ZXHN H108N");
        }
        public List<SettingSpec> specs() { return SPECS; }

        /**
         * For "channel" this yields GP+net_wlan_t.gch, GP+net_wlan_basic_t.gch and
         * GP+wlan_basic_t.gch. "wifiSignal" borrows the wifi pages, and any other unknown context,
         * including null, gets the dsl pages.
         */
        public List<String> candidatePaths(String context) {
            List<String> paths = new ArrayList<>();
            SettingSpec spec = specFor(context);
            if (spec == null && "wifiSignal".equals(context)) spec = specFor("wifi");
            if (spec == null) spec = specFor("dsl");
            if (spec != null) for (String page : spec.pages) paths.add(GP + page);
            return paths;
        }

        /** Reads only this model's named setting pages, returning name/value summaries without secrets. */
        public Map<String, String> readSettings(LegacyHttp http, String base) {
            // Four labelled groups are read. Each label gets the summary of the first page whose
            // verdict is real or text and whose summary is not empty. Fetch errors skip to the
            // next page, and a group with no usable page is absent from the map.
            LinkedHashMap<String, String> out = new LinkedHashMap<>();
            for (String[] wanted : new String[][]{
                    {"wifi", "الواي فاي"}, {"dns", "DNS"}, {"telnet", "Telnet/FTP"},
                    {"dsl", "خط DSL"}}) {
                SettingSpec spec = specFor(wanted[0]);
                if (spec == null) continue;
                for (String page : spec.pages) {
                    try {
                        LegacyHttp.Page loaded = http.fetchValidated(base + GP + page);
                        if (!"real".equals(loaded.verdict) && !"text".equals(loaded.verdict)) continue;
                        String summary = summarizePage(loaded);
                        if (!summary.isEmpty()) {
                            out.put(wanted[1], summary);
                            break;
                        }
                    } catch (Exception ignored) { }
                }
            }
            return out;
        }

        /**
         * Lists at most six name: value pairs across all forms. It skips unnamed or internal
         * fields, empty values, values over 40 characters and password-type fields. Once six are
         * shown, the inner break runs at the start of each later form, so the cap holds.
         */
        private static String summarizePage(LegacyHttp.Page page) {
            StringBuilder out = new StringBuilder();
            int shown = 0;
            for (LegacyHttp.Form form : page.forms) {
                for (LegacyHttp.Field field : form.fields) {
                    if (shown >= 6) break;
                    if (field.name == null || field.name.isEmpty()
                            || Core.isInternalField(field.name, field.type)) continue;
                    String value = field.value == null ? "" : field.value.trim();
                    if (value.isEmpty() || value.length() > 40
                            || (field.type != null && field.type.equalsIgnoreCase("password"))) continue;
                    if (out.length() > 0) out.append(" · ");
                    out.append(field.name).append(": ").append(value);
                    shown++;
                }
            }
            return out.toString();
        }

        /**
         * Sequence per page: fetch, check the session, find the first applicable form, re-fetch,
         * submit, pause, re-read and verify. The first applicable form ends the whole call,
         * whatever the outcome.
         */
        public ExecResult executeItem(LegacyHttp http, String base, Core.AssistantItem item,
                                      int targetChannel) {
            ExecResult result = new ExecResult();
            // A null item returns at once with nothing executed and no diagnostic line.
            if (item == null) {
                result.failReason = "لا بند";
                result.resultAr = "لم يُنفَّذ";
                return result;
            }
            SettingSpec spec = specFor(item.key);
            // An unknown key and a guided-only spec both stop here. The guidedNote text explains
            // the guided case.
            if (spec == null || !spec.autoExecutable) {
                result.failReason = spec == null
                        ? "بند «" + item.title + "» ليس من إعدادات محول ZTE H108N الآلية"
                        : spec.guidedNote;
                result.resultAr = "لم يُنفَّذ آليًا: " + result.failReason;
                result.diagLines.add("محول ZTE H108N: بند توجيه لا تنفيذ آلي ("
                        + item.key + ")");
                return result;
            }
            // Holds the most recent fetch error or patch reason. It is shown only if no page
            // yields an applicable form.
            String lastFail = "";
            for (String page : spec.pages) {
                String url = base + GP + page;
                LegacyHttp.Page loaded;
                try {
                    loaded = http.fetchValidated(url);
                } catch (Exception e) {
                    // A failed fetch moves on to the next candidate page instead of aborting.
                    lastFail = "تعذّر جلب صفحة " + page + ": " + e.getMessage();
                    result.diagLines.add("صفحة " + page + ": تعذّر الجلب");
                    continue;
                }
                // The diagnostic line is recorded before the session check, so an expired-session
                // page still shows up in diagLines.
                result.diagLines.add(diagLine(page, loaded));
                // A confirmed expired session stops every remaining page as well, since later
                // requests would use the same session.
                if (Core.sessionExpiredConfirmed(loaded.response.status,
                        loaded.response.url, loaded.response.body, true)) {
                    result.failReason = "انتهت جلسة الراوتر قبل التنفيذ؛ سجّل الدخول من جديد";
                    result.resultAr = "لم يُنفَّذ: " + result.failReason;
                    return result;
                }
                for (LegacyHttp.Form form : loaded.forms) {
                    Core.AssistantPatch patch =
                            Core.patchAssistantForm(item, form, targetChannel);
                    // Non-applicable forms are skipped. Only a non-empty reason replaces lastFail,
                    // so a later silent miss keeps the earlier explanation.
                    if (!patch.applicable) {
                        if (!patch.reason.isEmpty()) lastFail = patch.reason;
                        continue;
                    }
                    result.patch = patch;
                    result.pageUrl = loaded.response.url;
                    result.formAction = form.action;
                    result.formMethod = form.method;
                    // When the value is already as wanted, the result counts as executed and
                    // verified without any request being sent.
                    if (patch.alreadyOptimal) {
                        result.executed = true;
                        result.verified = true;
                        result.alreadyOptimal = true;
                        result.resultAr = "الإعداد مثلى أصلًا في راوترك، لم نغيّر شيئًا";
                        return result;
                    }
                    Map<String, String> data = new LinkedHashMap<>(patch.data);
                    String action = form.action;
                    String method = form.method;
                    try {
                        // The page is loaded again and the patch is rebuilt from its forms, so the
                        // submitted data comes from the newest page load. If no fresh form is
                        // applicable and non-optimal, or the fetch throws, the first patch, action
                        // and method are kept.
                        LegacyHttp.Page fresh = http.fetchValidated(result.pageUrl);
                        for (LegacyHttp.Form freshForm : fresh.forms) {
                            Core.AssistantPatch freshPatch =
                                    Core.patchAssistantForm(item, freshForm, targetChannel);
                            if (freshPatch.applicable && !freshPatch.alreadyOptimal) {
                                data = new LinkedHashMap<>(freshPatch.data);
                                result.patch = freshPatch;
                                action = freshForm.action;
                                method = freshForm.method;
                                break;
                            }
                        }
                    } catch (Exception ignored) { }
                    // The referer is set to the settings page before the submit.
                    http.referer = result.pageUrl;
                    LegacyHttp.Response saved;
                    try {
                        // The comparison is exact and case-sensitive. Any other method string
                        // sends the data as a GET query instead.
                        if ("POST".equals(method)) {
                            saved = http.postForm(action, data);
                        } else {
                            // Joins with & when the action already has a query string, otherwise
                            // with ?. For example, "/a?x=1" becomes "/a?x=1&k=v".
                            saved = http.get(action + (action.contains("?") ? "&" : "?")
                                    + encodeData(data));
                        }
                    } catch (Exception e) {
                        result.failReason = "تعذّر إرسال الحفظ لصفحة " + page + ": " + e.getMessage();
                        result.resultAr = "لم يُنفَّذ: " + result.failReason;
                        return result;
                    }
                    // Any status from 200 through 399 counts as accepted, so a redirect after
                    // saving counts as executed.
                    result.executed = saved.status >= 200 && saved.status < 400;
                    // Waits 700 ms before re-reading. An interrupted sleep is ignored and the
                    // re-read goes ahead.
                    try { Thread.sleep(700); } catch (Exception ignored) { }
                    boolean verified = false;
                    try {
                        LegacyHttp.Page reloaded = http.fetchValidated(result.pageUrl);
                        result.diagLines.add(diagLine(page + " (بعد الحفظ)", reloaded));
                        // Verification passes if any form on the reloaded page satisfies
                        // verifyAssistantPatch. A failed reload leaves verified false.
                        for (LegacyHttp.Form reloadedForm : reloaded.forms) {
                            if (Core.verifyAssistantPatch(item, reloadedForm, targetChannel)) {
                                verified = true;
                            }
                        }
                    } catch (Exception ignored) { }
                    result.verified = verified;
                    // There are three outcomes: confirmed by re-read, accepted but not shown on
                    // re-read, or refused by status. Only the first leaves failReason empty.
                    if (verified) {
                        result.resultAr = "نُفّذ وتُحقق منه بإعادة قراءة صفحة "
                                + page + " في راوترك";
                    } else if (result.executed) {
                        result.failReason = "أُرسل الحفظ لصفحة " + page + " (حالة " + saved.status
                                + ") لكن إعادة القراءة لم تُظهر القيمة الجديدة؛ "
                                + "قد يطلب راوترك حفظًا إضافيًا أو إعادة تشغيل";
                        result.resultAr = "لم يُنفَّذ بعد: " + result.failReason;
                    } else {
                        result.failReason = "رفض الراوتر حفظ صفحة " + page
                                + " بحالة " + saved.status;
                        result.resultAr = "لم يُنفَّذ: " + result.failReason;
                    }
                    return result;
                }
            }
            // Reached only when no page gave an applicable form. The message lists every candidate
            // page and appends lastFail when there is one.
            result.failReason = "لم يظهر حقل هذا الإعداد في صفحات محول ZTE H108N المعروفة ("
                    + joinPages(spec) + ")"
                    + (lastFail.isEmpty() ? "" : " — " + lastFail)
                    + "؛ قد يخفيه حساب الدخول الحالي أو يسميه إصدار راوترك باسم آخر";
            result.resultAr = "لم يُنفَّذ: " + result.failReason;
            return result;
        }

        /**
         * Posts straight to the configuration page URL, not to a form action. verified simply
         * mirrors executed, since nothing is re-read after the request.
         */
        public ExecResult reboot(LegacyHttp http, String base) {
            ExecResult result = new ExecResult();
            String page = base + GP + "manager_dev_conf_t.gch";
            try {
                LegacyHttp.Page loaded = http.fetchValidated(page);
                result.diagLines.add(diagLine("manager_dev_conf_t.gch", loaded));
                Map<String, String> data = new LinkedHashMap<>();
                // Fields from every form are merged, and a later form overwrites an earlier field
                // of the same name. The fixed action fields below then override anything the page
                // supplied.
                for (LegacyHttp.Form form : loaded.forms) data.putAll(Core.formData(form));
                data.put("IF_ACTION", "devrestart");
                data.put("IF_ERRORSTR", "SUCC");
                data.put("IF_ERRORPARAM", "SUCC");
                data.put("IF_ERRORTYPE", "-1");
                data.put("flag", "1");
                // The adapter's stored token is added only when the page's forms did not already
                // carry _SESSION_TOKEN and the token is non-empty.
                if (!data.containsKey("_SESSION_TOKEN") && http.sessionToken != null
                        && !http.sessionToken.isEmpty()) {
                    data.put("_SESSION_TOKEN", http.sessionToken);
                }
                http.referer = page;
                LegacyHttp.Response sent = http.postForm(page, data);
                result.executed = sent.status >= 200 && sent.status < 400;
                result.verified = result.executed;
                result.resultAr = result.executed
                        ? "أُرسل أمر إعادة التشغيل؛ ينقطع الاتصال لحظات ثم يعود الراوتر"
                        : "رفض الراوتر أمر إعادة التشغيل بحالة " + sent.status;
                // Only a refused status sets failReason. A success leaves it empty.
                if (!result.executed) result.failReason = result.resultAr;
            } catch (Exception e) {
                result.failReason = "تعذّر إرسال أمر إعادة التشغيل: " + e.getMessage();
                result.resultAr = "لم يُنفَّذ: " + result.failReason;
            }
            return result;
        }

        /**
         * Joins page names with the Arabic comma for the failure message.
         */
        private static String joinPages(SettingSpec spec) {
            StringBuilder out = new StringBuilder();
            for (String p : spec.pages) {
                if (out.length() > 0) out.append("، ");
                out.append(p);
            }
            return out.toString();
        }

        /**
         * Produces one line with the page label, its distinct field names in first-seen order, and
         * a content verdict. _SESSION_TOKEN is left out whatever its case.
         */
        private static String diagLine(String page, LegacyHttp.Page loaded) {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (LegacyHttp.Form form : loaded.forms)
                for (LegacyHttp.Field field : form.fields)
                    if (field.name != null && !field.name.isEmpty()
                            && !field.name.equalsIgnoreCase("_SESSION_TOKEN")) names.add(field.name);
            // A missing or empty verdict on the page is recomputed through
            // LegacyHttp.contentVerdict.
            String verdict = loaded.verdict == null || loaded.verdict.isEmpty()
                    ? LegacyHttp.contentVerdict(loaded) : loaded.verdict;
            StringBuilder line = new StringBuilder();
            line.append("صفحة ").append(page).append(": ");
            if (names.isEmpty()) line.append("بلا حقول إعداد");
            else {
                line.append("حقول ");
                boolean first = true;
                for (String name : names) {
                    if (!first) line.append(", ");
                    line.append(name);
                    first = false;
                }
            }
            // Known verdicts map to Arabic labels. Any unrecognised verdict is reported with the
            // empty-page label.
            line.append(" | محتوى ").append("real".equals(verdict) ? "حقول إعداد حقيقية"
                    : "logout-template".equals(verdict) ? "قالب خروج فقط"
                    : "login".equals(verdict) ? "صفحة دخول"
                    : "text".equals(verdict) ? "نص بلا حقول" : "فارغ");
            return line.toString();
        }

        /**
         * Builds key=value pairs joined by & with UTF-8 form encoding, so spaces become +. An
         * exception stops the loop and the pairs built so far are returned.
         */
        private static String encodeData(Map<String, String> data) {
            StringBuilder out = new StringBuilder();
            try {
                for (Map.Entry<String, String> e : data.entrySet()) {
                    if (out.length() > 0) out.append('&');
                    out.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            } catch (Exception ignored) { }
            return out.toString();
        }
    }
}
