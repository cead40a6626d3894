/*
 * Serves one connection at a time on a daemon thread that start() creates and close() stops by
 * closing the socket, then waiting up to five seconds for the thread to end. For each connection,
 * serve() reads the request line and headers, splits the query, checks the credentials and passes
 * the path to handle(). handle() sends the request to webCon() and its helpers, which read and
 * change the in-memory maps, and respond() wraps the reply in an XML header. A key write runs
 * w_init, then keep or write for each id, then flush.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A stand-in for the DVC60 server, not the real device. It listens on port 8080 of the given
 * address and answers the HTTP GET requests of protocols.DVCProtocol (dyn/sites.xml, the
 * cgi-bin/web_con.cgi commands and cgi-bin/reboot.cgi) with the XML that class reads. What is
 * written is kept in memory and returned on the next read; nothing is stored on disk.
 *
 * The request line is read and split here by hand; query values are percent-decoded as UTF-8,
 * with '+' read as a space, as a web server reads a form's values.
 *
 * Every request must carry HTTP Basic credentials that match the login and password in force
 * (roip / admin at the start); any other gets 401 with a WWW-Authenticate header. A login and
 * password written in the access settings are read back at once but come into force only with a
 * reboot (cgi-bin/reboot.cgi); the written address is read back too, but the stand-in keeps its own.
 *
 * Start by hand: java standin.DVCServer [address]   (address defaults to 127.0.0.1)
 */
public class DVCServer implements AutoCloseable {

    public static final int PORT = 8080;

    private final String bindAddress;
    private ServerSocket server = null;
    private Thread thread = null;

    private final Map<String, String> general = new LinkedHashMap<>();
    private final Map<String, String> dmr = new LinkedHashMap<>();
    /** Sites by extension, kept in extension order. */
    private final TreeMap<Integer, Map<String, String>> sites = new TreeMap<>();
    /** Privacy keys by id, as hex text. */
    private final TreeMap<Integer, String> keys = new TreeMap<>();
    /** Key ids kept or written since w_init; null outside a key write. */
    private Set<Integer> keysTouched = null;
    /** "login:password" in force until the next reboot. */
    private String access;

    public DVCServer(String bindAddress) {
        this.bindAddress = bindAddress;

        general.put("IP_ADDR", bindAddress);
        general.put("GATEWAY", bindAddress);
        general.put("MASK", "255.0.0.0");
        general.put("HTTP_USERNAME", "roip");
        general.put("HTTP_PASSWORD", "admin");
        general.put("MAC_ADDR", "00:1F:2F:21:00:01");
        general.put("SOFT_VERSION", "2.4");
        access = general.get("HTTP_USERNAME") + ":" + general.get("HTTP_PASSWORD");

        dmr.put("CH0_DMR_TIMESLOT", "0");
        dmr.put("CH0_DMR_ZONE_ID", "0");
        dmr.put("CH0_DMR_PRIVACY_MODE", "0");
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bindAddress, PORT));
        final ServerSocket ss = server;
        thread = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    s.setSoTimeout(5000);
                    serve(s);
                } catch (IOException e) {
                    if (!ss.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "DVCServer " + bindAddress + ":" + PORT);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        Thread t;
        synchronized (this) {
            t = thread;
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (t != null) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String addr = args.length > 0 ? args[0] : "127.0.0.1";
        DVCServer srv = new DVCServer(addr);
        srv.start();
        System.out.println("DVC60 stand-in listening on " + addr + ":" + PORT);
        srv.thread.join();
    }

    /* ------------------------------------------------------------------ HTTP */

    private void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        // Bytes are kept one to one (ISO-8859-1) until the values are percent-decoded, so raw
        // UTF-8 in the request line survives.
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String line;
        String credentials = null;
        do {
            line = readLine(in);
            if (line != null && line.regionMatches(true, 0, "Authorization: Basic ", 0, 21)) {
                credentials = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
            }
        } while (line != null && !line.isEmpty());

        int first = requestLine.indexOf(' ');
        int last = requestLine.lastIndexOf(' ');
        OutputStream out = s.getOutputStream();
        if (first < 0 || last <= first) {
            respond(out, 400, "<RESULT>BAD REQUEST</RESULT>");
            return;
        }
        String method = requestLine.substring(0, first);
        String target = requestLine.substring(first + 1, last);
        if (!"GET".equals(method)) {
            respond(out, 405, "<RESULT>METHOD NOT ALLOWED</RESULT>");
            return;
        }

        String path = target;
        Map<String, String> q = new LinkedHashMap<>();
        int qm = target.indexOf('?');
        if (qm >= 0) {
            path = target.substring(0, qm);
            for (String p : target.substring(qm + 1).split("&")) {
                if (p.isEmpty()) {
                    continue;
                }
                int eq = p.indexOf('=');
                if (eq < 0) {
                    q.put(decode(p), "");
                } else {
                    q.put(decode(p.substring(0, eq)), decode(p.substring(eq + 1)));
                }
            }
        }
        System.out.println("DVCServer: " + decode(target).replaceAll("(HttpPassword|key_v)=[^&]*", "$1=***"));
        if (!access.equals(credentials)) {
            respond(out, 401, "<RESULT>UNAUTHORIZED</RESULT>");
            return;
        }

        String body;
        try {
            body = handle(path, q);
        } catch (NumberFormatException e) {
            body = null;
        }
        if (body == null) {
            respond(out, 404, "<RESULT>NOT FOUND</RESULT>");
        } else {
            respond(out, 200, body);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** Percent-decodes a one-byte-per-char string, '+' as a space, and reads the bytes as UTF-8. */
    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                b.write(' ');
            } else {
                b.write((byte) c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static void respond(OutputStream out, int code, String xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : code == 401 ? "Unauthorized" : "Error";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + (code == 401 ? "WWW-Authenticate: Basic realm=\"DVC60\"\r\n" : "")
                + "Content-Type: text/xml; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /* -------------------------------------------------------------- commands */

    /** Returns the reply body, or null for an unknown request. */
    private String handle(String path, Map<String, String> q) {
        switch (path) {
            case "/dyn/sites.xml":
                return sitesXml();
            case "/cgi-bin/reboot.cgi":
                if (!"reboot".equals(q.get("cmd"))) {
                    return null;
                }
                System.out.println("DVCServer: reboot");
                access = general.get("HTTP_USERNAME") + ":" + general.get("HTTP_PASSWORD");
                return ok();
            case "/cgi-bin/web_con.cgi":
                return webCon(q);
            default:
                return null;
        }
    }

    private String webCon(Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        switch (cmd) {
            case "general_settings":
                if (q.containsKey("ipAddr")) {
                    general.put("IP_ADDR", q.get("ipAddr"));
                    put(general, "MASK", q, "mask");
                    put(general, "GATEWAY", q, "gateIpAddr");
                    put(general, "MAC_ADDR", q, "macAddr");
                    put(general, "HTTP_USERNAME", q, "HttpUsername");
                    put(general, "HTTP_PASSWORD", q, "HttpPassword");
                    return ok();
                }
                return element("GENERAL", general);
            case "dmr_settings":
                if (q.containsKey("ch0_dmr_timeslot")) {
                    dmr.put("CH0_DMR_TIMESLOT", q.get("ch0_dmr_timeslot"));
                    put(dmr, "CH0_DMR_ZONE_ID", q, "ch0_dmr_zone_id");
                    put(dmr, "CH0_DMR_PRIVACY_MODE", q, "ch0_dmr_privacy_mode");
                    return ok();
                }
                return element("DMR", dmr);
            case "sites":
                return sitesCmd(q);
            case "advanced_site_settings":
                return advanced(q);
            case "enc_keys":
                return encKeys(q);
            default:
                return null;
        }
    }

    private String sitesCmd(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "del_all":
                sites.clear();
                return ok();
            case "add_site": {
                Map<String, String> s = new LinkedHashMap<>();
                s.put("NAME", q.getOrDefault("name", ""));
                s.put("ADDR", q.getOrDefault("remoteSocket", ""));
                s.put("SITE_LOCAL_PORT", q.getOrDefault("localPort", "auto"));
                s.put("SITE_ULAW_VOCODER", "0");
                s.put("SITE_SRC_ID", "0");
                s.put("SITE_GRP_ID", "0");
                sites.put(Integer.valueOf(q.get("extension")), s);
                return ok();
            }
            default:
                return null;
        }
    }

    private String advanced(Map<String, String> q) {
        Integer ext = Integer.valueOf(q.get("extension"));
        Map<String, String> s = sites.get(ext);
        if (!q.containsKey("name")) {
            if (s == null) {
                return null;
            }
            Map<String, String> r = new LinkedHashMap<>();
            r.put("SITE_NAME", s.get("NAME"));
            r.put("SITE_CLI_SOCKET", s.get("ADDR"));
            r.put("SITE_LOCAL_PORT", s.get("SITE_LOCAL_PORT"));
            r.put("SITE_ULAW_VOCODER", s.get("SITE_ULAW_VOCODER"));
            r.put("SITE_SRC_ID", s.get("SITE_SRC_ID"));
            r.put("SITE_GRP_ID", s.get("SITE_GRP_ID"));
            return element("SITE", r);
        }
        if (s == null) {
            s = new LinkedHashMap<>();
            sites.put(ext, s);
        }
        s.put("NAME", q.get("name"));
        put(s, "ADDR", q, "cli_socket");
        put(s, "SITE_LOCAL_PORT", q, "lport");
        put(s, "SITE_ULAW_VOCODER", q, "ulaw_vocoder");
        put(s, "SITE_SRC_ID", q, "src_id");
        put(s, "SITE_GRP_ID", q, "grp_id");
        return ok();
    }

    private String encKeys(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "read": {
                StringBuilder sb = new StringBuilder("<KEYS>");
                for (Map.Entry<Integer, String> e : keys.entrySet()) {
                    sb.append("<KEY><ID>").append(e.getKey()).append("</ID><VAL>")
                            .append(escape(e.getValue())).append("</VAL></KEY>");
                }
                return sb.append("</KEYS>").toString();
            }
            case "w_init":
                keysTouched = new HashSet<>();
                return ok();
            case "keep": {
                Integer id = Integer.valueOf(q.get("id"));
                if (keysTouched != null) {
                    keysTouched.add(id);
                }
                return ok();
            }
            case "write": {
                Integer id = Integer.valueOf(q.get("id"));
                keys.put(id, q.getOrDefault("key_v", ""));
                if (keysTouched != null) {
                    keysTouched.add(id);
                }
                return ok();
            }
            case "removeall":
                keys.clear();
                return ok();
            case "flush":
                // Keys neither kept nor written since w_init are dropped.
                if (keysTouched != null) {
                    keys.keySet().retainAll(keysTouched);
                    keysTouched = null;
                }
                return ok();
            default:
                return null;
        }
    }

    private String sitesXml() {
        StringBuilder sb = new StringBuilder("<SITES>");
        for (Map.Entry<Integer, Map<String, String>> e : sites.entrySet()) {
            sb.append("<RoIP><EXTENSION>").append(e.getKey()).append("</EXTENSION>")
                    .append("<NAME>").append(escape(e.getValue().get("NAME"))).append("</NAME>")
                    .append("<ADDR>").append(escape(e.getValue().get("ADDR"))).append("</ADDR></RoIP>");
        }
        return sb.append("</SITES>").toString();
    }

    private static void put(Map<String, String> m, String key, Map<String, String> q, String param) {
        if (q.containsKey(param)) {
            m.put(key, q.get(param));
        }
    }

    private static String ok() {
        return "<RESULT>OK</RESULT>";
    }

    private static String element(String root, Map<String, String> values) {
        StringBuilder sb = new StringBuilder("<").append(root).append(">");
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append("<").append(e.getKey()).append(">").append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append(">");
        }
        return sb.append("</").append(root).append(">").toString();
    }

    private static String escape(String v) {
        if (v == null) {
            return "";
        }
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
