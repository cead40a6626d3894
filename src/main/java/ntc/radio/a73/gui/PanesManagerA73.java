/*
 * Builds and drives the A73 settings tree and the pane shown next to it. load() creates the
 * top-level tree items with their selection handlers and add menus. setConfiguration() then
 * rebuilds the channel, receiver-list, zone, roamlist and scanlist subitems from the configuration
 * sections, each with remove, copy and paste menus. Selecting any item first calls
 * savePrevContent(), which writes the channel pane's edits back before the center panel switches
 * to the view of the new item. Editor controllers report changes through java.util.Observable;
 * update() hands them to doUpdate() on the JavaFX thread, which renames the matching tree item by
 * id and refreshes the shared lists.
 */
package ntc.radio.a73.gui;

import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import ntc.configurations.CS_Channel;
import ntc.configurations.CS_Roamlist;
import ntc.configurations.CS_RxList;
import ntc.configurations.CS_Scanlist;
import ntc.configurations.CS_Zone;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.PaneLoader;
import ntc.gui.PanesManager;
import ntc.gui.mainmenu.MainMenuHandler;
import ntc.gui.maintree.SettingsTreeView;
import ntc.gui.maintree.TreeItemWithContextMenu;
import ntc.gui.maintree.TreeSubItemWithContextMenu;
import ntc.gui.utils.FrequencyParser;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.Radio;
import ntc.radio.a73.gui.mainmenu.A73PrefsMenuHandler;

/**
 * Holds one PaneLoader per pane; their views are swapped into center_panel, and savePrevContent()
 * compares the shown content by identity with these views to tell which pane is being left.
 */
public class PanesManagerA73 implements PanesManager {
    /**
     * Loader for the blank view shown when the receiver-list or zone category item is selected;
     * its controller is always null, so only its view is used.
     */
    private final PaneLoader<Object>                   plEmpty;
    private final PaneLoader<RadioInfoController>       plRadioInfo;
    private final PaneLoader<MainSettingsController>    plMainSettings;
    private final PaneLoader<ButtonsPaneController>     plButtons;
    private final PaneLoader<DigitalSettingsPaneController> plDigitalSettings;
    private final PaneLoader<ZoneEditorPaneController>  plZoneEditor;
    private final PaneLoader<RoamingSettingsController> plRoamingSettings;
    private final PaneLoader<RoamlistEditorPaneController> plRoamlistEditor;
    /**
     * One controller shared by every channel subitem: selecting a channel points it at that
     * channel's section, and savePrevContent() writes its fields back before the next switch.
     */
    private final PaneLoader<ChannelSettingsPaneController> plChannelSettings;
    private final PaneLoader<RxListEditorPaneController> plRxListEditor;
    private final PaneLoader<ChannelsTablePaneController> plChannelsTable;
    private final PaneLoader<ContactsListPaneController> plContactsList;
    private final PaneLoader<ScanSettingsController>    plScanSettings;
    private final PaneLoader<ScanlistEditorPaneController> plScanlistEditor;
    
    private final ResourceBundle rb;

    private final ScrollPane   center_panel;
    private final TreeView<String> settings_tree;
    /**
     * Root of the settings tree, created in load(); it and the category items below stay null
     * until then, so setConfiguration() needs load() to have run first.
     */
    private SettingsTreeView strv = null;
    /**
     * Category items created in load(); setConfiguration() clears and refills their children, and
     * updateName() searches those children by subitem id.
     */
    private TreeItemWithContextMenu rx_list = null;
    private TreeItemWithContextMenu zones   = null;
    private TreeItemWithContextMenu roaming = null;
    private TreeItemWithContextMenu   scanning = null;

    /**
     * Parent of the channel subitems; doUpdate() and saveSettingsFromChannelPane() rename its
     * children by channel id.
     */
    private TreeItemWithContextMenu      chans_item = null;

    /**
     * Sections marked by the copy menus, held by reference, so a paste takes the source's values
     * as they are at paste time, not at copy time. setConfiguration() does not reset them, so a
     * mark made before the configuration is replaced can still be pasted afterwards.
     */
    private ConfigurationSection chann_copy   = null;
    private ConfigurationSection rxlist_copy  = null;
    private ConfigurationSection zone_copy    = null;
    private ConfigurationSection roamlist_copy = null;
    private ConfigurationSection scanlist_copy = null;

    private Configuration configuration = null;
    /**
     * Id of the channel last opened or pasted into; doUpdate() renames the subitem with this id
     * when the channel pane reports a change. It is -1 until a channel is opened or pasted into.
     */
    private int current_id = -1;

    /** 
     * Update name of TreeSubItemWithContextMenu with given id 
     * @param items - list of subitems
     * @param id - id of subitem
     * @param name - new name of subitem
     */
    private void updateName(ObservableList<TreeItem<String>> items, int id, String name) {
        // Linear scan that stops at the first child whose id matches; when no child matches, the
        // tree is left unchanged. Each child is cast, so every child of the given list must be a
        // TreeSubItemWithContextMenu, which is the type the add methods construct.
        for (TreeItem<String> item : items) {
            TreeSubItemWithContextMenu cti = (TreeSubItemWithContextMenu) item;
            if (cti.getId() == id) {
                cti.setValue(name);
                break;
            }
        }
    }

    /** 
     * Update configuration from the modified fields of the
     * channel setting pane. 
     */
    private void saveSettingsFromChannelPane() {
        // Without a configuration there is nowhere to save, so the pane's fields are left
        // untouched.
        if (null == configuration) return;

        // The controller builds a section from its current fields; a null result means there is
        // nothing to write, and then no rename and no save take place.
        ConfigurationSection section = plChannelSettings.getController().updateChannelConfigurationSection();
        if (null == section) return;

        // Update name if changed
        try {
            // A chan_id that is not a number is only printed; the section is still saved below,
            // just without renaming the tree item. Example: chan_id "5" with chan_name "Base"
            // renames subitem 5 to "Base".
            int id = Integer.parseInt(section.getValue("chan_id"));
            updateName(chans_item.getChildren(), id, section.getValue("chan_name"));
        } catch (NumberFormatException ex) {
            System.out.println(ex.getMessage());
        }

        // Update configuration
        configuration.saveConfigurationSection(section);
    }

    /** 
     * Get and process currently shown section of the settings pane 
     */
    private void savePrevContent() {
        // The shown view is compared by identity with each loader's view to learn which pane is
        // being left; an empty center panel means there is nothing to save.
        Node prev = center_panel.getContent();
        if (prev == null) return;

        // Detect currently shown pane and process it
        if (prev == plChannelSettings.getView()) {
            // The manager stops observing the channel controller before the save and the clear,
            // and the channel selection handler attaches it again when a channel is shown.
            plChannelSettings.getController().deleteObserver(this);
            saveSettingsFromChannelPane();
            // The pane is cleared only after the save, because the save reads the pane's current
            // fields.
            plChannelSettings.getController().setChannelSettings(null);
        }
        // The roamlist editor is detached from the configuration when it is left; the other panes
        // get no leaving step here.
        if (prev == plRoamlistEditor.getView())
            plRoamlistEditor.getController().setConfiguration(null, -1);
    }

    /**
     * Adds one channel subitem under chans_item with remove, copy and paste menus and a selection
     * handler. A section without mode counts as mode 0 and is shown. The lambdas capture id and
     * sec, so each handler stays bound to this section until the next rebuild replaces it. A
     * chan_id that is not a number throws NumberFormatException out of this method and out of the
     * loop in setConfiguration().
     */
    private void addChannel(ConfigurationSection sec) {
        // Skip sections with mode 2
        if (sec.getValueInt("mode", 0) == 2) return;

        // Set name on item with context menu
        int id = Integer.parseInt(sec.getValue("chan_id"));
        String name = sec.getValue("chan_name");

        // Create menu
        TreeItemWithContextMenu.MenuDescriptor menu[] =
            {
                // Menu to remove channel section
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"), () -> {
                    // Every menu action returns at once while no configuration is loaded.
                    if (null == configuration) return;
                    // The shown channel's edits are saved before the pane is cleared.
                    saveSettingsFromChannelPane();

                    // Convert channel ID into string
                    String id_str_remove = Integer.toString(id);
                    // Scan through all sections corresponding to channels
                    Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
                    // Ids are compared as strings, so only the exact form that Integer.toString
                    // gives will match: a stored chan_id "07" would not match id 7.
                    for (ConfigurationSection s : ch_sections) {
                        // Found section with given id, remove it
                        String id_str = s.getValue("chan_id");
                        if (null == id_str) continue;
                        // The channel pane is emptied before the matching section is removed, so
                        // it no longer refers to a section that is leaving the configuration.
                        plChannelSettings.getController().setChannelSettings(null);
                        if (id_str.equals(id_str_remove)) {
                            configuration.removeConfigurationSection(s);
                            // Removal rebuilds the whole tree from the configuration, and the
                            // action returns right after the first matching section.
                            setConfiguration(configuration);
                            return;
                        }
                    }
                }),
                // Menu to copy channel section
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"), () -> {
                    if (null == configuration) return;

                    // The copy action only records which section to copy; it does not change the
                    // configuration or the tree.
                    String id_str_copy = Integer.toString(id);
                    Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
                    for (ConfigurationSection s : ch_sections) {
                        String id_str = s.getValue("chan_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_copy)) {
                            // Only a reference is kept; no fields are copied until a paste.
                            chann_copy = s;
                            return;
                        }
                    }
                }),
                // Menu to paste channel section
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"), () -> {
                    if (null == configuration) return;
                    // Paste does nothing until a channel has been marked with the copy menu.
                    if (null == chann_copy) return;
                    String id_str_paste = Integer.toString(id);
                    Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
                    for (ConfigurationSection s : ch_sections) {
                        String id_str = s.getValue("chan_id");
                        if (null == id_str) continue;
                        // Only the first section whose chan_id matches this item's id receives the
                        // pasted fields.
                        if (id_str.equals(id_str_paste)) {
                            // Paste configuration
                            plChannelSettings.getController().deleteObserver(this);
                            // Example: copy channel 3, then paste onto channel 7: every field of
                            // channel 3 is copied into channel 7's section, then chan_id is set
                            // back to "7", so the tree still has exactly one item for id 7.
                            String old_id = s.getValue("chan_id");  // Save id
                            s.copy(chann_copy);                     // Copy configuration fields
                            s.setValue("chan_id", old_id);          // Restore id
                            // Set name for the channel in the tree
                            plChannelSettings.getController().setChannelSettings(s);
                            // The channel pane is pointed at the pasted section and current_id
                            // follows it, but the center panel is not switched to the channel pane
                            // here.
                            current_id = id;
                            // The subitem keeps its id and takes the pasted chan_name.
                            updateName(chans_item.getChildren(), id, s.getValue("chan_name"));
                            // Observing resumes after the pasted values are loaded into the pane.
                            plChannelSettings.getController().addObserver(this);
                            return;
                        }
                    }
                })
            };

        // Built as TreeSubItemWithContextMenu so that updateName() can find it by id.
        TreeItemWithContextMenu chan_item = new TreeSubItemWithContextMenu(name, menu, id);
        // Selection handler order: the leaving pane is saved first, then the shared controller is
        // pointed at sec, current_id is set for later renames, the view is shown, and the manager
        // begins observing the controller last.
        strv.addTreeSubItem(chans_item, chan_item, () -> {
            // Save previously shown pane content
            savePrevContent();

            // Setup controller and attach observer
            ChannelSettingsPaneController c = plChannelSettings.getController();
            // The section object captured when this subitem was built is handed to the pane, not
            // one looked up again by id.
            c.setChannelSettings(sec);
            current_id = id;
            center_panel.setContent(plChannelSettings.getView());
            // Runs a layout pass on the scroll pane right after its content changes.
            center_panel.layout();
            c.addObserver(this);
        });
    }

    /**
     * Same pattern as addChannel for a receiver list keyed by list_id, without a mode filter. Its
     * pane is the receiver-list editor, which is given the whole configuration and the list id
     * rather than the section. A list_id that is not a number throws NumberFormatException out of
     * this method.
     */
    private void addRxList(CS_RxList sec) {
        // Set name on item with context menu
        int id = Integer.parseInt(sec.getValue("list_id"));
        String name = sec.getValue("list_name");

        // Create menu
        TreeItemWithContextMenu.MenuDescriptor menu[] =
            {
                // Menu to remove receiver list
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"), () -> {
                    // Actions are ignored while no configuration is loaded.
                    if (null == configuration) return;

                    // Convert list ID into string
                    String id_str_remove = Integer.toString(id);
                    // Scan through all sections corresponding to receiver lists
                    Set<ConfigurationSection> rxlist_sections = configuration.getConfigurationSections("rx_list");
                    // Only the first rx_list section with the exact id string is removed.
                    for (ConfigurationSection s : rxlist_sections) {
                        // Found section with given id, remove it
                        String id_str = s.getValue("list_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_remove)) {
                            configuration.removeConfigurationSection(s);
                            // Removal rebuilds the tree, and setConfiguration() also refreshes the
                            // shared receiver lists through RadioGUIUtils.updateRxLists.
                            setConfiguration(configuration);
                            return;
                        }
                    }
                }),
                // Menu to copy receiver list
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"), () -> {
                    if (null == configuration) return;

                    String id_str_copy = Integer.toString(id);
                    Set<ConfigurationSection> rxlist_sections = configuration.getConfigurationSections("rx_list");
                    for (ConfigurationSection s : rxlist_sections) {
                        String id_str = s.getValue("list_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_copy)) {
                            // Reference kept, as for channels, so later edits to the source list
                            // show up in a paste.
                            rxlist_copy = s;
                            return;
                        }
                    }
                }),
                // Menu to paste receiver list
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"), () -> {
                    if (null == configuration) return;
                    if (null == rxlist_copy) return;
                    // The editor controller both loads the pasted list and supplies its id and
                    // name for the tree.
                    RxListEditorPaneController ctrlr = plRxListEditor.getController();
                    String id_str_paste = Integer.toString(id);
                    Set<ConfigurationSection> rxlist_sections = configuration.getConfigurationSections("rx_list");
                    for (ConfigurationSection s : rxlist_sections) {
                        String id_str = s.getValue("list_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_paste)) {
                            // Paste configuration
                            ctrlr.deleteObserver(this);
                            String old_id = s.getValue("list_id");  // Save id
                            s.copy(rxlist_copy);                    // Copy configuration fields
                            // The kept list_id restores this item's identity after copy() has
                            // overwritten every field.
                            s.setValue("list_id", old_id);          // Restore id
                            // Set name for the list in the tree
                            plRxListEditor.getController().setConfiguration(configuration, id);
                            // Id and name are read from the editor after it reloads, so the tree
                            // shows the pasted list_name under the kept id.
                            updateName(rx_list.getChildren(), ctrlr.getListID(), ctrlr.getListName());
                            // The shared receiver lists are refreshed again, because the pasted
                            // fields can change a list's name and contents.
                            RadioGUIUtils.updateRxLists(configuration);
                            ctrlr.addObserver(this);
                            return;
                        }
                    }
                })
            };
        TreeItemWithContextMenu rx_list_item = new TreeSubItemWithContextMenu(name, menu, id);
        // The editor receives the configuration and id and looks the list up itself; this handler
        // attaches no observer.
        strv.addTreeSubItem(rx_list, rx_list_item, () -> {
            // Save previously shown pane content
            savePrevContent();

            // Setup controller
            center_panel.setContent(plRxListEditor.getView());
            // The view is set before the controller is loaded, the reverse of the channel
            // handler's order.
            plRxListEditor.getController().setConfiguration(configuration, id);
        });
    }

    /**
     * Builds a zone subitem keyed by zone_id with the same menus as the other lists. The section
     * is checked against the configuration with checkConsistency() before its item is created, on
     * each rebuild. A zone_id that is not a number throws NumberFormatException out of this
     * method.
     */
    private void addZone(Configuration c, CS_Zone sec) {
        // Set name on item with context menu
        int id = Integer.parseInt(sec.getValue("zone_id"));
        String name = sec.getValue("zone_name");

        // Check zone section
        sec.checkConsistency(c);

        // Create menu
        TreeItemWithContextMenu.MenuDescriptor menu[] =
            {
                // Menu to remove zone
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"), () -> {
                    if (null == configuration) return;

                    // Convert zone ID into string
                    String id_str_remove = Integer.toString(id);
                    // Scan through all sections corresponding to zones
                    Set<ConfigurationSection> zone_sections = configuration.getConfigurationSections("radio_zone");
                    // Zone sections are matched by the exact zone_id string, and the loop stops at
                    // the first match.
                    for (ConfigurationSection s : zone_sections) {
                        // Found section with given id, remove it
                        String id_str = s.getValue("zone_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_remove)) {
                            configuration.removeConfigurationSection(s);
                            // The tree is rebuilt after removal, so the removed zone's subitem
                            // disappears.
                            setConfiguration(configuration);
                            return;
                        }
                    }
                }),
                // Menu to copy zone
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"), () -> {
                    if (null == configuration) return;

                    String id_str_copy = Integer.toString(id);
                    Set<ConfigurationSection> zones_sections = configuration.getConfigurationSections("radio_zone");
                    for (ConfigurationSection s : zones_sections) {
                        String id_str = s.getValue("zone_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_copy)) {
                            // Reference kept until another zone is copied.
                            zone_copy = s;
                            return;
                        }
                    }
                }),
                // Menu to paste zone
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"), () -> {
                    if (null == configuration) return;
                    if (null == zone_copy) return;
                    // The zone editor controller is reused to reload the pasted zone and to read
                    // its id and name for the tree.
                    ZoneEditorPaneController ctrlr = plZoneEditor.getController();
                    String id_str_paste = Integer.toString(id);
                    Set<ConfigurationSection> zones_sections = configuration.getConfigurationSections("radio_zone");
                    for (ConfigurationSection s : zones_sections) {
                        String id_str = s.getValue("zone_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_paste)) {
                            // Paste configuration
                            ctrlr.deleteObserver(this);
                            String old_id = s.getValue("zone_id"); // Save id
                            s.copy(zone_copy);                     // Copy configuration fields
                            // Example: pasting zone 1 onto zone 4 copies every field of zone 1,
                            // then sets zone_id back to "4".
                            s.setValue("zone_id", old_id);         // Restore id
                            // Set name for the zone in the tree
                            plZoneEditor.getController().setConfiguration(configuration, id);
                            // The subitem is renamed from the editor's reloaded zone id and zone
                            // name.
                            updateName(zones.getChildren(), ctrlr.getZoneID(), ctrlr.getZoneName());
                            ctrlr.addObserver(this);
                            return;
                        }
                    }
                })
            };

        TreeSubItemWithContextMenu zone_item = new TreeSubItemWithContextMenu(name, menu, id);
        strv.addTreeSubItem(zones, zone_item, () -> {
            // Save previously shown pane content
            savePrevContent();

            // Setup controller
            center_panel.setContent(plZoneEditor.getView());
            // Selecting a zone points the zone editor at the configuration and this zone id.
            plZoneEditor.getController().setConfiguration(configuration, id);
        }); 
    }

    /**
     * Same structure as addZone for roamlists keyed by roamlist_id; the section is checked with
     * checkConsistency() before its item is built. After a paste the shared roam lists are
     * refreshed through RadioGUIUtils.updateRoamLists.
     */
    private void addRoamlist(Configuration c, CS_Roamlist sec) {
        // Set name on item with context menu
        int id = Integer.parseInt(sec.getValue("roamlist_id"));
        String name = sec.getValue("roamlist_name");

        // Check list section
        sec.checkConsistency(c);

        // Create menu
        TreeItemWithContextMenu.MenuDescriptor menu[] =
            {
                // Menu to remove roamlist
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"), () -> {
                    if (null == configuration) return;

                    // Convert roamlist ID into string
                    String id_str_remove = Integer.toString(id);
                    // Scan through all sections corresponding to roamlists
                    Set<ConfigurationSection> roamlist_sections = configuration.getConfigurationSections("roamlist");
                    // Roamlists are matched by the exact roamlist_id string; only the first match
                    // is removed.
                    for (ConfigurationSection s : roamlist_sections) {
                        // Found section with given id, remove it
                        String id_str = s.getValue("roamlist_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_remove)) {
                            configuration.removeConfigurationSection(s);
                            setConfiguration(configuration);
                            return;
                        }
                    }
                }),
                // Menu to copy roamlist
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"), () -> {
                    if (null == configuration) return;

                    String id_str_copy = Integer.toString(id);
                    Set<ConfigurationSection> roamlist_sections = configuration.getConfigurationSections("roamlist");
                    for (ConfigurationSection s : roamlist_sections) {
                        String id_str = s.getValue("roamlist_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_copy)) {
                            // Reference kept, so a paste takes the source roamlist's values at
                            // paste time.
                            roamlist_copy = s;
                            return;
                        }
                    }
                }),
                // Menu to paste roamlist
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"), () -> {
                    if (null == configuration) return;
                    if (null == roamlist_copy) return;
                    RoamlistEditorPaneController ctrlr = plRoamlistEditor.getController();
                    String id_str_paste = Integer.toString(id);
                    Set<ConfigurationSection> roamlist_sections = configuration.getConfigurationSections("roamlist");
                    for (ConfigurationSection s : roamlist_sections) {
                        String id_str = s.getValue("roamlist_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_paste)) {
                            // Paste configuration
                            ctrlr.deleteObserver(this);
                            String old_id = s.getValue("roamlist_id"); // Save id
                            // All fields of the marked roamlist overwrite this one before its id
                            // is restored on the next line.
                            s.copy(roamlist_copy);                     // Copy configuration fields
                            s.setValue("roamlist_id", old_id);         // Restore id
                            // Set name for the roamlist in the tree
                            ctrlr.setConfiguration(configuration, id);
                            // The name shown in the tree is read from the editor after it has
                            // reloaded the pasted list.
                            updateName(roaming.getChildren(), ctrlr.getListID(), ctrlr.getListName());
                            // The shared roam lists are refreshed, because the pasted fields can
                            // change this list's name and contents.
                            RadioGUIUtils.updateRoamLists(configuration);
                            ctrlr.addObserver(this);
                            return;
                        }
                    }
                })
            };

        TreeSubItemWithContextMenu roamlist_item = new TreeSubItemWithContextMenu(name, menu, id);
        strv.addTreeSubItem(roaming, roamlist_item, () -> {
            // Save previously shown pane content
            savePrevContent();

            // Setup controller
            center_panel.setContent(plRoamlistEditor.getView());
            // The roamlist editor keeps this configuration and id until savePrevContent() detaches
            // it with setConfiguration(null, -1) when another item is selected.
            plRoamlistEditor.getController().setConfiguration(configuration, id);
        }); 
    }

    /**
     * Same structure as addRoamlist for scanlists keyed by scanlist_id; the section is checked
     * with checkConsistency() before its item is built. After a paste the shared scan lists are
     * refreshed through RadioGUIUtils.updateScanLists.
     */
    private void addScanlist(Configuration c, CS_Scanlist sec) {
        // Set name on item with context menu
        int id = Integer.parseInt(sec.getValue("scanlist_id"));
        String name = sec.getValue("scanlist_name");

        // Check list section
        sec.checkConsistency(c);

        // Create menu
        TreeItemWithContextMenu.MenuDescriptor menu[] =
            {
                // Menu to remove scanlist
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"), () -> {
                    if (null == configuration) return;

                    // Convert scanlist ID into string
                    String id_str_remove = Integer.toString(id);
                    // Scan through all sections corresponding to scanlists
                    Set<ConfigurationSection> scanlist_sections = configuration.getConfigurationSections("scanlist");
                    // Scanlists are matched by the exact scanlist_id string; only the first match
                    // is removed, and the tree is then rebuilt.
                    for (ConfigurationSection s : scanlist_sections) {
                        // Found section with given id, remove it
                        String id_str = s.getValue("scanlist_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_remove)) {
                            configuration.removeConfigurationSection(s);
                            setConfiguration(configuration);
                            return;
                        }
                    }
                }),
                // Menu to copy scanlist
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"), () -> {
                    if (null == configuration) return;

                    String id_str_copy = Integer.toString(id);
                    Set<ConfigurationSection> scanlist_sections = configuration.getConfigurationSections("scanlist");
                    for (ConfigurationSection s : scanlist_sections) {
                        String id_str = s.getValue("scanlist_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_copy)) {
                            // Reference kept until another scanlist is copied.
                            scanlist_copy = s;
                            return;
                        }
                    }
                }),
                // Menu to paste scanlist
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"), () -> {
                    if (null == configuration) return;
                    if (null == scanlist_copy) return;
                    ScanlistEditorPaneController ctrlr = plScanlistEditor.getController();
                    String id_str_paste = Integer.toString(id);
                    Set<ConfigurationSection> scanlist_sections = configuration.getConfigurationSections("scanlist");
                    for (ConfigurationSection s : scanlist_sections) {
                        String id_str = s.getValue("scanlist_id");
                        if (null == id_str) continue;
                        if (id_str.equals(id_str_paste)) {
                            // Paste configuration
                            ctrlr.deleteObserver(this);
                            String old_id = s.getValue("scanlist_id"); // Save id
                            s.copy(scanlist_copy);                     // Copy configuration fields
                            // The restored scanlist_id keeps this item's identity after copy() has
                            // overwritten every field.
                            s.setValue("scanlist_id", old_id);         // Restore id
                            // Set name for the scanlist in the tree
                            ctrlr.setConfiguration(configuration, id);
                            // The subitem is renamed from the editor's reloaded list id and name.
                            updateName(scanning.getChildren(), ctrlr.getListID(), ctrlr.getListName());
                            RadioGUIUtils.updateScanLists(configuration);
                            ctrlr.addObserver(this);
                            return;
                        }
                    }
                })
            };

        TreeSubItemWithContextMenu scanlist_item = new TreeSubItemWithContextMenu(name, menu, id);
        strv.addTreeSubItem(scanning, scanlist_item, () -> {
            // Save previously shown pane content
            savePrevContent();

            // Setup controller
            center_panel.setContent(plScanlistEditor.getView());
            // Selecting a scanlist points the scanlist editor at the configuration and this list
            // id.
            plScanlistEditor.getController().setConfiguration(configuration, id);
        }); 
    }

    /**
     * Builds one PaneLoader for each FXML resource under /ntc/radio/a73/gui and stores the tree
     * and center panel it will drive; the tree itself is not filled until load().
     */
    public PanesManagerA73(TreeView<String> settings_tree, ScrollPane center_panel, ResourceBundle rb) {
        this.rb = rb;
        this.center_panel = center_panel;
        this.settings_tree = settings_tree;

        plRadioInfo = new PaneLoader<>("/ntc/radio/a73/gui/RadioInfo.fxml", rb, this);
        plMainSettings = new PaneLoader<>("/ntc/radio/a73/gui/MainSettingsPane.fxml", rb, this);
        plZoneEditor = new PaneLoader<>("/ntc/radio/a73/gui/ZoneEditorPane.fxml", rb, this);
        plRoamingSettings = new PaneLoader<>("/ntc/radio/a73/gui/RoamingSettingsPane.fxml", rb, this);
        plRoamlistEditor = new PaneLoader<>("/ntc/radio/a73/gui/RoamlistEditorPane.fxml", rb, this);
        // The channel loader is built without this as third argument; instead this class attaches
        // itself to that controller with addObserver when a channel is shown or pasted.
        plChannelSettings = new PaneLoader<>("/ntc/radio/a73/gui/ChannelSettingsPane.fxml", rb);
        plRxListEditor = new PaneLoader<>("/ntc/radio/a73/gui/RxListEditorPane.fxml", rb, this);
        plChannelsTable = new PaneLoader<>("/ntc/radio/a73/gui/ChannelsTablePane.fxml", rb, this);
        plContactsList = new PaneLoader<>("/ntc/radio/a73/gui/ContactListPane.fxml", rb, this);
        plButtons = new PaneLoader<>("/ntc/radio/a73/gui/ButtonsPane.fxml", rb, this);
        plDigitalSettings = new PaneLoader<>("/ntc/radio/a73/gui/DigitalSettingsPane.fxml", rb, this);
        plScanSettings = new PaneLoader<>("/ntc/radio/a73/gui/ScanSettingsPane.fxml", rb, this); 
        plScanlistEditor = new PaneLoader<>("/ntc/radio/a73/gui/ScanlistEditorPane.fxml", rb, this); 

        // Just create empty view
        plEmpty = new PaneLoader<Object>("/ntc/gui/EmptyPane.fxml", rb) {
            @Override
            public Object getController() { return null; }
        };

    }
    
    @Override
    public void load() {
        // Root label: "A73(" followed by the descriptor's low and high frequencies, each divided
        // by FrequencyParser.MHZ, joined by a dash and closed with ")".
        String radioString = "A73(" + (Radio.getDescriptor().getFreqLow() / FrequencyParser.MHZ) + "-" + 
                                               (Radio.getDescriptor().getFreqHigh() / FrequencyParser.MHZ) + ")";
        strv = new SettingsTreeView(settings_tree, radioString);

        // Each top-level handler saves the leaving pane, shows its own view and hands the current
        // configuration to its controller; that configuration is null if none has been loaded yet.
        strv.addTreeItem(new TreeItem(rb.getString("key.main_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plMainSettings.getView());
            plMainSettings.getController().setConfiguration(configuration);
        });

        strv.addTreeItem(new TreeItem(rb.getString("key.buttons_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plButtons.getView());
            plButtons.getController().setConfiguration(configuration);
        });

        strv.addTreeItem(new TreeItem(rb.getString("key.digital_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plDigitalSettings.getView());
            plDigitalSettings.getController().setConfiguration(configuration);
        });

        strv.addTreeItem(new TreeItem(rb.getString("key.contact_list")), () -> {
            savePrevContent();
            center_panel.setContent(plContactsList.getView());
            plContactsList.getController().setConfiguration(configuration);
        });

        // Receiver lists subitem
        TreeItemWithContextMenu.MenuDescriptor rxListMenu[] = {new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_list"), () -> {
            if (null == configuration) return;
            // newConfigurationSection may return null, and then nothing is saved. Unlike zones,
            // roamlists and scanlists, receiver lists are not saved again in id order after an
            // add.
            ConfigurationSection sec = CS_RxList.newConfigurationSection(configuration);
            if (null != sec) {
                configuration.saveConfigurationSection(sec);
                // Rebuilds the tree so the new list appears as a subitem.
                setConfiguration(configuration);
            }
        })};
        rx_list = new TreeItemWithContextMenu(rb.getString("key.rx_list"), rxListMenu);
        strv.addTreeItem(rx_list, () -> {
            savePrevContent();
            center_panel.setContent(plEmpty.getView());
        });

        // Zones subitem
        TreeItemWithContextMenu.MenuDescriptor zonesMenu[] = {new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_zone"), () -> {
            if (null == configuration) return;
            // No zone is added when newConfigurationSection returns null.
            ConfigurationSection sec = CS_Zone.newConfigurationSection(configuration);
            if (null == sec) return;
            configuration.saveConfigurationSection(sec);
            // Re-save zones ordered by ID
            Set<ConfigurationSection> zones = configuration.getConfigurationSections("radio_zone");
            // Every zone section is removed and then saved again; the set read above is the one
            // the second loop walks.
            for (ConfigurationSection z : zones)
                configuration.removeConfigurationSection(z);

            // Ids are tried from 0 up to MAX_NOF_ZONES - 1 as decimal strings, and the inner break
            // saves at most one section per id. Example: zones with ids 2, 0 and 1 are saved back
            // in the order 0, 1, 2; a section whose zone_id is null or outside that range is
            // removed and not saved again.
            for (int i = 0; i < CS_Zone.MAX_NOF_ZONES; i++) {
                String id_str = Integer.toString(i);
                for (ConfigurationSection z : zones) {
                    String zid_str = z.getValue("zone_id");
                    if (null == zid_str) continue;
                    if (zid_str.equals(id_str)) {
                        configuration.saveConfigurationSection(z);
                        break;
                    }
                }
            }
            
            setConfiguration(configuration);
        })};
        zones = new TreeItemWithContextMenu(rb.getString("key.zones"), zonesMenu);
        strv.addTreeItem(zones, () -> {
            savePrevContent();
            center_panel.setContent(plEmpty.getView());
        });

        // Roaming subitem
        TreeItemWithContextMenu.MenuDescriptor roamlistMenu[] = {new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_roamlist"), () -> {
            if (null == configuration) return;
            ConfigurationSection sec = CS_Roamlist.newConfigurationSection(configuration);
            if (null == sec) return;
            configuration.saveConfigurationSection(sec);
            // Re-save roamlists ordered by ID
            Set<ConfigurationSection> lists = configuration.getConfigurationSections("roamlist");
            // Every roamlist is removed and then saved again in ascending roamlist_id from 0 up to
            // MAX_NOF_ROAMLISTS - 1, at most one section per id.
            for (ConfigurationSection l : lists)
                configuration.removeConfigurationSection(l);

            for (int i = 0; i < CS_Roamlist.MAX_NOF_ROAMLISTS; i++) {
                String id_str = Integer.toString(i);
                for (ConfigurationSection l : lists) {
                    String lid_str = l.getValue("roamlist_id");
                    if (null == lid_str) continue;
                    if (lid_str.equals(id_str)) {
                        configuration.saveConfigurationSection(l);
                        break;
                    }
                }
            }
            // The rebuild shows the new roamlist and refreshes the shared roam lists.
            setConfiguration(configuration);
        })};
        roaming = new TreeItemWithContextMenu(rb.getString("key.roaming"), roamlistMenu);
        strv.addTreeItem(roaming, () -> {
            savePrevContent();
            center_panel.setContent(plRoamingSettings.getView());
            plRoamingSettings.getController().setConfiguration(configuration);
        });

        // Menu for scan lists
        TreeItemWithContextMenu.MenuDescriptor scanlistMenu[] = {new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_scanlist"), () -> {
            if (null == configuration) return;
            ConfigurationSection sec = CS_Scanlist.newConfigurationSection(configuration);
            if (null == sec) return;
            configuration.saveConfigurationSection(sec);
            // Re-save scanlists ordered by ID
            Set<ConfigurationSection> lists = configuration.getConfigurationSections("scanlist");
            // Scanlists are reordered the same way, by scanlist_id from 0 up to MAX_NOF_SCANLISTS
            // - 1, at most one section per id.
            for (ConfigurationSection l : lists)
                configuration.removeConfigurationSection(l);

            for (int i = 0; i < CS_Scanlist.MAX_NOF_SCANLISTS; i++) {
                String id_str = Integer.toString(i);
                for (ConfigurationSection l : lists) {
                    String lid_str = l.getValue("scanlist_id");
                    if (null == lid_str) continue;
                    if (lid_str.equals(id_str)) {
                        configuration.saveConfigurationSection(l);
                        break;
                    }
                }
            }
            setConfiguration(configuration);
        })};
        scanning = new TreeItemWithContextMenu(rb.getString("key.scanning"), scanlistMenu);
        strv.addTreeItem(scanning, () -> {
            savePrevContent();
            center_panel.setContent(plScanSettings.getView());
            plScanSettings.getController().setConfiguration(configuration);
        });

        // Channels list
        TreeItemWithContextMenu.MenuDescriptor channelMenu[] = {new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_channel"), () -> {
            if (null == configuration) return;
            // A new channel section is initialized with init() before it is saved.
            CS_Channel sec = CS_Channel.newConfigurationSection(configuration);
            if (null == sec) return;
            sec.init();     // Initialize
            configuration.saveConfigurationSection(sec);
            // The rebuild adds the new channel's subitem unless its mode is 2.
            setConfiguration(configuration);
            if (plChannelsTable.isLoaded())
                plChannelsTable.getController().setConfiguration(configuration);
        })};
        chans_item = new TreeItemWithContextMenu(rb.getString("key.channels_list"), channelMenu);
        // The channel table gets the configuration each time its item is selected.
        strv.addTreeItem(chans_item, () -> {
            savePrevContent();
            center_panel.setContent(plChannelsTable.getView());
            plChannelsTable.getController().setConfiguration(configuration);
        });

        // Listener for the default tree item
        strv.setDefaultListener(() -> {
            // The radio info controller is given the current configuration each time the default
            // item is selected.
            savePrevContent();
            center_panel.setContent(plRadioInfo.getView());
            plRadioInfo.getController().setConfiguration(configuration);
        });
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        // The field is set even for null, so later menu actions see no configuration and return
        // early; with null the tree keeps its current items.
        this.configuration = configuration;
        if (null == configuration) return;

        // The root is selected first, then every subitem list below is cleared and rebuilt.
        settings_tree.getSelectionModel().select(strv);

        // The shared contact, receiver, roam and scan lists are refreshed through RadioGUIUtils
        // before the tree is rebuilt.
        RadioGUIUtils.updateContactList(configuration);
        RadioGUIUtils.updateRxLists(configuration);
        RadioGUIUtils.updateRoamLists(configuration);
        RadioGUIUtils.updateScanLists(configuration);
        
        // Add all channels
        chans_item.getChildren().clear();
        // Channel subitems are rebuilt from every chan_setts section; addChannel() skips those
        // with mode 2.
        Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
        for (ConfigurationSection s : ch_sections)
            addChannel(s);

        // Add all receiver lists
        rx_list.getChildren().clear();
        Set<ConfigurationSection> rxlists_sections = configuration.getConfigurationSections("rx_list");
        // Only sections of the expected subclass are added; other sections stored under the same
        // name get no subitem.
        for (ConfigurationSection s : rxlists_sections)
            if (s instanceof CS_RxList)
                addRxList((CS_RxList)s);

        // Add all zones
        zones.getChildren().clear();
        Set<ConfigurationSection> zones_sections = configuration.getConfigurationSections("radio_zone");
        for (ConfigurationSection s : zones_sections)
            if (s instanceof CS_Zone)
                addZone(configuration, (CS_Zone)s);

        // Add roamlists
        roaming.getChildren().clear();
        Set<ConfigurationSection> roamlists_sections = configuration.getConfigurationSections("roamlist");
        for (ConfigurationSection s : roamlists_sections)
            if (s instanceof CS_Roamlist)
                addRoamlist(configuration, (CS_Roamlist)s);

        // Add scanlists
        scanning.getChildren().clear();
        Set<ConfigurationSection> scanlists_sections = configuration.getConfigurationSections("scanlist");
        for (ConfigurationSection s : scanlists_sections)
            if (s instanceof CS_Scanlist)
                addScanlist(configuration, (CS_Scanlist)s);

        // Update all loaded panels
        if (plChannelsTable.isLoaded()) plChannelsTable.getController().setConfiguration(configuration);
        // Only panes that are already loaded are refreshed; the other panes get the configuration
        // when their item is selected.
        if (plMainSettings.isLoaded()) plMainSettings.getController().setConfiguration(configuration);
        if (plButtons.isLoaded()) plButtons.getController().setConfiguration(configuration);
        if (plDigitalSettings.isLoaded()) plDigitalSettings.getController().setConfiguration(configuration);
        // When loaded, the radio info pane also becomes the shown pane, replacing the center panel
        // content without a savePrevContent() call.
        if (plRadioInfo.isLoaded()) {
            plRadioInfo.getController().setConfiguration(configuration);
            center_panel.setContent(plRadioInfo.getView());
        }
        if (plRoamingSettings.isLoaded()) plRoamingSettings.getController().setConfiguration(configuration);
        if (plScanSettings.isLoaded()) plScanSettings.getController().setConfiguration(configuration);
    }

    /* Update function */
    private void doUpdate(Observable src, Object arg) {
        // The source of each notification is printed to standard output.
        System.out.println("doUpdate():" + src.toString());
        // Checks run in this order and each returns on a match, so one notification runs at most
        // one branch; src is matched by identity against each loaded controller. The channel
        // pane's fields are read into a section to get the current name, which renames subitem
        // current_id.
        if (plChannelSettings.isLoaded() && src == plChannelSettings.getController()) {
            ConfigurationSection section = plChannelSettings.getController().updateChannelConfigurationSection();
            if (null != section)
                updateName(chans_item.getChildren(), current_id, section.getValue("chan_name"));
            return;
        }
        if (plChannelsTable.isLoaded() && src == plChannelsTable.getController()) {
            // An update expects arg to be the changed ConfigurationSection with a numeric chan_id;
            // a delete rebuilds everything; any other value is ignored.
            switch (plChannelsTable.getController().getLastAction()) {
                case ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED: {
                    ConfigurationSection sec = (ConfigurationSection) arg;
                    // A chan_id that is not numeric throws NumberFormatException here, on the
                    // JavaFX thread.
                    String id = sec.getValue("chan_id");
                    updateName(chans_item.getChildren(), Integer.parseInt(id), sec.getValue("chan_name"));
                    }
                    break;
                case ChannelsTablePaneController.LAST_ACTION_CHAN_DELETED:
                    // Reload the whole configuration
                    setConfiguration(configuration);
                    break;
                default:
                    // Do nothing
                    break;
            }
            return;
        }

        // The receiver-list editor's own id and name rename its subitem, then the shared receiver
        // lists are refreshed.
        if (plRxListEditor.isLoaded()) {
            RxListEditorPaneController c = plRxListEditor.getController();
            if (src == c) {
                updateName(rx_list.getChildren(), c.getListID(), c.getListName());
                RadioGUIUtils.updateRxLists(configuration);
                return;
            }
        }

        // Zone changes only rename the zone's subitem.
        if (plZoneEditor.isLoaded()) {
            ZoneEditorPaneController c = plZoneEditor.getController();
            if (src == c) {
                updateName(zones.getChildren(), c.getZoneID(), c.getZoneName());
                return;
            }
        }

        // Roamlist changes rename the subitem and refresh the shared roam lists.
        if (plRoamlistEditor.isLoaded()) {
            RoamlistEditorPaneController c = plRoamlistEditor.getController();
            if (src == c) {
                updateName(roaming.getChildren(), c.getListID(), c.getListName());
                RadioGUIUtils.updateRoamLists(configuration);
                return;
            }
        }

        // Scanlist changes rename the subitem and refresh the shared scan lists.
        if (plScanlistEditor.isLoaded()) {
            ScanlistEditorPaneController c = plScanlistEditor.getController();
            if (src == c) {
                updateName(scanning.getChildren(), c.getListID(), c.getListName());
                RadioGUIUtils.updateScanLists(configuration);
                return;
            }
        }
    }

    /**
     * The arguments are captured now, but doUpdate() reads controller state such as list ids and
     * names only when it runs.
     */
    @Override
    public void update(Observable src, Object arg) {
        // Notifications are handed to the JavaFX thread, so doUpdate calls run one at a time in the
        // order they arrive, and update returns without waiting for them.
        Platform.runLater(() -> doUpdate(src, arg));
    }

    /**
     * A new preferences menu handler built with this manager's resource bundle is returned on each
     * call.
     */
    @Override
    public MainMenuHandler getPrefsMainMenuHandler() {
        return new A73PrefsMenuHandler(rb);
    }

    @Override
    /** Does nothing */
    public void setMenuBar(MenuBar bar) {}

    @Override
    /** Does nothing */
    public void setStage(Stage stage) {}
}
