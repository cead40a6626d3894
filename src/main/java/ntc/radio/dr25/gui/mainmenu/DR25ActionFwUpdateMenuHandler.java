/*
 * Opens the firmware update window as an application-modal child of the given stage, built from
 * the updater FXML pane with the shared resource bundle. The theme setting picks one of two
 * stylesheets, and the controller receives the new stage before the window is shown. Returns true
 * once the window is shown, or false after printing the stack trace if the FXML cannot be read.
 */
package ntc.radio.dr25.gui.mainmenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ntc.gui.mainmenu.MainMenuHandler;
import ntc.prefs.App;
import ntc.radio.dr25.updater.gui.UpdaterPaneController;

public class DR25ActionFwUpdateMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;
    
    public DR25ActionFwUpdateMenuHandler(ResourceBundle rb) {
        this.rb = rb;
    }
                
    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {
        try {
            Stage stage = new Stage();
            
            stage.setAlwaysOnTop(false);
            stage.initOwner(parentStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.centerOnScreen();
            stage.setTitle(this.rb.getString("key.fw_update_title"));

            // FXML loads
            final FXMLLoader fxmlLoader = new FXMLLoader();
            // Set before load so that resource keys referenced in the FXML resolve against this
            // bundle.
            fxmlLoader.setResources(this.rb);
            final AnchorPane root;
            try (InputStream is = getClass().getResource("/ntc/radio/dr25/updater/gui/UpdaterLoaderPane.fxml").openStream()) {
                root = (AnchorPane) fxmlLoader.load(is);
            }
            //Scene
            final Scene scene = new Scene(root);
            final String theme = App.get("theme", "");        
            // "1" is the index of the dark entry, which the preferences pane's theme selector
            // stores. Any other value, including the empty default, gets the light sheet.
            if ("1".equals(theme)) {
                scene.getStylesheets().add(getClass().getResource("/resources/application_dark.css").toExternalForm());
            } else {
                scene.getStylesheets().add(getClass().getResource("/resources/application.css").toExternalForm());
            }
            
            ((UpdaterPaneController) fxmlLoader.getController()).setStage(stage);
                         
            //Action        
            stage.setScene(scene);
            stage.show();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }    
}
