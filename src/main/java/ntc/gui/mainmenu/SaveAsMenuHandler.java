/*
 * Lets the user choose a target file and writes the shared configuration there, remembering the
 * file's folder under last_save_path for the next dialog. A null configuration, a cancelled dialog
 * or a write error returns false; success returns true and records the absolute path for getPath.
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

public class SaveAsMenuHandler implements MainMenuHandler {
	private final Configuration configuration;
	private final ResourceBundle rb;
	/**
	 * Updated only by a successful save, so a cancelled or failed attempt keeps the previous path.
	 */
	private String path = null;
	
	public SaveAsMenuHandler(Configuration configuration, ResourceBundle rb) {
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
			
			// open last saved path
			final String last_path = App.get("last_save_path", "");
			// A blank or missing saved folder sends the dialog to the user's home directory.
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
			// save file dialog
			File file = fileChooser.showSaveDialog(stage);
			if( file == null ) return false;
	
			ConfigurationUtils.saveToDisk(configuration, file.getAbsolutePath());
			App.put("last_save_path", file.getParentFile().getAbsolutePath()); 
			path = file.getAbsolutePath();
		} catch (IOException | IllegalArgumentException e) {
			// After a failed write the saved folder is erased, so the next dialog opens in the
			// home directory.
			App.put( "last_save_path", "" );
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The file written by the last successful handle, or null.
	 */
	public String getPath() {
		return path;
	}
}
