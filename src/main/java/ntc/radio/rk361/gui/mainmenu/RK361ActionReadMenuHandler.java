/*
 * Opens the read window as an application-modal, non-resizable child of the given stage. The pane
 * and its controller come from PaneLoader. The controller receives the main pane's configuration,
 * a reference to the main pane controller, and the parent scene's stylesheets before the window is
 * shown. Closing the window asks the controller to stop. The method always returns true.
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
import ntc.gui.ReadPaneController;
import ntc.gui.mainmenu.MainMenuHandler;

public class RK361ActionReadMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public RK361ActionReadMenuHandler(ResourceBundle rb){
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {

        PaneLoader<ReadPaneController> plRead = new PaneLoader<>("/ntc/gui/ReadPane.fxml", rb);

        Scene scene = new Scene((Parent) plRead.getView());
        ReadPaneController rpc = plRead.getController();

        Stage st = new Stage();
        // Both calls come before show(), so the controller is wired up before the user can reach
        // its controls.
        rpc.setConfiguration(Main.getMainPane().getConfiguration());
        rpc.setMainPaneController(Main.getMainPane());
        st.initOwner(parentStage);
        st.initModality(Modality.APPLICATION_MODAL);
        st.centerOnScreen();
        st.setResizable(false);
        // A close request from the window frame stops the controller's work. A stage closed from
        // code does not raise this event.
        st.setOnCloseRequest(e -> {
            rpc.stop();
        });

        // The parent scene's stylesheets are copied rather than read from the theme preference, so
        // the window matches whatever the main window currently uses.
        scene.getStylesheets().addAll(parentStage.getScene().getStylesheets());
        rpc.setStyleSheets(parentStage.getScene().getStylesheets());
        st.setScene(scene);
        st.show();

        return true;
    }
}
