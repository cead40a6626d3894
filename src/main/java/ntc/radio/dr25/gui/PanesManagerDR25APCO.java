/*
 * Builds the settings tree for the DR25 APCO-25 variant and swaps the center scroll pane between
 * its FXML panes, giving each the current Configuration. load creates the tree with access,
 * connection and channel-list items, so it must run before setConfiguration, which adds one
 * sub-item per "chan_setts" section. Every handler calls savePrevContent first, so edits in the
 * open channel pane are written back before the pane changes. Channel sub-items share chann_copy
 * for copy and paste, while setMenuBar and setStage do nothing here.
 */
package ntc.radio.dr25.gui;

import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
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
import ntc.radio.dr25.gui.mainmenu.DR25PrefsMenuHandler;

/**
 * Управление панелями настроек для радиостанции DR25 APCO-25
 */
public class PanesManagerDR25APCO implements PanesManager {
    
    private final ResourceBundle                                rb;
    private final ScrollPane                                    center_panel;
    private final TreeView<String>                              settings_tree;
    /**
     * Null until load creates it; addChannel uses it, so channels can only be added after load.
     */
    private SettingsTreeView                                    strv                                =   null;
    
    private final PaneLoader<RadioInfoController>               plRadioInfo;
    private final PaneLoader<ChannelsTablePaneControllerAPCO>   plChannelsTable;
    private final PaneLoader<RoIPSettingsPaneController>        plRoIPSettings;
    private final PaneLoader<AccessSettingsPaneController>      plAccessSettings;
    private final PaneLoader<ChannelSettingsPaneControllerAPCO> plChannelSettings;
    
    private Configuration                                       configuration                       =   null;
    
    /**
     * Parent of the channel sub-items, created in load and cleared and refilled by
     * setConfiguration.
     */
    private TreeItem<String>                                    chans_item                          =   null;    
    
    /**
     * A reference to the copied section, not a snapshot; while null, Paste does nothing.
     */
    private ConfigurationSection                                chann_copy                          =   null;
    
    private int                                                 current_id                          =   -1;
    
    private void updateName (
        ObservableList<TreeItem<String>>    items,
        int                                 id,
        String                              name
    ) {
        // Every child is cast to TreeSubItemWithContextMenu, so only items from addChannel may sit
        // under chans_item; the first id match is renamed.
        for (TreeItem<String> item : items) {
            TreeSubItemWithContextMenu cti = (TreeSubItemWithContextMenu)item;
            if (cti.getId() == id) {
                cti.setValue(name);
                break;
            }
        }
    }
    
    private void saveSettingsFromChannelPane() {
        if (null == configuration) return;
        // The controller's updateChannelConfigurationSection supplies the section to save; null
        // means nothing is saved.
        ConfigurationSection section = plChannelSettings.getController().updateChannelConfigurationSection();
        if (null == section) return;
        try {
            // A missing or non-numeric chan_id throws NumberFormatException; the message is
            // printed and the rename skipped, but the section is still saved.
            int id = Integer.parseInt(section.getValue("chan_id"));
            updateName(chans_item.getChildren(), id, section.getValue("chan_name"));
        }
        catch (NumberFormatException ex) {
            System.out.println(ex.getMessage());
        }
        configuration.saveConfigurationSection(section);
    }
    
    private void savePrevContent() {
        Node prev = center_panel.getContent();
        if (prev == null) return;
        // Observer removed before saving, and the pane's settings cleared afterwards, so the
        // shared channel pane holds no section once another pane is shown.
        if (prev == plChannelSettings.getView()) {
            plChannelSettings.getController().deleteObserver(this);
            saveSettingsFromChannelPane();
            plChannelSettings.getController().setChannelSettings(null);
            
        }
        
    }
    
    private void addChannel (final ConfigurationSection sec) {
        // A non-numeric chan_id throws out of addChannel, and the menu actions below compare
        // against this parsed value.
        int id = Integer.parseInt(sec.getValue("chan_id"));
        String name = sec.getValue("chan_name");
        TreeItemWithContextMenu.MenuDescriptor[] d = {
            new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"), () -> {
                if (null == configuration) return;
                // Matched by text, so a stored "07" is never found because Integer.toString(7)
                // gives "7".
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
                // Paste first saves the channel open in the pane, then copies every value but puts
                // back the target's chan_id. Only a pane showing the target reloads it, with the
                // observer detached meanwhile.
                if (null == configuration) return;
                if (null == chann_copy) return;
                String id_str_paste = Integer.toString(id);
                Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
                for (ConfigurationSection s : ch_sections) {
                    String id_str = s.getValue("chan_id");
                    if (null == id_str) continue;
                    if (id_str.equals(id_str_paste)) {
                        ChannelSettingsPaneControllerAPCO c = plChannelSettings.getController();
                        saveSettingsFromChannelPane();
                        // True only when the section returned by the controller is this very
                        // object, meaning the pane shows the paste target.
                        boolean open = (s == c.updateChannelConfigurationSection());
                        // Read before copy, which overwrites it; pasting channel 3 onto channel 5
                        // keeps id 5 with channel 3's other values.
                        String old_id = s.getValue("chan_id");
                        s.copy(chann_copy);
                        s.setValue("chan_id", old_id);
                        if (open) {
                            c.deleteObserver(this);
                            c.setChannelSettings(s);
                            c.addObserver(this);
                        }
                        // The tree item is found by the unchanged id and takes the pasted name.
                        updateName(chans_item.getChildren(), id, s.getValue("chan_name"));
                        break;
                    }
                }
            })
        };
        TreeItemWithContextMenu chan_item = new TreeSubItemWithContextMenu(name, d, id);
        // A click saves the open content, loads this section into the channel pane, records its id
        // and shows the pane; the observer is added last and removed again by savePrevContent.
        strv.addTreeSubItem(chans_item, chan_item, () -> {
            savePrevContent();
            ChannelSettingsPaneControllerAPCO c = plChannelSettings.getController();
            c.setChannelSettings(sec);
            current_id = id;
            
            center_panel.setContent(plChannelSettings.getView());
            center_panel.layout();
            c.addObserver(this);
        });
    }
    
    /**
     * Creates five PaneLoaders from FXML resources with the bundle and this manager; the tree
     * waits for load.
     */
    public PanesManagerDR25APCO (
        TreeView<String>    settings_tree,
        ScrollPane          center_panel,
        ResourceBundle      rb
    ) {
        this.rb = rb;
        this.center_panel = center_panel;
        this.settings_tree = settings_tree;
        plRadioInfo = new PaneLoader<>("/ntc/radio/dr25/gui/RadioInfo.fxml", rb, this);
        plChannelsTable = new PaneLoader<>("/ntc/radio/dr25/gui/ChannelsTablePaneAPCO.fxml", rb, this);
        plAccessSettings = new PaneLoader<>("/ntc/radio/dr25/gui/AccessSettingsPane.fxml", rb, this);
        plRoIPSettings = new PaneLoader<>("/ntc/radio/dr25/gui/RoIPSettingsPane.fxml", rb, this);
        plChannelSettings = new PaneLoader<>("/ntc/radio/dr25/gui/ChannelSettingsPaneAPCO.fxml", rb, this);
    }

    /**
     * Notifications from the channel pane controller arrive here and cause no action.
     */
    @Override
    public void update(Observable o, Object arg) {
        
    }
    
    @Override
    public void load() {
        String radioString;
        
        // A DR25P23 descriptor gets key.DR25V and any other gets key.DR25.
        if(Radio.getDescriptor() instanceof DR25P23RadioDescriptor) {
        		radioString = rb.getString("key.DR25V");
        }else {
        		radioString = rb.getString("key.DR25");
        }
        
        // Appends the frequency range divided by 1000000; integer limits 136000000 and 174000000
        // add "(136-174)".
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
        
        // Kept in a field for setConfiguration and addChannel, and expanded so channels show at
        // once.
        chans_item = new TreeItem(rb.getString("key.channels_list"));
        chans_item.setExpanded(true);
        strv.addTreeItem(chans_item, () -> {
            savePrevContent();
            center_panel.setContent(plChannelsTable.getView());
            plChannelsTable.getController().setConfiguration(configuration);
        });
        
        // Shows the radio information pane after saving any open channel edits.
        strv.setDefaultListener(() -> {
            savePrevContent();
            center_panel.setContent(plRadioInfo.getView());
            plRadioInfo.getController().setConfiguration(configuration);
        });
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        
        // Stored even when null; with null the tree and panes are left unchanged.
        this.configuration = configuration;
        if (null == configuration)
            return;
        
        // Cleared first so a second call does not duplicate the channel items.
        chans_item.getChildren().clear();
        Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
        for (ConfigurationSection s : ch_sections) {
            addChannel(s);
        }
        // Only already-loaded panes are refreshed; the rest receive the configuration when their
        // item is chosen.
        if(plChannelsTable.isLoaded())
            plChannelsTable.getController().setConfiguration(configuration);
        if(plRoIPSettings.isLoaded())
            plRoIPSettings.getController().setConfiguration(configuration);
        
        if(plAccessSettings.isLoaded())
            plAccessSettings.getController().setConfiguration(configuration);
        
        // A loaded radio information pane is refreshed and made the center content.
        if(plRadioInfo.isLoaded()) {
            plRadioInfo.getController().setConfiguration(configuration);
            center_panel.setContent(plRadioInfo.getView());
        }
        settings_tree.getSelectionModel().select(strv);
    }

    @Override
    public MainMenuHandler getPrefsMainMenuHandler() {
        return new DR25PrefsMenuHandler(rb);
    }

	/**
	 * Adds nothing, so this variant offers no firmware-update menu item.
	 */
	@Override
	public void setMenuBar(MenuBar bar) {
	}

	@Override
	public void setStage(Stage stage) {
	}
    
    
    
}
