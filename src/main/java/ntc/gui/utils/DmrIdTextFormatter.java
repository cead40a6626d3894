/*
 * Restricts a text field to whole decimal numbers from 0 to DMR_MAX_ID.
 */
package ntc.gui.utils;

public class DmrIdTextFormatter extends ValueLimitTextFormatter{

    public static final int DMR_MAX_ID = 16777215;

    public DmrIdTextFormatter() {
        super(DMR_MAX_ID);
    }
}
