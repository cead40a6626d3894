package ntc.radio.a73.gui.mainmenu;

import java.util.ResourceBundle;

import ntc.radio.dr25.gui.mainmenu.DR25PrefsMenuHandler;

/**
 * Menu action that opens the A73 preferences pane (COM port and language) in its own window,
 * owned by the parent stage. The pane stores every value itself as soon as it is picked.
 */
public class A73PrefsMenuHandler extends DR25PrefsMenuHandler {

    public A73PrefsMenuHandler(ResourceBundle rb) {
        super(rb, "/ntc/radio/a73/gui/mainmenu/A73PreferencesPane.fxml");
    }
}
