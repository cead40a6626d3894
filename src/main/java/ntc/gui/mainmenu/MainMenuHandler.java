/*
 * Contract for main-menu actions; handle reports whether the action went through.
 */
package ntc.gui.mainmenu;

import javafx.event.ActionEvent;
import javafx.stage.Stage;

public interface MainMenuHandler {
	public boolean handle(ActionEvent event, Stage stage);
}
