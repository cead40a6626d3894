/*
 * Controller of the main window: it wires the file menu to handlers that create, open, save and
 * quit, opens modal windows for reading from and writing to the radio, and hands the current
 * configuration to a radio-specific panes manager. initialize must run before setStage or
 * setConfiguration, since it creates the panes manager they use. setStage must come before
 * readAction or writeAction, which copy the main scene's stylesheets. The configuration and the
 * last save path are shared across the menu actions.
 */
package ntc.gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.gui.mainmenu.AboutMenuHandler;
import ntc.gui.mainmenu.ExitMenuHandler;
import ntc.gui.mainmenu.MainMenuHandler;
import ntc.gui.mainmenu.NewMenuHandler;
import ntc.gui.mainmenu.OpenMenuHandler;
import ntc.gui.mainmenu.SaveAsMenuHandler;
import ntc.gui.mainmenu.SaveMenuHandler;
import ntc.radio.HelpDisplay;
import ntc.radio.Radio;
import ntc.radio.RadioGUI;

public class MainPaneController implements Initializable
{

    /**
     * Null until a file is opened or saved as; while null, Save behaves like Save As.
     */
    private String savePath = null;

    private ResourceBundle rb;

    private Stage m_stage = null;

    private PanesManager panesManager = null;

    private Configuration configuration = null;

    @FXML
    private TreeView<String> settings_tree;

    @FXML
    private ScrollPane center_panel;

    @FXML
    private MenuBar menuBar;

    @FXML
    private Menu fileMenu;

    @FXML
    private TextArea helpTextArea;

    @FXML
    public void newFile(ActionEvent event)
    {
        MainMenuHandler h = new NewMenuHandler(configuration, rb);
        if(h.handle(event, m_stage)) // updated configuration
        {
            // A new configuration has no file yet, so the next Save asks for a path; re-setting
            // the same configuration object pushes it to the panes manager again.
            savePath = null;
            setConfiguration(configuration);
        }
    }

    @FXML
    public void openFile(ActionEvent event)
    {
        OpenMenuHandler h = new OpenMenuHandler(configuration, rb);

        if(h.handle(event, m_stage)) // updated configuration
        {
            // Remembers where the opened file came from so Save can write back to it.
            savePath = h.getPath();
            setConfiguration(configuration);
        }
    }

    @FXML
    public void saveFile(ActionEvent event)
    {
        if(null == savePath)
        {
            saveAsFile(event);
            return;
        }
        MainMenuHandler h = new SaveMenuHandler(configuration,savePath);

        // A failed write falls back to Save As, so the user can pick another file.
        if(!h.handle(event, m_stage))
            saveAsFile(event);
    }

    @FXML
    public void saveAsFile(ActionEvent event)
    {
        SaveAsMenuHandler hndlr = new SaveAsMenuHandler(configuration, rb);
        // The path is only updated when handle returns true; otherwise the previous path stays.
        if(hndlr.handle(event, m_stage))
            savePath = hndlr.getPath();
    }

    @FXML
    public void prefsFile(ActionEvent event)
    {
         // Preferences handling is supplied by the radio-specific panes manager rather than built
         // here.
         MainMenuHandler hndlr = panesManager.getPrefsMainMenuHandler();
         hndlr.handle(event, m_stage);
    }

    @FXML
    public void quitFile(ActionEvent event)
    {
        MainMenuHandler hndlr = new ExitMenuHandler();
        hndlr.handle(event, m_stage);
    }

    @FXML
    public void readAction(ActionEvent event)
    {
        PaneLoader<ReadPaneController> plRead =
                new PaneLoader<>("/ntc/gui/ReadPane.fxml", rb);
        Scene scene = new Scene((Parent) plRead.getView());
        ReadPaneController rpc = plRead.getController();

        // new Stage for protocol pane
        Stage st = new Stage();

        rpc.setConfiguration(configuration);
        // Read passes this controller so the read pane can swap the main configuration while
        // reading; the write pane gets no such link.
        rpc.setMainPaneController(this);

        // setup stage
        st.initOwner(m_stage);
        // The modal window blocks the main window until it is closed, and closing it stops any
        // running protocol.
        st.initModality(Modality.APPLICATION_MODAL);
        st.centerOnScreen();
        st.setResizable(false);
        st.setOnCloseRequest(e -> rpc.stop());
        scene.getStylesheets().addAll(m_stage.getScene().getStylesheets());

        // The stylesheet list is also handed over so the pane's alert dialogs match the main
        // window.
        rpc.setStyleSheets(m_stage.getScene().getStylesheets());

        st.setScene(scene);
        st.show();
    }

    @FXML
    public void writeAction(ActionEvent event)
    {
        PaneLoader<WritePaneController> plWrite =
                new PaneLoader<>("/ntc/gui/WritePane.fxml", rb);
        Scene scene = new Scene((Parent) plWrite.getView());
        WritePaneController wpc = plWrite.getController();

        // new Stage for protocol pane
        Stage st = new Stage();

        wpc.setConfiguration(configuration);

        // setup stage
        st.initOwner(m_stage);
        st.initModality(Modality.APPLICATION_MODAL);
        st.centerOnScreen();
        st.setResizable(false);
        st.setOnCloseRequest(e -> wpc.stop());
        scene.getStylesheets().addAll(m_stage.getScene().getStylesheets());

        wpc.setStyleSheets(m_stage.getScene().getStylesheets());

        st.setScene(scene);
        st.show();
    }

    public void aboutProgram(ActionEvent event)
    {
        MainMenuHandler hndlr = new AboutMenuHandler(rb);
        hndlr.handle(event, m_stage);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        this.rb = rb;

        String os = System.getProperty("os.name");
        // On macOS the menu bar moves to the system menu bar.
        if (os != null && os.startsWith("Mac"))
            menuBar.useSystemMenuBarProperty().set(true);

        RadioGUI.setCenterPanel(center_panel);
        RadioGUI.setResourceBundle(rb);
        RadioGUI.setSettingsTree(settings_tree);

        // The panes manager is chosen from the current radio descriptor, after RadioGUI has
        // received the panel, bundle and tree set just above.
        panesManager = RadioGUI.loadPanesManager(Radio.getDescriptor());
        panesManager.setMenuBar(menuBar);
        center_panel.setFitToHeight(true);
        center_panel.setFitToWidth(true);
        HelpDisplay.setHelpArea(helpTextArea);
    }

    public void setStage(Stage stage)
    {
        m_stage = stage;
        panesManager.setStage(m_stage);
    }

    public void setConfiguration(Configuration conf)
    {
        configuration = conf;
        // A null configuration is stored but not passed on, so the panes keep showing the previous
        // one, and the read and write panes then ignore their button.
        if(null != configuration)
            panesManager.setConfiguration(configuration);
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }
}
