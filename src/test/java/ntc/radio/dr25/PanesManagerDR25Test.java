/*
 * Builds the main window's tree and centre for a DR50, DR25 or P25 descriptor with File > New
 * defaults, then drives the panes on the JavaFX thread and checks which ConfigurationSection
 * values the edits change. Each test calls open first; the tree, centre, stage and manager it
 * stores are what the helpers search, and select applies CSS and layout so controls can be used at
 * once. Tests that talk to a radio start a DRRadio with a matching licence and use
 * DRTestSupport.read and write, whose Recorder msg is null on success. tearDown closes the radio,
 * every window and the changed preferences in that order, whatever the test did.
 */
package ntc.radio.dr25;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ntc.FxTestSupport;
import ntc.Recorder;
import ntc.Ui;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.gui.PanesManager;
import ntc.gui.mainmenu.NewMenuHandler;
import ntc.gui.maintree.TreeItemWithContextMenu;
import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;
import standin.DRRadio;

/**
 * The DR50, DR25 and DR25 P25 panes as the program joins them (Radio.setDescriptor, then
 * RadioGUI.loadPanesManager), driven headless; reads and writes go to the DR radio stand-in on
 * 127.0.0.1:8080.
 */
public class PanesManagerDR25Test {

    /**
     * Bundle from FxTestSupport.start; select uses it to turn keys into tree item texts.
     */
    private ResourceBundle rb;
    private TreeView<String> tree;
    private ScrollPane center;
    private Stage stage;
    private PanesManager pm;
    /**
     * The configuration the panes edit; open fills it with the descriptor's defaults.
     */
    private Configuration conf;
    /**
     * Null unless a test calls startRadio.
     */
    private DRRadio radio;

    private static RadioDescriptor descriptor(String model) {
        // Any model other than DR50 or DR25, such as APCO, gets the P25 APCO descriptor.
        switch (model) {
            case "DR50": return new DR50P45RadioDescriptor();
            case "DR25": return new DR25P45RadioDescriptor();
            default: return new DR25P45APCORadioDescriptor();
        }
    }

    /** Opens the main window's tree and centre for the model with File > New's defaults. */
    private void open(String model) throws Exception {
        rb = FxTestSupport.start();
        // The preferences are changed before the window is built and are put back by tearDown.
        DRTestSupport.usePrefs();
        RadioDescriptor d = descriptor(model);
        Radio.setDescriptor(d);
        conf = new ConfigurationLinkedHashSet();
        // The descriptor's defaults, the same ones File > New produces, are what the tests edit
        // and assert against.
        d.newConfiguration(conf);
        Ui.PanesWindow window = FxTestSupport.onFx(() -> new Ui.PanesWindow(rb, conf, 1200));
        tree = window.tree;
        center = window.center;
        stage = window.stage;
        pm = window.manager;
    }

    private void startRadio(String licence) throws Exception {
        // The licence is "DMR" or "APCO", chosen to match the descriptor under test.
        radio = new DRRadio(DRTestSupport.ADDRESS, licence);
        radio.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (radio != null) {
            radio.close();
        }
        // Closes every window, including the update and preferences windows some tests open.
        FxTestSupport.onFx(() -> Ui.requestCloseAll());
        DRTestSupport.restorePrefs();
    }

    // ---- helpers (FX thread) ----

    private TreeItem<String> item(TreeItem<String> from, String text) {
        // Depth-first in tree order, so when two items share a text the first one found wins; null
        // when none matches.
        if (text.equals(from.getValue())) {
            return from;
        }
        for (TreeItem<String> c : from.getChildren()) {
            TreeItem<String> r = item(c, text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private void select(String key) {
        // Falls back to the literal text, so channel items such as "CH 2" can be selected by their
        // label.
        String text = rb.containsKey(key) ? rb.getString(key) : key;
        TreeItem<String> it = item(tree.getRoot(), text);
        // Fails with the missing text as the message.
        assertNotNull(it, text);
        tree.getSelectionModel().select(it);
        // Styles and skins come with the next pulse; the combo boxes act on choices only once
        // they have their skins.
        stage.getScene().getRoot().applyCss();
        stage.getScene().getRoot().layout();
    }

    private Node node(String id) {
        // Searches only the pane currently in the centre, that is, the pane of the selected tree
        // item.
        Node n = center.getContent().lookup(id);
        assertNotNull(n, id);
        return n;
    }

    private TextField text(String id) {
        return (TextField) node(id);
    }

    @SuppressWarnings("unchecked")
    private ComboBox<String> combo(String id) {
        return (ComboBox<String>) node(id);
    }

    private static void enter(TextField f, String v) {
        // Focus moves to each field before its text changes, as it would when a user types; the
        // next enter or select moves it away again.
        f.requestFocus();
        f.setText(v);
    }

    private static void contextMenu(TreeItem<String> it, String itemText) {
        // Matches the menu item text exactly, fires the first match, and fails the test if there
        // is none.
        for (MenuItem mi : ((TreeItemWithContextMenu) it).getMenu().getItems()) {
            if (itemText.equals(mi.getText())) {
                mi.fire();
                return;
            }
        }
        fail("no menu item " + itemText);
    }

    private ConfigurationSection first(String type) {
        return DRTestSupport.first(conf, type);
    }

    // ---- tests ----

    /** Every item of each tree shows a pane whose view and controller loaded. */
    @ParameterizedTest
    @ValueSource(strings = {"DR50", "DR25", "APCO"})
    void everyTreeItemShowsItsPane(String model) throws Exception {
        open(model);
        List<String> shown = FxTestSupport.onFx(() -> {
            List<String> ids = new ArrayList<>();
            List<TreeItem<String>> all = new ArrayList<>();
            collect(tree.getRoot(), all);
            for (TreeItem<String> it : all) {
                // Clearing first makes every select a change of selection, so the centre pane is
                // replaced for each item.
                tree.getSelectionModel().clearSelection();
                tree.getSelectionModel().select(it);
                assertNotNull(center.getContent(), it.getValue());
                ids.add(firstId((Parent) center.getContent()));
            }
            return ids;
        });
        // Expected in tree order: root, access, connections, digital settings without APCO,
        // channel table, eight channels, and then diagnostics and watchdog only for the DR25; DR50
        // gives 13 ids, DR25 15 and APCO 12.
        List<String> expected = new ArrayList<>(List.of("model_name", "ip_address", "roip_node_ip_0"));
        if (!model.equals("APCO")) {
            expected.add("ts1_zone_id");
        }
        expected.add("tblView");
        for (int i = 0; i < 8; i++) {
            expected.add("ch_name_field");
        }
        if (model.startsWith("DR25")) {
            expected.add("diag_server_addr");
            expected.add("wdt_id_0");
        }
        assertEquals(expected, shown);
    }

    private static void collect(TreeItem<String> it, List<TreeItem<String>> all) {
        all.add(it);
        for (TreeItem<String> c : it.getChildren()) {
            collect(c, all);
        }
    }

    /** The fx:id of the first control in the pane, in document order. */
    private static String firstId(Parent p) {
        for (Node n : p.getChildrenUnmodifiable()) {
            if (n.getId() != null) {
                return n.getId();
            }
            // A table's own id counts, but its cells are not searched, so the channel list reports
            // tblView.
            if (n instanceof Parent && !(n instanceof TableView)) {
                String id = firstId((Parent) n);
                if (id != null) {
                    return id;
                }
            }
        }
        return null;
    }

    @Test
    void radioInfoShowsWhatWasRead() throws Exception {
        open("DR50");
        startRadio("DMR");
        // A null msg means the read finished without an error.
        Recorder j = DRTestSupport.read(conf);
        assertNull(j.msg);
        FxTestSupport.onFx(() -> {
            // The read configuration is handed to the manager before the root is selected so the
            // Radio info pane shows the values read.
            pm.setConfiguration(conf);
            select(tree.getRoot().getValue());
            assertEquals("2.2.b255", text("#fw_version").getText());
            assertEquals("00000042", text("#uhwid").getText());
            assertEquals("2.0", text("#hardware_id").getText());
        });
    }

    @Test
    void accessSettingsEditTheNetworkSection() throws Exception {
        open("DR50");
        FxTestSupport.onFx(() -> {
            select("key.access_settings");
            enter(text("#ip_address"), "192.168.10.20");
            enter(text("#gateway"), "192.168.10.1");
            enter(text("#mask"), "255.255.255.128");
            // Index 1 of the DHCP box is stored as "1"; the form ids gateway and mask land in
            // gw_address and new_mask.
            combo("#dhcp").getSelectionModel().select(1);
            enter(text("#login"), "oper");
            enter(text("#password"), "s3cret");
            enter(text("#dev_name"), "Tower");
        });
        ConfigurationSection net = first("net_access_sets");
        assertEquals("192.168.10.20", net.getValue("ip_address"));
        assertEquals("192.168.10.1", net.getValue("gw_address"));
        assertEquals("255.255.255.128", net.getValue("new_mask"));
        assertEquals("1", net.getValue("dhcp"));
        assertEquals("oper", net.getValue("login"));
        assertEquals("s3cret", net.getValue("password"));
        assertEquals("Tower", net.getValue("dev_name"));
    }

    @Test
    void connectionsEditNodesAndMaster() throws Exception {
        open("DR50");
        FxTestSupport.onFx(() -> {
            select("key.connections_settings");
            enter(text("#roip_node_ip_9"), "10.0.0.9");
            enter(text("#roip_node_port_9"), "5009");
            // Form row 9 edits the section whose node_id is "9"; the off choice is stored as "2".
            combo("#roip_node_mode_9").getSelectionModel().select(rb.getString("off"));
            combo("#roip_master").getSelectionModel().select(1);
        });
        ConfigurationSection node = DRTestSupport.find(conf, "roip_node_setts", "node_id", "9");
        assertEquals("10.0.0.9", node.getValue("node_ip"));
        assertEquals("5009", node.getValue("node_port"));
        assertEquals("2", node.getValue("node_mode"));
        assertEquals("1", first("roip_setts").getValue("roip_master"));

        // Another configuration shown in the pane leaves the first one as it was.
        Configuration other = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(other);
        // A new configuration given to the manager must not write its defaults into the old one's
        // sections.
        FxTestSupport.onFx(() -> pm.setConfiguration(other));
        assertEquals("10.0.0.9", node.getValue("node_ip"));
        assertEquals("5009", node.getValue("node_port"));
        assertEquals("2", node.getValue("node_mode"));
    }

    @Test
    void digitalSettingsEditTheMultisiteSection() throws Exception {
        open("DR50");
        FxTestSupport.onFx(() -> {
            select("key.digradio_settings");
            enter(text("#ts1_zone_id"), "12");
            enter(text("#ts2_zone_id"), "128");
            // These boxes are selected by their shown text, which is stored unchanged.
            combo("#beacon_tmt").getSelectionModel().select("90");
            combo("#beacon_dur").getSelectionModel().select("4");
        });
        ConfigurationSection ms = first("dmr_multisite_sets");
        assertEquals("12", ms.getValue("ts1_zone_id"));
        assertEquals("128", ms.getValue("ts2_zone_id"));
        assertEquals("90", ms.getValue("beacon_tmt"));
        assertEquals("4", ms.getValue("beacon_dur"));
    }

    @Test
    void dr25DiagnosticsAndWdtEditTheirSections() throws Exception {
        open("DR25");
        startRadio("DMR");
        FxTestSupport.onFx(() -> {
            select("key.diagnostics");
            enter(text("#diag_server_addr"), "10.5.5.5");
            enter(text("#diag_server_port"), "4000");
            select("key.diagnostics_wdt");
            enter(text("#wdt_id_0"), "1234");
            // Index 1 of the slot box is stored as "2".
            combo("#wdt_id_slot_0").getSelectionModel().select(1);
            enter(text("#wdt_timeout"), "900");
        });
        ConfigurationSection net = first("net_access_sets");
        assertEquals("10.5.5.5", net.getValue("diag_server_address"));
        assertEquals("4000", net.getValue("diag_server_port"));
        ConfigurationSection wdt = first("dmr_wdt_sets");
        assertEquals("1234", wdt.getValue("wdt_id_0"));
        assertEquals("2", wdt.getValue("wdt_id_slot_0"));
        assertEquals("900", wdt.getValue("wdt_timeout_sec"));

        // Back to Radio info, then Read from radio, which has no watchdog nodes: the centre
        // still shows the pane of the selected item
        assertNull(DRTestSupport.read(conf).msg);
        FxTestSupport.onFx(() -> {
            // The root is selected before the read configuration is handed over, and the check is
            // that the centre still shows Radio info afterwards.
            select(tree.getRoot().getValue());
            pm.setConfiguration(conf);
            assertNotNull(center.getContent().lookup("#model_name"));
            select("key.diagnostics_wdt");
            // Only the second watchdog row is filled in, and its slot box is left untouched.
            enter(text("#wdt_id_1"), "70000"); // its slot box shows Slot 1 and is left as it is
        });
        assertNull(DRTestSupport.write(conf).msg);
        Configuration back = new ConfigurationLinkedHashSet();
        assertNull(DRTestSupport.read(back).msg);
        ConfigurationSection rw = DRTestSupport.first(back, "dmr_wdt_sets");
        // The radio held no watchdog entries, so it returns the one entry written as entry 0, with
        // slot "1" from the box left as it was.
        assertEquals("70000", rw.getValue("wdt_id_0"));
        assertEquals("1", rw.getValue("wdt_id_slot_0"));
    }

    /** On a new configuration (no main settings yet) the chosen SQL level and channel reach the radio. */
    @ParameterizedTest
    @ValueSource(strings = {"DR50", "APCO"})
    void channelsTableSqlLevelAndCurrentChannelAreWritten(String model) throws Exception {
        open(model);
        startRadio(model.equals("APCO") ? "APCO" : "DMR");
        FxTestSupport.onFx(() -> {
            select("key.channels_list");
            // The boxes show channel numbers counted from 1: choosing "4" is written as
            // current_channel "3".
            combo("#sql_level").getSelectionModel().select("7");
            combo("#c_channel").getSelectionModel().select("4");
            TableView<?> t = (TableView<?>) node("#tblView");
            assertEquals(8, t.getItems().size());
            // Table row 1 is the channel with chan_id "1", the second channel.
            Ui.commit(t, "tbl_col_name", 1, "Base");
        });
        assertEquals("Base", DRTestSupport.find(conf, "chan_setts", "chan_id", "1").getValue("chan_name"));
        assertNull(DRTestSupport.write(conf).msg);

        Configuration back = new ConfigurationLinkedHashSet();
        assertNull(DRTestSupport.read(back).msg);
        ConfigurationSection main = DRTestSupport.first(back, "main_sets");
        assertEquals("7", main.getValue("sql_level"));
        assertEquals("3", main.getValue("current_channel"));

        // File > New: the table shows and keeps the new configuration's defaults
        FxTestSupport.onFx(() -> {
            // handle is called with a null event and resets conf in place to the defaults.
            assertTrue(new NewMenuHandler(conf, rb).handle(null, stage));
            pm.setConfiguration(conf);
            select("key.channels_list");
            // Shown as "5" and "1"; stored as "5" and "0" because the channel number shown counts
            // from 1.
            assertEquals("5", combo("#sql_level").getValue());
            assertEquals("1", combo("#c_channel").getValue());
        });
        assertEquals("5", first("main_sets").getValue("sql_level"));
        assertEquals("0", first("main_sets").getValue("current_channel"));
    }

    /** Edits in the channel form land in its section; copy and paste carry them to another channel. */
    @ParameterizedTest
    @ValueSource(strings = {"DR50", "APCO"})
    void channelSettingsCopyAndPaste(String model) throws Exception {
        open(model);
        boolean apco = model.equals("APCO");
        FxTestSupport.onFx(() -> {
            // "CH 2" is the channel with chan_id "1"; CH 6 below has chan_id "5".
            select("CH 2");
            enter(text("#ch_name_field"), "Relay");
            enter(text("#rx_freq_field"), "445125000");
            enter(text("#tx_freq_field"), "455125000");
            combo("#pow_selector").getSelectionModel().select(0);
            combo("#ch_mode_selector").getSelectionModel().select(2);
            if (apco) {
                enter(text("#rx_nac_field"), "F7E");
                enter(text("#tx_nac_field"), "ABC");
            } else {
                ((Spinner<?>) node("#rx_cc_spinner")).getValueFactory().increment(4);
                ((Spinner<?>) node("#tx_cc_spinner")).getValueFactory().increment(14);
            }
            // Leaving the form (another tree item) keeps its values and renames the tree node.
            select("key.channels_list");
            TreeItem<String> ch2 = item(tree.getRoot(), "Relay");
            assertNotNull(ch2);
            contextMenu(ch2, rb.getString("key.copy_channel"));
            TreeItem<String> ch6 = item(tree.getRoot(), "CH 6");
            contextMenu(ch6, rb.getString("key.paste_channel"));
            assertEquals("Relay", ch6.getValue());
            // the pasted channel's form shows the copied values
            tree.getSelectionModel().select(ch6);
            assertEquals("445125000", text("#rx_freq_field").getText());
        });
        ConfigurationSection src = DRTestSupport.find(conf, "chan_setts", "chan_id", "1");
        ConfigurationSection dst = DRTestSupport.find(conf, "chan_setts", "chan_id", "5");
        assertEquals("Relay", src.getValue("chan_name"));
        assertEquals("445125000", src.getValue("rx_freq"));
        assertEquals("455125000", src.getValue("tx_freq"));
        assertEquals("0", src.getValue("power"));
        assertEquals("2", src.getValue("mode"));
        if (apco) {
            assertEquals("F7E", src.getValue("rnac"));
            assertEquals("ABC", src.getValue("tnac"));
        } else {
            // Starting values of 1 plus the increments of 4 and 14 give 5 and 15.
            assertEquals("5", src.getValue("rx_cc"));
            assertEquals("15", src.getValue("tx_cc"));
        }
        // Every key of the copied channel except chan_id must match on the pasted one.
        for (String k : src.getMap().keySet()) {
            if (!k.equals("chan_id")) {
                assertEquals(src.getValue(k), dst.getValue(k), k);
            }
        }
    }

    /** Pasting onto another channel leaves the open channel in the form, and the form's edits with it. */
    @ParameterizedTest
    @ValueSource(strings = {"DR50", "APCO"})
    void pasteOntoAnotherChannelKeepsTheOpenOne(String model) throws Exception {
        open(model);
        FxTestSupport.onFx(() -> {
            // CH 3 (chan_id "2") is copied; the paste onto CH 6 happens while CH 2 is open in the
            // form.
            contextMenu(item(tree.getRoot(), "CH 3"), rb.getString("key.copy_channel"));
            select("CH 2");
            contextMenu(item(tree.getRoot(), "CH 6"), rb.getString("key.paste_channel"));
            // The form still shows CH 2, so the edit after it must land in chan_id "1" and not in
            // the pasted channel.
            assertEquals("CH 2", text("#ch_name_field").getText());
            enter(text("#ch_name_field"), "Relay");
        });
        assertEquals("Relay", DRTestSupport.find(conf, "chan_setts", "chan_id", "1").getValue("chan_name"));
        assertEquals("CH 3", DRTestSupport.find(conf, "chan_setts", "chan_id", "5").getValue("chan_name"));
    }

    @Test
    void preferencesStoreAddressLoginPasswordThemeAndLanguage() throws Exception {
        open("DR50");
        FxTestSupport.onFx(() -> {
            // handle returns true once the preferences window has been asked to open.
            assertTrue(pm.getPrefsMainMenuHandler().handle(new ActionEvent(), stage));
        });
        Ui.waitFor("the preferences window", 10000, () -> Ui.window("#themeSelector") != null);
        FxTestSupport.onFx(() -> {
            Parent p = Ui.window("#themeSelector");
            TextField ip = (TextField) p.lookup("#ip_address");
            ip.setText("127.0.0.1");
            // Each field is committed by firing an action event after its text is set, as pressing
            // Enter would.
            ip.fireEvent(new ActionEvent());
            TextField login = (TextField) p.lookup("#user_name");
            login.setText("operator");
            login.fireEvent(new ActionEvent());
            TextField pwd = (TextField) p.lookup("#user_pwd");
            pwd.setText("");
            pwd.fireEvent(new ActionEvent());
            ((ComboBox<?>) p.lookup("#themeSelector")).getSelectionModel().select(1);
            ((ComboBox<?>) p.lookup("#langSelector")).getSelectionModel().select(1);
        });
        assertEquals("127.0.0.1", App.get("con_address", ""));
        assertEquals("operator", App.get("con_login", ""));
        // The default "x" makes a missing key fail, so an empty password has to be stored
        // explicitly.
        assertEquals("", App.get("con_password", "x"));
        // Index 1 of the theme and language boxes is stored as "1".
        assertEquals("1", App.get("theme", ""));
        assertEquals("1", App.get("lang", ""));
    }
}
