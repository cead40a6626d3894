/*
 * Maps error codes to messages from a resource bundle that is loaded once, when the class is
 * initialised. The constants are the bundle keys that callers pass to getMsg.
 */
package bundles;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import ntc.gui.utils.UTF8Control;

public class ERRORS {

    public static final String CON_TIMEOUT = "err_code.101";
    public static final String INCORRECT_ANSWER = "err_code.102";
    public static final String RADIO_SYNC_ERROR = "err_code.103";
    public static final String NOT_DMR_RADIO = "err_code.1001";
    public static final String NOT_APCO_RADIO = "err_code.1002";
    public static final String NOT_DPMR_RADIO = "err_code.1003";
    public static final String INCORRECT_BAND = "err_code.1004";
    public static final String PASSWORD_INCORRECT = "err_code.2001";
    public static final String DR25_UPDATE_ERROR = "err_code.1005";
    public static final String DR25_UPDATE_TIMEOUT = "err_code.1006";
    public static final String FEATURE_NOT_SUPPORTED = "err_code.1007";

    /**
     * Null when loading failed; getMsg then returns null for every code.
     */
    private static final ResourceBundle rb;
    static {
        ResourceBundle r;
        try {
            // Any exception here, not just a missing bundle, leaves the holder null instead of
            // failing class initialisation.
            r = ResourceBundle.getBundle("bundles.errors_ru", new UTF8Control());
        } catch (Exception ex) {
            r = null;
        }
        rb = r;
    }

    /**
     * Returns the bundle text for a known key and the key itself for an unknown one, so
     * getMsg("err_code.9999") gives "err_code.9999" back.
     */
    public static String getMsg(String code) {
        if (rb == null || code == null) {
            return null;
        }
        // The raw text "connect timed out", in either case, is looked up as the timeout code.
        if (code.equalsIgnoreCase("connect timed out")) {
            code = CON_TIMEOUT;
        }
        try {
            return rb.getString(code);
        } catch (MissingResourceException e) {
            return code;
        }
    }
}
