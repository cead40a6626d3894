/*
 * Opens the About window as an application-modal child of the main stage. It loads one of two FXML
 * layouts with the given resource bundle and applies the dark or light stylesheet according to the
 * saved theme preference. Any IOException while loading is printed and reported as false;
 * otherwise true is returned once the window is shown.
 */
package ntc.gui.mainmenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ntc.Vendor;
import ntc.prefs.App;

public class AboutMenuHandler implements MainMenuHandler {

	private final ResourceBundle rb;

	public AboutMenuHandler(ResourceBundle rb) {
		this.rb = rb;
	}

	@Override
	public boolean handle(ActionEvent event, Stage parentStage) {
	
		try {
			Stage stage = new Stage();
	        stage.setAlwaysOnTop(false);
			stage.initOwner(parentStage);
			// APPLICATION_MODAL blocks input to every other window of the application until this
			// one closes, and initOwner and initModality must run before show.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.centerOnScreen();			
			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setResources( rb );
			AnchorPane root;
	        if(Vendor.V() == "V_NTC")
	        	try (InputStream in = getClass().getResource("/ntc/gui/AboutPane.fxml").openStream()) {
	        		root = fxmlLoader.load(in);
	        	}
	        else
	        	try (InputStream in = getClass().getResource("/ntc/gui/AboutPaneArgut.fxml").openStream()) {
	        		root = fxmlLoader.load(in);
	        	}

			Scene scene = new Scene(root);
	        String theme = App.get("theme", "");
	        if( "1".equals(theme) ) scene.getStylesheets().add(getClass().getResource("/resources/application_dark.css").toExternalForm());
	        else scene.getStylesheets().add(getClass().getResource("/resources/application.css").toExternalForm());
			stage.setScene(scene);
			stage.show();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
