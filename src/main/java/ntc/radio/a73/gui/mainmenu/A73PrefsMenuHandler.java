package ntc.radio.a73.gui.mainmenu;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ntc.gui.mainmenu.MainMenuHandler;
import ntc.prefs.App;

/**
 * Menu action that opens the preferences pane (COM port and language) in its own window, owned by
 * the parent stage. The pane stores every value itself as soon as it is picked.
 */
public class A73PrefsMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public A73PrefsMenuHandler(ResourceBundle rb) {
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {
        try {
            Stage stage = new Stage();

            stage.setAlwaysOnTop(false);
            // Owner and modality must be set before the first show().
            stage.initOwner(parentStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.centerOnScreen();

            // FXML loads
            final FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setResources(this.rb);
            final AnchorPane root
                    = (AnchorPane) fxmlLoader.load(getClass().getResource("/ntc/radio/a73/gui/mainmenu/A73PreferencesPane.fxml").openStream());
            //Scene
            final Scene scene = new Scene(root);
            // Only the stored value "1" selects the dark stylesheet.
            final String theme = App.get("theme", "");
            if ("1".equals(theme)) {
                scene.getStylesheets().add(getClass().getResource("/resources/application_dark.css").toExternalForm());
            } else {
                scene.getStylesheets().add(getClass().getResource("/resources/application.css").toExternalForm());
            }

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
