/*
 * Drives the DVC60 settings panes headless, then writes the edited configuration to a DVCServer on
 * a loopback address and reads it back into a new configuration. setUp fixes the global
 * descriptor, the connection preferences, a default configuration, the panes window and a running
 * server. tearDown closes the server and every window and restores the preferences. Control reads
 * and edits go through FxTestSupport.onFx on the FX thread, while protocol exchanges through
 * Recorder run on the test thread. Helpers find a tree item by its bundle name and a control in
 * the centre pane by its id.
 */
package ntc.radio.dvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belrivio.PhyLinkProviderFactory;
import ntc.FxTestSupport;
import ntc.Recorder;
import ntc.Ui;
import ntc.configurations.CS_EncKey;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.PanesManager;
import ntc.gui.mainmenu.NewMenuHandler;
import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.dr25.DRTestSupport;
import ntc.radio.dvc.gui.AnalogSitesTablePaneController.AnalogSite;
import ntc.radio.dvc.gui.DigitalSitesTablePaneController.DigitalSite;
import ntc.radio.rk361.gui.EncKeysListPaneController.EKey;
import protocols.DVCProtocol;
import protocols.Protocol;
import protocols.ProtocolsFactory;
import standin.DVCServer;

/**
 * The DVC60 panes as the program joins them (Radio.setDescriptor, RadioGUI.loadPanesManager),
 * driven headless and written to / read from the DVC60 stand-in on 127.0.0.2:8080.
 */
public class PanesManagerDVC60Test {

    /**
     * Address the server binds in setUp and that con_address points to; tests that move requests
     * to another address set it back to this one before their last exchange.
     */
    private static final String ADDR = "127.0.0.2";

    private ResourceBundle rb;
    /**
     * Set as Radio's global descriptor as well, so protocol() and reboot() take their protocol and
     * link from it.
     */
    private DVC60ServerDescriptor descriptor;
    private TreeView<String> tree;
    private ScrollPane center;
    private Stage stage;
    /**
     * Manager of the window's panes; setConfiguration swaps the configuration they show, and it
     * also opens the preferences window.
     */
    private PanesManager pm;
    private Configuration conf;
    private DVCServer server;

    @BeforeEach
    void setUp() throws Exception {
        rb = FxTestSupport.start();
        descriptor = new DVC60ServerDescriptor();
        Radio.setDescriptor(descriptor);
        // usePrefs comes before the App.put calls, and its counterpart restorePrefs runs in
        // tearDown after every test.
        DRTestSupport.usePrefs();
        App.put("con_address", ADDR);
        App.put("con_login", "roip");
        conf = new ConfigurationLinkedHashSet();
        // Fills conf with the descriptor's defaults, which the panes show before any edit: for
        // instance fw_version "1.0", against "2.4" once the server's data has been read.
        descriptor.newConfiguration(conf);
        Ui.PanesWindow window = FxTestSupport.onFx(() -> new Ui.PanesWindow(rb, conf, 1100));
        tree = window.tree;
        center = window.center;
        stage = window.stage;
        pm = window.manager;
        // The server is started last, once the window exists, and it listens on ADDR.
        server = new DVCServer(ADDR);
        server.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        // The server goes first, so a reboot still pending from the last test finds it closed.
        server.close();
        FxTestSupport.onFx(() -> Ui.closeAllBut(null));
        DRTestSupport.restorePrefs();
    }

    /**
     * Before any selection the centre holds the root's pane (model name, firmware, reboot button);
     * each tree item then puts its own pane there, and the two site tables differ by column count,
     * 5 against 7.
     */
    @Test
    void everyTreeItemShowsItsPane() throws Exception {
        FxTestSupport.onFx(() -> {
            assertEquals(rb.getString("key.DVC60"), text("#model_name").getText());
            assertEquals("1.0", text("#fw_version").getText());
            assertNotNull(node("#reboot_btn"));

            select("key.access_settings");
            assertNotNull(node("#mac_gen_btn"));
            select("key.dmr_settings");
            assertNotNull(node("#enc_keys_tbl"));
            select("key.digital_sites");
            assertEquals(5, table("#tblView").getColumns().size());
            select("key.analog_sites");
            assertEquals(7, table("#tblView").getColumns().size());
        });
    }

    @Test
    void writeThenReadGivesBackSettingsSitesAndKeys() throws Exception {
        Map<String, String> keys = new TreeMap<>();
        // onFx hands back the lambda's value: the generated MAC, compared after the read-back.
        String mac = FxTestSupport.onFx(() -> {
            select("key.access_settings");
            text("#ip_address").setText("127.0.0.9");
            text("#gateway").setText("127.0.0.1");
            text("#mask").setText("255.0.0.0");
            String before = text("#mac").getText();
            ((Button) node("#mac_gen_btn")).fire();
            String after = text("#mac").getText();
            // The generated MAC keeps the 00:1F prefix and fills the other four bytes with
            // uppercase hex.
            assertTrue(after.matches("00:1F(:[0-9A-F]{2}){4}"), after);
            assertNotEquals(before, after);

            select("key.dmr_settings");
            text("#zone_id").setText("7");
            combo("#ts_selector").getSelectionModel().select("2");
            combo("#new_key_len").getSelectionModel().select("10");
            fire("#add_key_btn");
            fire("#add_key_btn");
            combo("#new_key_len").getSelectionModel().select("32");
            fire("#add_key_btn");
            TableView<EKey> kt = table("#enc_keys_tbl");
            assertEquals(3, kt.getItems().size());
            Ui.commit(kt, "key_col", 1, "abcdef0123");
            Ui.commit(kt, "key_col", 2, "123"); // wrong length: the old key stays
            Ui.removeRow(kt, kt.getItems().get(0));
            combo("#privacy_mode_selector").getSelectionModel().select("1");
            for (EKey k : kt.getItems()) {
                keys.put(k.getKeyID().get(), k.getKey().get());
            }

            select("key.digital_sites");
            fire("#add_site_btn");
            fire("#add_site_btn");
            TableView<DigitalSite> dt = table("#tblView");
            Ui.commit(dt, "tbl_col_name", 0, "Сайт север 1");
            Ui.commit(dt, "tbl_col_port", 0, "1300");
            Ui.removeRow(dt, dt.getItems().get(1));

            select("key.analog_sites");
            fire("#add_site_btn");
            TableView<AnalogSite> at = table("#tblView");
            Ui.commit(at, "tbl_col_addr", 0, "127.0.0.5");
            Ui.commit(at, "tbl_col_local_port", 0, "4000");
            Ui.commit(at, "tbl_col_src_id", 0, "1234");
            Ui.commit(at, "tbl_col_dst_id", 0, "5678");
            return after;
        });
        assertEquals("ABCDEF0123", keys.get("1"));
        assertEquals(32, keys.get("2").length());

        // A null msg and a result of 0 are what a successful exchange leaves in the Recorder.
        Recorder w = new Recorder().write(ProtocolsFactory.getProtocol(Radio.getDescriptor()), conf);
        assertNull(w.msg);
        assertEquals(0, w.result);

        Configuration back = new ConfigurationLinkedHashSet();
        Recorder r = new Recorder().read(ProtocolsFactory.getProtocol(Radio.getDescriptor()), back);
        assertNull(r.msg);
        assertEquals(0, r.result);
        // privacy "key 1" is stored as key id + 2
        ConfigurationSection dmr = back.getConfigurationSections("dmr_dvc_setts").iterator().next();
        assertEquals("3", dmr.getValue("ch0_dmr_privacy"));

        FxTestSupport.onFx(() -> {
            // Points every pane at the configuration read back, so the checks below show what the
            // server returned and not the edited conf.
            pm.setConfiguration(back);
            assertEquals("2.4", text("#fw_version").getText());

            select("key.access_settings");
            assertEquals("127.0.0.9", text("#ip_address").getText());
            assertEquals("127.0.0.1", text("#gateway").getText());
            assertEquals("255.0.0.0", text("#mask").getText());
            assertEquals(mac, text("#mac").getText());
            assertEquals("roip", text("#login").getText());
            assertEquals("admin", text("#password").getText());

            select("key.dmr_settings");
            assertEquals("7", text("#zone_id").getText());
            assertEquals("2", combo("#ts_selector").getValue());
            assertEquals("1", combo("#privacy_mode_selector").getValue());
            // Read again after the pane has shown it, which proves that showing the value did not
            // rewrite the stored 3.
            assertEquals("3", dmr.getValue("ch0_dmr_privacy"));
            Map<String, String> got = new TreeMap<>();
            for (EKey k : this.<EKey>table("#enc_keys_tbl").getItems()) {
                got.put(k.getKeyID().get(), k.getKey().get());
            }
            assertEquals(keys, got);

            select("key.digital_sites");
            List<DigitalSite> ds = this.<DigitalSite>table("#tblView").getItems();
            assertEquals(1, ds.size());
            assertEquals("1", ds.get(0).getID().get());
            assertEquals("Сайт север 1", ds.get(0).getName().get());
            assertEquals("10.100.100.100", ds.get(0).getAddr().get());
            assertEquals("1300", ds.get(0).getPort().get());
            assertEquals("0", ds.get(0).getLocalPort().get());

            select("key.analog_sites");
            List<AnalogSite> as = this.<AnalogSite>table("#tblView").getItems();
            assertEquals(1, as.size());
            assertEquals("2", as.get(0).getID().get());
            assertEquals("SITE 3", as.get(0).getName().get());
            assertEquals("127.0.0.5", as.get(0).getAddr().get());
            assertEquals("1221", as.get(0).getPort().get());
            assertEquals("4000", as.get(0).getLocalPort().get());
            assertEquals("1234", as.get(0).getSrcID().get());
            assertEquals("5678", as.get(0).getDstID().get());
        });
    }

    /**
     * The wrong password fails, and admin succeeds. A login set through the pane and written is at
     * once what a read returns; after the reboot the old roip/admin pair fails and oper/pw123 is
     * needed.
     */
    @Test
    void theServerTakesItsOwnLoginAndPasswordOnly() throws Exception {
        // a server at an address of its own, for which no credentials are cached yet
        server.close();
        server = new DVCServer("127.0.0.4");
        server.start();
        App.put("con_address", "127.0.0.4");
        App.put("con_password", "wrong");
        assertNotNull(new Recorder().read(protocol(), new ConfigurationLinkedHashSet()).msg);

        // a login written by Write is read back at once and wanted from the reboot on
        App.put("con_password", "admin");
        FxTestSupport.onFx(() -> {
            select("key.access_settings");
            text("#login").setText("oper");
            text("#password").setText("pw123");
        });
        assertNull(new Recorder().write(protocol(), conf).msg);
        Configuration back = new ConfigurationLinkedHashSet();
        assertNull(new Recorder().read(protocol(), back).msg);
        assertEquals("oper", DRTestSupport.first(back, "net_access_sets").getValue("login"));
        assertNull(reboot().msg);
        assertNotNull(new Recorder().read(protocol(), new ConfigurationLinkedHashSet()).msg);
        App.put("con_login", "oper");
        App.put("con_password", "pw123");
        assertNull(new Recorder().read(protocol(), new ConfigurationLinkedHashSet()).msg);
    }

    /**
     * Add fires 32 times, yet the list stops at 31 entries with ids 1 to 31. The analog pane then
     * finds no free id and adds nothing. The section counts show that each add goes straight into
     * conf.
     */
    @Test
    void aFullSiteListAddsNothing() throws Exception {
        FxTestSupport.onFx(() -> {
            select("key.digital_sites");
            for (int i = 0; i < 32; i++) {
                fire("#add_site_btn"); // ids 1 to 31, then one too many
            }
            assertEquals(31, table("#tblView").getItems().size());
            select("key.analog_sites");
            fire("#add_site_btn"); // analog sites take their ids from the same range
            assertEquals(0, table("#tblView").getItems().size());
        });
        assertEquals(31, conf.getConfigurationSections("digital_site_setts").size());
        assertEquals(0, conf.getConfigurationSections("analog_site_setts").size());
    }

    /**
     * Two keys get ids 0 and 1, and privacy picks key 1 (stored as 3). Removing that key sets the
     * selector back to off and the stored value to 0. After File > New the pane is rebuilt from
     * the reset configuration, and filling its key list must leave the stored privacy at 0.
     */
    @Test
    void refillingTheKeyListStoresNoPrivacyMode() throws Exception {
        FxTestSupport.onFx(() -> {
            select("key.dmr_settings");
            fire("#add_key_btn");
            fire("#add_key_btn");
            combo("#privacy_mode_selector").getSelectionModel().select("1");
            TableView<EKey> kt = table("#enc_keys_tbl");
            Ui.removeRow(kt, kt.getItems().get(1)); // key 1, the chosen one
            assertEquals(rb.getString("off"), combo("#privacy_mode_selector").getValue());
        });
        assertEquals("0", DRTestSupport.first(conf, "dmr_dvc_setts").getValue("ch0_dmr_privacy"));

        // File > New with privacy on key 0: the pane shows and keeps the new configuration's value
        FxTestSupport.onFx(() -> {
            combo("#privacy_mode_selector").getSelectionModel().select("0");
            assertTrue(new NewMenuHandler(conf, rb).handle(null, stage));
            pm.setConfiguration(conf);
            select("key.dmr_settings");
            assertEquals(rb.getString("off"), combo("#privacy_mode_selector").getValue());
        });
        assertEquals("0", DRTestSupport.first(conf, "dmr_dvc_setts").getValue("ch0_dmr_privacy"));
    }

    /**
     * Privacy 7 names key id 5 (5 + 2), while the only key section holds that id; the selector
     * shows "5" by matching the id rather than a list position, and the stored 7 is left as it is.
     */
    @Test
    void privacyOnASparseKeyIdIsShownAndKept() throws Exception {
        Configuration c = new ConfigurationLinkedHashSet();
        descriptor.newConfiguration(c);
        ConfigurationSection dmr = ConfigurationUtils.newDMRDVCSettingsConfigurationSection(c);
        dmr.setValue("ch0_dmr_privacy", "7"); // key 5
        c.saveConfigurationSection(dmr);
        CS_EncKey k = CS_EncKey.newConfigurationSection(c, 10);
        k.setValue("key_id", "5");
        c.saveConfigurationSection(k);
        FxTestSupport.onFx(() -> {
            pm.setConfiguration(c);
            select("key.dmr_settings");
            assertEquals("5", combo("#privacy_mode_selector").getValue());
        });
        assertEquals("7", dmr.getValue("ch0_dmr_privacy"));
    }

    @Test
    void preferencesAddressIsWhereRequestsGo() throws Exception {
        App.put("con_address", "127.0.0.3");
        FxTestSupport.onFx(() -> {
            assertTrue(pm.getPrefsMainMenuHandler().handle(null, stage));
            Stage prefs = null;
            for (Window w : Window.getWindows()) {
                if (w != stage && w instanceof Stage && w.isShowing()) {
                    prefs = (Stage) w;
                }
            }
            assertNotNull(prefs);
            TextField ip = (TextField) prefs.getScene().getRoot().lookup("#ip_address");
            ip.setText(ADDR);
            ip.fireEvent(new ActionEvent());
            prefs.close();
        });
        assertEquals(ADDR, App.get("con_address", ""));

        // Radio info > Reboot, past its Yes/No box
        Recorder r = reboot();
        assertNull(r.msg);
        assertTrue(r.progress.contains(1.0));
    }

    @Test
    void theWindowAnswersWhileARebootWaits() throws Exception {
        // a server that takes the request and never answers: the error box comes after the wait
        try (ServerSocket silent = new ServerSocket()) {
            // The bound socket accepts the connection into its backlog but never reads or answers,
            // so the reboot waits until it gives up; try-with-resources closes the socket after
            // the error box.
            silent.bind(new InetSocketAddress("127.0.0.3", DVCServer.PORT));
            App.put("con_address", "127.0.0.3");
            rebootByButton();
            // An empty onFx round trip that returns within 2 s shows the FX thread is not held by
            // the waiting reboot.
            long t0 = System.currentTimeMillis();
            FxTestSupport.onFx(() -> { });
            assertTrue(System.currentTimeMillis() - t0 < 2000, "the window froze");
            waitForBox("progress.error_msg");
        }
        // Back on ADDR the same button path ends in the success box, proving the previous failure
        // left nothing stuck.
        App.put("con_address", ADDR);
        rebootByButton();
        waitForBox("reboot.ok_msg");
    }

    /* ------------------------------------------------------------ helpers */

    /** Radio info > Reboot, answered Yes. */
    private void rebootByButton() throws Exception {
        // The click is posted with runLater rather than onFx, so the test thread does not wait on
        // it and can poll for the question box.
        Platform.runLater(() -> fire("#reboot_btn"));
        // Waits up to 5 s for exactly one alert; the loop below fires whichever of its buttons
        // carries YES data.
        Ui.waitFor("the reboot question", 5000, () -> Ui.alerts().size() == 1);
        FxTestSupport.onFx(() -> {
            DialogPane d = Ui.alerts().get(0);
            for (ButtonType b : d.getButtonTypes()) {
                if (b.getButtonData() == ButtonBar.ButtonData.YES) {
                    ((Button) d.lookupButton(b)).fire();
                }
            }
        });
    }

    /**
     * Waits up to 10 s for a single alert whose text is the bundle's text for key, then closes the
     * alerts so the next step starts with none open.
     */
    private void waitForBox(String key) throws Exception {
        Ui.waitFor(key, 10000, () -> Ui.alerts().size() == 1
                && rb.getString(key).equals(Ui.alerts().get(0).getContentText()));
        Ui.closeAlerts();
    }

    private static Protocol protocol() {
        return ProtocolsFactory.getProtocol(Radio.getDescriptor());
    }

    /** What Radio info > Reboot does past its Yes/No box. */
    private static Recorder reboot() throws InterruptedException {
        // The cast holds because the factory is given the global DVC60 descriptor; await blocks
        // until the Recorder receives the reboot's outcome.
        Recorder r = new Recorder();
        ((DVCProtocol) protocol()).reboot(PhyLinkProviderFactory.getProvider(Radio.getDescriptor()), r);
        r.await();
        return r;
    }

    /**
     * Only the root's direct children are searched, by their localised names; an unknown key fails
     * the test with an AssertionError.
     */
    private void select(String key) {
        String name = rb.getString(key);
        for (TreeItem<String> ti : tree.getRoot().getChildren()) {
            if (name.equals(ti.getValue())) {
                tree.getSelectionModel().select(ti);
                assertNotNull(center.getContent(), key);
                showPane();
                return;
            }
        }
        throw new AssertionError("no tree item " + key);
    }

    private Node node(String id) {
        // Looks up the id inside the pane shown at this moment, so a control is found only after
        // select has put its pane in the centre.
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

    @SuppressWarnings("unchecked")
    private <S> TableView<S> table(String id) {
        return (TableView<S>) node(id);
    }

    private void fire(String id) {
        ((Button) node(id)).fire();
    }

    /** Lays the window out as a pulse would, so the pane's controls get their skins. */
    private void showPane() {
        // CSS is applied before layout, so the controls have their skins when the layout pass
        // sizes them.
        stage.getScene().getRoot().applyCss();
        stage.getScene().getRoot().layout();
    }
}
