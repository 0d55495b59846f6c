/*
 * Gathers facts about the current network and runs network probes. readWifi fills a WifiState from
 * WifiManager connection, DHCP and scan data, then falls back to ConnectivityManager routes.
 * startScan only requests fresh scan data, which a later readWifi picks up. scanAdmin and
 * scanDevices submit one task per probe to fixed thread pools, collect hits in a lock-guarded
 * list, wait for every task and then sort. tcpOpen is the connect probe shared by discovery and
 * ping. Progress and listener callbacks run on pool threads.
 */
package com.pelterix.routeradar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// Real-device network work: current Wi-Fi facts, a worker-pool scan for the router admin page, a
// streamed device discovery sweep and a TCP connect ping. All socket work is plain java.net.
// Callers run this off the main thread.
public final class Net {
    private Net() {}

    // Everything the app knows about the network it is on right now. Fields Android does not
    // expose stay empty.
    public static final class WifiState {
        public boolean connected;
        public String ssid = "";
        public String bssid = "";
        public int rssi;
        public int frequency;       // MHz
        public int channel;
        public int linkSpeedMbps;
        public String phoneIp = "";
        public String gateway = "";
        public String dns1 = "";
        public String dns2 = "";
        /**
         * Keeps this fixed default label unless a scan result with the connected BSSID supplies
         * the security kind.
         */
        public String security = "غير معروف";
        public int neighborCount;   // visible APs from the last scan (0 if scanning unavailable)
        /**
         * Holds only 2.4 GHz neighbors (frequency under 3000 MHz with a known channel), one entry
         * per scan result, so a channel can appear more than once.
         */
        public final List<Integer> neighborChannels24 = new ArrayList<Integer>();
        public boolean wpsVisible;
    }

    // Reads current Wi-Fi state; falls back to the active network's routes when DHCP gives no gateway.
    // Failures leave the affected fields empty instead of throwing.
    public static WifiState readWifi(Context context) {
        WifiState state = new WifiState();
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                // A network id of -1 means no configured network is connected, so every connection
                // field keeps its default.
                if (info != null && info.getNetworkId() != -1) {
                    state.connected = true;
                    String ssid = info.getSSID();
                    // getSSID wraps names in double quotes; they are stripped, and the "<unknown
                    // ssid>" placeholder becomes empty so the scan results below can fill it in.
                    if (ssid != null) state.ssid = ssid.replace("\"", "");
                    if ("<unknown ssid>".equals(state.ssid)) state.ssid = "";
                    state.bssid = info.getBSSID() != null ? info.getBSSID() : "";
                    state.rssi = info.getRssi();
                    state.frequency = info.getFrequency();
                    state.channel = Core.channelFromFreq(state.frequency);
                    state.linkSpeedMbps = info.getLinkSpeed();
                    int ip = info.getIpAddress();
                    if (ip != 0) state.phoneIp = Core.intToIp(ip);
                }
                DhcpInfo dhcp = wifi.getDhcpInfo();
                if (dhcp != null) {
                    if (dhcp.gateway != 0) state.gateway = Core.intToIp(dhcp.gateway);
                    if (dhcp.dns1 != 0) state.dns1 = Core.intToIp(dhcp.dns1);
                    if (dhcp.dns2 != 0) state.dns2 = Core.intToIp(dhcp.dns2);
                    // The DHCP address is only a fallback for when the connection info gave 0.
                    if (state.phoneIp.isEmpty() && dhcp.ipAddress != 0) state.phoneIp = Core.intToIp(dhcp.ipAddress);
                }
                // Scan results give nearby APs: channels for congestion and security for the connected one.
                try {
                    List<android.net.wifi.ScanResult> results = wifi.getScanResults();
                    if (results != null) {
                        state.neighborCount = results.size();
                        for (android.net.wifi.ScanResult r : results) {
                            int ch = Core.channelFromFreq(r.frequency);
                            if (r.frequency < 3000 && ch > 0) state.neighborChannels24.add(ch);
                            // BSSIDs are compared ignoring case; only the matching result sets
                            // security, WPS visibility and a missing SSID.
                            if (state.bssid != null && state.bssid.equalsIgnoreCase(r.BSSID)) {
                                state.security = Core.securityKind(r.capabilities);
                                state.wpsVisible = Core.hasWps(r.capabilities);
                                if (state.ssid.isEmpty()) state.ssid = r.SSID;
                            }
                        }
                    }
                } catch (SecurityException ignored) {} // neighbor details unavailable
            }
        } catch (Exception ignored) {}
        // The route lookup runs only when DHCP gave no gateway, so dns1 from LinkProperties is
        // also filled only in that case.
        if (state.gateway.isEmpty()) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.Network net = cm == null ? null : cm.getActiveNetwork();
                LinkProperties lp = net == null ? null : cm.getLinkProperties(net);
                if (lp != null) {
                    // The first default route that has a gateway wins.
                    for (android.net.RouteInfo route : lp.getRoutes()) {
                        if (route.isDefaultRoute() && route.getGateway() != null) {
                            state.gateway = route.getGateway().getHostAddress();
                            break;
                        }
                    }
                    if (state.dns1.isEmpty() && !lp.getDnsServers().isEmpty())
                        state.dns1 = lp.getDnsServers().get(0).getHostAddress();
                }
            } catch (Exception ignored) {}
        }
        return state;
    }

    // Fire-and-forget active scan; results come via a later readWifi call (getScanResults).
    public static boolean startScan(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wifi != null && wifi.startScan();
        } catch (Exception e) {
            return false;
        }
    }

    // Progress callback for the long loops below: done hits total -> 100%.
    public interface Progress { void onProgress(int done, int total, String label); }

    /**
     * status, server, title and body keep their defaults unless the port is 80 or 8080 and the
     * HTTP request succeeds.
     */
    public static final class AdminHit {
        public String ip;
        public int port;
        public boolean open;
        public int status;      // HTTP status when it answered an HTTP probe
        public String server = "";
        public String title = "";
        public String body = "";
        public String url() { return "http://" + ip + (port == 80 ? "" : ":" + port) + "/"; }
        public String label() { return ip + ":" + port; }
    }

    // Probes every host on the admin web ports in parallel; open ports 80/8080 are fingerprinted with a
    // LegacyHttp GET. Returns only open host/port pairs, sorted by ip then port.
    public static List<AdminHit> scanAdmin(final List<String> hosts, final AtomicBoolean cancel,
                                           final Progress progress) {
        final List<AdminHit> found = new ArrayList<AdminHit>();
        // total counts host-port pairs. Each task counts itself as done even when cancelled, so
        // progress still reaches total.
        final int total = hosts.size() * Core.ADMIN_PORTS.length;
        final AtomicInteger done = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(12);
        List<java.util.concurrent.Future<?>> futures = new ArrayList<java.util.concurrent.Future<?>>();
        final Object lock = new Object();
        for (final String ip : hosts) {
            for (final int port : Core.ADMIN_PORTS) {
                futures.add(pool.submit(new Runnable() { public void run() {
                    if (!cancel.get()) {
                        AdminHit hit = probeAdmin(ip, port);
                        // found is shared by all pool threads, so every addition goes through
                        // lock.
                        if (hit != null) synchronized (lock) { found.add(hit); }
                    }
                    int d = done.incrementAndGet();
                    // This runs on pool threads, possibly several at once, so any UI update inside
                    // it needs to be posted to the main thread.
                    if (progress != null) progress.onProgress(d, total, ip + ":" + port);
                }}));
            }
        }
        // Waiting on every future before shutdownNow ensures each submitted probe has finished or
        // been skipped through cancel before sorting; task exceptions are swallowed.
        for (java.util.concurrent.Future<?> f : futures) { try { f.get(); } catch (Exception ignored) {} }
        pool.shutdownNow();
        Collections.sort(found, new java.util.Comparator<AdminHit>() {
            public int compare(AdminHit a, AdminHit b) {
                return a.ip.equals(b.ip) ? a.port - b.port : a.ip.compareTo(b.ip);
            }
        });
        return found;
    }

    private static AdminHit probeAdmin(String ip, int port) {
        Socket socket = new Socket();
        AdminHit hit;
        try {
            // A connect that fails or takes longer than 700 ms throws IOException, and the pair is
            // dropped by returning null.
            socket.connect(new InetSocketAddress(ip, port), 700);
            hit = new AdminHit();
            hit.ip = ip;
            hit.port = port;
            hit.open = true;
            // Only 80 and 8080 get the HTTP GET; any other port is reported as open with no
            // fingerprint.
            if (port == 80 || port == 8080) {
                try {
                    LegacyHttp http = new LegacyHttp();
                    http.timeoutMs = 1500;
                    LegacyHttp.Response response = http.get(hit.url());
                    hit.status = response.status;
                    hit.server = response.server;
                    hit.title = response.title;
                    // The body is cut to its first 3000 characters to bound what each hit keeps.
                    hit.body = response.body == null ? "" : response.body.substring(
                            0, Math.min(3000, response.body.length()));
                } catch (Exception ignored) {} // open port, no http - still reported to the list
            }
        } catch (IOException closed) {
            return null;
        } finally {
            // The connect socket is closed on every path; the HTTP GET above goes through
            // LegacyHttp separately.
            try { socket.close(); } catch (Exception ignored) {}
        }
        return hit;
    }

    public static final class DeviceHit {
        public String ip;
        public String name = "";
        public long ms;
        public boolean responded = true;
    }

    // Discovery listener: each responding host streams out in completion order instead of sorted order.
    public interface DeviceListener { void onDevice(DeviceHit hit); }

    // Checks reachability of every host with a worker pool and resolves names of the ones that answer;
    // waits for all probes and returns the hits sorted by ip.
    public static List<DeviceHit> scanDevices(final List<String> inputHosts, final AtomicBoolean cancel,
                                               final Progress progress,
                                               final DeviceListener listener) {
        // De-duplicate so a host present twice in the input is probed and reported only once.
        final List<String> hosts = new ArrayList<String>(new java.util.LinkedHashSet<String>(inputHosts));
        final List<DeviceHit> found = new ArrayList<DeviceHit>();
        final AtomicInteger done = new AtomicInteger();
        // Each task handles one host, so at most 48 hosts are probed at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(48);
        List<java.util.concurrent.Future<?>> futures = new ArrayList<java.util.concurrent.Future<?>>();
        final Object lock = new Object();
        for (final String ip : hosts) {
            futures.add(pool.submit(new Runnable() { public void run() {
                if (!cancel.get()) {
                    long started = System.currentTimeMillis();
                    boolean responded = false;
                    try {
                        // isReachable gets 250 ms; any exception, such as an unresolvable name,
                        // counts as no response.
                        responded = InetAddress.getByName(ip).isReachable(250);
                    } catch (Exception ignored) {}
                    // Fall back to TCP connects on common ports when the reachability check fails.
                    if (!responded) {
                        // The || chain stops at the first port that accepts, so a host with port
                        // 80 open costs one connect, while a silent host costs about
                        // 250+200+200+150+150 = 950 ms.
                        responded = tcpOpen(ip, 80, 200)
                                || tcpOpen(ip, 443, 200)
                                || tcpOpen(ip, 22, 150)
                                || tcpOpen(ip, 53, 150);
                    }
                    if (responded) {
                        DeviceHit hit = new DeviceHit();
                        hit.ip = ip;
                        // ms covers the reachability check and any fallback connects, and it is at
                        // least 1.
                        hit.ms = Math.max(1, System.currentTimeMillis() - started);
                        try {
                            String resolved = InetAddress.getByName(ip).getCanonicalHostName();
                            // A name is kept only when the reverse lookup returns something other
                            // than the IP text itself.
                            if (resolved != null && !resolved.equals(ip)) hit.name = resolved;
                        } catch (Exception ignored) {}
                        synchronized (lock) { found.add(hit); }
                        // The listener runs on the pool thread right after the hit is stored.
                        if (listener != null) listener.onDevice(hit);
                    }
                }
                int d = done.incrementAndGet();
                // Progress is throttled to every eighth completion plus the last, so 254 hosts
                // report at 8, 16 ... 248 and then at 254.
                if (progress != null && (d % 8 == 0 || d == hosts.size()))
                    progress.onProgress(d, hosts.size(), ip);
            }}));
        }
        for (java.util.concurrent.Future<?> f : futures) { try { f.get(); } catch (Exception ignored) {} }
        pool.shutdownNow();
        Collections.sort(found, new java.util.Comparator<DeviceHit>() {
            public int compare(DeviceHit a, DeviceHit b) { return a.ip.compareTo(b.ip); }
        });
        return found;
    }

    // Convenience overload for callers that don't stream progressively.
    public static List<DeviceHit> scanDevices(String gateway, final AtomicBoolean cancel, final Progress progress) {
        // Hosts come from Core.subnetHosts for the gateway, and no listener is passed, so results
        // arrive only in the returned list.
        return scanDevices(Core.subnetHosts(gateway), cancel, progress, null);
    }

    // One TCP connect probe: true if the port accepted a connection within the timeout.
    public static boolean tcpOpen(String host, int port, int timeoutMs) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException e) {
            // Refused, unreachable and timed-out connects all map to false.
            return false;
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    public static final class PingResult {
        public int sent;
        public int received;
        /**
         * -1 marks that no probe has succeeded.
         */
        public long minMs = -1;
        public long avgMs = -1;
        public long maxMs = -1;
        /**
         * The percentage is rounded down: 3 of 4 received gives 25, 2 of 3 gives 33, and sent 0
         * reports 100.
         */
        public int lossPercent() { return sent == 0 ? 100 : (sent - received) * 100 / sent; }
    }

    // Sends `count` probes to host:port (TCP connect RTT) or a reachability check when port<=0.
    public static PingResult ping(String host, int port, int count) {
        PingResult result = new PingResult();
        long totalMs = 0;
        // Probes run one after another, so a run where every probe is lost takes roughly count
        // times 1200 ms; a count of 0 or less leaves sent at 0.
        for (int i = 0; i < count; i++) {
            result.sent++;
            long started = System.currentTimeMillis();
            boolean ok;
            if (port > 0) {
                ok = tcpOpen(host, port, 1200);
            } else {
                // Unknown-host failures count as lost probes.
                ok = false;
                try {
                    ok = InetAddress.getByName(host).isReachable(1200);
                } catch (Exception ignored) {}
            }
            if (ok) {
                long ms = Math.max(1, System.currentTimeMillis() - started);
                result.received++;
                totalMs += ms;
                // minMs starts at -1, so the first success sets it directly; maxMs can use
                // Math.max because every measured ms is at least 1.
                result.minMs = result.minMs < 0 ? ms : Math.min(result.minMs, ms);
                result.maxMs = Math.max(result.maxMs, ms);
            }
        }
        // The average uses only successful probes with integer division, so 10, 11 and 12 ms give
        // 11; with no successes it stays -1.
        if (result.received > 0) result.avgMs = totalMs / result.received;
        return result;
    }
}
