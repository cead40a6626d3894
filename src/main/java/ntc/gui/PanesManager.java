/*
 * Contract for a radio-specific manager of settings panes that receives the configuration, menu
 * bar and stage and supplies the preferences menu handler; as an Observer it also accepts update
 * notifications.
 */
package ntc.gui;

import java.util.Observer;

import javafx.scene.control.MenuBar;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.gui.mainmenu.MainMenuHandler;

public interface PanesManager extends Observer
{
    void load();

    void setConfiguration(Configuration conf);

    MainMenuHandler getPrefsMainMenuHandler();

    void setMenuBar(MenuBar menuBar);

    void setStage(Stage stage);

}
