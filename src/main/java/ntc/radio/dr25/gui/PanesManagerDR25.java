/*
 * Builds the DR25-family settings tree and swaps the center scroll pane between FXML panes as tree
 * items are chosen, giving each pane the current Configuration. load creates the tree, its fixed
 * items and the channel-list node, so it must run before setConfiguration, which fills that node
 * with one sub-item per "chan_setts" section. Every item handler first calls savePrevContent,
 * which writes any open channel edits back to the configuration before the pane is replaced.
 * Channel sub-items carry copy and paste menus that share the chann_copy field, and setMenuBar
 * adds a firmware-update action that reads the stage stored by setStage.
 */
package ntc.radio.dr25.gui;

import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.PaneLoader;
import ntc.gui.PanesManager;
import ntc.gui.mainmenu.MainMenuHandler;
import ntc.gui.maintree.SettingsTreeView;
import ntc.gui.maintree.TreeItemWithContextMenu;
import ntc.gui.maintree.TreeSubItemWithContextMenu;
import ntc.radio.Radio;
import ntc.radio.dr25.DR25P23RadioDescriptor;
import ntc.radio.dr25.DR25P45RadioDescriptor;
import ntc.radio.dr25.DR50P23RadioDescriptor;
import ntc.radio.dr25.DR50P45RadioDescriptor;
import ntc.radio.dr25.gui.mainmenu.DR25ActionFwUpdateMenuHandler;
import ntc.radio.dr25.gui.mainmenu.DR25PrefsMenuHandler;

/**
 * Управление панелями настроек для радиостанции DR25
 */
public class PanesManagerDR25 implements PanesManager {
    
    private final ResourceBundle                                rb;
    private final ScrollPane                                    center_panel;
    private final TreeView<String>                              settings_tree;
    /**
     * Null until load creates it; addChannel and setConfiguration both use it, so they depend on
     * load having run.
     */
    private SettingsTreeView                                    strv                                =   null;
    /**
     * Read only when the firmware-update item is clicked, so setStage may come after setMenuBar,
     * but the field is still null if it never comes.
     */
    private Stage                                               m_stage                             =   null;
    
    private final PaneLoader<RadioInfoController>               plRadioInfo;
    private final PaneLoader<ChannelsTablePaneController>       plChannelsTable;
    private final PaneLoader<RoIPSettingsPaneController>        plRoIPSettings;
    private final PaneLoader<DigitalSettingsPaneController>     plDigitalSettings;
    private final PaneLoader<DMRWdtSettingsPaneController>      plDMRWdtSettings;
    private final PaneLoader<DiagnosticSettingsPaneController>  plDiagSettings;
    private final PaneLoader<AccessSettingsPaneController>      plAccessSettings;
    private final PaneLoader<ChannelSettingsPaneController>     plChannelSettings;
    
    private Configuration                                       configuration                       =   null;
    
    /**
     * Parent of the per-channel sub-items, created in load and cleared and refilled by every
     * setConfiguration call with a non-null configuration.
     */
    private TreeItem<String>                                    chans_items                         =   null;    
    private TreeItem<String>                                    diag_items                          =   null;
    
    /**
     * Holds a reference to the source section, not a snapshot, so edits made to that channel after
     * Copy are what a later Paste copies; while null, Paste does nothing.
     */
    private ConfigurationSection                                chann_copy                          =   null;
    
    private void updateName (
        ObservableList<TreeItem<String>>    items,
        int                                 id,
        String                              name
    ) {
        // Each child is cast to TreeSubItemWithContextMenu, so this list must hold only items
        // built by addChannel; only the first item with a matching id is renamed, and no match
        // changes nothing.
        for (TreeItem<String> item : items) {
            TreeSubItemWithContextMenu cti = (TreeSubItemWithContextMenu)item;
            if (cti.getId() == id) {
                cti.setValue(name);
                break;
            }
        }
    }
    
    /**
     * Pushes the open channel's section back into the configuration and renames its tree item;
     * with no configuration or no section in the pane it returns without saving.
     */
    private void saveSettingsFromChannelPane() {
        if (null == configuration) return;
        ConfigurationSection section = plChannelSettings.getController().getConfigurationSection();
        if (null == section) return;
        try {
            // A missing or non-numeric chan_id makes parseInt throw NumberFormatException; the
            // message is printed and the rename skipped, but the section is still saved below.
            int id = Integer.parseInt(section.getValue("chan_id"));
            updateName(chans_items.getChildren(), id, section.getValue("chan_name"));
        }
        catch (NumberFormatException ex) {
            System.out.println(ex.getMessage());
        }
        configuration.saveConfigurationSection(section);
    }
    
    private void savePrevContent() {
        Node prev = center_panel.getContent();
        if (prev == null) return;
        // Only the channel pane is checked here. The observer is removed first so the save and the
        // clearing of the pane's settings send nothing to this manager, and the pane then no
        // longer holds the section.
        if (prev == plChannelSettings.getView()) {
            plChannelSettings.getController().deleteObserver(this);
            saveSettingsFromChannelPane();
            plChannelSettings.getController().setChannelSettings(null);
        }
    }
    
    /**
     * The id is parsed once here, so a non-numeric chan_id throws out of this method, and both
     * menu actions compare against this fixed value rather than re-reading the section.
     */
    private void addChannel (final ConfigurationSection sec) {
        int id = Integer.parseInt(sec.getValue("chan_id"));
        String name = sec.getValue("chan_name");
        TreeItemWithContextMenu.MenuDescriptor[] d = {
            new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"), () -> {
                if (null == configuration) return;
                // Sections are matched by text, so a stored "07" parses to 7 above but is never
                // found, because Integer.toString gives "7"; sections without chan_id are skipped.
                String id_str_copy = Integer.toString(id);
                Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
                for (ConfigurationSection s : ch_sections) {
                    String id_str = s.getValue("chan_id");
                    if (null == id_str) continue;
                    if (id_str.equals(id_str_copy)) {
                        chann_copy = s;
                        break;
                    }
                }
            }),
            new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"), () -> {
                // Paste first saves the channel open in the pane. It then overwrites the target
                // section with the copied one and restores the target's own chan_id, so the
                // channel keeps its id. Only a pane showing the target reloads it, with the
                // observer detached meanwhile.
                if (null == configuration) return;
                if (null == chann_copy) return;
                String id_str_paste = Integer.toString(id);
                Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
                for (ConfigurationSection s : ch_sections) {
                    String id_str = s.getValue("chan_id");
                    if (null == id_str) continue;
                    if (id_str.equals(id_str_paste)) {
                        ChannelSettingsPaneController c = plChannelSettings.getController();
                        saveSettingsFromChannelPane();
                        // An identity check made after the save: true only when the pane is
                        // showing this exact section object.
                        boolean open = (s == c.getConfigurationSection());
                        // The target's id is read before copy, which overwrites it with the
                        // source's id; pasting channel 3 onto channel 5 leaves id 5 with channel
                        // 3's other values.
                        String old_id = s.getValue("chan_id");
                        s.copy(chann_copy);
                        s.setValue("chan_id", old_id);
                        if (open) {
                            c.deleteObserver(this);
                            c.setChannelSettings(s);
                            c.addObserver(this);
                        }
                        // The label is refreshed from the pasted chan_name, and the item is found
                        // by id, which the paste kept unchanged.
                        updateName(chans_items.getChildren(), id, s.getValue("chan_name"));
                        break;
                    }
                }
            })
        };
        TreeItemWithContextMenu item = new TreeSubItemWithContextMenu(name, d, id);
        // A click saves whatever was open, loads this section into the shared channel pane, shows
        // it and forces a layout; the observer is added last and removed again by savePrevContent
        // when another item is chosen.
        strv.addTreeSubItem(chans_items, item, () -> {
            savePrevContent();
            ChannelSettingsPaneController c = plChannelSettings.getController();
            c.setChannelSettings(sec);
            center_panel.setContent(plChannelSettings.getView());
            center_panel.layout();
            c.addObserver(this);
        });
    }
    
    /**
     * Only creates the eight PaneLoaders from FXML resources with the bundle and this manager; the
     * tree is not built until load.
     */
    public PanesManagerDR25 (
        TreeView<String>    settings_tree,
        ScrollPane          center_panel,
        ResourceBundle      rb
    ) {
        this.rb = rb;
        this.center_panel = center_panel;
        this.settings_tree = settings_tree;
        plRadioInfo = new PaneLoader<>("/ntc/radio/dr25/gui/RadioInfo.fxml", rb, this);
        plChannelsTable = new PaneLoader<>("/ntc/radio/dr25/gui/ChannelsTablePane.fxml", rb, this);
        plDigitalSettings = new PaneLoader<>("/ntc/radio/dr25/gui/DigitalSettingsPane.fxml", rb, this);
        plAccessSettings = new PaneLoader<>("/ntc/radio/dr25/gui/AccessSettingsPane.fxml", rb, this);
        plRoIPSettings = new PaneLoader<>("/ntc/radio/dr25/gui/RoIPSettingsPane.fxml", rb, this);
        plChannelSettings = new PaneLoader<>("/ntc/radio/dr25/gui/ChannelSettingsPane.fxml", rb, this);
        plDMRWdtSettings = new PaneLoader<>("/ntc/radio/dr25/gui/DMRWdtSettingsPane.fxml", rb, this);
        plDiagSettings = new PaneLoader<>("/ntc/radio/dr25/gui/DiagnosticSettingsPane.fxml", rb, this);
    }

    /**
     * Notifications from the channel pane controller, which registers this manager through
     * addObserver, arrive here and cause no action.
     */
    @Override
    public void update(Observable o, Object arg) {
        
    }
    
    @Override
    public void load() {
        String radioString;
        
        // The root label depends on the descriptor's class: DR25P23, DR50P23 and DR50P45 each have
        // their own key, and DR25P45 or any other descriptor falls through to key.DR25.
        if(Radio.getDescriptor() instanceof DR25P23RadioDescriptor) {
        		radioString = rb.getString("key.DR25V");
        }else if(Radio.getDescriptor() instanceof DR50P23RadioDescriptor) {
        		radioString = rb.getString("key.DR50V");
        }else if(Radio.getDescriptor() instanceof DR50P45RadioDescriptor) {
        		radioString = rb.getString("key.DR50");
        }else {
        		radioString = rb.getString("key.DR25");
        }
        // Appends the frequency range divided by 1000000; for integer limits 136000000 and
        // 174000000 this adds "(136-174)".
        radioString += "(" + (Radio.getDescriptor().getFreqLow()/1000_000) + "-" + (Radio.getDescriptor().getFreqHigh()/1000_000) + ")";
        
        strv = new SettingsTreeView(settings_tree, radioString);
        strv.addTreeItem(new TreeItem(rb.getString("key.access_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plAccessSettings.getView());
            plAccessSettings.getController().setConfiguration(configuration);
        });
        strv.addTreeItem(new TreeItem(rb.getString("key.connections_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plRoIPSettings.getView());
            plRoIPSettings.getController().setConfiguration(configuration);
        });
        
        strv.addTreeItem(new TreeItem(rb.getString("key.digradio_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plDigitalSettings.getView());
            plDigitalSettings.getController().setConfiguration(configuration);
        });
        
        // Kept in a field because setConfiguration and addChannel fill it later; expanded so
        // channel sub-items show at once.
        chans_items = new TreeItem(rb.getString("key.channels_list"));
        chans_items.setExpanded(true);
        strv.addTreeItem(chans_items, () -> {
            savePrevContent();
            center_panel.setContent(plChannelsTable.getView());
            plChannelsTable.getController().setConfiguration(configuration);
        });
        diag_items = new TreeItem(rb.getString("key.diagnostics"));
        diag_items.setExpanded(false);
        // The diagnostics node joins the tree only for DR25P23 and DR25P45 descriptors, and both
        // branches install the same handler.
        if(Radio.getDescriptor() instanceof DR25P23RadioDescriptor) {
        		strv.addTreeItem(diag_items, () -> {
                savePrevContent();
                center_panel.setContent(plDiagSettings.getView());
                plDiagSettings.getController().setConfiguration(configuration);
        		});
        }else if(Radio.getDescriptor() instanceof DR25P45RadioDescriptor) {
        		strv.addTreeItem(diag_items, () -> {
                savePrevContent();
                center_panel.setContent(plDiagSettings.getView());
                plDiagSettings.getController().setConfiguration(configuration);
        		});
        }
        // The watchdog sub-item is attached to diag_items for every radio, whether or not
        // diag_items was added to the tree above.
        strv.addTreeSubItem(diag_items, new TreeItem(rb.getString("key.diagnostics_wdt")), () -> {
            savePrevContent();
            center_panel.setContent(plDMRWdtSettings.getView());
            plDMRWdtSettings.getController().setConfiguration(configuration);
        });
        
        // Shows the radio information pane, after saving any open channel edits.
        strv.setDefaultListener(() -> {
            savePrevContent();
            center_panel.setContent(plRadioInfo.getView());
            plRadioInfo.getController().setConfiguration(configuration);
        });
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        
        // The configuration is stored even when null, so later item clicks pass null to the panes;
        // with null the tree and loaded panes are left as they are.
        this.configuration = configuration;
        if (null == configuration)
            return;
        
        // Clearing first keeps a second configuration from adding its channels next to the
        // previous ones.
        chans_items.getChildren().clear();
        Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
        for (ConfigurationSection s : ch_sections) {
            addChannel(s);
        }
        // Only panes already loaded are refreshed here; the others get the configuration when
        // their item is next chosen, and the diagnostics pane is not refreshed in this method.
        if(plChannelsTable.isLoaded())
            plChannelsTable.getController().setConfiguration(configuration);
        if(plRoIPSettings.isLoaded())
            plRoIPSettings.getController().setConfiguration(configuration);
        if(plDigitalSettings.isLoaded())
            plDigitalSettings.getController().setConfiguration(configuration);
        if(plAccessSettings.isLoaded())
            plAccessSettings.getController().setConfiguration(configuration);
        
        // A loaded radio information pane is refreshed and also made the center content.
        if(plRadioInfo.isLoaded()) {
            plRadioInfo.getController().setConfiguration(configuration);
            center_panel.setContent(plRadioInfo.getView());
        }
        if(plDMRWdtSettings.isLoaded()) {
            plDMRWdtSettings.getController().setConfiguration(configuration);
        }
        settings_tree.getSelectionModel().select(strv);
    }

    @Override
    public MainMenuHandler getPrefsMainMenuHandler() {
        return new DR25PrefsMenuHandler(rb);
    }

	@Override
	public void setMenuBar(MenuBar bar) {
		// Appends a separator and the firmware-update item to the first menu whose text equals the
		// localized actions label; if no menu matches, nothing is added.
		List<Menu> menus = bar.getMenus();
		String txt = rb.getString("key.menu_actions");
		if(null == txt) return;
		for(Menu m : menus) {
           if(txt.contentEquals(m.getText())) {
	           		m.getItems().add(new SeparatorMenuItem());
	           		MenuItem mi = new MenuItem(rb.getString("key.fw_update_title"));
	           		mi.setOnAction(new EventHandler<ActionEvent>() {
	           			@Override
	           			public void handle(ActionEvent e) {
	           				// A new handler is created per click and gets m_stage as it is at that
	           				// moment.
	           				new DR25ActionFwUpdateMenuHandler(rb).handle(e, m_stage);
	           			}
	           		});
	           		m.getItems().add(mi);
	           		break;
           }
		}
	}

	@Override
	public void setStage(Stage stage) {
		m_stage = stage;
		
	}
    
    
    
}
