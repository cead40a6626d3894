/*
 * Opens the updater window as an application-modal child of the given stage. It loads an
 * AnchorPane from an FXML resource using the handler's resource bundle, wraps it in a scene, and
 * adds a dark or light stylesheet chosen from the stored theme preference. The window is then
 * shown without blocking. The result is true once the window is shown and false if the FXML could
 * not be read.
 */
package ntc.radio.rk361.gui.mainmenu;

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

public class RK361ActionFwUpdateMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public RK361ActionFwUpdateMenuHandler(ResourceBundle rb){
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {

        // An IOException from opening or loading the FXML is printed and turned into a false
        // result, and no window appears.
        try {
            final Stage stage = new Stage();
            stage.setAlwaysOnTop(false);
            // Owner and modality must be set before the stage is first shown, or JavaFX throws
            // IllegalStateException.
            stage.initOwner(parentStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.centerOnScreen();
            stage.setTitle(rb.getString("key.fw_update_title"));

            final FXMLLoader fxmlLoader = new FXMLLoader();
            // Setting the bundle lets %key references inside the FXML resolve to localized text.
            fxmlLoader.setResources(rb);

            AnchorPane root;
            // The try-with-resources closes the resource stream as soon as the pane is built.
            try (InputStream in = getClass().getResource("/ntc/radio/rk361/updater/gui/UpdaterLoaderPane.fxml").openStream()) {
                root = fxmlLoader.load(in);
            }
            final Scene scene = new Scene(root);

            String theme = App.get("theme", "");

            // The theme preference holds the theme selector's index as text, so "1" is its second
            // (dark) entry. Any other value, including the "" default for an unset preference,
            // falls through to the light stylesheet.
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
