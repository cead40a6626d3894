package ntc.gui.utils;

import javafx.scene.control.TextFormatter;

public class LengthLimitTextFormatter extends TextFormatter<String> {

    public LengthLimitTextFormatter(final int max_length) {
        super((change) -> {
            String new_text = change.getControlNewText();

            if (new_text.length() > max_length) {
                return null;
            }

            return change;
        });
    }
}
