/*
 * Lets the user pick a .conf file, loads it into the shared configuration and remembers its folder
 * under last_open_path so the next dialog starts there. A null configuration, a cancelled dialog
 * or a read error returns false; a successful load returns true and records the absolute path for
 * getPath.
 */
package ntc.gui.mainmenu;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationUtils;
import ntc.prefs.App;

public class OpenMenuHandler implements MainMenuHandler {
	
	private final Configuration configuration;
	private final ResourceBundle rb;
	/**
	 * Set only after a successful load, so it keeps its previous value on cancel or failure.
	 */
	private String path = null;
	
	public OpenMenuHandler(Configuration configuration, ResourceBundle rb) {
		this.configuration = configuration;
		this.rb = rb;
	}
	
	@Override
	public boolean handle(ActionEvent event, Stage stage) {
	
		if( null == configuration ) return false;

        try{
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(rb.getString("key.open_file"));
			fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(rb.getString("key.config_file_descr"), "*.conf"));
			
			// start in the last opened directory
			final String last_path = App.get("last_open_path", "");
			// An empty or no longer existing saved folder falls back to the user's home directory.
			if( !last_path.isEmpty() ) {
				File lp = new File( last_path );
				if( lp.exists() ) {
					fileChooser.setInitialDirectory(lp);
				} else {
					fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + File.separator));
				}
			} else {
				fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + File.separator));
			}
			// open file dialog
			File file = fileChooser.showOpenDialog(stage);
			if( file == null ) return false;
	
			// The configuration is cleared before reading, so a read that throws leaves it without
			// its earlier contents.
			configuration.clear();
			ConfigurationUtils.readFromDisk(configuration, file.getAbsolutePath());
			App.put("last_open_path", file.getParentFile().getAbsolutePath()); 
			path = file.getAbsolutePath();
		} catch (IOException | IllegalArgumentException e) {
			// Erasing the saved folder after an error makes the next dialog start in the home
			// directory.
			App.put( "last_open_path", "" );
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The file read by the last successful handle, or null.
	 */
	public String getPath() {
		return path;
	}
}
