/*
 * Accepts an edit only while the whole field still matches a partly typed MAC address of up to six
 * colon-separated hex groups.
 */
package ntc.gui.utils;

import javafx.scene.control.TextFormatter;

public class MACAddressTextFormatter extends TextFormatter<String> {

    /**
     * Groups may be empty or hold up to two digits, so "0A:" and "0A:1" pass while typing but
     * "0A1" fails.
     */
    private static final String regex = makePartialMACRegex();

    private static String makePartialMACRegex() {
        final String partialBlock = "([0-9A-Fa-f]{0,2})";
        final String subsequentPartialBlock = "(\\:" + partialBlock + ")";
        final String macAddress = partialBlock + "?" + subsequentPartialBlock + "{0,5}";
        return "^" + macAddress;
    }


    public MACAddressTextFormatter() {
        super((change) -> {
            String text = change.getControlNewText();
            if (text.matches(regex)) {
                return change;
            } else {
                return null;
            }
        });
    }

}
