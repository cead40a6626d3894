/*
 * Exercises the A73 settings tree and its panes headless. setUp installs the A73 descriptor, fills
 * a fresh configuration with its defaults and builds a PanesManager window; the tests keep its
 * tree, centre scroll pane, stage and manager. A test selects tree items so the manager puts a
 * pane in the centre, edits fields, combo boxes, tables and tree context menus there, then checks
 * the configuration sections those edits changed. group, select and lookup find items and controls
 * by translated label or fx:id and fail at once when nothing matches. Scene work runs inside
 * FxTestSupport.onFx; configuration checks come after it returns, and tree labels that change
 * later are polled with waitFor.
 */
package ntc.radio.a73;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntc.FxTestSupport;
import ntc.Ui;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.PaneLoader;
import ntc.gui.PanesManager;
import ntc.gui.maintree.TreeItemWithContextMenu;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.Radio;
import ntc.radio.a73.gui.ContactsListPaneController;

/**
 * The A73 settings tree as the program joins it (Radio.setDescriptor, RadioGUI.loadPanesManager),
 * driven headless: every pane, the tree menus and the panes' own edits.
 */
public class PanesManagerA73Test {

    private ResourceBundle rb;
    private TreeView<String> tree;
    private ScrollPane center;
    private Stage stage;
    /**
     * The manager itself, used to swap in a second configuration in the roaming test.
     */
    private PanesManager pm;
    private Configuration conf;

    @BeforeEach
    void setUp() throws Exception {
        rb = FxTestSupport.start();
        Radio.setDescriptor(new A73UHFRadioDescriptor());
        conf = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(conf);
        // Built inside onFx, whose return value carries the window back to the test thread.
        Ui.PanesWindow window = FxTestSupport.onFx(() -> new Ui.PanesWindow(rb, conf, 1200));
        tree = window.tree;
        center = window.center;
        stage = window.stage;
        pm = window.manager;
    }

    @AfterEach
    void tearDown() throws Exception {
        FxTestSupport.onFx(() -> Ui.closeAllBut(null));
    }

    @Test
    void everyTreeItemShowsItsPane() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        FxTestSupport.onFx(() -> {
            // Exceptions that reach the FX thread's uncaught handler while panes are shown are
            // gathered in errors, and the assertion after onFx reports them; finally puts the
            // earlier handler back.
            Thread fx = Thread.currentThread();
            Thread.UncaughtExceptionHandler old = fx.getUncaughtExceptionHandler();
            fx.setUncaughtExceptionHandler((t, e) -> errors.add(e));
            try {
                // tree item -> {fx:id of its own pane, fx:id of its sub-items' pane}; null: no id
                Map<String, String[]> panes = new LinkedHashMap<>();
                panes.put("key.main_settings", new String[] {"#station_name", null});
                panes.put("key.buttons_settings", new String[] {"#ptt_button_mode", null});
                panes.put("key.digital_settings", new String[] {"#increment_after_write", null});
                panes.put("key.contact_list", new String[] {"#cont_tbl", null});
                panes.put("key.rx_list", new String[] {null, "#all_contacts_tbl_view"});
                panes.put("key.zones", new String[] {null, "#zone_id_field"});
                panes.put("key.roaming", new String[] {"#active_roaming", "#digital_tx_contact_selector"});
                panes.put("key.scanning", new String[] {null, "#list_id_field"});
                panes.put("key.channels_list", new String[] {"#tblView", "#rx_freq_field"});

                TreeItem<String> root = tree.getRoot();
                List<String> shown = new ArrayList<>();
                for (TreeItem<String> ti : root.getChildren()) {
                    shown.add(ti.getValue());
                }
                List<String> expected = new ArrayList<>();
                for (String key : panes.keySet()) {
                    expected.add(rb.getString(key));
                }
                // The top-level tree order must equal the map's insertion order, which
                // LinkedHashMap keeps.
                assertEquals(expected, shown);

                int subItems = 0;
                for (Map.Entry<String, String[]> e : panes.entrySet()) {
                    TreeItem<String> ti = group(e.getKey());
                    show(ti, e.getValue()[0]);
                    for (TreeItem<String> si : ti.getChildren()) {
                        show(si, e.getValue()[1]);
                        subItems++;
                    }
                }
                // 16 channels, 3 rx lists, 4 zones, 1 roam list and 1 scan list by default
                assertEquals(25, subItems);
                // The root item's pane shows the model; a fresh configuration reports 400480DMR.
                show(root, "#model_name");
                assertEquals("400480DMR", ((TextField) center.getContent().lookup("#model_name")).getText());
            } finally {
                fx.setUncaughtExceptionHandler(old);
            }
        });
        assertTrue(errors.isEmpty(), () -> "errors while showing panes: " + errors);
    }

    @Test
    void groupMenusAddAndItemMenusCopyPasteRemove() throws Exception {
        // Each row pairs a tree group's label key with the section type its items stand for.
        String[][] groups = {
            {"key.rx_list", "rx_list"}, {"key.zones", "radio_zone"}, {"key.roaming", "roamlist"},
            {"key.scanning", "scanlist"}, {"key.channels_list", "chan_setts"}};
        for (String[] g : groups) {
            String key = g[0];
            // Counted before the menus run, so the two checks below can compare against it.
            int sections = conf.getConfigurationSections(g[1]).size();
            FxTestSupport.onFx(() -> {
                int n = group(key).getChildren().size();
                // On a group item, menu entry 0 adds; on a child item, entries 0, 1 and 2 remove,
                // copy and paste.
                fireMenu(group(key), 0); // add
                List<TreeItem<String>> items = group(key).getChildren();
                assertEquals(n + 1, items.size(), key);
                TreeItem<String> first = items.get(0);
                // A new item is appended, so it sits at index n, the old child count.
                TreeItem<String> added = items.get(n);
                tree.getSelectionModel().select(added);
                assertNotNull(center.getContent(), key);
                // The new item's label must differ from the first item's, so that the paste's
                // effect shows in the label.
                assertFalse(first.getValue().equals(added.getValue()), key);
                fireMenu(first, 1); // copy
                fireMenu(added, 2); // paste
                assertEquals(first.getValue(), group(key).getChildren().get(n).getValue(), key);
                tree.getSelectionModel().select(group(key));
            });
            // Add plus paste leaves exactly one more section: the paste overwrites the added
            // section instead of creating another one.
            assertEquals(sections + 1, conf.getConfigurationSections(g[1]).size(), key);
            FxTestSupport.onFx(() -> {
                int n = group(key).getChildren().size();
                // Removes the last child, the one added above, so the section count returns to its
                // starting value.
                fireMenu(group(key).getChildren().get(n - 1), 0); // remove
                assertEquals(n - 1, group(key).getChildren().size(), key);
            });
            assertEquals(sections, conf.getConfigurationSections(g[1]).size(), key);
        }
    }

    @Test
    void settingsPanesEditTheirSections() throws Exception {
        FxTestSupport.onFx(() -> {
            select("key.main_settings");
            ((TextField) lookup("#station_name")).setText("Пост1");
            ((CheckBox) lookup("#batt_save")).fire();

            select("key.buttons_settings");
            // Combo boxes are chosen by translated text; the section stores a code instead, as the
            // checks below show: 8 for btn1_long, 2 for the PTT mode and 1 for the vocoder.
            combo("#btn1_long_press").getSelectionModel().select(rb.getString("buttons_func_zone_sw"));
            combo("#ptt_button_mode").getSelectionModel().select(rb.getString("ptt_ext"));
            ((TextField) lookup("#long_press_duration")).setText("900");

            select("key.digital_settings");
            ((TextField) lookup("#station_id")).setText("4321");
            combo("#vocoder_type").getSelectionModel().select(rb.getString("codec2"));
            ((CheckBox) lookup("#bcast_call_decode")).fire();

            select("key.roaming");
            // Opening the roaming pane shows 585 before any edit.
            assertEquals("585", ((TextField) lookup("#roam_beacon_tmt")).getText());
            ((TextField) lookup("#roam_rssi_thresd")).setText("40");
            ((CheckBox) lookup("#active_roaming")).fire();
        });
        ConfigurationSection main = first("main_sets");
        assertEquals("Пост1", main.getValue("station_name"));
        // Firing the unchecked box is stored as "1".
        assertEquals("1", main.getValue("batt_save"));
        ConfigurationSection btns = first("btns_sets");
        assertEquals("8", btns.getValue("btn1_long"));
        assertEquals("2", btns.getValue("ptt_btn_settings"));
        assertEquals("900", btns.getValue("long_press_duration"));
        ConfigurationSection digi = first("digi_sets");
        assertEquals("4321", digi.getValue("station_id"));
        assertEquals("1", digi.getValue("vocoder"));
        assertEquals("1", digi.getValue("bcast_dec"));
        ConfigurationSection roam = first("roam_sets");
        // Fields left alone keep the values the roaming pane filled in: 585 and 1.
        assertEquals("585", roam.getValue("roam_beacon_tmt"));
        assertEquals("40", roam.getValue("roam_rssi_thresd"));
        assertEquals("1", roam.getValue("roam_not_found_tmt"));
        assertEquals("1", roam.getValue("active_roaming"));
    }

    @Test
    void roamingSettingsShowTheFirstSectionAndNeverLeaveActiveRoamingUnset() throws Exception {
        // A fresh configuration has no roam_sets: opening the pane makes one with the defaults and
        // a definite active_roaming, which the protocol would otherwise send as -1.
        FxTestSupport.onFx(() -> select("key.roaming"));
        assertEquals(1, conf.getConfigurationSections("roam_sets").size());
        assertEquals("0", first("roam_sets").getValue("active_roaming"));

        // A second configuration holding a roam_sets section with non-default values, like one
        // left by a read.
        Configuration other = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(other);
        ConfigurationSection read = ConfigurationUtils.newRoamingSettingsConfigurationSection(other);
        read.setValue("roam_beacon_tmt", "100");
        read.setValue("active_roaming", "1");
        other.saveConfigurationSection(read);
        FxTestSupport.onFx(() -> {
            // Swaps the model the panes edit; the roaming pane must then show this configuration's
            // section rather than the first one's.
            pm.setConfiguration(other);
            select("key.roaming");
            assertEquals("100", ((TextField) lookup("#roam_beacon_tmt")).getText());
            assertTrue(((CheckBox) lookup("#active_roaming")).isSelected());
            ((CheckBox) lookup("#active_roaming")).fire();
        });
        // Still only one section; the checkbox edit went into the existing object read, turning 1
        // into 0.
        assertEquals(1, other.getConfigurationSections("roam_sets").size());
        assertEquals("0", read.getValue("active_roaming"));
    }

    @Test
    void contactsAreAddedOnceAndRemoved() throws Exception {
        FxTestSupport.onFx(() -> {
            select("key.contact_list");
            combo("#new_contact_type").getSelectionModel().select(1); // individual
            ((TextField) lookup("#new_contact_id")).setText("777");
            ((TextField) lookup("#new_contact_name")).setText("Диспетчер");
            Ui.button(center.getContent(), rb.getString("key.add_contact")).fire();
            // Two more presses with the same id and type: one with the same name, one with a new
            // name; both are refused.
            Ui.button(center.getContent(), rb.getString("key.add_contact")).fire(); // the same again
            ((TextField) lookup("#new_contact_name")).setText("Другой");
            Ui.button(center.getContent(), rb.getString("key.add_contact")).fire(); // same id and type
        });
        // Five default contacts plus the one new contact make 6.
        assertEquals(6, conf.getConfigurationSections("cont_setts").size());
        ConfigurationSection added = contact("777");
        // The first add wins, so the later name is not stored.
        assertEquals("Диспетчер", added.getValue("cont_name"));
        assertEquals("1", added.getValue("cont_type"));
        FxTestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<Object> t = (TableView<Object>) lookup("#cont_tbl");
            assertEquals(6, t.getItems().size());
            // Row 5, the last of six, is the contact added above; removing it from the table
            // removes its section too.
            Ui.removeRow(t, t.getItems().get(5));
            assertEquals(5, t.getItems().size());
        });
        assertNull(contact("777"));
    }

    @Test
    void aContactWithoutATypeCountsAsAGroupCall(@TempDir Path tmp) throws Exception {
        // a saved line without cont_type, opened the way File > Open reads it
        Path f = tmp.resolve("old.conf");
        // One JSON object per line, with a section_type field, and no cont_type.
        Files.writeString(f, "{\"section_type\":\"cont_setts\",\"cont_id\":\"9\",\"cont_name\":\"Old\"}\n");
        ConfigurationUtils.readFromDisk(conf, f.toString());
        FxTestSupport.onFx(() -> {
            select("key.contact_list");
            ((TextField) lookup("#new_contact_id")).setText("9");
            ((TextField) lookup("#new_contact_name")).setText("New");
            // Type 0 with id 9 is refused, because the typeless contact 9 already counts as a
            // group contact.
            combo("#new_contact_type").getSelectionModel().select(0);
            Ui.button(center.getContent(), rb.getString("key.add_contact")).fire(); // group 9 is there already
            combo("#new_contact_type").getSelectionModel().select(1);
            Ui.button(center.getContent(), rb.getString("key.add_contact")).fire();
        });
        // Five defaults, plus the read contact, plus the individual contact 9, make 7.
        assertEquals(7, conf.getConfigurationSections("cont_setts").size());
    }

    @Test
    void listEditorsEditNameAndMembers() throws Exception {
        // roam lists take digital duplex channels only, scan lists analog ones
        channel("0").setValue("mode", "1");
        // Only channels 0 and 1 are switched to mode 1 before the lists are edited.
        channel("1").setValue("mode", "1");
        String[][] lists = {
            // group, section type, name key, the member left after adding two and removing the first
            {"key.rx_list", "rx_list", "list_name", "G2"},
            {"key.zones", "radio_zone", "zone_name", "1"},
            {"key.roaming", "roamlist", "roamlist_name", "1"},
            {"key.scanning", "scanlist", "scanlist_name", "3"}};
        for (String[] l : lists) {
            // Differs by the section type's length, for example "Новый 7" for rx_list; roamlist
            // and scanlist both give 8 but live in different sections.
            String name = "Новый " + l[1].length();
            boolean rx = l[0].equals("key.rx_list");
            FxTestSupport.onFx(() -> {
                tree.getSelectionModel().select(group(l[0]).getChildren().get(0));
                ((TextField) lookup(l[0].equals("key.zones") ? "#zone_name" : "#list_name")).setText(name);
                TableView<?> all = (TableView<?>) lookup(rx ? "#all_contacts_tbl_view" : "#all_channels_tbl_view");
                TableView<?> added = (TableView<?>) lookup(rx ? "#added_contacts_tbl_view" : "#added_channels_tbl_view");
                // Two >> presses with row 0 selected, then << on the first added row, must leave
                // one member, checked in the table here and in the section below.
                for (int i = 0; i < 2; i++) {
                    all.getSelectionModel().select(0);
                    Ui.button(center.getContent(), ">>").fire();
                }
                added.getSelectionModel().select(0);
                Ui.button(center.getContent(), "<<").fire();
                assertEquals(1, added.getItems().size(), l[0]);
            });
            ConfigurationSection list = first(l[1]);
            assertEquals(name, list.getValue(l[2]), l[0]);
            List<String> members = new ArrayList<>();
            // Members are stored as member_0, member_1 and so on, up to the first missing key;
            // slots holding "-1" are empty and skipped.
            for (int i = 0; list.getValue("member_" + i) != null; i++) {
                if (!"-1".equals(list.getValue("member_" + i))) {
                    members.add(list.getValue("member_" + i));
                }
            }
            assertEquals(List.of(l[3]), members, l[0]);
            // The tree label follows the name edit later, so it is polled for up to 5000 ms.
            Ui.waitFor("tree name of " + l[0], 5000, () -> name.equals(group(l[0]).getChildren().get(0).getValue()));
        }

        // the roam list's meta channel follows the name and its combo boxes
        FxTestSupport.onFx(() -> {
            tree.getSelectionModel().select(group("key.roaming").getChildren().get(0));
            combo("#tot_selector").getSelectionModel().select(3);
            combo("#digital_rx_list_selector").getSelectionModel().select(2);
        });
        ConfigurationSection meta = null;
        // The roam list's meta channel is the chan_setts section with mode "2"; the loop keeps the
        // last one found.
        for (ConfigurationSection cs : conf.getConfigurationSections("chan_setts")) {
            if ("2".equals(cs.getValue("mode"))) {
                meta = cs;
            }
        }
        assertNotNull(meta);
        assertEquals(first("roamlist").getValue("roamlist_name"), meta.getValue("chan_name"));
        assertEquals("3", meta.getValue("tot"));
        // The pane's list index 2 is stored converted through rxListIdx2ID, not as the raw index.
        assertEquals(RadioGUIUtils.rxListIdx2ID("2"), meta.getValue("rx_list"));
        // the meta channel is neither in the tree nor in the table
        FxTestSupport.onFx(() -> {
            // The meta channel leaves the default 16 channels unchanged in both views.
            assertEquals(16, group("key.channels_list").getChildren().size());
            select("key.channels_list");
            assertEquals(16, ((TableView<?>) lookup("#tblView")).getItems().size());
        });
    }

    @Test
    void channelsTableAndFormEditChannels() throws Exception {
        FxTestSupport.onFx(() -> {
            TreeItem<String> channels = group("key.channels_list");
            tree.getSelectionModel().select(channels.getChildren().get(0));
            ((TextField) lookup("#ch_name_field")).setText("Север");
            // Mode index 1 is stored as "1".
            combo("#ch_mode_selector").getSelectionModel().select(1);
            tree.getSelectionModel().select(channels);
            TableView<?> t = (TableView<?>) lookup("#tblView");
            assertEquals(16, t.getItems().size());
            // Table edits are committed cell by cell on row 1, identified by column id.
            Ui.commit(t, "tbl_col_name", 1, "Юг");
            Ui.commit(t, "tbl_col_frx", 1, "433.1");
        });
        Ui.waitFor("tree names", 5000, () -> "Север".equals(group("key.channels_list").getChildren().get(0).getValue())
                && "Юг".equals(group("key.channels_list").getChildren().get(1).getValue()));
        assertEquals("Север", channel("0").getValue("chan_name"));
        assertEquals("1", channel("0").getValue("mode"));
        assertEquals("Юг", channel("1").getValue("chan_name"));
        // The frequency text 433.1 is stored multiplied by 1,000,000 as 433100000.
        assertEquals("433100000", channel("1").getValue("rx_freq"));
        FxTestSupport.onFx(() -> {
            TableView<?> t = (TableView<?>) lookup("#tblView");
            Ui.removeRow(t, t.getItems().get(1));
        });
        // Removing row 1 leaves 15 tree items and no section with chan_id 1; the ids of the other
        // channels stay as they were.
        Ui.waitFor("channel removed from the tree", 5000, () -> group("key.channels_list").getChildren().size() == 15);
        assertNull(channel("1"));
        // the tree is rebuilt on the FX thread, and the centre shows the root's pane
        FxTestSupport.onFx(() -> assertEquals(stage.getScene(), lookup("#model_name").getScene()));
    }

    @Test
    void channelMenusKeepTheShownEditsAndRenameTheChannelShown() throws Exception {
        String name0 = channel("0").getValue("chan_name");
        // paste into channel 1 while channel 0 is shown: the pane shows channel 1, and its edits
        // rename channel 1
        FxTestSupport.onFx(() -> {
            List<TreeItem<String>> items = group("key.channels_list").getChildren();
            // Channel 0 is shown while channel 2 is copied into channel 1 through the menus.
            tree.getSelectionModel().select(items.get(0));
            fireMenu(items.get(2), 1); // copy
            fireMenu(items.get(1), 2); // paste
        });
        // The name field is edited in a separate onFx, after the paste has switched the pane to
        // channel 1.
        FxTestSupport.onFx(() -> ((TextField) lookup("#ch_name_field")).setText("Юг"));
        Ui.waitFor("tree name", 5000, () -> "Юг".equals(group("key.channels_list").getChildren().get(1).getValue()));
        assertEquals("Юг", channel("1").getValue("chan_name"));
        // Channel 0 keeps its original name: the edit was not sent to the channel shown before the
        // paste.
        FxTestSupport.onFx(() -> assertEquals(name0, group("key.channels_list").getChildren().get(0).getValue()));

        // an edit of the shown channel survives the removal of another channel
        FxTestSupport.onFx(() -> {
            List<TreeItem<String>> items = group("key.channels_list").getChildren();
            // Channel 3 is shown and renamed, and then channel 2 is removed; the rename must stay
            // with chan_id 3.
            tree.getSelectionModel().select(items.get(3));
            ((TextField) lookup("#ch_name_field")).setText("Север");
            fireMenu(items.get(2), 0); // remove
        });
        assertNull(channel("2"));
        assertEquals("Север", channel("3").getValue("chan_name"));
    }

    @Test
    void aZoneWhoseChannelIsGoneStillOpens() throws Exception {
        // Puts channel 0 into the first zone, so the copied zone refers to a channel that is
        // removed next.
        first("radio_zone").setValue("member_0", "0");
        FxTestSupport.onFx(() -> {
            fireMenu(group("key.zones").getChildren().get(0), 1); // copy the zone that holds channel 0
            fireMenu(group("key.zones").getChildren().get(0), 0); // remove it
            fireMenu(group("key.channels_list").getChildren().get(0), 0); // remove channel 0
            TreeItem<String> zone = group("key.zones").getChildren().get(0);
            // Pastes into what is now the first zone; its channel table must open empty instead of
            // failing on the missing channel.
            fireMenu(zone, 2); // paste
            tree.getSelectionModel().select(zone);
            assertEquals(0, ((TableView<?>) lookup("#added_channels_tbl_view")).getItems().size());
        });
    }

    @Test
    void contactRowsStayAfterTheConfigurationIsCleared() throws Exception {
        // after setConfiguration(null) the rows stay, and removing one changes nothing
        FxTestSupport.onFx(() -> {
            PaneLoader<ContactsListPaneController> pl = new PaneLoader<>("/ntc/radio/a73/gui/ContactListPane.fxml", rb);
            pl.getController().setConfiguration(conf);
            pl.getController().setConfiguration(null);
            center.setContent(pl.getView());
            @SuppressWarnings("unchecked")
            TableView<Object> t = (TableView<Object>) lookup("#cont_tbl");
            Ui.removeRow(t, t.getItems().get(0));
            // Five default rows stay after the remove, and the configuration keeps 5 contacts.
            assertEquals(5, t.getItems().size());
        });
        assertEquals(5, conf.getConfigurationSections("cont_setts").size());
    }

    /* ------------------------------------------------------------ helpers */

    private void show(TreeItem<String> ti, String id) {
        // Fails when a selection leaves the centre empty; the fx:id is checked only when one is
        // given.
        tree.getSelectionModel().select(ti);
        Node content = center.getContent();
        assertNotNull(content, ti.getValue());
        if (id != null) {
            assertNotNull(content.lookup(id), ti.getValue() + " " + id);
        }
    }

    /**
     * Same lookup as select uses: by translated label, failing the test instead of returning null.
     */
    private TreeItem<String> group(String key) {
        for (TreeItem<String> ti : tree.getRoot().getChildren()) {
            if (rb.getString(key).equals(ti.getValue())) {
                return ti;
            }
        }
        throw new AssertionError("no tree item " + key);
    }

    private void select(String key) {
        tree.getSelectionModel().select(group(key));
        // Every selected group must put some pane in the centre.
        assertNotNull(center.getContent(), key);
    }

    private Node lookup(String id) {
        // Controls get their skins, and so fire their actions, once the pane has been styled.
        stage.getScene().getRoot().applyCss();
        Node n = center.getContent().lookup(id);
        assertNotNull(n, id);
        return n;
    }

    @SuppressWarnings("unchecked")
    private ComboBox<String> combo(String id) {
        // An unchecked cast; lookup has already asserted that the node exists.
        return (ComboBox<String>) lookup(id);
    }

    /**
     * Menu entry indexes follow the order noted where this is called: add on groups; remove, copy
     * and paste on items.
     */
    private static void fireMenu(TreeItem<String> ti, int index) {
        ((TreeItemWithContextMenu) ti).getMenu().getItems().get(index).fire();
    }

    private ConfigurationSection first(String type) {
        // Takes the first section of the type and throws NoSuchElementException when there is
        // none.
        return conf.getConfigurationSections(type).iterator().next();
    }

    private ConfigurationSection channel(String id) {
        // A linear scan by chan_id that returns null when no section matches, so that assertNull
        // can confirm a removal.
        for (ConfigurationSection cs : conf.getConfigurationSections("chan_setts")) {
            if (id.equals(cs.getValue("chan_id"))) {
                return cs;
            }
        }
        return null;
    }

    private ConfigurationSection contact(String id) {
        // Same scan over contacts by cont_id; null means no contact has that id.
        for (ConfigurationSection cs : conf.getConfigurationSections("cont_setts")) {
            if (id.equals(cs.getValue("cont_id"))) {
                return cs;
            }
        }
        return null;
    }
}
