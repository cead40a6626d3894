package ntc.radio.rk361.gui.mainmenu;

import java.util.ResourceBundle;

import ntc.radio.dr25.gui.mainmenu.DR25PrefsMenuHandler;

/**
 * Opens the RK361 preferences window (COM port, radio password, theme, language) modally. The
 * pane stores every value itself and hands the password to RKProtocol.
 */
public class RK361PrefsMenuHandler extends DR25PrefsMenuHandler {

    public RK361PrefsMenuHandler(ResourceBundle rb) {
        super(rb, "/ntc/radio/rk361/gui/mainmenu/RK361PreferencesPane.fxml");
    }
}
