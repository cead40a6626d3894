/*
 * A stand-in for an A73 or RK361 radio on a serial line, not the real device. It sits on one end
 * of a serial pseudo-terminal pair (for example one made with socat), speaks the line protocol the
 * program's A73Protocol and RKProtocol use, keeps what is written in memory and returns it on
 * read. In RK361 mode it also answers the login, the station id and the usage counters, and keeps
 * the privacy keys.
 *
 * Start by hand:  SerialRadio <port path> <A73UHF|A73VHF|RK361UHF|RK361VHF> [radio password]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SerialRadio {

    private static final Charset CP1251 = Charset.forName("cp1251");
    /** The program keeps only 32 unread lines, so long replies are paced. */
    private static final long LINE_PAUSE_MS = 2;

    private final String portPath;
    private final boolean rk;
    private final String licId;

    private final Map<String, String> settings = new LinkedHashMap<>();
    private final TreeMap<Integer, Map<String, String>> channels = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> zones = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> roamlists = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> scanlists = new TreeMap<>();
    private final Map<String, Map<String, String>> contacts = new LinkedHashMap<>();
    private final TreeMap<Integer, List<String>> rxlists = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> keys = new TreeMap<>();

    /** Uppercase MD5 hex of the radio password, or "" for none. */
    private String password = "";
    /** Whether the current exchange may change or read the radio. */
    private boolean loggedIn;
    private int powerOnCounter = 1;
    private int saveCounter = 0;

    private InputStream in;
    private OutputStream out;
    private volatile boolean running;

    public SerialRadio(String portPath, String model) {
        if (!model.matches("(A73|RK361)(UHF|VHF)")) {
            throw new IllegalArgumentException("model must be A73UHF, A73VHF, RK361UHF or RK361VHF");
        }
        this.portPath = portPath;
        this.rk = model.startsWith("RK361");
        boolean uhf = model.endsWith("UHF");
        // Band edges in hex MHz: 400-480 (0190, 01E0) or 136-174 (0088, 00AE).
        licId = "000000000000000000000000" + (uhf ? "019001E0" : "008800AE");
        if (rk) {
            settings.put("model_id", uhf ? "400480DMR_UHF" : "136174DMR_VHF");
        } else {
            settings.put("model_id", model);
        }
        settings.put("fw_ver", "1.0.0");
        settings.put("uhwid", "0011223344556677");
        settings.put("hardware_id", "1");
        settings.put("station_id", "1");
    }

    /** Opens the port end and serves on a background daemon thread. */
    public void start() throws IOException {
        in = new BufferedInputStream(new FileInputStream(portPath));
        out = new FileOutputStream(portPath);
        loggedIn = password.isEmpty();
        running = true;
        Thread t = new Thread(this::serve, "serial-radio");
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        running = false;
        try {
            in.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while (running && (b = in.read()) >= 0) {
                if (b == '\n') {
                    try {
                        handle(new String(line.toByteArray(), CP1251).replace("\r", ""));
                    } catch (RuntimeException e) {
                        // a malformed command, for example a non-numeric id
                        reply("Syntax error");
                    }
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            // the port end went away
        }
    }

    private void reply(String s) throws IOException {
        out.write((s + "\r\n").getBytes(CP1251));
        out.flush();
    }

    private void replyPaced(String s) throws IOException {
        reply(s);
        try {
            Thread.sleep(LINE_PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** "k=v" words into a map in order; words without "=" are left out. */
    private static Map<String, String> params(String[] words) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String w : words) {
            int i = w.indexOf('=');
            if (i > 0) {
                m.put(w.substring(0, i), w.substring(i + 1));
            }
        }
        return m;
    }

    private static boolean has(String[] words, String word) {
        return words.length > 1 && words[1].equals(word);
    }

    /** A record in the "k:v,k:v" form of the read replies. */
    private static String record(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    private void handle(String cmdLine) throws IOException {
        String trimmed = cmdLine.trim();
        if (trimmed.isEmpty()) {
            // A new exchange: the prompt answers, and a set password must be given again. A
            // password set during an exchange holds from the next one on.
            loggedIn = password.isEmpty();
            reply("Syntax error");
            return;
        }
        String[] words = trimmed.split("\\s+");
        String cmd = words[0];
        Map<String, String> p = params(words);

        if (cmd.equals("cmd_ver")) {
            reply("1.00.00");
            return;
        }
        if (rk && cmd.equals("cmd_login")) {
            loggedIn = password.isEmpty() || password.equalsIgnoreCase(p.getOrDefault("pwd", ""));
            reply(loggedIn ? "login Ok" : "login Error");
            return;
        }
        if (rk && !loggedIn) {
            reply("login Error");
            return;
        }
        switch (cmd) {
            case "cmd_lic":
                reply(licId);
                reply("lic Ok");
                break;
            case "cmd_readlen":
                int n = 1 + channels.size() + zones.size() + roamlists.size() + scanlists.size()
                        + contacts.size() + rxlists.size() + (rk ? keys.size() : 0);
                reply("len:" + n);
                break;
            case "cmd_flush":
                break;
            case "cmd_reboot":
                powerOnCounter++;
                reply("reboot Ok");
                break;
            case "cmd_gensetts":
                gensetts(words, p);
                break;
            case "cmd_chans":
                if (has(words, "removeall")) {
                    channels.clear();
                } else if (has(words, "read")) {
                    for (Map<String, String> c : channels.values()) {
                        replyPaced(record(c));
                    }
                } else if ("0".equals(p.get("name")) && "0".equals(p.get("rxf")) && "0".equals(p.get("txf"))) {
                    channels.remove(Integer.valueOf(p.get("ch")));
                } else {
                    channels.put(Integer.valueOf(p.get("ch")), p);
                }
                reply("chans Ok");
                break;
            case "cmd_zones":
                list(words, p, zones, "zones");
                break;
            case "cmd_roamlists":
                list(words, p, roamlists, "roamlists");
                break;
            case "cmd_scanlists":
                list(words, p, scanlists, "scanlists");
                break;
            case "cmd_conts":
                if (has(words, "removeall")) {
                    contacts.clear();
                } else if (has(words, "add")) {
                    contacts.put(p.get("id") + "/" + p.get("ind"), p);
                } else if (has(words, "read")) {
                    for (Map<String, String> c : contacts.values()) {
                        replyPaced(record(c));
                    }
                }
                reply("conts Ok");
                break;
            case "cmd_rxlist":
                rxlist(words, p);
                break;
            case "cmd_keys":
                if (!rk) {
                    reply("Syntax error");
                } else {
                    if (has(words, "removeall")) {
                        keys.clear();
                    } else if (has(words, "add")) {
                        keys.put(Integer.valueOf(p.get("id")), p);
                    } else if (has(words, "read")) {
                        for (Map<String, String> k : keys.values()) {
                            replyPaced(record(k));
                        }
                    }
                    reply("keys Ok");
                }
                break;
            case "cmd_stat":
                if (!rk) {
                    reply("Syntax error");
                } else {
                    // This radio carries no calls, so only the power-on and save counters move.
                    Map<String, String> s = new LinkedHashMap<>();
                    s.put("s_power_on_counter", Integer.toString(powerOnCounter));
                    s.put("s_save_counter", Integer.toString(saveCounter));
                    for (String k : new String[] {"d_rx_call_counter", "d_rx_v_pkts_counter",
                            "d_rx_nfm_call_counter", "d_tx_call_counter", "d_tx_v_pkts_counter",
                            "d_rx_beacon_counter", "d_roam_cycle_counter", "d_idle_cycle_counter",
                            "d_bs_nfound_counter", "a_rx_call_counter", "a_tx_call_counter"}) {
                        s.put(k, "0");
                    }
                    reply(record(s));
                    reply("stat Ok");
                }
                break;
            default:
                reply("Syntax error");
        }
    }

    private void gensetts(String[] words, Map<String, String> p) throws IOException {
        if (has(words, "read")) {
            Map<String, String> m = new LinkedHashMap<>(settings);
            if (rk) {
                m.put("radio_password_set", password.isEmpty() ? "false" : "true");
                // The kill password is never given back in clear.
                String kill = m.get("radio_kill_pwd");
                if (kill != null) {
                    m.put("radio_kill_pwd", "*".repeat(Math.max(1, kill.length())));
                }
            }
            reply(record(m));
        } else if (has(words, "save")) {
            saveCounter++;
        } else {
            for (Map.Entry<String, String> e : p.entrySet()) {
                // "-1" means no value: the radio keeps what it has.
                if (e.getValue().equals("-1")) {
                    continue;
                }
                if (rk && e.getKey().equals("radio_password")) {
                    password = e.getValue().toUpperCase();
                } else if (rk && e.getKey().equals("radio_password_set")) {
                    if (!"true".equals(e.getValue())) {
                        password = "";
                    }
                } else {
                    settings.put(e.getKey(), e.getValue());
                }
            }
        }
        reply("gensetts Ok");
    }

    /** Zones, roam lists and scan lists: "id= name= m0=..." records. */
    private void list(String[] words, Map<String, String> p, TreeMap<Integer, Map<String, String>> lists,
            String word) throws IOException {
        if (has(words, "removeall")) {
            lists.clear();
        } else if (has(words, "read")) {
            for (Map<String, String> l : lists.values()) {
                replyPaced(record(l));
            }
        } else {
            lists.put(Integer.valueOf(p.get("id")), p);
        }
        reply(word + " Ok");
    }

    /** Rx lists keep "lid:..", "name:.." and then "grp:n" / "ind:n" members in the order added. */
    private void rxlist(String[] words, Map<String, String> p) throws IOException {
        if (has(words, "removeall")) {
            rxlists.clear();
        } else if (has(words, "read")) {
            for (List<String> l : rxlists.values()) {
                replyPaced(String.join(",", l));
            }
        } else if (has(words, "add")) {
            List<String> l = rxlists.get(Integer.valueOf(p.get("lid")));
            if (l != null) {
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (e.getKey().equals("grp") || e.getKey().equals("ind")) {
                        l.add(e.getKey() + ":" + e.getValue());
                    }
                }
            }
        } else if (p.containsKey("lid")) {
            List<String> l = new ArrayList<>();
            l.add("lid:" + p.get("lid"));
            l.add("name:" + p.getOrDefault("name", ""));
            rxlists.put(Integer.valueOf(p.get("lid")), l);
        }
        reply("rxlist Ok");
    }

    private static String md5Hex(String plain) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SerialRadio <port path> <A73UHF|A73VHF|RK361UHF|RK361VHF> [radio password]");
            System.exit(2);
        }
        SerialRadio radio = new SerialRadio(args[0], args[1]);
        if (args.length > 2 && !args[2].isEmpty()) {
            radio.password = md5Hex(args[2]);
        }
        radio.start();
        System.out.println("Radio stand-in " + args[1] + " serving on " + args[0] + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }
}
