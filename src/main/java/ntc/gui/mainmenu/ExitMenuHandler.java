/*
 * Quits the application: JavaFX is asked to shut down, then the JVM is terminated with status 0.
 */
package ntc.gui.mainmenu;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.stage.Stage;

public class ExitMenuHandler implements MainMenuHandler {

	@Override
	public boolean handle(ActionEvent event, Stage stage) {
		Platform.exit();
		System.exit(0);
		return true;
	}
}
