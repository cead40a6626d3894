/*
 * Shows an undecorated, transparent splash window built from SplashScreen.fxml while Main starts,
 * and hides it when Main.init sends the BEFORE_START state change.
 */
package ntc;

import java.io.IOException;
import java.io.InputStream;

import javafx.application.Preloader;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SplashPreloader extends Preloader {

    private Stage preloaderStage;

    private Scene showSplashScreen() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader();
        AnchorPane splash;
        // try-with-resources closes the stream once FXMLLoader has read it. The FXML root must be
        // an AnchorPane, or the assignment fails with ClassCastException.
        try (InputStream in = getClass().getResource("/ntc/SplashScreen.fxml").openStream()) {
            splash = fxmlLoader.load(in);
        }
        splash.getStyleClass().add("splash_sc");
        Scene sc = new Scene(splash);
        sc.getStylesheets().add("resources/splash.css");
        // A transparent fill lets the pane's styled shape show without a window background.
        sc.setFill(Color.TRANSPARENT);
        return sc;
    }

    @Override
    public void start(Stage stage) throws Exception {
        preloaderStage = stage;
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setScene(showSplashScreen());
        stage.show();
    }

    @Override
    public void handleProgressNotification(ProgressNotification pn) {
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification evt) {
        if (evt.getType() == StateChangeNotification.Type.BEFORE_START) {
            preloaderStage.hide();
        }
    }
}
