/*
 * Router stand-in: a small HTTP server on 127.0.0.1 that plays the router model that
 * Adapters.ZteZxhnH108nAdapter targets, built only from what LegacyHttp, Adapters and Core read.
 * Login at "/", settings pages at getpage.gch?pid=1002&nextpage=<page>, values kept in memory,
 * a reboot on manager_dev_conf_t.gch recorded and all sessions ended. One response per connection.
 * The settings' auth: form (the login page, the default), basic or digest (RFC 2617, qop=auth, MD5):
 * then every request needs the Authorization header, answered with 401 and the challenge otherwise.
 */
package com.pelterix.routeradar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RouterStandIn {
    private static final String TITLE = "ZTE ZXHN H108N";
    /** page -> {title, then field specs "name|label|type|default|option=Label,option=Label"}. */
    private static final String[][] PAGES = {
        {"net_wlan_t.gch", "Wireless LAN", "Frm_ESSID|SSID|text|RadarNet|", "Frm_Channel|Channel|select|1|0=Auto,1=1,2=2,3=3,4=4,5=5,6=6,7=7,8=8,9=9,10=10,11=11,12=12,13=13"},
        {"net_wlan_security_t.gch", "WLAN Security", "Frm_Authentication|Authentication|select|WPA-PSK-TKIP|OPEN=Open,WPA-PSK-TKIP=WPA TKIP,WPA2-PSK-AES=WPA2 AES", "Frm_KeyPassphrase|Passphrase|password|radar-wifi|"},
        {"net_wlan_wps_t.gch", "WPS", "Frm_WPSEnable|WPS|select|1|1=Enable,0=Disable"},
        {"app_dns_t.gch", "DNS", "Frm_DNSMode|DNS mode|select|manual|auto=Automatic from ISP,manual=Manual", "Frm_DNS1|Primary|text|8.8.8.8|"},
        {"net_dhcp_t.gch", "DHCP Server", "Frm_DHCPEnable|DHCP server|select|0|1=On,0=Off", "Frm_MinAddress|Start address|text|192.168.1.2|"},
        {"app_acl_t.gch", "Access Control", "Frm_TelnetEnable|Telnet|select|1|1=Enable,0=Disable", "Frm_RemoteEnable|Remote management|select|1|1=Enable,0=Disable"},
        {"manager_account_t.gch", "Account Management", "Frm_Username|User name|text|admin|", "Frm_Password|New password|password||"},
        {"status_dev_info_t.gch", "Device Information", "Frm_ModelName|Model|text|ZXHN H108N|", "Frm_DslRate|DSL rate|text|8192 kbps|"},
        {"manager_dev_conf_t.gch", "Device Management", "Frm_DeviceName|Device name|text|home-router|"},
    };

    private final Properties login = new Properties();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    public volatile int reboots;
    public volatile String token = "";

    public RouterStandIn(String settingsFile) throws Exception {
        try (InputStream in = new FileInputStream(settingsFile)) { login.load(in); }
        for (String[] page : PAGES)
            for (int i = 2; i < page.length; i++) { String[] f = page[i].split("\\|", -1); values.put(f[0], f[3]); }
    }

    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    public String value(String field) { return values.get(field); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            Map<String, String> form = "POST".equals(ex.getRequestMethod())
                    ? parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new LinkedHashMap<>();
            String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            String auth = login.getProperty("auth", "form");
            boolean formLogin = auth.equals("form"), session = !formLogin;
            if (!formLogin && !authorised(ex, auth)) {
                String nonce = Long.toHexString(random.nextLong());
                nonces.add(nonce);
                ex.getResponseHeaders().add("WWW-Authenticate", auth.equals("basic") ? "Basic realm=\"" + TITLE + "\""
                        : "Digest realm=\"" + TITLE + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\"");
                send(ex, 401, "<html><body>401 Unauthorized</body></html>");
                return;
            }
            for (String c : cookies.split(";\\s*")) if (c.startsWith("SID=") && sessions.contains(c.substring(4))) session = true;
            if (formLogin && path.equals("/") && "login".equals(form.get("action"))) {
                if (!cookies.contains("_TESTCOOKIESUPPORT=1")) { send(ex, 200, loginPage("Error: cookies are off")); return; }
                if (login.getProperty("user").equals(form.get("Frm_Username"))
                        && login.getProperty("password").equals(form.get("Frm_Password"))) {
                    String sid = Long.toHexString(random.nextLong());
                    sessions.add(sid);
                    token = String.valueOf(100000000 + random.nextInt(900000000));
                    ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; path=/");
                    ex.getResponseHeaders().add("Location", "/start.ghtml");
                    send(ex, 302, "");
                } else send(ex, 200, loginPage("Error: wrong user name or password"));
                return;
            }
            String page = q.get("nextpage");
            if (!session || formLogin && path.equals("/")) { send(ex, 200, loginPage("")); return; }
            if (path.equals("/start.ghtml") || path.equals("/")) { send(ex, 200, mainPage()); return; }
            String[] spec = null;
            for (String[] p : PAGES) if (p[0].equals(page)) spec = p;
            if (spec == null || !(path.equals("/getpage.gch") || path.equals("/template.gch"))) { send(ex, 404, "<html><body>Not found</body></html>"); return; }
            if (!form.isEmpty()) {
                if (page.equals("manager_dev_conf_t.gch") && "devrestart".equals(form.get("IF_ACTION"))) {
                    reboots++;
                    sessions.clear();
                    System.out.println("router stand-in: reboot requested (" + reboots + ")");
                    send(ex, 200, "<html><body>Rebooting</body></html>");
                    return;
                }
                for (int i = 2; i < spec.length; i++) {
                    String name = spec[i].split("\\|")[0];
                    if (form.containsKey(name)) values.put(name, form.get(name));
                }
            }
            send(ex, 200, settingsPage(spec));
        } catch (Exception e) {
            send(ex, 500, "<html><body>" + e + "</body></html>");
        }
    }

    /** Whether the Authorization header carries the settings' user and password, for digest through a nonce sent here. */
    private boolean authorised(HttpExchange ex, String auth) throws Exception {
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String user = login.getProperty("user"), password = login.getProperty("password");
        if (auth.equals("basic"))
            return header.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (!header.startsWith("Digest ")) return false;
        Map<String, String> d = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(header);
        while (m.find()) d.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String ha1 = md5(user + ":" + TITLE + ":" + password), ha2 = md5(ex.getRequestMethod() + ":" + d.get("uri"));
        return user.equals(d.get("username")) && TITLE.equals(d.get("realm")) && "auth".equals(d.get("qop"))
                && ex.getRequestURI().toString().equals(d.get("uri"))
                && md5(ha1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":auth:" + ha2).equals(d.get("response"))
                && nonces.remove(d.get("nonce"));
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); }

    private String loginPage(String error) {
        return "<html><head><title>" + TITLE + "</title></head><body><h1>" + TITLE + " Login</h1>"
                + (error.isEmpty() ? "" : "<p>" + error + "</p>")
                + "<form name=\"fLogin\" method=\"post\" action=\"/\"><table>"
                + "<tr><td>Username</td><td><input type=\"text\" name=\"Frm_Username\"></td></tr>"
                + "<tr><td>Password</td><td><input type=\"password\" name=\"Frm_Password\"></td></tr></table>"
                + "<input type=\"hidden\" name=\"Frm_Logintoken\" value=\"" + (1 + random.nextInt(9)) + "\">"
                + "<input type=\"submit\" value=\"Login\"></form></body></html>";
    }

    private String mainPage() {
        StringBuilder sb = new StringBuilder("<html><head><title>" + TITLE + "</title></head><body><ul>");
        for (String[] p : PAGES)
            sb.append("<li><a href=\"getpage.gch?pid=1002&nextpage=").append(p[0]).append("\">").append(p[1]).append("</a></li>");
        return sb.append("</ul></body></html>").toString();
    }

    private String settingsPage(String[] spec) {
        StringBuilder sb = new StringBuilder("<html><head><title>" + spec[1] + "</title><script>var _SESSION_TOKEN = \"")
                .append(token).append("\";</script></head><body><form method=\"post\" action=\"getpage.gch?pid=1002&nextpage=")
                .append(spec[0]).append("\"><table>");
        for (int i = 2; i < spec.length; i++) {
            String[] f = spec[i].split("\\|", -1);
            String v = values.get(f[0]);
            sb.append("<tr><td>").append(f[1]).append("</td><td>");
            if (f[2].equals("select")) {
                sb.append("<select name=\"").append(f[0]).append("\">");
                for (String o : f[4].split(",")) {
                    String[] ol = o.split("=", 2);
                    sb.append("<option value=\"").append(esc(ol[0])).append('"').append(ol[0].equals(v) ? " selected" : "")
                            .append('>').append(esc(ol[1])).append("</option>");
                }
                sb.append("</select>");
            } else {
                sb.append("<input type=\"").append(f[2]).append("\" name=\"").append(f[0]).append("\" value=\"")
                        .append(f[2].equals("password") ? "" : esc(v)).append("\">");
            }
            sb.append("</td></tr>");
        }
        return sb.append("</table><input type=\"hidden\" name=\"_SESSION_TOKEN\" value=\"\"><input type=\"submit\" value=\"Apply\">")
                .append("</form></body></html>").toString();
    }

    private static void send(HttpExchange ex, int status, String html) throws java.io.IOException {
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Server", "Mini Web Server 1.0 ZTE corp 2005.");
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.getResponseHeaders().add("Connection", "close");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("router.port", 8080);
        RouterStandIn r = new RouterStandIn(System.getProperty("router.settings", "stubs/router/router.properties"));
        System.out.println("router stand-in on http://127.0.0.1:" + r.start(port) + "/");
    }
}
