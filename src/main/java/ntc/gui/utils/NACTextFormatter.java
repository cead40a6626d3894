/*
 * Uppercases the typed text, then accepts an edit only if the field is empty or holds up to three
 * characters that parse as unsigned hex within 0 to 0xFFF.
 */
package ntc.gui.utils;

import javafx.scene.control.TextFormatter;

public class NACTextFormatter extends TextFormatter<String> {
    public NACTextFormatter() {
        super((change) -> {
            // Done before getControlNewText, so the checked text already has uppercase letters;
            // "1a" becomes "1A", value 26.
            change.setText(change.getText().toUpperCase());

            String new_text = change.getControlNewText();

            if (new_text.isEmpty()) {
                return change;
            }

            if (new_text.length() > 3) {
                return null;
            }

            // test HEX digits
            try {
                int id = Integer.parseUnsignedInt(new_text, 16);
                if (id < 0 || id > 0xFFF) {
                    return null;
                }
            } catch (NumberFormatException nfe) {
                return null;
            }

            return change;
        });
    }
}
