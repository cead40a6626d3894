package ntc.radio.rk361.gui.mainmenu;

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
 * Opens the preferences window (COM port, radio password, theme, language) modally. Returns true
 * once it is shown, false if the FXML stream could not be read.
 */
public class RK361PrefsMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public RK361PrefsMenuHandler(ResourceBundle rb) {
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {
        try {
            final Stage stage = new Stage();
            stage.setAlwaysOnTop(false);
            stage.initOwner(parentStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.centerOnScreen();

            final FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setResources(rb);
            final AnchorPane root = (AnchorPane) fxmlLoader.load(getClass().getResource("/ntc/radio/rk361/gui/mainmenu/RK361PreferencesPane.fxml").openStream());

            final Scene scene = new Scene(root);

            String theme = App.get("theme", "");

            if ("1".equals(theme)) {
                scene.getStylesheets().add(getClass().getResource("/resources/application_dark.css").toExternalForm());
            } else {
                scene.getStylesheets().add(getClass().getResource("/resources/application.css").toExternalForm());
            }

            stage.setScene(scene);
            stage.show();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
