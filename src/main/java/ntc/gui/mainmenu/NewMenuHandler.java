/*
 * Resets the shared configuration for a new session: it is cleared, then refilled from a file
 * named after the radio descriptor plus ".conf", which is resolved relative to the working
 * directory.
 */
package ntc.gui.mainmenu;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationUtils;
import ntc.radio.Radio;

public class NewMenuHandler implements MainMenuHandler {
	
	private final Configuration configuration;
	
	public NewMenuHandler(Configuration configuration, ResourceBundle rb) {
		this.configuration = configuration;
	}
	
	@Override
	public boolean handle(ActionEvent event, Stage stage) {
	
		if( null == configuration ) return false;
		configuration.clear();
	
        try {
            ConfigurationUtils.readFromDisk(configuration, Radio.getDescriptor().getName() + ".conf");
        } catch (Exception ex) { ex.printStackTrace();
            // On any exception while reading, such as a missing file, the descriptor's
            // newConfiguration fills the configuration instead.
            Radio.getDescriptor().newConfiguration(configuration);
        }

		return true;
	}
}
