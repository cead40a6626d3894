/*
 * Opens the usage statistics window as an application-modal child of the given stage. It loads an
 * AnchorPane from the statistics FXML with the handler's bundle and styles it from the stored
 * theme preference. The window is then shown without blocking. The result is false only when
 * reading or parsing the FXML throws IOException. Unlike the read and write handlers, it passes
 * nothing to the pane's controller.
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

public class RK361ActionReadStatMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public RK361ActionReadStatMenuHandler(ResourceBundle rb) {
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {
        try {
            final Stage stage = new Stage();
            stage.setAlwaysOnTop(false);
            // Owner and modality must be set before the first show(), so these calls stay ahead of
            // it.
            stage.initOwner(parentStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.centerOnScreen();
            stage.setTitle(rb.getString("key.usage_statistics"));

            final FXMLLoader fxmlLoader = new FXMLLoader();
            // The bundle resolves %key text in the FXML and also reaches the controller's
            // initialize as its ResourceBundle.
            fxmlLoader.setResources(rb);
            final AnchorPane root;
            // The stream is closed by the try-with-resources once loading finishes.
            try (InputStream in = getClass().getResource("/ntc/radio/rk361/gui/mainmenu/RK361ReadStatPane.fxml").openStream()) {
                root = fxmlLoader.load(in);
            }

            final Scene scene = new Scene(root);

            String theme = App.get("theme", "");

            // "1" is the stored index of the dark theme entry. An unset preference yields "" and
            // selects the light stylesheet.
            if ("1".equals(theme)) {
                scene.getStylesheets().add(getClass().getResource("/resources/application_dark.css").toExternalForm());
            } else {
                scene.getStylesheets().add(getClass().getResource("/resources/application.css").toExternalForm());
            }

            stage.setScene(scene);
            stage.show();
            return true;
        } catch (IOException e) {
            // On failure the stage has already been created but is never shown.
            e.printStackTrace();
            return false;
        }
    }
}
