/*
 * Writes the shared configuration back to the path fixed when the handler was built, without
 * asking the user, so saving elsewhere needs a new handler.
 */
package ntc.gui.mainmenu;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationUtils;

public class SaveMenuHandler implements MainMenuHandler {
	private final Configuration configuration;
	/**
	 * Passed straight to saveToDisk and never changed after construction.
	 */
	private final String savePath;
	
	public SaveMenuHandler(Configuration configuration, String path) {
		this.configuration = configuration;
		this.savePath = path;
	}
	
	@Override
	public boolean handle(ActionEvent event, Stage stage) {
	
		if( null == configuration ) return false;

		// A write failure is printed and reported as false, as Save As does.
		try {
			ConfigurationUtils.saveToDisk(configuration, savePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
