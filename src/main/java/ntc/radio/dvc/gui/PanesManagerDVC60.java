/*
 * Builds the DVC60 settings screen. load() adds four named items to the settings tree; choosing
 * one shows its FXML pane in the center scroll pane and hands that pane the current configuration,
 * while the tree's default listener shows the radio info pane. setConfiguration stores the
 * configuration that all these listeners share and pushes it into panes that are already loaded.
 * setMenuBar adds encryption key export and import items to the actions menu, and these read the
 * same configuration and stage when clicked. load() must run before setConfiguration reaches its
 * tree selection, because m_strv is created in load().
 */
package ntc.radio.dvc.gui;

import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.gui.PaneLoader;
import ntc.gui.PanesManager;
import ntc.gui.mainmenu.MainMenuHandler;
import ntc.gui.maintree.SettingsTreeView;
import ntc.radio.dr25.gui.mainmenu.DR25PrefsMenuHandler;
import ntc.radio.rk361.gui.ExportPrivacyKeysMenuHandler;
import ntc.radio.rk361.gui.ImportPrivacyKeysMenuHandler;

public class PanesManagerDVC60 implements PanesManager {

    private final ResourceBundle rb;
    private final ScrollPane m_center_panel;
    private final TreeView<String> m_settings_tree;
    private SettingsTreeView m_strv = null;
    private Stage m_stage = null;

    /**
     * One loader per FXML pane, each built in the constructor with the same bundle and this
     * manager; the tree listeners, setConfiguration and the import menu item reach the controllers
     * only through these fields.
     */
    private final PaneLoader<RadioInfoController> plRadioInfo;
    private final PaneLoader<AccessSettingsPaneController> plAccessSettings;
    private final PaneLoader<DigitalSitesTablePaneController> plDigitalSitesTable;
    private final PaneLoader<AnalogSitesTablePaneController> plAnalogSitesTable;
    private final PaneLoader<DMRSettingsPaneController> plRadioNetworkSettings;

    /**
     * Holds the current configuration and is null until setConfiguration runs. Every listener
     * reads it at the moment it runs, so a later setConfiguration takes effect without registering
     * anything again.
     */
    private Configuration m_conf = null;

    public PanesManagerDVC60(TreeView<String> settings_tree, ScrollPane center_panel, ResourceBundle rb) {
        this.rb = rb;

        m_center_panel = center_panel;
        m_settings_tree = settings_tree;

        plRadioInfo = new PaneLoader<>("/ntc/radio/dvc/gui/RadioInfo.fxml", rb, this);
        plAccessSettings = new PaneLoader<>("/ntc/radio/dvc/gui/AccessSettingsPane.fxml", rb, this);
        plDigitalSitesTable = new PaneLoader<>("/ntc/radio/dvc/gui/DigitalSitesTablePane.fxml", rb, this);
        plAnalogSitesTable = new PaneLoader<>("/ntc/radio/dvc/gui/AnalogSitesTablePane.fxml", rb, this);
        plRadioNetworkSettings = new PaneLoader<>("/ntc/radio/dvc/gui/DMRSettingsPane.fxml", rb, this);
    }

    /**
     * Observer notifications are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {

    }

    @Override
    public void load() {
        String radioString = rb.getString("key.DVC60");
        m_strv = new SettingsTreeView(m_settings_tree, radioString);

        // Each listener sets the pane as center content first and then passes m_conf, so a pane
        // opened before any configuration exists receives null.
        m_strv.addTreeItem(new TreeItem<>(rb.getString("key.access_settings")), () -> {
            m_center_panel.setContent(plAccessSettings.getView());
            plAccessSettings.getController().setConfiguration(m_conf);
        });

        m_strv.addTreeItem(new TreeItem<>(rb.getString("key.dmr_settings")), () -> {
            m_center_panel.setContent(plRadioNetworkSettings.getView());
            plRadioNetworkSettings.getController().setConfiguration(m_conf);
        });

        m_strv.addTreeItem(new TreeItem<>(rb.getString("key.digital_sites")), () -> {
            m_center_panel.setContent(plDigitalSitesTable.getView());
            plDigitalSitesTable.getController().setConfiguration(m_conf);
        });

        m_strv.addTreeItem(new TreeItem<>(rb.getString("key.analog_sites")), () -> {
            m_center_panel.setContent(plAnalogSitesTable.getView());
            plAnalogSitesTable.getController().setConfiguration(m_conf);
        });

        // Runs for the tree's default selection and shows the radio info pane, the same pane that
        // setConfiguration brings forward.
        m_strv.setDefaultListener(() -> {
            m_center_panel.setContent(plRadioInfo.getView());
            plRadioInfo.getController().setConfiguration(m_conf);
        });
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        // Stored before the null check, so a null configuration still replaces what the listeners
        // will pass on, although no pane is updated.
        m_conf = configuration;

        if (null == configuration) {
            return;
        }

        // Only panes already loaded are updated here; the others get m_conf from their tree
        // listener when they are first shown.
        if (plAccessSettings.isLoaded()) {
            plAccessSettings.getController().setConfiguration(configuration);
        }

        if (plDigitalSitesTable.isLoaded()) {
            plDigitalSitesTable.getController().setConfiguration(configuration);
        }

        if (plAnalogSitesTable.isLoaded()) {
            plAnalogSitesTable.getController().setConfiguration(configuration);
        }

        // The radio info pane is also brought to the front, and the tree selection then moves to
        // m_strv.
        if (plRadioInfo.isLoaded()) {
            plRadioInfo.getController().setConfiguration(configuration);
            m_center_panel.setContent(plRadioInfo.getView());
        }
        m_settings_tree.getSelectionModel().select(m_strv);
    }

    @Override
    public MainMenuHandler getPrefsMainMenuHandler() {
        // The preferences menu reuses the DR25 handler with this bundle.
        return new DR25PrefsMenuHandler(rb);
    }

    @Override
    public void setMenuBar(MenuBar bar) {

        List<Menu> menus = bar.getMenus();
        String txt = rb.getString("key.menu_actions");

        if (null == txt) {
            return;
        }

        // Only the first menu whose text equals the localized actions label is changed, because
        // the loop returns after adding its items; if no menu matches, nothing is added.
        for (Menu m : menus) {
            if (!txt.contentEquals(m.getText())) {
                continue;
            }

            m.getItems().add(new SeparatorMenuItem());
            MenuItem mi = new MenuItem(rb.getString("key.enc_keys_export"));
            // m_conf and m_stage are read when the item is clicked, so setConfiguration and
            // setStage may be called after setMenuBar.
            mi.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    new ExportPrivacyKeysMenuHandler(m_conf, rb).handle(e, m_stage);
                }
            });
            m.getItems().add(mi);

            mi = new MenuItem(rb.getString("key.enc_keys_import"));
            mi.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    ImportPrivacyKeysMenuHandler h = new ImportPrivacyKeysMenuHandler(m_conf, rb);
                    // The DMR settings controller is handed m_conf again only when the import
                    // handler returns true.
                    if (h.handle(e, m_stage)) {
                        plRadioNetworkSettings.getController().setConfiguration(m_conf);
                    }
                }
            });
            m.getItems().add(mi);
            return;
        }
    }

    @Override
    public void setStage(Stage stage) {
        m_stage = stage;
    }

}
