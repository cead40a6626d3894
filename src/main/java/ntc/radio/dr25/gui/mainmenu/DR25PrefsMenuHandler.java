package ntc.radio.dr25.gui.mainmenu;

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
 * Menu action that opens the preferences pane (radio address, login, password, theme and
 * language) in its own window, owned by the parent stage. The pane stores every value itself.
 */
public class DR25PrefsMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    private final String view;

    public DR25PrefsMenuHandler(ResourceBundle rb) {
        this(rb, "/ntc/radio/dr25/gui/mainmenu/DR25PreferencesPane.fxml");
    }

    /**
     * For the other radio families, whose preferences window differs only in its view.
     */
    protected DR25PrefsMenuHandler(ResourceBundle rb, String view) {
        this.rb = rb;
        this.view = view;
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
                    = (AnchorPane) fxmlLoader.load(getClass().getResource(view).openStream());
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
