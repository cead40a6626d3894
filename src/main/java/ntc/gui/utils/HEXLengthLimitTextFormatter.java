/*
 * Accepts an edit only if the field ends up empty or holds at most max_length characters that
 * parse as a base-16 int; returning null rejects the change.
 */
package ntc.gui.utils;

import javafx.scene.control.TextFormatter;

public class HEXLengthLimitTextFormatter extends TextFormatter<String> {

    public HEXLengthLimitTextFormatter(final int max_length) {
        super((change) -> {
            String new_text = change.getControlNewText();

            // Empty text passes so the field can be cleared.
            if (new_text.isEmpty()) {
                return change;
            }

            if (new_text.length() > max_length) {
                return null;
            }

            // A leading sign parses but is no hex digit.
            if (Character.digit(new_text.charAt(0), 16) < 0) {
                return null;
            }

            // test hex
            try {
                Integer.parseInt(new_text, 16);
            } catch (NumberFormatException nfe) {
                return null;
            }

            return change;
        });
    }
}
