package ntc.radio.dr25;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import ntc.Recorder;
import ntc.Vendor;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.prefs.App;
import ntc.radio.Radio;
import protocols.ProtocolsFactory;

/**
 * Shared pieces of the DR tests: the link preferences pointed at the stand-in (and put back
 * afterwards), and read / write jobs run the way the Read and Write windows start them.
 */
public final class DRTestSupport {

    public static final String ADDRESS = "127.0.0.1";

    private static final String[] KEPT = {"con_login", "con_password", "theme", "lang"};
    private static final Map<String, String> saved = new HashMap<>();

    private DRTestSupport() {
    }

    /** Remembers the stored preferences the tests change, then points the link at the stand-in. */
    public static void usePrefs() {
        Preferences p = Preferences.userNodeForPackage(Vendor.PrefsPath());
        saved.clear();
        for (String k : KEPT) {
            saved.put(k, p.get(k, null));
        }
        App.put("con_address", ADDRESS);
        App.put("con_login", "admin");
        App.put("con_password", "admin");
    }

    /** Puts the remembered preferences back. */
    public static void restorePrefs() {
        if (saved.isEmpty()) {
            return;
        }
        Preferences p = Preferences.userNodeForPackage(Vendor.PrefsPath());
        for (String k : KEPT) {
            String v = saved.get(k);
            if (v == null) {
                p.remove(k);
            } else {
                p.put(k, v);
            }
        }
        saved.clear();
    }

    /** Writes the configuration to the radio, waiting up to 30 seconds for the end. */
    public static Recorder write(Configuration conf) throws InterruptedException {
        return new Recorder(30).write(ProtocolsFactory.getProtocol(Radio.getDescriptor()), conf);
    }

    /** Reads the radio into the configuration, waiting up to 30 seconds for the end. */
    public static Recorder read(Configuration conf) throws InterruptedException {
        return new Recorder(30).read(ProtocolsFactory.getProtocol(Radio.getDescriptor()), conf);
    }

    public static ConfigurationSection first(Configuration conf, String type) {
        Set<ConfigurationSection> s = conf.getConfigurationSections(type);
        return s.isEmpty() ? null : s.iterator().next();
    }

    /** The section of this type whose key holds the value. */
    public static ConfigurationSection find(Configuration conf, String type, String key, String value) {
        for (ConfigurationSection s : conf.getConfigurationSections(type)) {
            if (value.equals(s.getValue(key))) {
                return s;
            }
        }
        return null;
    }
}
