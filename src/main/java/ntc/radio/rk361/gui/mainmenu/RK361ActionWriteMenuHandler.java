/*
 * Opens the station write window as an application-modal, non-resizable child of the given stage.
 * It loads the pane through PaneLoader and gives the controller the main pane's configuration and
 * the parent scene's stylesheets. The title comes from the bundle. The controller is stopped when
 * the window is closed from its frame. The method always returns true.
 */
package ntc.radio.rk361.gui.mainmenu;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ntc.Main;
import ntc.gui.PaneLoader;
import ntc.gui.mainmenu.MainMenuHandler;
import ntc.radio.rk361.gui.WritePaneController;

public class RK361ActionWriteMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public RK361ActionWriteMenuHandler(ResourceBundle rb){
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {

        PaneLoader<WritePaneController> plWrite = new PaneLoader<>("/ntc/radio/rk361/gui/WritePane.fxml", rb);

        Scene scene = new Scene((Parent) plWrite.getView());
        WritePaneController wpc = plWrite.getController();

        Stage st = new Stage();
        // The configuration is handed over before the window is shown, so the controller has it
        // from the start.
        wpc.setConfiguration(Main.getMainPane().getConfiguration());
        st.initOwner(parentStage);
        st.initModality(Modality.APPLICATION_MODAL);
        st.centerOnScreen();
        st.setResizable(false);
        // Only window-frame close requests trigger this. Closing the stage from code skips the
        // stop call.
        st.setOnCloseRequest(e -> {
            wpc.stop();
        });
        st.setTitle(rb.getString("key.write_station"));

        // Copying the parent's stylesheets keeps the window in the main window's current theme
        // without reading the preference.
        scene.getStylesheets().addAll(parentStage.getScene().getStylesheets());
        wpc.setStyleSheets(parentStage.getScene().getStylesheets());
        st.setScene(scene);
        st.show();

        return true;
    }
}
