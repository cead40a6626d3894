package jfx.messagebox;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Stand-in for the JfxMessageBox dialog library, which no package registry serves: a modal
 * box with the members this program calls.
 */
public class MessageBox {

    public static final int YES = 0x40000;
    public static final int NO = 0x80000;
    public static final int ICON_ERROR = 0x1000000;
    public static final int ICON_INFORMATION = 0x4000000;

    /**
     * Shows the box and waits; returns the flag of the button pressed, 0 for OK or when the box
     * is closed otherwise. Yes and No are shown for those flags, a single OK when none is given.
     */
    public static int show(Window owner, String message, String title, int options) {
        Alert.AlertType type = Alert.AlertType.NONE;
        if ((options & ICON_ERROR) != 0) {
            type = Alert.AlertType.ERROR;
        } else if ((options & ICON_INFORMATION) != 0) {
            type = Alert.AlertType.INFORMATION;
        }
        Alert alert = new Alert(type, message);
        alert.initOwner(owner);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(title);
        alert.setHeaderText(null);
        ButtonType yes = new ButtonType("Yes", ButtonBar.ButtonData.YES);
        ButtonType no = new ButtonType("No", ButtonBar.ButtonData.NO);
        if ((options & (YES | NO)) != 0) {
            alert.getButtonTypes().clear();
            if ((options & YES) != 0) {
                alert.getButtonTypes().add(yes);
            }
            if ((options & NO) != 0) {
                alert.getButtonTypes().add(no);
            }
        } else {
            alert.getButtonTypes().setAll(ButtonType.OK);
        }
        ButtonType pressed = alert.showAndWait().orElse(null);
        if (pressed == yes) {
            return YES;
        } else if (pressed == no) {
            return NO;
        }
        return 0;
    }
}
