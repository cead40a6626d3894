package ntc.prefs;

import java.util.prefs.Preferences;

import ntc.Vendor;

public class App {
    public static final String LANG = "lang";
    public static final String THEME = "theme";
    public static final String LAST_SAVE_PATH = "last_save_path";
    public static final String LAST_OPEN_PATH = "last_open_path";
    public static final String LAST_START_TIME = "last_start_time";
    public static final String COM_PORT_NAME = "com_port_name";
    public static final String CON_ADDRESS = "con_address";
    public static final String CON_LOGIN = "con_login";
    public static final String CON_PASSWORD = "con_password";
    public static final String UNLOCK = "unlock";

    private static final Preferences def_prefs = Preferences.userNodeForPackage(Vendor.PrefsPath());

    /**
     * Read and written only through the CON_ADDRESS case of get and put.
     */
    private static String con_addr = "10.100.100.100";

    private static Preferences prefs() {
        return def_prefs;
    }

    public static final int getInt(String key, int def_v) {
        return prefs().getInt(key, def_v);
    }

    public static final String get(String key, String def_v) {
        switch (key) {
            case CON_ADDRESS:
                return con_addr;
            default:
                return prefs().get(key, def_v);
        }
    }

    /**
     * All other keys are written straight to the preferences node.
     */
    public static final void put(String key, String v) {
        switch (key) {
            case CON_ADDRESS:
                con_addr = v;
                break;
            default:
                prefs().put(key, v);
                break;
        }
    }
}
