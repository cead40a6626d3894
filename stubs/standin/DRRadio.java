package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a DR radio (DR25 / DR50, DMR or P25 licence) on its command port: a plain fake
 * device for trying the program without the hardware, not the real thing.
 *
 * It listens on port 8080 of the given address, greets, asks for login and password (the ones
 * kept in its access settings, admin / admin at first), then answers the command lines the
 * program sends: version, lic serial, lic status, channels, roip, gensets, dmr, conf save,
 * reboot and utils update. Whatever is written is kept and given back by the dumps. On
 * "utils update=ADDRESS" it fetches /drc.roip over HTTP from port 8081 of that address and keeps
 * the bytes it received.
 *
 * Start by hand: {@code DRRadio [address] [DMR|APCO]} (default 127.0.0.1 DMR).
 */
public class DRRadio {

    public static final int PORT = 8080;
    public static final int UPDATE_PORT = 8081;
    public static final int CHANNELS = 8;
    public static final int ROIP_NODES = 10;
    public static final int WDT_NODES = 5;

    private static final String[] CHANNEL_FIELDS =
        {"CH", "MODE", "RXF", "TXF", "PW", "RPL", "TPL", "RCC", "TCC", "RNAC", "TNAC", "NW", "ON", "RPTR"};

    private final String bindAddress;
    private final boolean apco;

    private ServerSocket server;
    private Thread acceptThread;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean running;

    // The radio's state: every value as the radio prints it in its dumps.
    private final List<Map<String, String>> channels = new ArrayList<>();
    private final List<Map<String, String>> roips = new ArrayList<>();
    private final Map<String, String> gensets = new LinkedHashMap<>();
    private final Map<String, String> dmr = new LinkedHashMap<>();
    private final List<int[]> wdtNodes = new ArrayList<>();
    private String wdtTimeout = "600";
    private String workChannel = "0";
    private String lastWriteTime = "-";
    private final String serial;
    private int reboots = 0;
    private byte[] updateImage = null;
    private String updateError = null;

    public DRRadio(String bindAddress, String licence) {
        this.bindAddress = bindAddress;
        this.apco = "APCO".equalsIgnoreCase(licence);
        this.serial = apco ? "00000225" : "00000042";
        for (int i = 0; i < CHANNELS; i++) {
            Map<String, String> ch = new LinkedHashMap<>();
            ch.put("CH", Integer.toString(i));
            ch.put("MODE", "0");
            ch.put("RXF", Integer.toString(440000000 + i * 25000));
            ch.put("TXF", Integer.toString(450000000 + i * 25000));
            ch.put("PW", "1");
            ch.put("RPL", "0");
            ch.put("TPL", "0");
            ch.put("RCC", "2");
            ch.put("TCC", "2");
            ch.put("RNAC", "293");
            ch.put("TNAC", "293");
            ch.put("NW", "1");
            ch.put("ON", "1");
            ch.put("RPTR", "1");
            channels.add(ch);
        }
        for (int i = 0; i < ROIP_NODES; i++) {
            Map<String, String> node = new LinkedHashMap<>();
            node.put("ADDR", "0.0.0.0");
            node.put("PORT", "1221");
            node.put("MODE", "0");
            roips.add(node);
        }
        gensets.put("ADDR", "10.100.100.100");
        gensets.put("GW", "10.100.100.1");
        gensets.put("MASK", "255.255.255.0");
        gensets.put("DHCP", "0");
        gensets.put("LOGIN", "admin");
        gensets.put("PWD", "admin");
        gensets.put("DEVICE_NAME", "DR50");
        gensets.put("DIAG_SERVER_ADDR", "0.0.0.0");
        gensets.put("DIAG_SERVER_PORT", "1221");
        gensets.put("VOIP_RETR", "0");
        gensets.put("SQL", "5");
        dmr.put("TS1_ZONE_ID", "0");
        dmr.put("TS2_ZONE_ID", "0");
        dmr.put("ROAM_BEAC_TMT", "0");
        dmr.put("ROAM_BEAC_DUR", "0");
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bindAddress, PORT));
        running = true;
        acceptThread = new Thread(this::acceptLoop, "DRRadio-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void close() {
        running = false;
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            clients.clear();
        }
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** How many times the radio was told to reboot. */
    public synchronized int getReboots() {
        return reboots;
    }

    /** The firmware image fetched on the last "utils update", or null while none arrived. */
    public synchronized byte[] getUpdateImage() {
        return updateImage;
    }

    /** Why the last firmware fetch failed, or null. */
    public synchronized String getUpdateError() {
        return updateError;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> session(s), "DRRadio-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running)
                    System.err.println("DRRadio: " + e.getMessage());
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n')
                return line.toString(StandardCharsets.UTF_8);
            if (b != '\r')
                line.write(b);
        }
        return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void session(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            // Each prompt is sent only after the client's answer to the one before, so that
            // every prompt arrives in a read of its own.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x01});
            out.flush();
            if (readLine(in) == null)
                return;
            send(out, "login: ");
            String login = readLine(in);
            if (login == null)
                return;
            String expectedLogin;
            String expectedPwd;
            synchronized (this) {
                expectedLogin = gensets.get("LOGIN");
                expectedPwd = gensets.get("PWD");
            }
            if (!login.equals(expectedLogin)) {
                send(out, "login: ");
                return;
            }
            send(out, "pwd: ");
            String pwd = readLine(in);
            if (pwd == null)
                return;
            if (!pwd.equals(expectedPwd)) {
                send(out, "Access denied\r\n");
                return;
            }
            send(out, "Ok\r\n");

            String line;
            while ((line = readLine(in)) != null) {
                String reply = command(line.trim(), sock);
                if (reply == null)
                    return;
                send(out, reply);
            }
        } catch (IOException e) {
            if (running)
                System.err.println("DRRadio session: " + e.getMessage());
        } finally {
            clients.remove(s);
        }
    }

    /** Splits "cmd k=v k=v" into its pairs, in order; a pair without '=' keeps an empty value. */
    private static List<String[]> pairs(String args) {
        List<String[]> ret = new ArrayList<>();
        for (String item : args.trim().split("\\s+")) {
            if (item.isEmpty())
                continue;
            int eq = item.indexOf('=');
            if (eq < 0)
                ret.add(new String[] {item, ""});
            else
                ret.add(new String[] {item.substring(0, eq), item.substring(eq + 1)});
        }
        return ret;
    }

    /** Answers one command line; null means the session ends (reboot). */
    private synchronized String command(String line, Socket sock) {
        if (line.isEmpty())
            return "Syntax error\r\n";
        int sp = line.indexOf(' ');
        String word = sp < 0 ? line : line.substring(0, sp);
        String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
        switch (word) {
            case "version":
                return "SW ver: " + (apco ? "2.2.p25" : "2.2.b255") + "\r\n"
                    + "HW ver: 2.0\r\n"
                    + "Last write time: " + lastWriteTime + "\r\n";
            case "lic":
                if (rest.equals("serial"))
                    return serial + "\r\nlic:Ok.\r\n";
                if (rest.equals("status"))
                    return "DMR: " + (apco ? "off" : "on") + "\r\n"
                        + "APCO: " + (apco ? "on" : "off") + "\r\n"
                        + "DPMR: off\r\n"
                        + "lic:Ok.\r\n";
                return "lic:Error.\r\n";
            case "channels":
                return rest.equals("dump") ? channelsDump() : writeChannel(rest);
            case "roip":
                return rest.equals("dump") ? roipDump() : writeRoip(rest);
            case "gensets":
                return rest.equals("dump") ? gensetsDump() : writeGensets(rest);
            case "dmr":
                return dmr(rest);
            case "conf":
                if (!rest.equals("save"))
                    return "conf:Error.\r\n";
                lastWriteTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                return "conf:Ok.\r\n";
            case "reboot":
                reboots++;
                return null;
            case "utils":
                if (rest.startsWith("update=")) {
                    startUpdate(rest.substring("update=".length()));
                    return "";
                }
                return "utils:Error.\r\n";
            default:
                return "Syntax error\r\n";
        }
    }

    private String channelsDump() {
        StringBuilder sb = new StringBuilder("Channels dump:\r\n");
        sb.append("WORK_CH: ").append(workChannel).append("\r\n");
        for (Map<String, String> ch : channels) {
            StringBuilder l = new StringBuilder();
            for (String f : CHANNEL_FIELDS) {
                if (l.length() > 0)
                    l.append(',');
                l.append(f).append(": ").append(ch.get(f));
            }
            sb.append(l).append("\r\n");
        }
        return sb.append("channels:Ok.\r\n").toString();
    }

    private String writeChannel(String args) {
        Map<String, String> ch = null;
        Map<String, String> values = new LinkedHashMap<>();
        for (String[] kv : pairs(args)) {
            switch (kv[0]) {
                case "ch":
                    int id;
                    try {
                        id = Integer.parseInt(kv[1]);
                    } catch (NumberFormatException e) {
                        return "channels:Error.\r\n";
                    }
                    if (id < 0 || id >= CHANNELS)
                        return "channels:Error.\r\n";
                    ch = channels.get(id);
                    break;
                case "rxf":  values.put("RXF", kv[1]); values.put("NW", "0"); break;
                case "rxfn": values.put("RXF", kv[1]); values.put("NW", "1"); break;
                case "txf":  values.put("TXF", kv[1]); break;
                case "rptr": values.put("RPTR", kv[1]); break;
                case "mode": values.put("MODE", kv[1]); break;
                case "pwr":  values.put("PW", kv[1]); break;
                case "rpl":  values.put("RPL", kv[1]); break;
                case "tpl":  values.put("TPL", kv[1]); break;
                case "rcc":  values.put("RCC", kv[1]); break;
                case "tcc":  values.put("TCC", kv[1]); break;
                case "rnac": values.put("RNAC", kv[1]); break;
                case "tnac": values.put("TNAC", kv[1]); break;
                default: return "channels:Error.\r\n";
            }
        }
        if (ch == null)
            return "channels:Error.\r\n";
        ch.putAll(values);
        return "channels:Ok.\r\n";
    }

    private String roipDump() {
        StringBuilder sb = new StringBuilder("roip dump:\r\n");
        for (int i = 0; i < roips.size(); i++) {
            Map<String, String> n = roips.get(i);
            sb.append("ROIP: ").append(i)
              .append(",ADDR: ").append(n.get("ADDR"))
              .append(",PORT: ").append(n.get("PORT"))
              .append(",MODE: ").append(n.get("MODE")).append("\r\n");
        }
        return sb.append("roip:Ok.\r\n").toString();
    }

    private String writeRoip(String args) {
        int num = -1;
        String addr = null;
        String port = null;
        String mode = null;
        for (String[] kv : pairs(args)) {
            switch (kv[0]) {
                case "num":
                    try {
                        num = Integer.parseInt(kv[1]);
                    } catch (NumberFormatException e) {
                        return "roip:Error.\r\n";
                    }
                    break;
                case "sock":
                    int colon = kv[1].lastIndexOf(':');
                    if (colon < 0)
                        return "roip:Error.\r\n";
                    addr = kv[1].substring(0, colon);
                    port = kv[1].substring(colon + 1);
                    break;
                case "mode":
                    mode = kv[1];
                    break;
                default:
                    return "roip:Error.\r\n";
            }
        }
        // Nodes are numbered from 1 on the command line and from 0 in the dump.
        if (num < 1 || num > ROIP_NODES)
            return "roip:Error.\r\n";
        Map<String, String> n = roips.get(num - 1);
        if (addr != null) {
            n.put("ADDR", addr);
            n.put("PORT", port);
        }
        if (mode != null)
            n.put("MODE", mode);
        return "roip:Ok.\r\n";
    }

    private String gensetsDump() {
        StringBuilder l = new StringBuilder();
        for (Map.Entry<String, String> e : gensets.entrySet()) {
            if (l.length() > 0)
                l.append(',');
            l.append(e.getKey()).append(": ").append(e.getValue());
        }
        return "gensets dump:\r\n" + l + "\r\ngensets:Ok.\r\n";
    }

    private String writeGensets(String args) {
        Map<String, String> values = new LinkedHashMap<>();
        String work = null;
        for (String[] kv : pairs(args)) {
            switch (kv[0]) {
                case "addr":      values.put("ADDR", kv[1]); break;
                case "gw":        values.put("GW", kv[1]); break;
                case "mask":      values.put("MASK", kv[1]); break;
                case "login":     values.put("LOGIN", kv[1]); break;
                case "pwd":       values.put("PWD", kv[1]); break;
                case "dname":     values.put("DEVICE_NAME", kv[1]); break;
                case "diag_addr": values.put("DIAG_SERVER_ADDR", kv[1]); break;
                case "diag_port": values.put("DIAG_SERVER_PORT", kv[1]); break;
                case "voip_retr": values.put("VOIP_RETR", kv[1]); break;
                case "sql":       values.put("SQL", kv[1]); break;
                case "w_ch":      work = kv[1]; break;
                default: return "gensets:Error.\r\n";
            }
        }
        if (values.isEmpty() && work == null)
            return "gensets:Error.\r\n";
        gensets.putAll(values);
        if (work != null)
            workChannel = work;
        return "gensets:Ok.\r\n";
    }

    private String dmr(String args) {
        if (args.equals("read")) {
            StringBuilder l = new StringBuilder();
            for (Map.Entry<String, String> e : dmr.entrySet()) {
                if (l.length() > 0)
                    l.append(',');
                l.append(e.getKey()).append(": ").append(e.getValue());
            }
            return "dmr read:\r\n" + l + "\r\ndmr:Ok.\r\n";
        }
        if (args.equals("wdt_read")) {
            StringBuilder sb = new StringBuilder("DMR WDT:\r\n");
            for (int[] node : wdtNodes)
                sb.append("ID: ").append(node[0]).append("\tSLOT: ").append(node[1]).append("\r\n");
            sb.append("TIMEOUT: ").append(wdtTimeout).append("\r\n");
            return sb.append("dmr:Ok.\r\n").toString();
        }
        if (args.equals("wdt_clear")) {
            wdtNodes.clear();
            return "dmr:Ok.\r\n";
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String[] kv : pairs(args)) {
            try {
                switch (kv[0]) {
                    case "ts1_zone_id": values.put("TS1_ZONE_ID", kv[1]); break;
                    case "ts2_zone_id": values.put("TS2_ZONE_ID", kv[1]); break;
                    case "beacon_tmt":  values.put("ROAM_BEAC_TMT", kv[1]); break;
                    case "beacon_dur":  values.put("ROAM_BEAC_DUR", kv[1]); break;
                    case "wdt_add_node_S1":
                    case "wdt_add_node_S2":
                        if (wdtNodes.size() >= WDT_NODES)
                            return "dmr:Error.\r\n";
                        int slot = kv[0].endsWith("S1") ? 1 : 2;
                        wdtNodes.add(new int[] {Integer.parseInt(kv[1]), slot});
                        return "dmr:Ok.\r\n";
                    case "wdt_timeout":
                        wdtTimeout = Integer.toString(Integer.parseInt(kv[1]));
                        return "dmr:Ok.\r\n";
                    default:
                        return "dmr:Error.\r\n";
                }
            } catch (NumberFormatException e) {
                return "dmr:Error.\r\n";
            }
        }
        if (values.isEmpty())
            return "dmr:Error.\r\n";
        dmr.putAll(values);
        return "dmr:Ok.\r\n";
    }

    /**
     * The program starts its image server only after this session ends, so the fetch waits a
     * little and tries again for a while before it gives up.
     */
    private void startUpdate(String address) {
        updateImage = null;
        updateError = null;
        Thread t = new Thread(() -> {
            String err = "no answer";
            for (int attempt = 0; attempt < 40 && running; attempt++) {
                try {
                    Thread.sleep(500);
                    URL url = URI.create("http://" + address + ":" + UPDATE_PORT + "/drc.roip").toURL();
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setConnectTimeout(2000);
                    c.setReadTimeout(10000);
                    int code = c.getResponseCode();
                    if (code != 200) {
                        err = "HTTP " + code;
                        c.disconnect();
                        continue;
                    }
                    byte[] body;
                    try (InputStream is = c.getInputStream()) {
                        body = is.readAllBytes();
                    }
                    long len = c.getContentLengthLong();
                    if (len >= 0 && len != body.length) {
                        err = "received " + body.length + " of " + len + " bytes";
                        synchronized (this) {
                            updateError = err;
                        }
                        return;
                    }
                    synchronized (this) {
                        updateImage = body;
                    }
                    System.out.println("DRRadio: firmware image received, " + body.length + " bytes");
                    return;
                } catch (InterruptedException e) {
                    return;
                } catch (IOException e) {
                    err = e.toString();
                }
            }
            synchronized (this) {
                updateError = err;
            }
        }, "DRRadio-update");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        String licence = args.length > 1 ? args[1] : "DMR";
        DRRadio radio = new DRRadio(address, licence);
        radio.start();
        System.out.println("DR radio stand-in (" + (radio.apco ? "APCO" : "DMR") + ") on "
            + address + ":" + PORT + ", login admin / admin. Ctrl+C stops it.");
        Runtime.getRuntime().addShutdownHook(new Thread(radio::close));
        Thread.currentThread().join();
    }
}
