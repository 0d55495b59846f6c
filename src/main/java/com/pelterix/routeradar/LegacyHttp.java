package com.pelterix.routeradar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Raw-socket cleartext HTTP/1.0 client for router web interfaces: cookie jar,
 * redirects, Basic/Digest auth, gzip/chunked decoding, plus HTML form/link
 * extraction and a bounded crawler over the router's pages.
 *
 * The response is read until the socket closes (capped at ~2 MB); no
 * Content-Length is required.
 */
public final class LegacyHttp {

    // -------- public, mutable session state --------
    public String username = "";
    public String password = "";
    public int    timeoutMs = 4000;
    /** Last requested URL; sent as Referer when no specific one applies. */
    public String referer = "";
    /** Session token scraped from page scripts and reused for submissions. */
    public String sessionToken = "";
    /** Human-readable reason for the most recent submitLogin(), including cookie
     *  and redirect evidence. */
    public String lastLoginDiag = "";
    /** Result of the most recent submitLogin(), from Core.loginOutcome(). */
    public int    lastLoginOutcome = 0;
    /** Path of the last redirect target followed, if any. */
    private String lastRedirectPath = "";

    /** Cookie jar: name -> value. Kept across requests. */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    /** host:port of the request that started the current redirect chain; the
     *  cookie jar and credentials are sent only there. Empty = any host. */
    private String requestOrigin = "";

    private boolean isRequestOrigin(String host, int port) {
        return requestOrigin.isEmpty() || requestOrigin.equalsIgnoreCase(host + ":" + port);
    }

    /** A single cleartext HTTP response. */
    public static final class Response {
        public int    status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String body   = "";
        /** Request URL, filled by request(). */
        public String url    = "";
        /** Value of the Server header, if any. */
        public String server = "";
        /** Text of the first HTML <title>. */
        public String title  = "";
    }

    /**
     * Optional transport override. When set, request() hands the request to it
     * instead of opening a raw socket; redirects and the 401 retry are still
     * handled here.
     * null = the plain socket path.
     */
    public interface Transport {
        Response handle(String method, String url, String postData) throws Exception;
    }
    public Transport transport;

    public void clearCredentials() {
        username = "";
        password = "";
        cookies.clear();
        referer = "";
        sessionToken = "";
        lastRedirectPath = "";
    }

    public void setCookie(String name, String value) { cookies.put(name, value); }
    public boolean hasCookies() { return !cookies.isEmpty(); }

    /** Serialize the jar to a single "a=1; b=2" header string for persistence. */
    public String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** Re-import a previously saved cookie string. */
    public void importCookies(String header) {
        if (header == null) return;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) cookies.put(part.substring(0, eq).trim(),
                                    part.substring(eq + 1).trim());
        }
    }

    public String lastRedirectPath() { return lastRedirectPath; }

    // -------- high-level helpers --------

    /** GET an absolute http:// URL. */
    public Response get(String url) throws Exception {
        return request("GET", url, null, 0);
    }

    /** POST application/x-www-form-urlencoded to an absolute http:// URL. */
    public Response postForm(String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8"))
                .append('=')
                .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return request("POST", url, body.toString(), 0);
    }

    // -------- core request (follows redirects, retries once with auth) --------

    private Response request(String method, String url, String postData, int hops)
            throws Exception {
        if (hops > 6) throw new Exception("تحويلات كثيرة من الروتر");
        String[] pu = splitUrl(url);
        String host = pu[0], path = pu[2];
        int port = Integer.parseInt(pu[1]);
        if (hops == 0) requestOrigin = host + ":" + port;

        Response res = transport != null
                ? transport.handle(method, url, postData)
                : raw(method, host, port, path, postData, null);
        res.url = url;

        // 401 -> retry with Authorization (Digest if the device asks, else Basic);
        // the transport path repeats the request without the header
        if (res.status == 401 && !username.isEmpty() && isRequestOrigin(host, port)) {
            String www = res.headers.get("www-authenticate");
            if (www != null) {
                String auth = www.toLowerCase().contains("digest")
                        ? digestHeader(www, method, path)
                        : basicHeader();
                res = transport != null
                        ? transport.handle(method, url, postData)
                        : raw(method, host, port, path, postData, auth);
                res.url = url;
            }
        }

        referer = url; // remember the last requested URL

        // follow Location on 30x
        if ((res.status == 301 || res.status == 302 || res.status == 303 || res.status == 307)
                && res.headers.containsKey("location")) {
            String loc = resolve(url, res.headers.get("location"));
            lastRedirectPath = splitUrl(loc)[2];
            referer = url;
            boolean toGet = res.status == 303;
            return request(toGet ? "GET" : method, loc, toGet ? null : postData, hops + 1);
        }
        return res;
    }

    /** Raw cleartext HTTP/1.0 exchange over a plain socket. */
    private Response raw(String method, String host, int port, String path, String body,
                         String authHeader) throws Exception {
        Socket sock = new Socket();
        try {
            sock.connect(new InetSocketAddress(host, port), timeoutMs);
            sock.setSoTimeout(timeoutMs);

            String req = buildRequest(method, host, port, path, body, authHeader);
            byte[] bodyBytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            OutputStream os = sock.getOutputStream();
            os.write(req.getBytes("ISO-8859-1"));
            os.write(bodyBytes);
            os.flush();

            // Read until EOF (or the size cap); Content-Length is not used.
            InputStream in = sock.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                all.write(buf, 0, n);
                if (all.size() > 2_000_000) break; // safety cap (~2 MB)
            }
            return parse(all.toByteArray());
        } finally {
            try { sock.close(); } catch (Exception ignored) {}
        }
    }

    /** Build the raw request text (no body -- returned separately). */
    String buildRequest(String method, String host, int port, String path, String body,
                        String authHeader) throws Exception {
        StringBuilder h = new StringBuilder();
        h.append(method).append(' ').append(path).append(" HTTP/1.0\r\n");
        h.append("Host: ").append(host);
        if (port != 80) h.append(':').append(port);
        h.append("\r\n");
        h.append("User-Agent: Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 "
               + "(KHTML, like Gecko) Chrome/120 Mobile Safari/537.36\r\n");
        h.append("Accept: text/html,application/xhtml+xml,*/*\r\n");
        h.append("Accept-Language: ar,en\r\n");
        h.append("Accept-Encoding: gzip\r\n");
        String ref = effectiveReferer(method, host, port, path);
        if (ref != null && !ref.isEmpty()) {
            h.append("Referer: ").append(ref).append("\r\n");
            // Origin is derived from the referer's host and port.
            String[] ru = splitUrl(ref);
            h.append("Origin: http://").append(ru[0]);
            if (!ru[1].equals("80")) h.append(':').append(ru[1]);
            h.append("\r\n");
        }
        if (!cookies.isEmpty() && isRequestOrigin(host, port)) {
            h.append("Cookie: ");
            boolean first = true;
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (!first) h.append("; ");
                h.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            h.append("\r\n");
        }
        if (authHeader != null) h.append("Authorization: ").append(authHeader).append("\r\n");
        if (body != null) {
            h.append("Content-Type: application/x-www-form-urlencoded\r\n");
            h.append("Content-Length: ").append(body.getBytes("UTF-8").length).append("\r\n");
        }
        h.append("Connection: close\r\n\r\n");
        return h.toString();
    }

    /** Which Referer to send on this request:
     *   - template.gch            -> /start.ghtml,
     *   - a POST to getpage.gch   -> the same page,
     *   - other getpage.gch loads -> template.gch with the same query,
     *   - anything else           -> the last requested URL. */
    String effectiveReferer(String method, String host, int port, String path) {
        String q   = path == null ? "" : path.toLowerCase();
        String base = "http://" + host + (port == 80 ? "" : ":" + port);
        if (q.contains("template.gch"))
            return base + "/start.ghtml";
        if (q.contains("getpage.gch") && "POST".equals(method))
            return base + path;
        if (q.contains("getpage.gch"))
            return base + "/template.gch"
                 + (path.contains("?") ? path.substring(path.indexOf('?')) : "");
        return referer;
    }

    // -------- response parsing --------

    /** A coarse label for how a URL addresses its page ("getpage pid=N",
     *  "template pid=N", "nextpage pid=N" or "direct"). */
    public static String urlPattern(String url) {
        if (url == null) url = "";
        String u = url.toLowerCase();
        java.util.regex.Matcher pm = java.util.regex.Pattern
                .compile("[?&]pid=(\\d+)").matcher(u);
        String pid = pm.find() ? " pid=" + pm.group(1) : "";
        if (u.contains("getpage.gch"))          return "getpage" + pid;
        if (u.contains("template.gch"))         return "template" + pid;
        if (u.contains("nextpage="))            return "nextpage" + pid;
        return "direct";
    }

    /** Alternate URLs for the same nextpage target: via getpage.gch, via
     *  template.gch and as a direct path, minus the URL given. The caller
     *  decides between them by checking contentVerdict(). */
    public static List<String> alternatePatternUrls(String url) {
        List<String> out = new ArrayList<>();
        if (url == null) return out;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)nextpage=([A-Za-z0-9_./-]+\\.gch)").matcher(url);
        String np;
        if (m.find()) {
            np = m.group(1);
        } else {
            // no nextpage= parameter: take a *_t.gch page name from the path
            java.util.regex.Matcher m2 = java.util.regex.Pattern
                    .compile("(?i)/([A-Za-z0-9_]+_t\\.gch)").matcher(url);
            if (m2.find()) np = m2.group(1); else return out;
        }
        String[] pu = splitUrl(url);
        String root = "http://" + pu[0] + (pu[1].equals("80") ? "" : ":" + pu[1]);
        String pid = "1002";
        java.util.regex.Matcher pm = java.util.regex.Pattern
                .compile("(?i)[?&]pid=(\\d+)").matcher(url);
        if (pm.find()) pid = pm.group(1);
        out.add(root + "/getpage.gch?pid=" + pid + "&nextpage=" + np);
        out.add(root + "/template.gch?pid=" + pid + "&nextpage=" + np);
        out.add(root + "/" + np);
        out.remove(url);
        return out;
    }

    /** Extract the menu link pattern from a page body. Returns {page,pid}
     *  ("getpage.gch?pid=5001&nextpage=..." -> {getpage,5001}) — the most
     *  frequent pattern wins — or null if none is found. */
    static String[] extractMenuPattern(String body) {
        if (body == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)(getpage|template)\\.gch\\?pid=(\\d+)&(?:amp;)?nextpage=")
                .matcher(body);
        Map<String, Integer> count = new LinkedHashMap<>();
        Map<String, String[]> first = new LinkedHashMap<>();
        while (m.find()) {
            String key = m.group(1).toLowerCase() + "|" + m.group(2);
            count.merge(key, 1, Integer::sum);
            first.putIfAbsent(key, new String[]{m.group(1).toLowerCase(), m.group(2)});
        }
        int best = 0;
        String bk = null;
        for (Map.Entry<String, Integer> e : count.entrySet())
            if (e.getValue() > best) { best = e.getValue(); bk = e.getKey(); }
        return bk == null ? null : first.get(bk);
    }

    /** Content-based verdict for a page: only real editable parameters count
     *  as "real". Returns one of "real", "login", "logout-template", "text",
     *  "empty". */
    public static String contentVerdict(Page p) {
        if (p == null || p.response == null) return "empty";
        int logout = 0, real = 0;
        for (Form f : p.forms)
            for (Field fd : f.fields) {
                String n = fd.name == null ? "" : fd.name.toLowerCase();
                if (n.equals("logout") || n.equals("logout_from")) logout++;
                else if (!n.equals("_session_token") && !n.startsWith("if_")) real++;
            }
        if (real > 0) return "real";
        String body = p.response.body == null ? "" : p.response.body.toLowerCase();
        if (body.contains("frm_logintoken")
                || (body.contains("name=\"password\"") && body.contains("login")))
            return "login";
        if (logout > 0) return "logout-template";
        if (p.plainText != null && p.plainText.trim().length() > 40) return "text";
        return "empty";
    }

    Response parse(byte[] data) throws Exception {
        int sep = indexOfHeaderEnd(data);
        String head = new String(data, 0, sep, "ISO-8859-1");
        byte[] bodyBytes = new byte[Math.max(0, data.length - sep - 4)];
        if (bodyBytes.length > 0)
            System.arraycopy(data, sep + 4, bodyBytes, 0, bodyBytes.length);

        Response res = new Response();
        String[] lines = head.split("\r\n");
        if (lines.length > 0) {
            java.util.regex.Matcher sm =
                    java.util.regex.Pattern.compile("HTTP/\\S+\\s+(\\d+)").matcher(lines[0]);
            if (sm.find()) res.status = Integer.parseInt(sm.group(1));
        }
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c <= 0) continue;
            String k = lines[i].substring(0, c).trim().toLowerCase();
            String v = lines[i].substring(c + 1).trim();
            if (k.equals("set-cookie")) {
                String first = v.split(";", 2)[0];
                int eq = first.indexOf('=');
                if (eq > 0) cookies.put(first.substring(0, eq).trim(),
                                        first.substring(eq + 1).trim());
            } else {
                res.headers.put(k, v);
            }
        }
        res.server = res.headers.getOrDefault("server", "");

        // de-chunk "Transfer-Encoding: chunked"
        if ("chunked".equalsIgnoreCase(res.headers.getOrDefault("transfer-encoding", "")))
            bodyBytes = dechunk(bodyBytes);

        // gunzip
        if (res.headers.getOrDefault("content-encoding", "").toLowerCase().contains("gzip")) {
            try {
                java.util.zip.GZIPInputStream gz =
                        new java.util.zip.GZIPInputStream(new ByteArrayInputStream(bodyBytes));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = gz.read(b)) > 0) out.write(b, 0, n);
                bodyBytes = out.toByteArray();
            } catch (Exception ignored) {} // keep the raw body if gunzip fails
        }

        // ISO-8859 / windows-125x content types are decoded as windows-1256, all else as UTF-8
        String ct = res.headers.getOrDefault("content-type", "").toLowerCase();
        String ch = ct.contains("iso-8859") || ct.contains("windows-125") ? "windows-1256" : "UTF-8";
        try { res.body = new String(bodyBytes, Charset.forName(ch)); }
        catch (Exception e) { res.body = new String(bodyBytes, "UTF-8"); }

        java.util.regex.Matcher mt = java.util.regex.Pattern
                .compile("(?is)<title[^>]*>(.*?)</title>").matcher(res.body);
        if (mt.find()) res.title = Core.decodeHtmlEntities(stripTags(mt.group(1))).trim();
        return res;
    }

    /** Index of the \r\n\r\n that ends the header block. */
    private static int indexOfHeaderEnd(byte[] a) {
        for (int i = 0; i + 3 < a.length; i++)
            if (a[i] == '\r' && a[i + 1] == '\n' && a[i + 2] == '\r' && a[i + 3] == '\n')
                return i;
        return Math.max(0, a.length - 4); // no separator -> treat all as headers / empty body
    }

    private static byte[] dechunk(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int nl = -1;
            for (int k = i; k + 1 < b.length; k++)
                if (b[k] == '\r' && b[k + 1] == '\n') { nl = k; break; }
            if (nl < 0) break;
            String sizeLine = new String(b, i, nl - i, Charset.forName("ISO-8859-1")).split(";")[0].trim();
            int size;
            try { size = Integer.parseInt(sizeLine, 16); } catch (Exception e) { break; }
            if (size <= 0) break;
            int start = nl + 2;
            out.write(b, start, Math.min(size, b.length - start));
            i = start + size + 2; // skip trailing \r\n
        }
        return out.toByteArray();
    }

    // -------- HTTP Basic / Digest auth --------

    String basicHeader() throws Exception {
        String cred = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(cred.getBytes("UTF-8"));
    }

    String digestHeader(String www, String method, String uri) throws Exception {
        Map<String, String> w = new LinkedHashMap<>();
        java.util.regex.Matcher mm =
                java.util.regex.Pattern.compile("(\\w+)=\"?([^\",]+)\"?").matcher(www);
        while (mm.find()) w.put(mm.group(1).toLowerCase(), mm.group(2));
        String realm = w.getOrDefault("realm", ""), nonce = w.getOrDefault("nonce", "");
        String qop = w.getOrDefault("qop", ""), opaque = w.get("opaque");
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String cnonce = "client01", nc = "00000001";
        String resp = qop.contains("auth")
                ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        StringBuilder d = new StringBuilder("Digest ");
        d.append("username=\"").append(username).append("\", realm=\"").append(realm)
         .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
         .append("\", response=\"").append(resp).append('"');
        if (qop.contains("auth"))
            d.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        if (opaque != null) d.append(", opaque=\"").append(opaque).append('"');
        return d.toString();
    }

    private static String md5(String s) throws Exception {
        byte[] dg = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte x : dg) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // -------- url helpers (host, port, path) --------

    /** Split http://host[:port]/path?query into {host, port, /path?query}. */
    public static String[] splitUrl(String url) {
        String rest = url.trim();
        if (rest.startsWith("http://")) rest = rest.substring(7);
        else if (rest.startsWith("https://")) rest = rest.substring(8);
        String path = "/";
        int slash = rest.indexOf('/');
        if (slash >= 0) { path = rest.substring(slash); rest = rest.substring(0, slash); }
        String host = rest;
        int port = 80;
        int colon = rest.lastIndexOf(':');
        if (colon > 0) {
            try {
                port = Integer.parseInt(rest.substring(colon + 1));
                host = rest.substring(0, colon);
            } catch (Exception ignored) {}
        }
        if (path.isEmpty()) path = "/";
        return new String[]{host, String.valueOf(port), path};
    }

    /** Resolve a possibly-relative Location header against the current URL. */
    public static String resolve(String base, String loc) {
        if (loc == null) return base;
        loc = loc.trim();
        if (loc.startsWith("http://") || loc.startsWith("https://")) return loc;
        String[] bu = splitUrl(base);
        String root = "http://" + bu[0] + (bu[1].equals("80") ? "" : ":" + bu[1]);
        if (loc.startsWith("/")) return root + loc;
        // relative to the directory of the current path
        String p = bu[2];
        int slash = p.lastIndexOf('/');
        String dir = slash >= 0 ? p.substring(0, slash + 1) : "/";
        return root + dir + loc;
    }

    // -------- HTML extraction and crawling --------

    public static final class Field {
        /** label: text found just before the control on the page. */
        public String name = "", type = "text", value = "", id = "", label = "";
        /** From the checked attribute or from scriptChecked(). */
        public boolean checked = false;
        public final List<String> options = new ArrayList<>();       // <select> values
        public final List<String> optionLabels = new ArrayList<>();  // human labels
    }

    public static final class Link { public String href, text; }

    public static final class Form {
        public String action = "";
        public String method = "GET";
        public String id = "", name = "";
        /** Named submit/image buttons: name -> value. */
        public final Map<String, String> submits = new LinkedHashMap<>();
        public final List<Field> fields = new ArrayList<>();
    }

    public static final class Page {
        public Response response;
        public final List<Link> links = new ArrayList<>();
        public final List<Form> forms = new ArrayList<>();
        public String plainText = "";         // tags stripped, for keyword detection
        /** Frame/iframe sources and meta-refresh targets found in this document,
         *  resolved to absolute URLs; enrichPage() fetches them separately. */
        public final List<String> frames = new ArrayList<>();
        /** Raw bodies of the pages fetched by enrichPage(). */
        public final List<String> extraBodies = new ArrayList<>();
        /** Content verdict from contentVerdict(). */
        public String verdict = "";
    }

    /** Everything the crawler learned about one router. */
    public static final class SessionMap {
        public final List<Page> pages = new ArrayList<>();        // pages kept by the crawl
        public final List<Link> destinations = new ArrayList<>(); // classified menu destinations
        /** "canonical|pattern|verdict" for each template page tried, in order. */
        public final List<String> attempts = new ArrayList<>();
        public int fetched = 0, failed = 0;

        /** First loaded page with a form that the item and target channel apply to. */
        public Page findFormPage(Core.AssistantItem item, int targetChannel) {
            for (Page p : pages)
                for (Form f : p.forms)
                    if (Core.patchAssistantForm(item, f, targetChannel).applicable) return p;
            return null;
        }
    }

    public static String stripTags(String html) {
        if (html == null) return "";
        return Core.cleanPageText(html.replaceAll("(?is)<script.*?</script>", " ")
                .replaceAll("(?is)<style.*?</style>", " ")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|tr|div|li|h\\d)>", "\n")
                .replaceAll("<[^>]+>", " "));
    }

    /** GET a URL and parse it into a Page. */
    public Page fetchPage(String url) throws Exception {
        return parsePage(get(url));
    }

    /** Extract frames, links, forms (plus controls outside any form), script-set
     *  values, plain text and the content verdict from a response. */
    public Page parsePage(Response res) {
        Page p = new Page();
        p.response = res;
        String html = res.body == null ? "" : res.body;

        // frame/iframe sources
        java.util.regex.Matcher fm = java.util.regex.Pattern.compile(
                "(?is)<(?:frame|iframe)\\b[^>]*\\bsrc\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([^\\s>]+))")
                .matcher(html);
        while (fm.find()) {
            String src = fm.group(1) != null ? fm.group(1)
                    : fm.group(2) != null ? fm.group(2) : fm.group(3);
            if (src != null && !src.trim().isEmpty())
                p.frames.add(resolve(res.url, Core.decodeHtmlEntities(src.trim())));
        }
        // meta refresh targets are followed like frames
        java.util.regex.Matcher mr = java.util.regex.Pattern.compile(
                "(?is)<meta[^>]+http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]+content\\s*=\\s*[\"'][^\"']*url\\s*=\\s*([^\"';]+)")
                .matcher(html);
        while (mr.find())
            p.frames.add(resolve(res.url, Core.decodeHtmlEntities(mr.group(1).trim())));

        // anchors (at most 120)
        java.util.regex.Matcher am = java.util.regex.Pattern.compile(
                "(?is)<a\\s[^>]*href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>(.*?)</a>").matcher(html);
        while (am.find()) {
            String href = am.group(1).trim();
            if (href.startsWith("javascript:") || href.startsWith("#") || href.startsWith("mailto:"))
                continue;
            Link l = new Link();
            l.href = resolve(res.url, href);
            l.text = stripTags(am.group(2)).trim();
            if (l.text.isEmpty()) l.text = href;
            p.links.add(l);
            if (p.links.size() >= 120) break;
        }

        // forms
        java.util.regex.Matcher fo = java.util.regex.Pattern.compile(
                "(?is)<form([^>]*)>(.*?)</form>").matcher(html);
        while (fo.find()) {
            Form form = new Form();
            String tag = fo.group(1), inner = fo.group(2);
            form.id = attr(tag, "id");
            form.name = attr(tag, "name");
            form.action = resolve(res.url, attr(tag, "action"));
            String method = attr(tag, "method");
            form.method = method.isEmpty() ? "GET" : method.toUpperCase();

            java.util.regex.Matcher im = java.util.regex.Pattern.compile(
                    "(?is)<input([^>]*)>").matcher(inner);
            while (im.find()) {
                Field f = new Field();
                f.name = attr(im.group(1), "name");
                f.id = attr(im.group(1), "id");
                f.label = nearbyLabel(inner, im.start());
                String type = attr(im.group(1), "type");
                f.type = type.isEmpty() ? "text" : type.toLowerCase();
                f.value = attr(im.group(1), "value");
                f.checked = im.group(1).toLowerCase().contains("checked");
                if ((f.type.equals("submit") || f.type.equals("image")) && !f.name.isEmpty())
                    form.submits.put(f.name, f.value);
                if (f.name.isEmpty()) f.name = f.id;
                if (!f.name.isEmpty() && !f.type.equals("submit") && !f.type.equals("button")
                        && !f.type.equals("image") && !f.type.equals("reset"))
                    form.fields.add(f);
            }

            java.util.regex.Matcher sm = java.util.regex.Pattern.compile(
                    "(?is)<select([^>]*)>(.*?)</select>").matcher(inner);
            while (sm.find()) {
                Field f = new Field();
                f.name = attr(sm.group(1), "name");
                f.id = attr(sm.group(1), "id");
                f.label = nearbyLabel(inner, sm.start());
                f.type = "select";
                java.util.regex.Matcher om = java.util.regex.Pattern.compile(
                        "(?is)<option([^>]*)>(.*?)</option>").matcher(sm.group(2));
                while (om.find()) {
                    String v = attr(om.group(1), "value");
                    String t = stripTags(om.group(2)).trim();
                    f.options.add(v.isEmpty() ? t : v);
                    String last = f.options.get(f.options.size() - 1);
                    f.optionLabels.add(t.isEmpty() ? last : t);
                    if (om.group(1).toLowerCase().contains("selected")) f.value = last;
                }
                if (f.value.isEmpty() && !f.options.isEmpty()) f.value = f.options.get(0);
                if (f.name.isEmpty()) f.name = f.id;
                if (!f.name.isEmpty()) form.fields.add(f);
            }

            java.util.regex.Matcher tm = java.util.regex.Pattern.compile(
                    "(?is)<textarea([^>]*)>(.*?)</textarea>").matcher(inner);
            while (tm.find()) {
                Field f = new Field();
                f.name = attr(tm.group(1), "name");
                f.id = attr(tm.group(1), "id");
                f.label = nearbyLabel(inner, tm.start());
                f.type = "textarea";
                f.value = Core.decodeHtmlEntities(tm.group(2)).trim();
                if (f.name.isEmpty()) f.name = f.id;
                if (!f.name.isEmpty()) form.fields.add(f);
            }
            p.forms.add(form);
        }

        // controls not already in a form go into one synthetic POST form
        Set<String> known = new HashSet<>();
        for (Form f : p.forms)
            for (Field fd : f.fields) known.add(fd.name + "|" + fd.type);
        Form orphan = null;
        java.util.regex.Matcher oi = java.util.regex.Pattern.compile(
                "(?is)<input([^>]*)>").matcher(html);
        while (oi.find()) {
            String name = attr(oi.group(1), "name");
            String id = attr(oi.group(1), "id");
            if (name.isEmpty()) name = id;
            String type = attr(oi.group(1), "type");
            type = type.isEmpty() ? "text" : type.toLowerCase();
            if (name.isEmpty() || type.equals("submit") || type.equals("button")
                    || type.equals("image") || type.equals("reset") || type.equals("file")) continue;
            if (!known.add(name + "|" + type)) continue;
            if (orphan == null) {
                orphan = new Form();
                orphan.action = res.url;
                orphan.method = "POST";
                orphan.id = "orphan-fields";
            }
            Field f = new Field();
            f.name = name;
            f.id = id;
            f.type = type;
            f.value = attr(oi.group(1), "value");
            f.checked = oi.group(1).toLowerCase().contains("checked");
            f.label = nearbyLabel(html, oi.start());
            orphan.fields.add(f);
        }
        java.util.regex.Matcher os = java.util.regex.Pattern.compile(
                "(?is)<select([^>]*)>(.*?)</select>").matcher(html);
        while (os.find()) {
            String name = attr(os.group(1), "name");
            String id = attr(os.group(1), "id");
            if (name.isEmpty()) name = id;
            if (name.isEmpty() || !known.add(name + "|select")) continue;
            if (orphan == null) {
                orphan = new Form();
                orphan.action = res.url;
                orphan.method = "POST";
                orphan.id = "orphan-fields";
            }
            Field f = new Field();
            f.name = name;
            f.id = id;
            f.type = "select";
            f.label = nearbyLabel(html, os.start());
            java.util.regex.Matcher om = java.util.regex.Pattern.compile(
                    "(?is)<option([^>]*)>(.*?)</option>").matcher(os.group(2));
            while (om.find()) {
                String v = attr(om.group(1), "value");
                String t = stripTags(om.group(2)).trim();
                f.options.add(v.isEmpty() ? t : v);
                String last = f.options.get(f.options.size() - 1);
                f.optionLabels.add(t.isEmpty() ? last : t);
                if (om.group(1).toLowerCase().contains("selected")) f.value = last;
            }
            if (f.value.isEmpty() && !f.options.isEmpty()) f.value = f.options.get(0);
            orphan.fields.add(f);
        }
        if (orphan != null && !orphan.fields.isEmpty()) p.forms.add(orphan);

        // URLs found in markup/script, added unless already linked
        for (Link c : candidateLinks(html, res.url)) {
            boolean dup = false;
            for (Link l : p.links) if (l.href.equals(c.href)) { dup = true; break; }
            if (!dup) p.links.add(c);
        }
        applyScriptValues(html, p);
        p.plainText = Core.cleanPageText(stripTags(html));
        if (p.plainText.length() > 4000) p.plainText = p.plainText.substring(0, 4000);
        p.verdict = contentVerdict(p);
        return p;
    }

    private static String attr(String tag, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?is)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
                .matcher(tag);
        if (m.find())
            for (int g = 1; g <= 3; g++)
                if (m.group(g) != null) return Core.decodeHtmlEntities(m.group(g));
        return "";
    }

    /** Human label for a control at {@code pos}: the table cell just before it,
     *  otherwise the text after the last newline or colon within the preceding
     *  600 characters; at most 80 characters. */
    static String nearbyLabel(String html, int pos) {
        if (html == null || pos <= 0) return "";
        String before = html.substring(Math.max(0, pos - 600), pos);
        java.util.regex.Matcher tm = java.util.regex.Pattern
                .compile("(?is)<t[dh][^>]*>((?:(?!<t[dh][\\s>]).)*?)</t[dh]>\\s*(?:<t[dh][^>]*>)?\\s*\\z")
                .matcher(before);
        String label = tm.find() ? stripTags(tm.group(1)).trim() : "";
        if (label.isEmpty()) {
            // No table cell: use the text after the newline/colon nearest the input.
            String textBefore = stripTags(before).trim();
            int lastBreak = Math.max(textBefore.lastIndexOf('\n'), textBefore.lastIndexOf(':'));
            label = lastBreak >= 0 ? textBefore.substring(lastBreak + 1) : textBefore;
            label = label.trim();
        }
        // Keep only the last 80 characters.
        if (label.length() > 80) label = label.substring(label.length() - 80).trim();
        return label;
    }

    /** Values that the page's own JavaScript assigns to controls (by id/name),
     *  including session tokens held in script variables. */
    static Map<String, String> scriptAssignments(String html) {
        Map<String, String> out = new LinkedHashMap<>();
        if (html == null) return out;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?:getObj|getElementById|\\$\\(\\s*[\"']#?)\\s*\\(?\\s*[\"']([^\"']+)[\"']\\s*\\)\\s*\\.value\\s*=\\s*[\"']([^\"']*)[\"']")
                .matcher(html);
        while (m.find()) out.put(m.group(1), Core.decodeHtmlEntities(m.group(2)));

        // Helper calls that set a control to a string value.
        java.util.regex.Matcher h = java.util.regex.Pattern.compile(
                "(?i)(?:Transfer_meaning|setValue|setFieldValue)\\s*\\(\\s*[\"']([^\"']+)[\"']\\s*,\\s*[\"']([^\"']*)[\"']")
                .matcher(html);
        while (h.find()) out.put(h.group(1), Core.decodeHtmlEntities(h.group(2)));

        // Direct ".value =" on Frm_* names and *_enable / *_channel / *_mode
        // controls, unless already set above.
        java.util.regex.Matcher jsValue = java.util.regex.Pattern.compile(
                "(?i)\\b(Frm_[A-Za-z0-9_]+|[A-Za-z][A-Za-z0-9_]*_(?:enable|channel|mode))"
                + "\\s*\\.value\\s*=\\s*[\"']([^\"']*)[\"']")
                .matcher(html);
        while (jsValue.find())
            out.putIfAbsent(jsValue.group(1), Core.decodeHtmlEntities(jsValue.group(2)));

        m = java.util.regex.Pattern.compile(
                "(?:getObj|getElementById|\\$\\(\\s*[\"']#?)\\s*\\(?\\s*[\"']([^\"']+)[\"']\\s*\\)\\s*\\.(?:innerHTML|textContent|innerText)\\s*=\\s*[\"']([^\"']*)[\"']")
                .matcher(html);
        while (m.find()) out.putIfAbsent(m.group(1), Core.decodeHtmlEntities(m.group(2).replaceAll("<[^>]+>", " ").trim()));

        // Helper calls with a numeric (unquoted) value.
        java.util.regex.Matcher num = java.util.regex.Pattern.compile(
                "(?i)(?:Transfer_meaning|setValue|setFieldValue)\\s*\\(\\s*[\"']([^\"']+)[\"']\\s*,\\s*([0-9][0-9./:]*)\\s*\\)")
                .matcher(html);
        while (num.find()) out.putIfAbsent(num.group(1), num.group(2));

        // Frm_* names given a short string literal with ":" or "=".
        java.util.regex.Matcher frmLiteral = java.util.regex.Pattern.compile(
                "(?i)\\b(Frm_[A-Za-z0-9_]+)\\s*[:=]\\s*[\"']([^\"']{1,80})[\"']")
                .matcher(html);
        while (frmLiteral.find())
            out.putIfAbsent(frmLiteral.group(1), Core.decodeHtmlEntities(frmLiteral.group(2)));

        // Session token variables assigned a quoted value.
        java.util.regex.Matcher tok = java.util.regex.Pattern.compile(
            "(?i)(?:var\\s+)?(session_token|sessiontoken|Frm_Sessiontoken|_SESSION_TOKEN)\\s*=\\s*[\"']([^\"']+)[\"']")
            .matcher(html);
        while (tok.find()) out.put(tok.group(1), tok.group(2));

        // Session token variables assigned a bare number of 6+ digits:
        //   sessionToken=1234567890;
        java.util.regex.Matcher tokBare = java.util.regex.Pattern.compile(
            "(?i)(?:var\\s+)?(session_token|sessiontoken|_SESSION_TOKEN)\\s*=\\s*([0-9]{6,})\\s*;")
            .matcher(html);
        while (tokBare.find()) out.put(tokBare.group(1), tokBare.group(2));

        return out;
    }

    /** Ids of controls that the page's JavaScript sets checked. */
    static Set<String> scriptChecked(String html) {
        Set<String> out = new HashSet<>();
        if (html == null) return out;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?:getObj|getElementById)\\s*\\(\\s*[\"']([^\"']+)[\"']\\s*\\)\\s*\\.checked\\s*=\\s*(?:true|1|\"1\")")
                .matcher(html);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /** Apply script-assigned values and checked states to the page's fields,
     *  record the session token, and add the hidden submit fields the forms
     *  need. */
    private void applyScriptValues(String html, Page p) {
        Map<String, String> scripted = scriptAssignments(html);
        for (Map.Entry<String, String> e : scripted.entrySet()) {
            String n = e.getKey().toLowerCase();
            if (n.contains("session") && n.contains("token") && !e.getValue().isEmpty())
                sessionToken = e.getValue();
        }
        Set<String> checked = scriptChecked(html);

        for (Form form : p.forms) {
            for (Field f : form.fields) {
                if (checked.contains(f.name) || (!f.id.isEmpty() && checked.contains(f.id)))
                    f.checked = true;
                // A script-assigned value overrides the HTML value; empty token
                // fields fall back to the session token.
                String dv = scripted.get(f.name);
                if (dv == null && !f.id.isEmpty()) dv = scripted.get(f.id);
                if (dv != null && !dv.isEmpty()) f.value = dv;
                else if (((f.value == null) || f.value.isEmpty())
                        && f.name.toLowerCase().contains("session")
                        && f.name.toLowerCase().contains("token")
                        && !sessionToken.isEmpty())
                    f.value = sessionToken;
            }
            // Ensure _SESSION_TOKEN and, for .gch actions, the IF_* fields are present.
            boolean hasToken = false, hasAction = false;
            for (Field f : form.fields) {
                if (f.name.equalsIgnoreCase("_SESSION_TOKEN")) {
                    if (!sessionToken.isEmpty()) f.value = sessionToken;
                    hasToken = true;
                }
                if (f.name.equalsIgnoreCase("IF_ACTION")) hasAction = true;
            }
            if (!hasToken && !sessionToken.isEmpty()) {
                Field t = new Field();
                t.name = "_SESSION_TOKEN"; t.id = "_SESSION_TOKEN";
                t.type = "hidden"; t.value = sessionToken;
                form.fields.add(t);
            }
            String formActionLower = form.action == null ? "" : form.action.toLowerCase();
            boolean gchAction = formActionLower.contains("getpage.gch") || formActionLower.contains("template.gch");
            if (!hasAction && gchAction) {
                for (String[] kv : new String[][]{{"IF_ACTION","apply"},{"IF_ERRORSTR","SUCC"},
                        {"IF_ERRORPARAM","SUCC"},{"IF_ERRORTYPE","-1"}}) {
                    Field a = new Field(); a.name = kv[0]; a.type = "hidden"; a.value = kv[1];
                    form.fields.add(a);
                }
            }
        }
        p.verdict = contentVerdict(p); // re-judge after script values landed
    }

    /** Whether the first login-token / CSRF field found in the page's forms
     *  carries a non-empty value. */
    public static boolean hasLoginToken(Page page) {
        if (page == null) return false;
        for (Form f : page.forms)
            for (Field fd : f.fields) {
                String n = fd.name.toLowerCase();
                if (n.contains("logintoken") || n.contains("login_token") || n.contains("csrf"))
                    return fd.value != null && !fd.value.isEmpty();
            }
        return false;
    }

    /** POST a login form and return the response, recording the login outcome
     *  and a diagnostic string.
     *
     *  @param formUrl          where the form is posted
     *  @param fields           the form field map (may be extended in place)
     *  @param referer          override for the Referer header, if non-empty
     *  @param addLoginDefaults set the _TESTCOOKIESUPPORT cookie and add the
     *                          action=login / frashnum fields when missing
     *  @param verifyLogin      passed on to Core.loginDiag() */
    public Response submitLogin(String formUrl, Map<String, String> fields, String referer,
                                boolean addLoginDefaults, boolean verifyLogin) throws Exception {
        if (referer != null && !referer.isEmpty()) this.referer = referer;
        if (addLoginDefaults) {
            setCookie("_TESTCOOKIESUPPORT", "1");
            if (!fields.containsKey("action")) fields.put("action", "login");
            if (!fields.containsKey("frashnum")) fields.put("frashnum", "");
        }
        lastRedirectPath = "";
        Response r = postForm(formUrl, fields);
        lastLoginOutcome = Core.loginOutcome(r.status, r.url, r.body, true);
        lastLoginDiag = Core.loginDiag(r.status, lastRedirectPath, verifyLogin, hasCookies(),
                lastLoginOutcome);
        return r;
    }

    /** Extract candidate page URLs from raw markup/JavaScript: quoted page
     *  paths, nextpage= targets, page identifiers and location assignments.
     *  Only targets on the page's own host are kept; at most 320. */
    static List<Link> candidateLinks(String body, String pageUrl) {
        List<Link> out = new ArrayList<>();
        if (body == null) return out;
        HashSet<String> seen = new HashSet<>();
        // Use the page's own menu link pattern when it has one.
        String[] np = extractMenuPattern(body);
        String pgTpl = np != null ? np[0] : "getpage";
        String pid   = np != null ? np[1] : "1002";
        if (np == null) {
            // No menu pattern: take the pid from any pid= parameter in the body.
            java.util.regex.Matcher pu = java.util.regex.Pattern
                    .compile("(?i)[?&]pid=(\\d+)").matcher(body);
            if (pu.find()) pid = pu.group(1);
        }
        String pageHost = splitUrl(pageUrl)[0].toLowerCase();

        java.util.regex.Matcher literal = java.util.regex.Pattern.compile(
                "(?i)[\"']([^\"'\\s<>]*(?:\\.gch|\\.ghtml|\\.cgi|\\.html?|\\.asp)(?:\\?[^\"'\\s<>]*)?)[\"']"
                + "|(?i)nextpage=([A-Za-z0-9_./-]+\\.gch)").matcher(body);
        while (literal.find() && out.size() < 320) {
            String v = literal.group(1) != null ? literal.group(1)
                    : pgTpl + ".gch?pid=" + pid + "&nextpage=" + literal.group(2);
            addCandidate(out, seen, v, pageUrl, pageHost);
        }

        // Quoted page identifiers (e.g. statusManager_x, net_wlan) become
        // nextpage=<id>_t.gch targets.
        java.util.regex.Matcher pageId = java.util.regex.Pattern.compile(
                "(?i)[\"']((?:status|quick|net|sec|security|app|manager|wlan|wan|lan|dhcp|dns|acl|firewall|upnp|ddns|dmz|tr069|voip|usb|ipv6|route)[A-Za-z0-9]*(?:_[A-Za-z0-9]+)+)(?:_t)?(?:\\.gch)?[\"']")
                .matcher(body);
        while (pageId.find() && out.size() < 320) {
            String id = pageId.group(1);
            String page = id.toLowerCase().endsWith("_t") ? id + ".gch" : id + "_t.gch";
            addCandidate(out, seen, pgTpl + ".gch?pid=" + pid + "&nextpage=" + page,
                    pageUrl, pageHost);
        }

        java.util.regex.Matcher nav = java.util.regex.Pattern.compile(
                "(?i)(?:location\\.href|window\\.location|location\\.replace\\s*\\()\\s*=?\\s*[\"']([^\"']+)[\"']")
                .matcher(body);
        while (nav.find() && out.size() < 320) addCandidate(out, seen, nav.group(1), pageUrl, pageHost);
        return out;
    }

    private static void addCandidate(List<Link> out, Set<String> seen, String raw,
                                     String pageUrl, String pageHost) {
        if (raw == null) return;
        String u = Core.decodeHtmlEntities(raw).trim();
        String ul = u.toLowerCase();
        if (u.isEmpty() || ul.contains("logout") || ul.startsWith("javascript") || ul.startsWith("#")
                || ul.startsWith("mailto:") || ul.endsWith(".css") || ul.endsWith(".png")
                || ul.endsWith(".jpg") || ul.endsWith(".gif") || ul.endsWith(".ico")) return;
        // Absolute URLs must point at the page's own host.
        if (ul.contains("://") && !ul.startsWith("http://" + pageHost)
                && !ul.startsWith("https://" + pageHost)) {
            return;
        }
        // Bare names are treated as root paths.
        String candidate = u.startsWith("/") || u.startsWith("http") ? u : "/" + u;
        String abs = resolve(pageUrl, candidate);
        if (!seen.add(abs)) return;
        Link l = new Link(); l.href = abs; l.text = u; out.add(l);
    }

    /** Destinations found by crawlSession(). */
    public List<Link> crawlDestinations(String startUrl, int maxPages) {
        return crawlSession(startUrl, maxPages).destinations;
    }

    /** Crawl from startUrl, fetching at most maxPages pages. */
    public SessionMap crawlSession(String startUrl, int maxPages) {
        return crawlSession(startUrl, maxPages, null);
    }

    /** URLs referenced by a parsed page: frames, links and script-loaded URLs. */
    static List<String> discoverUrls(Page p) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (p == null) return new ArrayList<>(out);
        out.addAll(p.frames);
        for (Link l : p.links) if (l.href != null) out.add(l.href);
        out.addAll(ajaxUrls(p.response == null ? "" : p.response.body,
                p.response == null ? "" : p.response.url));
        return new ArrayList<>(out);
    }

    static int crawlScore(String url) {
        String u = url == null ? "" : url.toLowerCase();
        int s = 0;
        if (u.contains("start.ghtml")) s += 100;
        if (u.contains("menu") || u.contains("left") || u.contains("frame")) s += 80;
        if (u.contains("template.gch") || u.contains("getpage.gch")) s += 60;
        if (u.contains("nextpage=")) s += 40;
        for (String word : new String[]{"wlan", "wifi", "dns", "dhcp", "acl", "telnet", "ftp",
                "remote", "access", "wan", "lan", "security", "firewall", "wps", "manager",
                "app_", "net_", "status", "quick"}) if (u.contains(word)) s += 12;
        if (u.endsWith(".js") || u.contains(".js?")) s += 35;
        if (u.contains("top.gch") || u.contains("banner") || u.contains("logo")) s -= 50;
        return s;
    }

    private static final class CrawlTask {
        final String url; final int depth; final long seq; final int score; boolean alternate;
        CrawlTask(String url, int depth, long seq) {
            this.url = url; this.depth = depth; this.seq = seq; this.score = crawlScore(url) - depth * 3;
        }
    }

    public SessionMap crawlSession(String startUrl, int maxPages, List<String> seedLinks) {
        SessionMap sm = new SessionMap();
        Set<String> destinationSeen = new HashSet<>();
        Set<String> canonicalSeen = new HashSet<>();
        Set<String> urlSeen = new HashSet<>();
        // highest score first, then insertion order
        PriorityQueue<CrawlTask> q = new PriorityQueue<>((a, b) ->
                a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.seq, b.seq));
        long sequence = 0; q.add(new CrawlTask(startUrl, 0, sequence++));
        if (seedLinks != null)
            for (String seed : seedLinks)
                if (seed != null && !seed.isEmpty()) q.add(new CrawlTask(seed, 1, sequence++));
        String[] sp = splitUrl(startUrl);
        String host = "http://" + sp[0] + (sp[1].equals("80") ? "" : ":" + sp[1]);
        while (!q.isEmpty() && sm.fetched < maxPages) {
            CrawlTask task = q.poll();
            String url = task.url;
            if (url == null || task.depth > 7 || !urlSeen.add(url.split("#")[0])) continue;
            String canonical = SessionEngine.canonicalPage(url);
            boolean template = url.toLowerCase().contains("nextpage=") || canonical.endsWith("_t");
            // A template page already kept is not fetched again, except as a
            // queued alternate pattern.
            if (template && canonicalSeen.contains(canonical) && !task.alternate) continue;
            // Never fetch URLs that could log out, reboot or reset the device, nor static assets.
            String lower = url.toLowerCase();
            if (lower.contains("logout") || lower.contains("reboot") || lower.contains("restart")
                    || lower.contains("restoredefault") || lower.contains("factory")
                    || lower.endsWith(".css") || lower.endsWith(".png") || lower.endsWith(".jpg")
                    || lower.endsWith(".gif") || lower.endsWith(".ico")) continue;
            Page p;
            try { p = fetchPage(url); sm.fetched++; } catch (Exception e) { sm.failed++; continue; }
            if (p.response.status >= 400) { sm.failed++; continue; }
            String verdict = contentVerdict(p);
            p.verdict = verdict;
            if (template) {
                sm.attempts.add(canonical + "|" + urlPattern(url) + "|" + verdict);
                // No real content: queue the first untried alternate pattern
                // for the same page instead of keeping this one.
                if ("logout-template".equals(verdict) || "empty".equals(verdict)
                        || "login".equals(verdict)) {
                    if (!canonicalSeen.contains(canonical)) {
                        boolean queued = false;
                        for (String alt : alternatePatternUrls(url)) {
                            if (urlSeen.contains(alt)) continue;
                            CrawlTask at = new CrawlTask(alt, task.depth, sequence++);
                            at.alternate = true; q.add(at); queued = true; break;
                        }
                        if (queued) continue;
                    }
                }
                if (!canonicalSeen.add(canonical)) continue;
            }
            sm.pages.add(p);
            // Links that SessionEngine classifies become destinations, one per
            // canonical page and label.
            for (Link link : p.links) {
                String[] semantic = SessionEngine.classify(link.href, link.text);
                if (semantic == null) continue;
                String key = SessionEngine.canonicalPage(link.href) + "|" + semantic[1];
                if (destinationSeen.add(key)) {
                    Link l = new Link(); l.href = link.href; l.text = semantic[1];
                    sm.destinations.add(l);
                }
            }
            // Queue same-host page/script URLs not yet fetched.
            for (String discovered : discoverUrls(p)) {
                if (discovered == null || !discovered.startsWith(host)) continue;
                String dl = discovered.toLowerCase();
                if ((dl.contains(".gch") || dl.contains(".ghtml") || dl.contains(".cgi")
                        || dl.contains(".html") || dl.contains(".asp") || dl.contains(".js")
                        || dl.contains("nextpage="))
                        && !urlSeen.contains(discovered.split("#")[0]))
                    q.add(new CrawlTask(discovered, task.depth + 1, sequence++));
            }
        }
        return sm;
    }

    /** Fetch a page and merge in its frames and script-loaded URLs (up to 14 fetches). */
    public Page fetchEnriched(String url) throws Exception {
        return enrichPage(fetchPage(url), 14);
    }

    /** fetchEnriched(); if the result is neither "real" nor "text", try the
     *  alternate URL patterns in turn and return the first that is. Otherwise
     *  the originally requested page is returned with its verdict. */
    public Page fetchValidated(String url) throws Exception {
        Page p = fetchEnriched(url);
        String v = contentVerdict(p);
        p.verdict = v;
        if ("real".equals(v) || "text".equals(v)) return p;
        for (String alt : alternatePatternUrls(url)) {
            try {
                Page a = fetchEnriched(alt);
                String va = contentVerdict(a);
                a.verdict = va;
                if ("real".equals(va) || "text".equals(va)) return a;
            } catch (Exception ignored) {}
        }
        return p;
    }

    /** Same-host URLs a page loads from its JavaScript ($.get/$.ajax/getJSON,
     *  fetch, XHR GET) or <script src>; at most 14. */
    static List<String> ajaxUrls(String body, String pageUrl) {
        List<String> out = new ArrayList<>();
        if (body == null) return out;
        Set<String> seen = new HashSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?i)(?:\\$\\.(?:get|ajax|getJSON)|fetch|\\.open\\s*\\(\\s*[\"']GET[\"']\\s*,)\\s*\\(?\\s*[\"']([^\"']+)[\"']"
                + "|(?is)<script[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']").matcher(body);
        String[] pu = splitUrl(pageUrl);
        String root = "http://" + pu[0] + (pu[1].equals("80") ? "" : ":" + pu[1]);
        while (m.find() && out.size() < 14) {
            String raw = m.group(1) != null ? m.group(1) : m.group(2);
            if (raw == null) continue;
            String u = Core.decodeHtmlEntities(raw).trim();
            String ul = u.toLowerCase();
            if (u.isEmpty() || ul.contains("logout") || ul.contains("reboot") || ul.contains("restart")
                    || ul.endsWith(".css") || ul.endsWith(".png") || ul.endsWith(".jpg")) continue;
            String abs = resolve(pageUrl, u);
            if (abs.startsWith(root) && seen.add(abs)) out.add(abs);
        }
        return out;
    }

    /** Expand a crawled page: fetch its frames and the URLs its JavaScript
     *  loads (up to depth 4 and maxPages fetches), merging new forms, links and
     *  script values into {@code page}. */
    public Page enrichPage(Page page, int maxPages) {
        if (page == null) return page;
        Set<String> fetched = new HashSet<>();
        fetched.add(page.response.url);
        Deque<String[]> q = new ArrayDeque<>();
        for (String f : page.frames) q.add(new String[]{f, "1"});
        for (String u : ajaxUrls(page.response.body, page.response.url)) q.add(new String[]{u, "1"});
        int pages = 0;
        while (!q.isEmpty() && pages < maxPages) {
            String[] e = q.poll();
            String u = e[0]; int depth = Integer.parseInt(e[1]);
            if (u == null || depth > 4 || !fetched.add(u)) continue;
            String ul = u.toLowerCase();
            if (ul.contains("logout") || ul.contains("reboot") || ul.contains("restart")) continue;
            Page p; try { p = fetchPage(u); } catch (Exception ex) { continue; }
            if (p.response.status >= 400) continue; // don't merge an error page
            pages++;
            if (p.response.body != null && !p.response.body.isEmpty())
                page.extraBodies.add(p.response.body);
            for (Form f : p.forms) {
                StringBuilder sig = new StringBuilder(f.action).append('|');
                for (Field fl : f.fields) sig.append(fl.name).append(',');
                boolean dup = false;
                for (Form g : page.forms) {
                    StringBuilder s2 = new StringBuilder(g.action).append('|');
                    for (Field fl : g.fields) s2.append(fl.name).append(',');
                    if (s2.toString().equals(sig.toString())) { dup = true; break; }
                }
                if (!dup) page.forms.add(f);
            }
            for (Link l : p.links) {
                boolean dup = false;
                for (Link m : page.links) if (m.href.equals(l.href)) { dup = true; break; }
                if (!dup) page.links.add(l);
            }
            for (String f : p.frames) q.add(new String[]{f, String.valueOf(depth + 1)});
            // Also follow the URLs this page's own JavaScript loads.
            for (String du : ajaxUrls(p.response.body, u)) q.add(new String[]{du, String.valueOf(depth + 1)});
            applyScriptValues(p.response.body == null ? "" : p.response.body, page);
        }
        return page;
    }

}
