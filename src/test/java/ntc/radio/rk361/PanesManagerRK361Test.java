/*
 * Tests the RK361 settings tree and panes headless, with no radio or server involved: each test
 * builds a window on a default RK361P45 configuration and drives it through tree selection,
 * context menus, buttons and table commits. Checks cover the controls and also the configuration
 * sections the panes write. conf is shared by the test and the panes, so edits made on either side
 * are seen by the other once a pane is shown again. Helpers find groups by localised name, fire
 * context menu items by index, find buttons by their text and collect exceptions thrown on the FX
 * thread.
 */
package ntc.radio.rk361;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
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
import ntc.configurations.CS_Zone;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.PanesManager;
import ntc.gui.maintree.TreeItemWithContextMenu;
import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.rk361.gui.EncKeysListPaneController.EKey;

/**
 * The RK361 settings tree as the program joins it (Radio.setDescriptor, RadioGUI.loadPanesManager),
 * driven headless: every pane, the tree menus and the panes' own edits.
 */
public class PanesManagerRK361Test {

    private ResourceBundle rb;
    private TreeView<String> tree;
    private ScrollPane center;
    private Stage stage;
    private PanesManager pm;
    private Configuration conf;

    @BeforeEach
    void setUp() throws Exception {
        rb = FxTestSupport.start();
        Radio.setDescriptor(new RK361P45RadioDescriptor());
        conf = new ConfigurationLinkedHashSet();
        // The descriptor is set first, and newConfiguration then fills conf with the defaults the
        // tests count on, such as 16 channels and 4 zones.
        Radio.getDescriptor().newConfiguration(conf);
        // Builds the window on the FX thread at a width of 1200; its tree, centre, stage and
        // manager are copied into fields for the helpers.
        Ui.PanesWindow window = FxTestSupport.onFx(() -> new Ui.PanesWindow(rb, conf, 1200));
        tree = window.tree;
        center = window.center;
        stage = window.stage;
        pm = window.manager;
    }

    @AfterEach
    void tearDown() throws Exception {
        FxTestSupport.onFx(() -> {
            Ui.closeAllBut(null);
        });
    }

    /**
     * The FX thread's uncaught-exception handler is swapped so that errors thrown by listeners
     * while panes are shown are gathered, not lost. Any root child missing from top gets a null
     * id, so only its pane's presence is checked. Child panes are looked up in sub by their
     * parent's name. The expected 25 children are 16 + 3 + 4 + 1 + 1.
     */
    @Test
    void everyTreeItemShowsItsPane() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        FxTestSupport.onFx(() -> {
            Thread fx = Thread.currentThread();
            Thread.UncaughtExceptionHandler old = fx.getUncaughtExceptionHandler();
            fx.setUncaughtExceptionHandler((t, e) -> errors.add(e));
            try {
                Map<String, String> top = new TreeMap<>();
                top.put(rb.getString("key.main_settings"), "#station_name");
                top.put(rb.getString("key.buttons_settings"), "#btn1_short_press");
                top.put(rb.getString("key.digital_settings"), "#radio_kill_decode");
                top.put(rb.getString("key.scrambler"), "#enc_keys_tbl");
                top.put(rb.getString("key.contact_list"), "#cont_tbl");
                top.put(rb.getString("key.roaming"), "#roam_beacon_tmt");
                top.put(rb.getString("key.channels_list"), "#tblView");
                Map<String, String> sub = new TreeMap<>();
                sub.put(rb.getString("key.rx_list"), "#all_contacts_tbl_view");
                sub.put(rb.getString("key.zones"), "#zone_id_field");
                sub.put(rb.getString("key.roaming"), "#enc_key_selector");
                sub.put(rb.getString("key.scanning"), "#list_id_field");
                sub.put(rb.getString("key.channels_list"), "#ch_name_field");

                TreeItem<String> root = tree.getRoot();
                assertEquals(10, root.getChildren().size());
                int subItems = 0;
                for (TreeItem<String> ti : root.getChildren()) {
                    show(ti, top.get(ti.getValue()));
                    for (TreeItem<String> si : ti.getChildren()) {
                        show(si, sub.get(ti.getValue()));
                        subItems++;
                    }
                }
                // 16 channels, 3 rx lists, 4 zones, 1 roam list and 1 scan list by default
                assertEquals(25, subItems);
                show(root, "#model_name");
                assertEquals("400480DMR", ((TextField) center.getContent().lookup("#model_name")).getText());
            } finally {
                fx.setUncaughtExceptionHandler(old);
            }
        });
        assertTrue(errors.isEmpty(), () -> "errors while showing panes: " + errors);
    }

    /**
     * Index 0 of a group's menu adds an item at the end (index n); on an item's menu, 1 copies, 2
     * pastes and 0 removes. A name typed into the shown pane becomes the tree item's value, so
     * after pasting the first item into the added one the added one reads "Образец". Its removal
     * restores the count n.
     */
    @Test
    void groupMenusAddAndItemMenusCopyPasteRemove() throws Exception {
        String[][] groups = {{"key.rx_list", "#list_name"}, {"key.zones", "#zone_name"}, {"key.roaming", "#list_name"},
            {"key.scanning", "#list_name"}, {"key.channels_list", "#ch_name_field"}};
        FxTestSupport.onFx(() -> {
            for (String[] g : groups) {
                String key = g[0];
                int n = group(key).getChildren().size();
                fireMenu(group(key), 0); // add
                List<TreeItem<String>> items = group(key).getChildren();
                assertEquals(n + 1, items.size(), key);
                TreeItem<String> first = items.get(0);
                TreeItem<String> added = items.get(n);
                tree.getSelectionModel().select(first);
                ((TextField) center.getContent().lookup(g[1])).setText("Образец");
                tree.getSelectionModel().select(added);
                ((TextField) center.getContent().lookup(g[1])).setText("Другой");
                fireMenu(first, 1); // copy
                fireMenu(added, 2); // paste
                assertEquals("Образец", group(key).getChildren().get(n).getValue(), key);
                fireMenu(group(key).getChildren().get(n), 0); // remove
                assertEquals(n, group(key).getChildren().size(), key);
            }
        });
    }

    @Test
    void listEditorsAddAndRemoveMembers() throws Exception {
        // a digital duplex channel, the kind a roam list takes
        channel("3").setValue("mode", "1");
        String[][] editors = {{"key.rx_list", "contacts"}, {"key.zones", "channels"}, {"key.roaming", "channels"},
            {"key.scanning", "channels"}};
        FxTestSupport.onFx(() -> {
            // conf was changed outside the panes, so the panes are pointed at it again before the
            // editors are opened.
            pm.setConfiguration(conf);
            for (String[] e : editors) {
                TreeItem<String> item = group(e[0]).getChildren().get(0);
                tree.getSelectionModel().select(item);
                // Each editor pairs an all_ and an added_ table whose ids are built from the
                // member kind.
                TableView<?> all = (TableView<?>) center.getContent().lookup("#all_" + e[1] + "_tbl_view");
                TableView<?> added = (TableView<?>) center.getContent().lookup("#added_" + e[1] + "_tbl_view");
                int a = all.getItems().size();
                int n = added.getItems().size();
                assertTrue(a > 0, e[0]);
                all.getSelectionModel().select(0);
                button(">>").fire();
                assertEquals(a - 1, all.getItems().size(), e[0]);
                assertEquals(n + 1, added.getItems().size(), e[0]);

                // Selecting the group and then the item rebuilds the pane from conf, which shows
                // the moved member was stored; the table is looked up again because the pane is
                // new.
                tree.getSelectionModel().select(group(e[0]));
                tree.getSelectionModel().select(item); // shown again from the configuration
                added = (TableView<?>) center.getContent().lookup("#added_" + e[1] + "_tbl_view");
                assertEquals(n + 1, added.getItems().size(), e[0]);
                // The moved member is the last row, at index n, and "<<" takes it back out.
                added.getSelectionModel().select(n);
                button("<<").fire();
                assertEquals(n, added.getItems().size(), e[0]);
            }
        });
    }

    /**
     * The second add with the same id and type is refused, so the table grows by one. Removing row
     * 0 brings the count back, yet 1234/Диспетчер is still in conf, so the row removed was a
     * contact that was there before.
     */
    @Test
    void contactsAreAddedOnceAndRemoved() throws Exception {
        int before = conf.getConfigurationSections("cont_setts").size();
        FxTestSupport.onFx(() -> {
            select("key.contact_list");
            TableView<?> t = (TableView<?>) center.getContent().lookup("#cont_tbl");
            ((TextField) center.getContent().lookup("#new_contact_id")).setText("1234");
            ((TextField) center.getContent().lookup("#new_contact_name")).setText("Диспетчер");
            button(rb.getString("key.add_contact")).fire();
            button(rb.getString("key.add_contact")).fire(); // the same id and type again: refused
            assertEquals(before + 1, t.getItems().size());
            Ui.removeRow(t, t.getItems().get(0));
            assertEquals(before, t.getItems().size());
        });
        List<String> ids = new ArrayList<>();
        for (ConfigurationSection cs : conf.getConfigurationSections("cont_setts")) {
            ids.add(cs.getValue("cont_id") + "/" + cs.getValue("cont_name"));
        }
        assertEquals(before, ids.size());
        assertTrue(ids.contains("1234/Диспетчер"), ids.toString());
    }

    /**
     * The typeless contact 9 clashes with a new contact 9 added as type 0, which is refused. The
     * same id with type 1 is accepted, so the count rises by one.
     */
    @Test
    void aContactWithoutATypeCountsAsAGroupCall(@TempDir Path tmp) throws Exception {
        // a saved line without cont_type, opened the way File > Open reads it
        Path f = tmp.resolve("old.conf");
        Files.writeString(f, "{\"section_type\":\"cont_setts\",\"cont_id\":\"9\",\"cont_name\":\"Old\"}\n");
        ConfigurationUtils.readFromDisk(conf, f.toString());
        int before = conf.getConfigurationSections("cont_setts").size();
        FxTestSupport.onFx(() -> {
            select("key.contact_list");
            ComboBox<?> type = (ComboBox<?>) center.getContent().lookup("#new_contact_type");
            ((TextField) center.getContent().lookup("#new_contact_id")).setText("9");
            ((TextField) center.getContent().lookup("#new_contact_name")).setText("New");
            type.getSelectionModel().select(0);
            button(rb.getString("key.add_contact")).fire(); // group 9 is there already
            type.getSelectionModel().select(1);
            button(rb.getString("key.add_contact")).fire();
        });
        assertEquals(before + 1, conf.getConfigurationSections("cont_setts").size());
    }

    /**
     * Names edited in the channel pane or in the channels table reach the tree, perhaps later, so
     * waitFor polls for up to 5 s. After channel 1 is removed the remaining ids are 0, 2, 3 and
     * upward, so index 3 is channel 4 and index 2 is channel 3. A name typed into channel 4's pane
     * must outlive the removal of channel 3 by menu.
     */
    @Test
    void channelEditsFollowInTheTree() throws Exception {
        FxTestSupport.onFx(() -> {
            TreeItem<String> channels = group("key.channels_list");
            tree.getSelectionModel().select(channels.getChildren().get(0));
            ((TextField) center.getContent().lookup("#ch_name_field")).setText("Север");
            tree.getSelectionModel().select(channels);
            TableView<?> t = (TableView<?>) center.getContent().lookup("#tblView");
            assertEquals(16, t.getItems().size());
            Ui.commit(t, "tbl_col_name", 1, "Юг");
        });
        Ui.waitFor("tree names", 5000, () -> "Север".equals(group("key.channels_list").getChildren().get(0).getValue())
                && "Юг".equals(group("key.channels_list").getChildren().get(1).getValue()));
        assertEquals("Север", channel("0").getValue("chan_name"));
        assertEquals("Юг", channel("1").getValue("chan_name"));
        FxTestSupport.onFx(() -> {
            TableView<?> t = (TableView<?>) center.getContent().lookup("#tblView");
            Ui.removeRow(t, t.getItems().get(1));
        });
        Ui.waitFor("channel removed from the tree", 5000, () -> group("key.channels_list").getChildren().size() == 15);
        assertEquals(null, channel("1"));
        // the tree is rebuilt on the FX thread, and the centre shows the root's pane
        FxTestSupport.onFx(() -> assertEquals(stage.getScene(), center.getContent().lookup("#model_name").getScene()));

        // an edit of the shown channel survives the removal of another channel from the tree
        FxTestSupport.onFx(() -> {
            List<TreeItem<String>> items = group("key.channels_list").getChildren();
            tree.getSelectionModel().select(items.get(3));
            ((TextField) center.getContent().lookup("#ch_name_field")).setText("Запад");
            fireMenu(items.get(2), 0); // remove
        });
        Ui.waitFor("channel removed from the tree", 5000, () -> group("key.channels_list").getChildren().size() == 14);
        assertEquals("Запад", channel("4").getValue("chan_name"));
    }

    /**
     * The password field is disabled until its checkbox is ticked, and it refuses characters other
     * than letters and digits. conf stores the flag as "true" and the password as the uppercase
     * hex MD5 of the text.
     */
    @Test
    void mainSettingsKeepTheRadioPasswordAsMd5() throws Exception {
        FxTestSupport.onFx(() -> {
            select("key.main_settings");
            CheckBox on = (CheckBox) center.getContent().lookup("#password_on");
            PasswordField pwd = (PasswordField) center.getContent().lookup("#password");
            assertTrue(pwd.isDisabled());
            on.fire();
            assertFalse(pwd.isDisabled());
            pwd.setText("Secret7");
            pwd.setText("Secret7!"); // refused by the field: letters and digits only
            assertEquals("Secret7", pwd.getText());
        });
        ConfigurationSection main = conf.getConfigurationSections("main_sets").iterator().next();
        assertEquals("true", main.getValue("radio_password_set"));
        assertEquals(md5("Secret7"), main.getValue("radio_password"));
    }

    /**
     * Ticking kill decode enables the password field and stores decode as "1", along with a
     * generated 20-digit uppercase hex kill password.
     */
    @Test
    void killDecodeMakesAKillPassword() throws Exception {
        FxTestSupport.onFx(() -> {
            select("key.digital_settings");
            TextField kill = (TextField) center.getContent().lookup("#radio_kill_password");
            assertTrue(kill.isDisabled());
            ((CheckBox) center.getContent().lookup("#radio_kill_decode")).fire();
            assertFalse(kill.isDisabled());
        });
        ConfigurationSection digi = conf.getConfigurationSections("digi_sets").iterator().next();
        assertEquals("1", digi.getValue("radio_kill_decode"));
        assertTrue(digi.getValue("radio_kill_pwd").matches("[0-9A-F]{20}"), digi.getValue("radio_kill_pwd"));
    }

    /**
     * The first key, 32 long, gets id 0, and the second, 10 long, gets id 1. A 10-character value
     * is stored uppercase, while a 4-character one is refused. Removing the edited row leaves only
     * key 0 in conf.
     */
    @Test
    void scramblerKeysAreAddedEditedAndRemoved() throws Exception {
        FxTestSupport.onFx(() -> {
            select("key.scrambler");
            @SuppressWarnings("unchecked")
            ComboBox<String> len = (ComboBox<String>) center.getContent().lookup("#new_key_len");
            Button add = addButton();
            len.getSelectionModel().select("32");
            add.fire();
            len.getSelectionModel().select("10");
            add.fire();
            @SuppressWarnings("unchecked")
            TableView<EKey> t = (TableView<EKey>) center.getContent().lookup("#enc_keys_tbl");
            assertEquals(2, t.getItems().size());
            Ui.commit(t, "key_col", 1, "abcdef0123");
            Ui.commit(t, "key_col", 1, "0123"); // wrong length: the key stays
            assertEquals("ABCDEF0123", t.getItems().get(1).getConfigurationSection().getValue("key_v"));
            Ui.removeRow(t, t.getItems().get(1)); // an edited key goes as well
            assertEquals(1, t.getItems().size());
        });
        List<ConfigurationSection> keys = new ArrayList<>(conf.getConfigurationSections("enc_key"));
        assertEquals(1, keys.size());
        assertEquals("0", keys.get(0).getValue("key_id"));
        assertEquals("32", keys.get(0).getValue("key_len"));
    }

    /**
     * Keys 0 to 3 are added, channel 0 takes key 3, and keys 1 and 2 are removed. The selector
     * still shows "3" and the channel stores 5 (3 + 2), so the key is matched by its id rather
     * than by its position among the selector's items.
     */
    @Test
    void aChannelKeepsAKeyWhoseIdIsPastTheItemCount() throws Exception {
        FxTestSupport.onFx(() -> {
            select("key.scrambler");
            for (int i = 0; i < 4; i++) {
                addButton().fire(); // keys 0 to 3
            }
            TreeItem<String> ch = group("key.channels_list").getChildren().get(0);
            tree.getSelectionModel().select(ch);
            @SuppressWarnings("unchecked")
            ComboBox<String> key = (ComboBox<String>) center.getContent().lookup("#digital_enc_key_selector");
            key.getSelectionModel().select("3");
            select("key.scrambler");
            @SuppressWarnings("unchecked")
            TableView<EKey> t = (TableView<EKey>) center.getContent().lookup("#enc_keys_tbl");
            Ui.removeRow(t, t.getItems().get(2));
            Ui.removeRow(t, t.getItems().get(1)); // four items left, key 3 is stored as 5
            tree.getSelectionModel().select(ch);
            assertEquals("3", key.getValue());
            select("key.scrambler");
        });
        assertEquals("5", channel("0").getValue("enc_key"));
    }

    /**
     * The keys are exported and read into a second configuration in place of its own key, and the
     * scrambler pane of that configuration must then list the same ids and values.
     */
    @Test
    void exportedKeysImportIntoAnotherConfiguration(@TempDir Path tmp) throws Exception {
        Map<String, String> keys = new TreeMap<>();
        FxTestSupport.onFx(() -> {
            select("key.scrambler");
            addButton().fire();
            addButton().fire();
            @SuppressWarnings("unchecked")
            TableView<EKey> t = (TableView<EKey>) center.getContent().lookup("#enc_keys_tbl");
            for (EKey k : t.getItems()) {
                keys.put(k.getKeyID().get(), k.getKey().get());
            }
        });
        String file = tmp.resolve("rk.keys").toString();
        // Actions > Export privacy keys, past its file chooser (which needs a desktop)
        ConfigurationUtils.exportKeysToDisk(conf, file);

        Configuration other = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(other);
        FxTestSupport.onFx(() -> {
            pm.setConfiguration(other);
            select("key.scrambler");
            addButton().fire(); // a key of its own, replaced by the import
        });
        // Actions > Import privacy keys, past its file chooser
        for (ConfigurationSection cs : other.getConfigurationSections("enc_key")) {
            other.removeConfigurationSection(cs);
        }
        ConfigurationUtils.readFromDisk(other, file);

        FxTestSupport.onFx(() -> {
            // Selecting another group and then the scrambler again rebuilds its pane from the
            // sections just read in.
            select("key.contact_list");
            select("key.scrambler");
            Map<String, String> got = new TreeMap<>();
            @SuppressWarnings("unchecked")
            TableView<EKey> t = (TableView<EKey>) center.getContent().lookup("#enc_keys_tbl");
            for (EKey k : t.getItems()) {
                got.put(k.getKeyID().get(), k.getKey().get());
            }
            assertEquals(keys, got);
        });
        assertEquals(2, other.getConfigurationSections("enc_key").size());
    }

    @Test
    void preferencesGoToTheAppSettings() throws Exception {
        // Theme and language are saved before the test and restored in the finally, because the
        // selections below change the stored application settings.
        String theme = App.get("theme", "0");
        String lang = App.get("lang", "0");
        try {
            FxTestSupport.onFx(() -> {
                assertTrue(pm.getPrefsMainMenuHandler().handle(null, stage));
                Parent prefs = Ui.window("#themeSelector");
                assertNotNull(prefs);
                assertNotNull(prefs.lookup("#comPortSelector"));
                assertNotNull(prefs.lookup("#password"));
                @SuppressWarnings("unchecked")
                ComboBox<String> th = (ComboBox<String>) prefs.lookup("#themeSelector");
                th.getSelectionModel().select(1);
                @SuppressWarnings("unchecked")
                ComboBox<String> la = (ComboBox<String>) prefs.lookup("#langSelector");
                la.getSelectionModel().select(rb.getString("key.lang_eng"));
            });
            assertEquals("1", App.get("theme", ""));
            assertEquals("1", App.get("lang", ""));
        } finally {
            App.put("theme", theme);
            App.put("lang", lang);
        }
    }

    /**
     * After setConfiguration(null) the contacts table refuses a removal and the scrambler shows no
     * keys. conf keeps its contact count and the one key added before it was cleared.
     */
    @Test
    void aClearedConfigurationLeavesNoKeyOrContactToRemove() throws Exception {
        int contacts = conf.getConfigurationSections("cont_setts").size();
        FxTestSupport.onFx(() -> {
            select("key.contact_list");
            select("key.scrambler");
            addButton().fire();
            pm.setConfiguration(null);
            select("key.contact_list");
            TableView<?> t = (TableView<?>) center.getContent().lookup("#cont_tbl");
            Ui.removeRow(t, t.getItems().get(0)); // refused, as adding is
            select("key.scrambler");
            assertEquals(0, ((TableView<?>) center.getContent().lookup("#enc_keys_tbl")).getItems().size());
        });
        assertEquals(contacts, conf.getConfigurationSections("cont_setts").size());
        assertEquals(1, conf.getConfigurationSections("enc_key").size());
    }

    /**
     * Member 0 names channel 999, which does not exist; the zone still shows without errors,
     * listing the one member whose channel, 3, exists.
     */
    @Test
    void aZoneShowsWithAMemberWhoseChannelIsGone() throws Exception {
        CS_Zone zone = (CS_Zone) conf.getConfigurationSections("radio_zone").iterator().next();
        zone.setMember(0, "999");
        zone.setMember(1, "3");
        List<Throwable> errors = catching(() -> tree.getSelectionModel().select(group("key.zones").getChildren().get(0)));
        assertTrue(errors.isEmpty(), () -> "errors while showing the zone: " + errors);
        assertEquals(1, FxTestSupport.onFx(() -> ((TableView<?>) center.getContent().lookup("#added_channels_tbl_view")).getItems().size()));
    }

    /**
     * Non-numeric text and the out-of-band 500 are both refused in the rx and tx columns, so
     * channel 1 keeps its stored frequencies.
     */
    @Test
    void aBadFrequencyKeepsTheStoredOne() throws Exception {
        String rx = channel("1").getValue("rx_freq");
        String tx = channel("1").getValue("tx_freq");
        FxTestSupport.onFx(() -> {
            select("key.channels_list");
            TableView<?> t = (TableView<?>) center.getContent().lookup("#tblView");
            Ui.commit(t, "tbl_col_frx", 1, "abc");
            Ui.commit(t, "tbl_col_frx", 1, "500"); // out of the band
            Ui.commit(t, "tbl_col_ftx", 1, "abc");
            Ui.commit(t, "tbl_col_ftx", 1, "500");
        });
        assertEquals(rx, channel("1").getValue("rx_freq"));
        assertEquals(tx, channel("1").getValue("tx_freq"));
    }

    @Test
    void digitalSettingsIgnoreTypingWithoutAConfiguration() throws Exception {
        // With no configuration, typing into the digital settings fields must not throw; catching
        // picks up errors from their listeners as well.
        List<Throwable> errors = catching(() -> {
            pm.setConfiguration(null);
            select("key.digital_settings");
            for (String id : new String[] {"#station_id", "#grp_call_tmt", "#ind_call_tmt", "#bs_act_tmt", "#radio_kill_password"}) {
                ((TextField) center.getContent().lookup(id)).setText("12");
            }
        });
        assertTrue(errors.isEmpty(), () -> "errors while typing: " + errors);
    }

    /**
     * conf holds a masked kill password, and other holds a real one with decode on. Showing conf
     * and then switching to other must leave other's radio_kill_decode at "1".
     */
    @Test
    void loadingAConfigurationKeepsItsKillDecode() throws Exception {
        FxTestSupport.onFx(() -> select("key.digital_settings"));
        ConfigurationSection digi = conf.getConfigurationSections("digi_sets").iterator().next();
        digi.setValue("radio_kill_decode", "1");
        digi.setValue("radio_kill_pwd", "********************"); // as read back from a radio
        Configuration other = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(other);
        ConfigurationSection otherDigi = ConfigurationUtils.newDigitalSettingsConfigurationSection(other);
        otherDigi.setValue("station_id", "7");
        otherDigi.setValue("radio_kill_decode", "1");
        otherDigi.setValue("radio_kill_pwd", "0123456789ABCDEF0123");
        other.saveConfigurationSection(otherDigi);
        FxTestSupport.onFx(() -> {
            pm.setConfiguration(conf);
            select("key.digital_settings");
            pm.setConfiguration(other);
        });
        assertEquals("1", otherDigi.getValue("radio_kill_decode"));
    }

    /* ------------------------------------------------------------ helpers */

    /** Runs on the FX thread and returns what the FX thread threw meanwhile, listeners included. */
    private static List<Throwable> catching(Runnable r) throws Exception {
        // Filled by the handler on the FX thread and returned once onFx comes back; the old
        // handler is restored in the finally even when r throws.
        List<Throwable> errors = new ArrayList<>();
        FxTestSupport.onFx(() -> {
            Thread fx = Thread.currentThread();
            Thread.UncaughtExceptionHandler old = fx.getUncaughtExceptionHandler();
            fx.setUncaughtExceptionHandler((t, e) -> errors.add(e));
            try {
                r.run();
            } finally {
                fx.setUncaughtExceptionHandler(old);
            }
        });
        return errors;
    }

    /**
     * A null id only checks that the item put some pane in the centre.
     */
    private void show(TreeItem<String> ti, String id) {
        tree.getSelectionModel().select(ti);
        Node content = center.getContent();
        assertNotNull(content, ti.getValue());
        if (id != null) {
            assertNotNull(content.lookup(id), ti.getValue() + " " + id);
        }
    }

    /**
     * Only the root's direct children are searched by localised name; an unknown key fails with an
     * AssertionError.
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
        assertNotNull(center.getContent(), key);
    }

    private static void fireMenu(TreeItem<String> ti, int i) {
        // The cast expects each group and item to be a TreeItemWithContextMenu; which action sits
        // at index i depends on the item, as the tests show.
        MenuItem mi = ((TreeItemWithContextMenu) ti).getMenu().getItems().get(i);
        mi.fire();
    }

    private Button addButton() {
        return button(rb.getString("key.add_enc_key"));
    }

    private Button button(String text) {
        // Finds a button by its text within the pane shown at this moment.
        return Ui.button(center.getContent(), text);
    }

    /**
     * Linear search of chan_setts by chan_id; null when no channel has that id, as after a
     * removal.
     */
    private ConfigurationSection channel(String id) {
        for (ConfigurationSection cs : conf.getConfigurationSections("chan_setts")) {
            if (id.equals(cs.getValue("chan_id"))) {
                return cs;
            }
        }
        return null;
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Signum 1 makes the digest a non-negative number, and %032X pads it to 32 uppercase hex
        // digits so leading zero bytes are kept.
        return String.format("%032X", new BigInteger(1, d));
    }
}
