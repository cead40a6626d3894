/*
 * Fixes the vendor: V() always returns V_ARG, so PrefsPath yields arg.prefs.App, and any other
 * vendor value would give ntc.prefs.App.
 */
package ntc;

import arg.prefs.App;

public class Vendor {

    public static final String V_NTC = "V_NTC";
    public static final String V_ARG = "V_ARG";

    public static String V() {
        return V_ARG;
    }

    public static Class<?> PrefsPath() {
        switch (V()) {
            case V_ARG:
                return App.class;
            default:
                return ntc.prefs.App.class;
        }
    }
}
