/*
 * Builds the RK361 settings tree and switches the center pane to match the item the user selects.
 * load creates the top-level tree items. Each item's click handler first calls savePrevContent for
 * the pane being left, then shows an FXML-loaded pane bound to the current configuration.
 * setConfiguration rebuilds the child items for channels, receive lists, zones, roaming lists and
 * scan lists from the configuration's sections. Their context menus remove, copy or paste a
 * section by id and then call setConfiguration again. Pane controllers report edits as Observable
 * notifications, which update hands to doUpdate to rename tree items; load must run before
 * setConfiguration, which fills the group items load creates.
 */
package ntc.radio.rk361.gui;

import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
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
import ntc.gui.maintree.TreeItemWithContextMenu.MenuDescriptor;
import ntc.gui.maintree.TreeSubItemWithContextMenu;
import ntc.gui.utils.FrequencyParser;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.Radio;
import ntc.radio.rk361.gui.mainmenu.RK361ActionFwUpdateMenuHandler;
import ntc.radio.rk361.gui.mainmenu.RK361ActionReadMenuHandler;
import ntc.radio.rk361.gui.mainmenu.RK361ActionReadStatMenuHandler;
import ntc.radio.rk361.gui.mainmenu.RK361ActionWriteMenuHandler;
import ntc.radio.rk361.gui.mainmenu.RK361PrefsMenuHandler;

/**
 * Acts as the observer of the pane controllers, since update receives their Observable
 * notifications, and as the owner of the settings tree and the center ScrollPane.
 */
public class PanesManagerRK361 implements PanesManager {
	
	private static final boolean NO_SCAN = false; 
	/**
	 * Stays null until setStage runs; the action-menu handlers read it when a menu item is
	 * clicked, not when the menu is built.
	 */
	private Stage m_stage = null;

	/**
	 * Placeholder pane shown for the receive-list and zone group items, which have no editor of
	 * their own; its controller is always null.
	 */
	private final PaneLoader<Object> plEmpty;
	private final PaneLoader<RadioInfoController> plRadioInfo;
	private final PaneLoader<MainSettingsController> plMainSettings;
	private final PaneLoader<ButtonsPaneController> plButtons;
	private final PaneLoader<DigitalSettingsPaneController> plDigitalSettings;
	private final PaneLoader<ZoneEditorPaneController> plZoneEditor;
	private final PaneLoader<RoamingSettingsController> plRoamingSettings;
	private final PaneLoader<RoamlistEditorPaneController> plRoamlistEditor;
	private final PaneLoader<ChannelSettingsPaneController> plChannelSettings;
	private final PaneLoader<RxListEditorPaneController> plRxListEditor;
	private final PaneLoader<ChannelsTablePaneController> plChannelsTable;
	private final PaneLoader<ContactsListPaneController> plContactsList;
	private final PaneLoader<ScanSettingsController> plScanSettings;
	private final PaneLoader<ScanlistEditorPaneController> plScanlistEditor;
	private final PaneLoader<EncKeysListPaneController> plScramblerSettings;
	
	private final ResourceBundle rb;
	private final ScrollPane center_panel;
	private final TreeView<String> settings_tree;
	/**
	 * Created by load; every add method and setConfiguration use it or the group items below, so
	 * they need load to have run first.
	 */
	private SettingsTreeView strv = null;
	/**
	 * Group items whose children setConfiguration clears and refills each time it runs.
	 */
	private TreeItemWithContextMenu rx_list = null;
	private TreeItemWithContextMenu zones = null;
	private TreeItemWithContextMenu roaming = null;
	private TreeItemWithContextMenu scanning = null;
	private TreeItemWithContextMenu chans_item = null;
	/**
	 * Clipboards for copy and paste. Each stores the section object itself, not a snapshot, so a
	 * paste copies whatever that section holds at paste time.
	 */
	private ConfigurationSection chann_copy = null;
	private ConfigurationSection rxlist_copy = null;
	private ConfigurationSection zone_copy = null;
	private ConfigurationSection roamlist_copy = null;
	private ConfigurationSection scanlist_copy = null;
	private Configuration configuration = null;
	/**
	 * Id of the channel last shown in the channel pane, -1 before any; doUpdate renames the tree
	 * child with this id when that pane reports a change.
	 */
	private int current_id = -1;

	/**
	 * Scans the children in order and renames the first one whose id matches, then stops; no match
	 * leaves the tree unchanged. The cast holds because the add methods here only ever hand
	 * TreeSubItemWithContextMenu instances to the tree.
	 */
	private void updateName(ObservableList<TreeItem<String>> items, int id, String name) {
		for (TreeItem<String> item:items) {
			TreeSubItemWithContextMenu cti = (TreeSubItemWithContextMenu) item;
			if (cti.getId() == id) {
				cti.setValue(name);
				break;
			}
		}
	}

	/**
	 * Writes the channel pane's section back into the configuration and renames its tree item.
	 * With no configuration, or a pane holding no section, it does nothing. A chan_id that fails
	 * to parse only prints a message, and the section is still saved. Example: chan_id "7" and
	 * chan_name "Base" rename the child with id 7 to "Base".
	 */
	private void saveSettingsFromChannelPane() {
		if (null == configuration) return;
		ConfigurationSection section = plChannelSettings.getController().getConfigurationSection();
		if (null == section) return;
		try {
			int id = Integer.parseInt(section.getValue("chan_id"));
			updateName(chans_item.getChildren(), id, section.getValue("chan_name"));
		} catch (NumberFormatException ex) {
			System.out.println(ex.getMessage());
		}
		configuration.saveConfigurationSection(section);
	}

	/**
	 * Runs at the start of every click handler, before the new pane is shown. It compares the
	 * displayed node by identity with each loader's view, so only the channel pane and the
	 * roaming-list editor get extra handling; other panes are left as they are.
	 */
	private void savePrevContent() {
		Node prev = center_panel.getContent();
		if (prev == null) return;
		if (prev == plChannelSettings.getView()) {
			// The observer is dropped before the save and the clear, so nothing the controller
			// reports during them reaches doUpdate.
			plChannelSettings.getController().deleteObserver(this);
			saveSettingsFromChannelPane();
			plChannelSettings.getController().setChannelSettings(null);
		}
		if (prev == plRoamlistEditor.getView()) {
			// An id of -1 matches no list, and the editor is detached from the configuration.
			plRoamlistEditor.getController().setConfiguration(null,-1);
		}
	}

	/**
	 * Adds one channel child with remove, copy and paste menus and a click handler. A chan_id that
	 * is not an int prints the value and a stack trace and adds no item.
	 */
	private void addChannel(ConfigurationSection sec) {
		if (sec.getValueInt("mode",0) == 2) return; // channels in mode 2 are not listed
		int id_n = 0;
		try {
			id_n = Integer.parseInt(sec.getValue("chan_id"));
		} catch (NumberFormatException nfe) {
			System.out.print("CHAN_ID: "+sec.getValue("chan_id"));
			nfe.printStackTrace();
			return;
		}
		// id_n is assigned twice, so it is not effectively final; the lambdas below need this
		// final copy.
		final int id = id_n;
		String name = sec.getValue("chan_name");
		MenuDescriptor[] menus = {
			new MenuDescriptor(rb.getString("key.remove_channel"),()->{
				if (null == configuration) return;
				// The shown channel's edits are saved before the pane is cleared.
				saveSettingsFromChannelPane();
				String id_str_remove = Integer.toString(id);
				// Sections are found by comparing chan_id strings with Integer.toString(id), so an
				// id stored as "07" would not match 7.
				Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
				for (ConfigurationSection s:ch_sections) {
					String id_str = s.getValue("chan_id");
					if (null == id_str) continue;
					plChannelSettings.getController().setChannelSettings(null);
					if (id_str.equals(id_str_remove)) {
						configuration.removeConfigurationSection(s);
						// setConfiguration rebuilds every group of the tree without the removed
						// channel. Returning at once ends the loop over the set that was just
						// changed.
						setConfiguration(configuration);
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.copy_channel"),()->{
				if (null == configuration) return;
				String id_str_copy = Integer.toString(id);
				Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
				for (ConfigurationSection s:ch_sections) {
					String id_str = s.getValue("chan_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_copy)) {
						// Only records which section to copy; nothing changes in the configuration
						// until a paste.
						chann_copy = s;
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.paste_channel"),()->{
				if (null == configuration) return;
				if (null == chann_copy) return;
				String id_str_paste = Integer.toString(id);
				Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
				for (ConfigurationSection s:ch_sections) {
					String id_str = s.getValue("chan_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_paste)) {
						plChannelSettings.getController().deleteObserver(this);
						String old_id = s.getValue("chan_id");
						// All values come from the copied section, and then the original chan_id
						// is restored so the section keeps its identity. Example: copying channel
						// 3 onto channel 5 gives 5 all of 3's values, including its name, while
						// chan_id stays "5".
						s.copy(chann_copy);
						s.setValue("chan_id",old_id);
						plChannelSettings.getController().setChannelSettings(s);
						// The pane now holds this channel, so its edits rename this item.
						current_id = id;
						updateName(chans_item.getChildren(), id, s.getValue("chan_name"));
						plChannelSettings.getController().addObserver(this);
						return;
					}
				}
			})
		};
		TreeItemWithContextMenu chan_item = new TreeSubItemWithContextMenu(name,menus,id);
		// Selection handler: the previous pane is saved first, so a channel shown before keeps its
		// edits. current_id is set and the observer added only after setChannelSettings, so values
		// loaded into the pane do not come back as renames.
		strv.addTreeSubItem(chans_item, chan_item, ()->{
			savePrevContent();
			ChannelSettingsPaneController c = plChannelSettings.getController();
			c.setChannelSettings(sec);
			current_id = id;
			center_panel.setContent(plChannelSettings.getView());
			center_panel.layout();
			c.addObserver(this);
		});
	}
	
	/**
	 * Like addChannel for receive lists, but list_id is parsed without a catch, so a non-numeric
	 * id throws NumberFormatException out of this method and out of setConfiguration.
	 */
	private void addRxList(CS_RxList sec) {
		int id = Integer.parseInt(sec.getValue("list_id"));
		String name = sec.getValue("list_name");
		MenuDescriptor[] menus = {
			new MenuDescriptor(rb.getString("key.remove_channel"),()->{
				if (null == configuration) return;
				String id_str_remove = Integer.toString(id);
				Set<ConfigurationSection> rxlist_sections = configuration.getConfigurationSections("rx_list");
				for (ConfigurationSection s:rxlist_sections) {
					String id_str = s.getValue("list_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_remove)) {
						configuration.removeConfigurationSection(s);
						setConfiguration(configuration);
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.copy_channel"),()->{
				if (null == configuration) return;
				String id_str_copy = Integer.toString(id);
				Set<ConfigurationSection> rxlist_sections = configuration.getConfigurationSections("rx_list");
				for (ConfigurationSection s:rxlist_sections) {
					String id_str = s.getValue("list_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_copy)) {
						rxlist_copy = s;
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.paste_channel"),()->{
				if (null == configuration) return;
				if (null == rxlist_copy) return;
				RxListEditorPaneController ctrlr = plRxListEditor.getController();
				String id_str_paste = Integer.toString(id);
				Set<ConfigurationSection> rxlist_sections = configuration.getConfigurationSections("rx_list");
				for (ConfigurationSection s:rxlist_sections) {
					String id_str = s.getValue("list_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_paste)) {
						// Observer is removed while the section is overwritten and the editor
						// reloaded, then re-added, so the reload does not produce a notification.
						ctrlr.deleteObserver(this);
						String old_id = s.getValue("list_id");
						s.copy(rxlist_copy);
						s.setValue("list_id",old_id);
						plRxListEditor.getController().setConfiguration(configuration,id);
						// The new name is read back from the editor after it reloads the pasted
						// section, not from the section directly.
						updateName(rx_list.getChildren(),ctrlr.getListID(),ctrlr.getListName());
						// Refreshes the receive-list data RadioGUIUtils keeps, since the pasted
						// list may have a different name.
						RadioGUIUtils.updateRxLists(configuration);
						ctrlr.addObserver(this);
						return;
					}
				}
			})
		};
		TreeItemWithContextMenu rx_list_item = new TreeSubItemWithContextMenu(name,menus,id);
		// The editor is bound after the view is placed, and it finds the list through the
		// configuration and this id, not through sec.
		strv.addTreeSubItem(rx_list, rx_list_item, ()->{
			savePrevContent();
			center_panel.setContent(plRxListEditor.getView());
			plRxListEditor.getController().setConfiguration(configuration, id);
		});
	}

	/**
	 * Zone variant of the add methods. Before the item is created, checkConsistency is run on the
	 * zone against configuration c. The id must parse as an int, or NumberFormatException leaves
	 * the method.
	 */
	private void addZone(Configuration c, CS_Zone sec) {
		int id=Integer.parseInt(sec.getValue("zone_id"));
		String name=sec.getValue("zone_name");
		sec.checkConsistency(c);
		MenuDescriptor[] menus = {
			new MenuDescriptor(rb.getString("key.remove_channel"),()->{
				if (null == configuration) return;
				String id_str_remove = Integer.toString(id);
				Set<ConfigurationSection> zone_sections = configuration.getConfigurationSections("radio_zone");
				for (ConfigurationSection s:zone_sections) {
					String id_str = s.getValue("zone_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_remove)) {
						configuration.removeConfigurationSection(s);
						setConfiguration(configuration);
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.copy_channel"),()->{
				if (null == configuration) return;
				String id_str_copy = Integer.toString(id);
				Set<ConfigurationSection> zones_sections = configuration.getConfigurationSections("radio_zone");
				for (ConfigurationSection s:zones_sections) {
					String id_str = s.getValue("zone_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_copy)) {
						zone_copy = s;
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.paste_channel"),()->{
				if (null == configuration) return;
				if (null == zone_copy) return;
				ZoneEditorPaneController ctrlr = plZoneEditor.getController();
				String id_str_paste = Integer.toString(id);
				Set<ConfigurationSection> zones_sections = configuration.getConfigurationSections("radio_zone");
				for (ConfigurationSection s:zones_sections) {
					String id_str = s.getValue("zone_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_paste)) {
						ctrlr.deleteObserver(this);
						String old_id = s.getValue("zone_id");
						// Copies every value from the zone on the clipboard, then restores
						// zone_id, as in the channel paste.
						s.copy(zone_copy);
						s.setValue("zone_id",old_id);
						plZoneEditor.getController().setConfiguration(configuration,id);
						updateName(zones.getChildren(),ctrlr.getZoneID(),ctrlr.getZoneName());
						ctrlr.addObserver(this);
						return;
					}
				}
			})
		};
		TreeSubItemWithContextMenu zone_item = new TreeSubItemWithContextMenu(name, menus, id);
		strv.addTreeSubItem(zones, zone_item, ()->{
			savePrevContent();
			center_panel.setContent(plZoneEditor.getView());
			plZoneEditor.getController().setConfiguration(configuration, id);
		});
	}

	/**
	 * Roaming-list variant: parses roamlist_id, runs checkConsistency against c, and adds a child
	 * under the roaming group.
	 */
	private void addRoamlist(Configuration c, CS_Roamlist sec) {
		int id = Integer.parseInt(sec.getValue("roamlist_id"));
		String name = sec.getValue("roamlist_name");
		sec.checkConsistency(c);
		MenuDescriptor[] menus = {
			new MenuDescriptor(rb.getString("key.remove_channel"),()->{
				if (null == configuration) return;
				String id_str_remove = Integer.toString(id);
				Set<ConfigurationSection> roamlist_sections = configuration.getConfigurationSections("roamlist");
				for (ConfigurationSection s:roamlist_sections) {
					String id_str = s.getValue("roamlist_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_remove)) {
						configuration.removeConfigurationSection(s);
						setConfiguration(configuration);
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.copy_channel"),()->{
				if (null == configuration) return;
				String id_str_copy = Integer.toString(id);
				Set<ConfigurationSection> roamlist_sections = configuration.getConfigurationSections("roamlist");
				for (ConfigurationSection s:roamlist_sections) {
					String id_str = s.getValue("roamlist_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_copy)) {
						roamlist_copy = s;
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.paste_channel"),()->{
				if (null == configuration) return;
				if (null == roamlist_copy) return;
				RoamlistEditorPaneController ctrlr = plRoamlistEditor.getController();
				String id_str_paste = Integer.toString(id);
				Set<ConfigurationSection> roamlist_sections = configuration.getConfigurationSections("roamlist");
				for (ConfigurationSection s:roamlist_sections) {
					String id_str = s.getValue("roamlist_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_paste)) {
						ctrlr.deleteObserver(this);
						String old_id = s.getValue("roamlist_id");
						s.copy(roamlist_copy);
						s.setValue("roamlist_id",old_id);
						// Pasting reloads the editor, renames the item from the editor's values
						// and refreshes the roaming lists in RadioGUIUtils, with the observer
						// removed meanwhile.
						ctrlr.setConfiguration(configuration,id);
						updateName(roaming.getChildren(),ctrlr.getListID(),ctrlr.getListName());
						RadioGUIUtils.updateRoamLists(configuration);
						ctrlr.addObserver(this);
						return;
					}
				}
			})
		};
		TreeSubItemWithContextMenu roamlist_item = new TreeSubItemWithContextMenu(name,menus,id);
		strv.addTreeSubItem(roaming, roamlist_item, ()->{
			savePrevContent();
			center_panel.setContent(plRoamlistEditor.getView());
			plRoamlistEditor.getController().setConfiguration(configuration, id);
		});
	}

	/**
	 * Scan-list variant built the same way, keyed on scanlist_id and added under the scanning
	 * group.
	 */
	private void addScanlist(Configuration c, CS_Scanlist sec) {
		int id = Integer.parseInt(sec.getValue("scanlist_id"));
		String name = sec.getValue("scanlist_name");
		sec.checkConsistency(c);
		MenuDescriptor[] menus = {
			new MenuDescriptor(rb.getString("key.remove_channel"),()->{
				if (null == configuration) return;
				String id_str_remove = Integer.toString(id);
				Set<ConfigurationSection> scanlist_sections = configuration.getConfigurationSections("scanlist");
				for (ConfigurationSection s:scanlist_sections) {
					String id_str = s.getValue("scanlist_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_remove)) {
						configuration.removeConfigurationSection(s);
						setConfiguration(configuration);
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.copy_channel"),()->{
				if (null == configuration) return;
				String id_str_copy = Integer.toString(id);
				Set<ConfigurationSection> scanlist_sections = configuration.getConfigurationSections("scanlist");
				for (ConfigurationSection s:scanlist_sections) {
					String id_str = s.getValue("scanlist_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_copy)) {
						scanlist_copy = s;
						return;
					}
				}
			}),
			new MenuDescriptor(rb.getString("key.paste_channel"),()->{
				if (null == configuration) return;
				if (null == scanlist_copy) return;
				ScanlistEditorPaneController ctrlr = plScanlistEditor.getController();
				String id_str_paste = Integer.toString(id);
				Set<ConfigurationSection> scanlist_sections = configuration.getConfigurationSections("scanlist");
				for (ConfigurationSection s:scanlist_sections) {
					String id_str = s.getValue("scanlist_id");
					if (null == id_str) continue;
					if (id_str.equals(id_str_paste)) {
						ctrlr.deleteObserver(this);
						String old_id = s.getValue("scanlist_id");
						s.copy(scanlist_copy);
						s.setValue("scanlist_id",old_id);
						// Same paste order as the other lists: overwrite, restore the id, reload
						// the editor, rename, refresh the shared scan lists, and then observe
						// again.
						ctrlr.setConfiguration(configuration,id);
						updateName(scanning.getChildren(),ctrlr.getListID(),ctrlr.getListName());
						RadioGUIUtils.updateScanLists(configuration);
						ctrlr.addObserver(this);
						return;
					}
				}
			})
		};
		TreeSubItemWithContextMenu scanlist_item = new TreeSubItemWithContextMenu(name,menus,id);
		strv.addTreeSubItem(scanning, scanlist_item, ()->{
			savePrevContent();
			center_panel.setContent(plScanlistEditor.getView());
			plScanlistEditor.getController().setConfiguration(configuration, id);
		});
	}

	
	
	/**
	 * Only stores the tree, the pane and the bundle and creates the loaders; the tree itself is
	 * filled by load. Each loader gets its FXML resource path and the bundle. All but the
	 * channel-settings and empty loaders also receive this manager.
	 */
	public PanesManagerRK361(TreeView<String> settings_tree, ScrollPane center_panel, ResourceBundle rb) {
		this.rb=rb;
		this.center_panel=center_panel;
		this.settings_tree=settings_tree;
		
		plRadioInfo = new PaneLoader<>("/ntc/radio/rk361/gui/RadioInfo.fxml",rb,this);
		plMainSettings = new PaneLoader<>("/ntc/radio/rk361/gui/MainSettingsPane.fxml",rb,this);
		plZoneEditor = new PaneLoader<>("/ntc/radio/rk361/gui/ZoneEditorPane.fxml",rb,this);
		plRoamingSettings = new PaneLoader<>("/ntc/radio/rk361/gui/RoamingSettingsPane.fxml",rb,this);
		plRoamlistEditor = new PaneLoader<>("/ntc/radio/rk361/gui/RoamlistEditorPane.fxml",rb,this);
		plChannelSettings = new PaneLoader<>("/ntc/radio/rk361/gui/ChannelSettingsPane.fxml",rb);
		plRxListEditor = new PaneLoader<>("/ntc/radio/rk361/gui/RxListEditorPane.fxml",rb,this);
		plChannelsTable = new PaneLoader<>("/ntc/radio/rk361/gui/ChannelsTablePane.fxml",rb,this);
		plContactsList = new PaneLoader<>("/ntc/radio/rk361/gui/ContactListPane.fxml", rb, this);
		plButtons = new PaneLoader<>("/ntc/radio/rk361/gui/ButtonsPane.fxml", rb, this);
		plDigitalSettings = new PaneLoader<>("/ntc/radio/rk361/gui/DigitalSettingsPane.fxml", rb, this);
		plScanSettings = new PaneLoader<>("/ntc/radio/rk361/gui/ScanSettingsPane.fxml", rb, this);
		plScanlistEditor = new PaneLoader<>("/ntc/radio/rk361/gui/ScanlistEditorPane.fxml", rb, this);
		plScramblerSettings = new PaneLoader<>("/ntc/radio/rk361/gui/EncKeysListPane.fxml", rb, this);
		
		// Anonymous subclass whose getController returns null, since the empty pane has nothing to
		// bind.
		plEmpty = new PaneLoader<Object>("/ntc/gui/EmptyPane.fxml",rb) {
			@Override
			public Object getController() {
				return null;
			}
		};
	}
	
	@Override
	public void load() {
		// Root label: the radio name, then the low and high frequency limits from the radio
		// descriptor, each divided by FrequencyParser.MHZ, in parentheses joined by a dash.
		String radioString = rb.getString("key.RK361")+
				"("+
				Radio.getDescriptor().getFreqLow()/FrequencyParser.MHZ+
				"-"+
				Radio.getDescriptor().getFreqHigh()/FrequencyParser.MHZ+
				")";
		strv = new SettingsTreeView(settings_tree,radioString);
		// Each top-level handler follows one order: save the pane being left, show the new view,
		// then bind its controller to the current configuration, which may still be null.
		strv.addTreeItem(new TreeItem<String>(rb.getString("key.main_settings")), ()->{
			savePrevContent();
			center_panel.setContent(plMainSettings.getView());
			plMainSettings.getController().setConfiguration(configuration);
		});
		strv.addTreeItem(new TreeItem<String>(rb.getString("key.buttons_settings")), ()->{
			savePrevContent();
			center_panel.setContent(plButtons.getView());
			plButtons.getController().setConfiguration(configuration);
		});
		strv.addTreeItem(new TreeItem<String>(rb.getString("key.digital_settings")), ()->{
			savePrevContent();
			center_panel.setContent(plDigitalSettings.getView());
			plDigitalSettings.getController().setConfiguration(configuration);
		});
		strv.addTreeItem(new TreeItem<String>(rb.getString("key.scrambler")), ()->{
			savePrevContent();
			center_panel.setContent(plScramblerSettings.getView());
			plScramblerSettings.getController().setConfiguration(configuration);
		});
		strv.addTreeItem(new TreeItem<String>(rb.getString("key.contact_list")), ()->{
			savePrevContent();
			center_panel.setContent(plContactsList.getView());
			plContactsList.getController().setConfiguration(configuration);
		});
		MenuDescriptor[] rxListMenus = {
				new MenuDescriptor(rb.getString("key.add_list"), ()->{
					if (null == configuration) return;
					// The new section is saved only when CS_RxList returns one; a null result
					// leaves the configuration unchanged.
					ConfigurationSection sec = CS_RxList.newConfigurationSection(configuration);
					if (null != sec) {
						configuration.saveConfigurationSection(sec);
						setConfiguration(configuration);
					}
				})
		};
		rx_list = new TreeItemWithContextMenu(rb.getString("key.rx_list"),rxListMenus);
		strv.addTreeItem(rx_list, ()->{
			savePrevContent();
			center_panel.setContent(plEmpty.getView());
		});
		MenuDescriptor[] zoneMenus = {
				new MenuDescriptor(rb.getString("key.add_zone"),()->{
					if (null == configuration) return;
					ConfigurationSection sec = CS_Zone.newConfigurationSection(configuration);
					if (null == sec) return;
					configuration.saveConfigurationSection(sec);
					// re-add all zones ordered by id
					Set<ConfigurationSection> zones = configuration.getConfigurationSections("radio_zone");
					// Every zone is removed and saved back for ids 0 to MAX_NOF_ZONES-1, so the
					// stored order follows the id. Example: existing ids 0 and 2 plus a new 1 come
					// back as 0, 1, 2. A zone with no zone_id or an id outside that range is not
					// saved back.
					for (ConfigurationSection z:zones)
						configuration.removeConfigurationSection(z);
					for (int i=0;i<CS_Zone.MAX_NOF_ZONES;i++) {
						String id_str = Integer.toString(i);
						for (ConfigurationSection z:zones) {
							String zid_str = z.getValue("zone_id");
							if (null != zid_str)
								if (zid_str.equals(id_str)) {
									configuration.saveConfigurationSection(z);
									break;
								}
						}
					}
					// Rebuilds the tree so the new zone appears in id order.
					setConfiguration(configuration);
				})
		};
		zones = new TreeItemWithContextMenu(rb.getString("key.zones"),zoneMenus);
		strv.addTreeItem(zones, ()->{
			savePrevContent();
			center_panel.setContent(plEmpty.getView());
		});
		MenuDescriptor[] roamlistMenus = {
				new MenuDescriptor(rb.getString("key.add_roamlist"),()->{
					if (null == configuration) return;
					ConfigurationSection sec = CS_Roamlist.newConfigurationSection(configuration);
					if (null == sec) return;
					configuration.saveConfigurationSection(sec);
					// re-add all roaming lists ordered by id
					Set<ConfigurationSection> lists = configuration.getConfigurationSections("roamlist");
					// Same remove-and-re-save pass as for zones, bounded by MAX_NOF_ROAMLISTS;
					// lists without an id in range are left out.
					for (ConfigurationSection l:lists)
						configuration.removeConfigurationSection(l);
					for (int i=0;i<CS_Roamlist.MAX_NOF_ROAMLISTS;i++) {
						String id_str = Integer.toString(i);
						for (ConfigurationSection l:lists) {
							String lid_str = l.getValue("roamlist_id");
							if (null != lid_str)
								if (lid_str.equals(id_str)) {
									configuration.saveConfigurationSection(l);
									break;
								}
						}
					}
					setConfiguration(configuration);
				})
		};
		roaming = new TreeItemWithContextMenu(rb.getString("key.roaming"),roamlistMenus);
		strv.addTreeItem(roaming, ()->{
			savePrevContent();
			center_panel.setContent(plRoamingSettings.getView());
			plRoamingSettings.getController().setConfiguration(configuration);
		});
		MenuDescriptor[] scanlistMenus = {
				new MenuDescriptor(rb.getString("key.add_scanlist"),()->{
					if (null == configuration) return;
					ConfigurationSection sec = CS_Scanlist.newConfigurationSection(configuration);
					if (null == sec) return;
					configuration.saveConfigurationSection(sec);
					// re-add all scan lists ordered by id
					Set<ConfigurationSection> lists = configuration.getConfigurationSections("scanlist");
					// Same pass for scan lists, bounded by MAX_NOF_SCANLISTS.
					for (ConfigurationSection l:lists)
						configuration.removeConfigurationSection(l);
					for (int i=0;i<CS_Scanlist.MAX_NOF_SCANLISTS;i++) {
						String id_str = Integer.toString(i);
						for (ConfigurationSection l:lists) {
							String lid_str = l.getValue("scanlist_id");
							if (null != lid_str)
								if (lid_str.equals(id_str)) {
									configuration.saveConfigurationSection(l);
									break;
								}
						}
					}
					setConfiguration(configuration);
				})
		};
		scanning = new TreeItemWithContextMenu(rb.getString("key.scanning"),scanlistMenus);
		strv.addTreeItem(scanning, ()->{
			savePrevContent();
			center_panel.setContent(plScanSettings.getView());
			plScanSettings.getController().setConfiguration(configuration);
		});
		MenuDescriptor[] channelMenus = {
				new MenuDescriptor(rb.getString("key.add_channel"),()->{
					if (null == configuration) return;
					CS_Channel sec = CS_Channel.newConfigurationSection(configuration);
					if (null == sec) return;
					// The new channel is initialised before it is saved, so the stored section and
					// the tree item rebuilt from it hold the initial values.
					sec.init();
					configuration.saveConfigurationSection(sec);
					setConfiguration(configuration);
					// The channels table is refreshed only if its pane has been loaded.
					if (plChannelsTable.isLoaded()) { 
						plChannelsTable.getController().setConfiguration(configuration);
					}
				})
		};
		chans_item = new TreeItemWithContextMenu(rb.getString("key.channels_list"),channelMenus);
		strv.addTreeItem(chans_item, ()->{
			savePrevContent();
			center_panel.setContent(plChannelsTable.getView());
			plChannelsTable.getController().setConfiguration(configuration);
		});
		// Default handler given to the tree view: it saves the previous pane and shows the radio
		// info pane.
		strv.setDefaultListener(()->{
			savePrevContent();
			center_panel.setContent(plRadioInfo.getView());
			plRadioInfo.getController().setConfiguration(configuration);
		});
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration=configuration;
		if (null==configuration) return;
		settings_tree.getSelectionModel().select(strv);
		RadioGUIUtils.updateContactList(configuration);
		RadioGUIUtils.updateRxLists(configuration);
		RadioGUIUtils.updateRoamLists(configuration);
		RadioGUIUtils.updateScanLists(configuration);
		RadioGUIUtils.updateKeyIDList(configuration);
		chans_item.getChildren().clear();
		Set<ConfigurationSection> ch_sections = configuration.getConfigurationSections("chan_setts");
		// All channel sections are passed on, and addChannel itself skips those in mode 2.
		for (ConfigurationSection s:ch_sections) {
			addChannel(s);
		}
		rx_list.getChildren().clear();
		Set<ConfigurationSection> rxlists_sections = configuration.getConfigurationSections("rx_list");
		// Only sections of the matching class become children; other sections under the same name
		// are skipped.
		for (ConfigurationSection s:rxlists_sections)
			if (s instanceof CS_RxList) 
				addRxList((CS_RxList)s);
		zones.getChildren().clear();
		Set<ConfigurationSection> zones_sections = configuration.getConfigurationSections("radio_zone");
		for (ConfigurationSection s:zones_sections)
			if (s instanceof CS_Zone)
				addZone(configuration, (CS_Zone) s);
		roaming.getChildren().clear();
		Set<ConfigurationSection> roamlists_sections = configuration.getConfigurationSections("roamlist");
		for (ConfigurationSection s:roamlists_sections)
			if (s instanceof CS_Roamlist)
				addRoamlist(configuration, (CS_Roamlist) s);
		scanning.getChildren().clear();
		Set<ConfigurationSection> scanlists_sections = configuration.getConfigurationSections("scanlist");
		for (ConfigurationSection s:scanlists_sections)
			if (s instanceof CS_Scanlist)
				addScanlist(configuration, (CS_Scanlist) s);
		// Only panes already loaded are rebound, each to the new configuration.
		if (plChannelsTable.isLoaded()) {
			plChannelsTable.getController().setConfiguration(configuration);
		}
		if (plMainSettings.isLoaded()) {
			plMainSettings.getController().setConfiguration(configuration);
		}
		if (plButtons.isLoaded()) {
			plButtons.getController().setConfiguration(configuration);
		}
		if (plDigitalSettings.isLoaded()) {
			plDigitalSettings.getController().setConfiguration(configuration);
		}
		if (plRadioInfo.isLoaded()) {
			plRadioInfo.getController().setConfiguration(configuration);
			// When the info pane is loaded it also becomes the displayed pane, replacing whatever
			// editor was shown.
			center_panel.setContent(plRadioInfo.getView());
		}
		if (plRoamingSettings.isLoaded()) {
			plRoamingSettings.getController().setConfiguration(configuration);
		}
		if (plScanSettings.isLoaded()) {
			plScanSettings.getController().setConfiguration(configuration);
		}
	}
	
	/**
	 * Dispatches a notification by the identity of its source, checking the controllers in a fixed
	 * order; the first match handles it and returns, and a source matching none is ignored. Each
	 * check first asks whether the loader is loaded.
	 */
	private void doUpdate(Observable src, Object arg) {
		System.out.println("doUpdate():"+src.toString());
		if (plChannelSettings.isLoaded() && (src == plChannelSettings.getController())) {
			ConfigurationSection section = plChannelSettings.getController().getConfigurationSection();
			// Renames the child with current_id, the channel the pane was given last, not an id
			// read from the section.
			if (null != section) updateName(chans_item.getChildren(), current_id, section.getValue("chan_name"));
			return;
		}
		if (plChannelsTable.isLoaded() && (src == plChannelsTable.getController())) {
			// An update renames one channel from the section passed as arg. A delete rebuilds the
			// whole tree. Other values are ignored.
			switch (plChannelsTable.getController().getLastAction()) {
			case ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED:
				// For an update, arg must be the changed section, and its chan_id must parse as an
				// int.
				ConfigurationSection sec = (ConfigurationSection)arg;
				String id = sec.getValue("chan_id");
				updateName(chans_item.getChildren(), Integer.parseInt(id), sec.getValue("chan_name"));
				break;
			case ChannelsTablePaneController.LAST_ACTION_CHAN_DELETED:
				// A delete rebuilds the whole tree from the current configuration.
				setConfiguration(configuration);
				break;
			default:
				break;
			}
			return;
		}
		if (plRxListEditor.isLoaded()) {
			RxListEditorPaneController c = plRxListEditor.getController();
			if (src == c) {
				// The editor's current id and name pick and rename the child, then the shared
				// receive lists are refreshed.
				updateName(rx_list.getChildren(),c.getListID(),c.getListName());
				RadioGUIUtils.updateRxLists(configuration);
				return;
			}
		}
		if (plZoneEditor.isLoaded()) {
			ZoneEditorPaneController c = plZoneEditor.getController();
			if (src == c) {
				updateName(zones.getChildren(),c.getZoneID(),c.getZoneName());
				return;
			}
		}
		if (plRoamlistEditor.isLoaded()) {
			RoamlistEditorPaneController c = plRoamlistEditor.getController();
			if (src == c) {
				updateName(roaming.getChildren(),c.getListID(),c.getListName());
				RadioGUIUtils.updateRoamLists(configuration);
				return;
			}
		}
		if (plScanlistEditor.isLoaded()) {
			ScanlistEditorPaneController c = plScanlistEditor.getController();
			if (src == c) {
				updateName(scanning.getChildren(),c.getListID(),c.getListName());
				RadioGUIUtils.updateScanLists(configuration);
				return;
			}
		}
	}

	@Override
	public void update(Observable src, Object arg) {
		// Each notification is queued on the JavaFX thread, so doUpdate calls run one at a time,
		// in the order received, and never inside the call to update.
		Platform.runLater(()->doUpdate(src,arg));
	}

	@Override
	public MainMenuHandler getPrefsMainMenuHandler() {
		return new RK361PrefsMenuHandler(rb);
	}

	@Override
	public void setMenuBar(MenuBar bar) {
		List<Menu> menus = bar.getMenus();
		String txt = rb.getString("key.menu_actions");
		if (null == txt) return;
		for (Menu m:menus) {
			if (txt.contentEquals(m.getText())) {
				m.getItems().clear();
				MenuItem mi = new MenuItem(rb.getString("key.read_station"));
				mi.setOnAction(e->new RK361ActionReadMenuHandler(rb).handle(e,m_stage));
				m.getItems().add(mi);
				mi = new MenuItem(rb.getString("key.write_station"));
				mi.setOnAction(e->new RK361ActionWriteMenuHandler(rb).handle(e,m_stage));
				m.getItems().add(mi);
				m.getItems().add(new SeparatorMenuItem());
				mi = new MenuItem(rb.getString("key.menu_read_statistics"));
				mi.setOnAction(e->new RK361ActionReadStatMenuHandler(rb).handle(e,m_stage));
				m.getItems().add(mi);
				mi = new MenuItem(rb.getString("key.fw_update_title"));
				mi.setOnAction(e->new RK361ActionFwUpdateMenuHandler(rb).handle(e,m_stage));
				m.getItems().add(mi);
				mi = new MenuItem(rb.getString("key.enc_keys_export"));
				// Exports from the configuration held when the item is clicked.
				mi.setOnAction(e->new ExportPrivacyKeysMenuHandler(configuration,rb).handle(e,m_stage));
				m.getItems().add(mi);
				mi = new MenuItem(rb.getString("key.enc_keys_import"));
				mi.setOnAction(e->{ 
					ImportPrivacyKeysMenuHandler h = new ImportPrivacyKeysMenuHandler(configuration,rb);
					// Refresh the key pane and the key list only when the import handler returns true.
					if (h.handle(e,m_stage)) {
						plScramblerSettings.getController().setConfiguration(configuration);
						RadioGUIUtils.updateKeyIDList(configuration);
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
