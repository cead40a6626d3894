/*
 * Accepts an edit only if the field is empty or holds a whole decimal number from 0 to max_value,
 * at most limit characters long. The shared DecimalFormat must consume all the text first;
 * Integer.parseInt then demands an integer and the bounds are checked.
 */
package ntc.gui.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.scene.control.TextFormatter;

public class ValueLimitTextFormatter extends TextFormatter<String> {

    private static final NumberFormat format = new DecimalFormat("#");
    private static final int limit = 10;

    public ValueLimitTextFormatter(int max_value) {
        super((change) -> {
            String new_text = change.getControlNewText();

            if (new_text.isEmpty()) {
                return change;
            }

            ParsePosition parsePosition = new ParsePosition(0);
            Object object = format.parse(new_text, parsePosition);

            // "1.5" parses fully here but fails parseInt below, and "-5" parses but falls under 0.
            if (object == null || parsePosition.getIndex() < new_text.length()) {
                return null;
            } else {
                if (new_text.length() > limit) {
                    return null;
                }

                // test dec digits
                try {
                    int id = Integer.parseInt(new_text);
                    if (id < 0 || id > max_value) {
                        return null;
                    }
                } catch (NumberFormatException nfe) {
                    return null;
                }

                return change;
            }
        });
    }
}
