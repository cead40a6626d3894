package ntc.radio.rk361;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belrivio.PhyLinkProviderFactory;
import ntc.FxTestSupport;
import ntc.Main;
import ntc.SerialPair;
import ntc.Ui;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.gui.MainPaneController;
import ntc.gui.PaneLoader;
import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.rk361.updater.FWLoader;
import protocols.ProtocolsFactory;
import protocols.RKProtocol;
import standin.BootLoader;
import standin.SerialRadio;

/**
 * The RK361 Actions menu as the program builds it (main pane, Radio.setDescriptor,
 * RadioGUI.loadPanesManager, PanesManagerRK361.setMenuBar), run headless against the serial radio
 * and boot loader stand-ins on a pty pair.
 */
public class RK361ActionsTest {

    private static final long LONG = 60000;

    private ResourceBundle rb;
    private SerialPair pair;
    /**
     * Set only by startRadio, so it stays null in tests that never start it; tearDown checks for
     * that.
     */
    private SerialRadio radio;
    /**
     * Set only by the firmware test; null everywhere else.
     */
    private BootLoader loader;
    private Stage stage;
    private Parent mainRoot;
    private Configuration conf;
    /**
     * Preference value from before the test (COM0 if none was stored), put back in tearDown.
     */
    private String oldPort;

    @BeforeEach
    void setUp() throws Exception {
        // Bundle whose strings the menus, buttons and alerts show; assertions compare against it
        // instead of literal text.
        rb = FxTestSupport.start();
        pair = SerialPair.open();
        oldPort = App.get("com_port_name", "COM0");
        App.put("com_port_name", pair.programEnd());
        // The protocol password is shared static state, so it is cleared here and again in
        // tearDown.
        RKProtocol.setPassword("");
        // The descriptor must be set first: newConfiguration fills conf with the sections of this
        // radio model.
        Radio.setDescriptor(new RK361P45RadioDescriptor());
        conf = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(conf);
        FxTestSupport.onFx(() -> {
            // What Main.start does after the radio is chosen
            Main main = new Main();
            // plMain is private in Main, so it is set by reflection on the instance published as
            // main_instance, letting code that reaches the pane through Main find this one.
            Main.main_instance = main;
            PaneLoader<MainPaneController> plMain = new PaneLoader<>("/ntc/gui/MainPane.fxml", rb);
            Field f = Main.class.getDeclaredField("plMain");
            f.setAccessible(true);
            f.set(main, plMain);
            stage = new Stage();
            plMain.getController().setConfiguration(conf);
            plMain.getController().setStage(stage);
            mainRoot = (Parent) plMain.getView();
            stage.setScene(new Scene(mainRoot, 1100, 700));
            stage.show();
            // onFx expects a value back, hence the null.
            return null;
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        if (radio != null) {
            radio.close();
        }
        if (loader != null) {
            loader.close();
        }
        pair.close();
        App.put("com_port_name", oldPort);
        RKProtocol.setPassword("");
        // With null nothing is kept open, the main stage included, so the next setUp starts with
        // no windows.
        FxTestSupport.onFx(() -> Ui.closeAllBut(null));
    }

    @Test
    void writeWithIncrementRaisesTheStationId() throws Exception {
        startRadio();
        // Policy 1 sends the typed 100 to the radio, then moves both the dialog field and the
        // digi_sets value on to 101.
        write("100", 1);
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());
        assertEquals("101", FxTestSupport.onFx(() -> ((TextField) Ui.window("#station_id_mode").lookup("#station_id")).getText()));
        assertEquals("101", digi().getValue("station_id"));
        assertEquals("100", radioStationId());

        // null leaves the field at 101 from the last write, so the radio now gets 101 and the
        // stored id becomes 102.
        write(null, 1);
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());
        assertEquals("101", radioStationId());
        assertEquals("102", digi().getValue("station_id"));
    }

    @Test
    void theIncrementPolicyHoldsForTheWriteItStarts() throws Exception {
        startRadio();
        // The wait below runs inside onFx and blocks the FX thread while the write goes on.
        FxTestSupport.onFx(() -> {
            Ui.menu(menuBar(), rb.getString("key.menu_actions"), rb.getString("key.write_station"));
            Parent w = Ui.window("#station_id_mode");
            ((TextField) w.lookup("#station_id")).setText("100");
            ((ChoiceBox<?>) w.lookup("#station_id_mode")).getSelectionModel().select(1);
            ((Button) w.lookup("#button")).fire();
            // the FX thread stays busy until the write has sent the id, or for 20 s
            long end = System.currentTimeMillis() + 20000;
            // digi() is called directly here because this lambda already runs on the FX thread.
            while (!"101".equals(digi().getValue("station_id")) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            return null;
        });
        // Once the FX thread is free the write finishes; the radio must hold the typed 100, not
        // the 101 already in the configuration.
        Ui.waitFor("end of write", LONG, () -> !Ui.alerts().isEmpty());
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());
        assertEquals("101", digi().getValue("station_id"));
        assertEquals("100", radioStationId());
    }

    @Test
    void writeWithKeepKeepsTheRadiosId() throws Exception {
        startRadio();
        // Policy 0 sends 200 and leaves it on the radio.
        write("200", 0);
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());
        assertEquals("200", radioStationId());

        // With policy 2 the typed 5 is not sent: the radio keeps 200, and the configuration and
        // the field both go back to 200.
        write("5", 2);
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());
        assertEquals("200", radioStationId());
        assertEquals("200", digi().getValue("station_id"));
        assertEquals("200", FxTestSupport.onFx(() -> ((TextField) Ui.window("#station_id_mode").lookup("#station_id")).getText()));
    }

    @Test
    void stopEndsTheRunningWrite() throws Exception {
        startRadio();
        Parent w = FxTestSupport.onFx(() -> {
            Ui.menu(menuBar(), rb.getString("key.menu_actions"), rb.getString("key.write_station"));
            Parent p = Ui.window("#station_id_mode");
            ((TextField) p.lookup("#station_id")).setText("4321");
            ((Button) p.lookup("#button")).fire();
            return p;
        });
        // Progress above zero means the write is under way, so Stop is pressed mid-write and not
        // before it began.
        Ui.waitFor("writing", LONG, () -> ((ProgressBar) w.lookup("#pBar")).getProgress() > 0);
        // While a write runs, the same button acts as Stop; it must end the write with the error
        // alert and show Start again.
        FxTestSupport.onFx(() -> ((Button) w.lookup("#button")).fire());
        Ui.waitFor("end of write", LONG, () -> !Ui.alerts().isEmpty());
        // a second write, had Stop started one, would end within this time
        Thread.sleep(8000);
        assertEquals(List.of(rb.getString("progress.error_msg")), Ui.closeAlerts());
        assertEquals(rb.getString("start"), FxTestSupport.onFx(() -> ((Button) w.lookup("#button")).getText()));
        // the write ended before the settings were sent
        assertNotEquals("4321", radioStationId());
    }

    @Test
    void readStationBringsBackWhatWasWritten() throws Exception {
        startRadio();
        FxTestSupport.onFx(() -> {
            // The name is set in the settings pane so that the write below sends it along with id
            // 300.
            select("key.main_settings");
            ((TextField) center().lookup("#station_name")).setText("Пост7");
        });
        write("300", 0);
        Ui.closeAlerts();
        FxTestSupport.onFx(() -> {
            // The name is changed locally before reading, so a matching name afterwards can only
            // have come from the radio.
            Ui.closeAllBut(stage);
            select("key.main_settings");
            ((TextField) center().lookup("#station_name")).setText("другое");
            Ui.menu(menuBar(), rb.getString("key.menu_actions"), rb.getString("key.read_station"));
            Parent read = Ui.window("#pBar");
            assertNotNull(read);
            ((Button) read.lookup("#button")).fire();
        });
        Ui.waitFor("end of read", LONG, () -> !Ui.alerts().isEmpty());
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());
        // The configuration is checked first, then the pane shown for it, so the read must reach
        // both the data and the view.
        Configuration now = Main.getMainPane().getConfiguration();
        assertEquals("Пост7", now.getConfigurationSections("main_sets").iterator().next().getValue("station_name"));
        assertEquals("300", now.getConfigurationSections("digi_sets").iterator().next().getValue("station_id"));
        FxTestSupport.onFx(() -> {
            select("key.main_settings");
            assertEquals("Пост7", ((TextField) center().lookup("#station_name")).getText());
        });
    }

    @Test
    void readStatisticsShowsTheCounters() throws Exception {
        startRadio();
        Parent pane = openStatistics();
        FxTestSupport.onFx(() -> ((Button) pane.lookup("#button")).fire());
        // A filled power-on counter is taken as the sign that the read has ended.
        Ui.waitFor("counters", LONG, () -> ((TextField) pane.lookup("#s_power_on_counter")).getText().isEmpty() == false);
        FxTestSupport.onFx(() -> {
            assertEquals("1", ((TextField) pane.lookup("#s_power_on_counter")).getText());
            assertEquals("0", ((TextField) pane.lookup("#s_save_counter")).getText());
            for (String id : new String[] {"#d_rx_call_counter", "#d_rx_v_pkts_counter", "#d_rx_nfm_call_counter",
                    "#d_tx_call_counter", "#d_tx_v_pkts_counter", "#d_rx_beacon_counter", "#d_roam_cycle_counter",
                    "#d_idle_cycle_counter", "#d_bs_nfound_counter", "#a_rx_call_counter", "#a_tx_call_counter"}) {
                assertEquals("0", ((TextField) pane.lookup(id)).getText(), id);
            }
            assertEquals(rb.getString("start"), ((Button) pane.lookup("#button")).getText());
            // A statistics read that succeeds shows no alert, unlike the station write and read.
            assertTrue(Ui.alerts().isEmpty());
        });
    }

    @Test
    void aRadioPasswordNeedsThePreferencesPassword() throws Exception {
        startRadio();
        FxTestSupport.onFx(() -> {
            // The password is turned on and written, so afterwards the radio asks for Pass42.
            select("key.main_settings");
            ((CheckBox) center().lookup("#password_on")).fire();
            ((PasswordField) center().lookup("#password")).setText("Pass42");
        });
        write("1", 0);
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());

        // File > Preferences, no password typed first: the radio refuses at once
        PasswordField pwd = FxTestSupport.onFx(() -> {
            Ui.closeAllBut(stage);
            Ui.menu(menuBar(), rb.getString("key.menu_file"), rb.getString("key.menu_prefs"));
            return (PasswordField) Ui.window("#comPortSelector").lookup("#password");
        });
        Parent pane = openStatistics();
        FxTestSupport.onFx(() -> ((Button) pane.lookup("#button")).fire());
        // The short limit holds the refusal to coming at once, with no long wait first.
        Ui.waitFor("refusal", 3000, () -> !Ui.alerts().isEmpty());
        DialogPane refused = FxTestSupport.onFx(() -> Ui.alerts().get(0));
        assertEquals(rb.getString("progress.error_msg"), refused.getHeaderText());
        assertEquals(bundles.ERRORS.getMsg("err_code.2001"), refused.getContentText());
        Ui.closeAlerts();
        // After the refusal nothing has been filled in.
        assertEquals("", FxTestSupport.onFx(() -> ((TextField) pane.lookup("#s_power_on_counter")).getText()));

        FxTestSupport.onFx(() -> {
            // Typing the password into the Preferences field is enough for the next read to
            // succeed without an alert.
            pwd.setText("Pass42");
            ((Button) pane.lookup("#button")).fire();
        });
        Ui.waitFor("counters", LONG, () -> ((TextField) pane.lookup("#s_power_on_counter")).getText().isEmpty() == false);
        assertTrue(FxTestSupport.onFx(() -> Ui.alerts().isEmpty()));
    }

    @Test
    void firmwareUpdateSendsTheWholeImage() throws Exception {
        loader = new BootLoader(pair.radioEnd(), "H0/0 S0.9.b610");
        loader.start();
        // The test resources hold a 1000-byte fw.bin (five full 187-byte frames and a short one,
        // with bytes that need stuffing); the updater picks it up in place of the blank one.
        byte[] image;
        // Read through FWLoader's class so it resolves to the same resource the updater loads.
        try (InputStream in = FWLoader.class.getResourceAsStream("fw.bin")) {
            image = in.readAllBytes();
        }
        Parent pane = FxTestSupport.onFx(() -> {
            Ui.menu(menuBar(), rb.getString("key.menu_actions"), rb.getString("key.fw_update_title"));
            Parent p = Ui.window("#upload_btn");
            assertNotNull(p);
            ((Button) p.lookup("#upload_btn")).fire();
            return p;
        });
        // The button label returning to the update text marks the end of the upload.
        Ui.waitFor("end of update", LONG, () -> ((Button) pane.lookup("#upload_btn")).getText().equals(rb.getString("key.update_btn")));
        FxTestSupport.onFx(() -> {
            // Progress must reach exactly 1.0; the log text is the failure message, so a failed
            // run shows why.
            assertEquals(1.0, ((ProgressBar) pane.lookup("#upload_progress")).getProgress(), ((TextArea) pane.lookup("#log")).getText());
        });
        // The image the loader received must match the file byte for byte, short last frame
        // included.
        assertArrayEquals(image, loader.image());
    }

    /* ------------------------------------------------------------ helpers */

    private void startRadio() throws Exception {
        radio = new SerialRadio(pair.radioEnd(), "RK361UHF");
        radio.start();
    }

    /** Actions > Write station: sets the id (unless null) and the id policy, presses Start, waits for the end. */
    private void write(String id, int policy) throws Exception {
        FxTestSupport.onFx(() -> {
            // Any dialog left from an earlier step is closed, so Ui.window finds the new write
            // window and not a stale one.
            Ui.closeAllBut(stage);
            Ui.menu(menuBar(), rb.getString("key.menu_actions"), rb.getString("key.write_station"));
            Parent w = Ui.window("#station_id_mode");
            assertNotNull(w);
            // With null the field keeps whatever it held, as in the second write of the increment
            // test.
            if (id != null) {
                ((TextField) w.lookup("#station_id")).setText(id);
            }
            ((ChoiceBox<?>) w.lookup("#station_id_mode")).getSelectionModel().select(policy);
            ((Button) w.lookup("#button")).fire();
        });
        // Each write in these tests ends in an alert, success or error, so the first alert marks
        // its end.
        Ui.waitFor("end of write", LONG, () -> !Ui.alerts().isEmpty());
    }

    private Parent openStatistics() throws Exception {
        return FxTestSupport.onFx(() -> {
            Ui.menu(menuBar(), rb.getString("key.menu_actions"), rb.getString("key.menu_read_statistics"));
            Parent p = Ui.window("#s_power_on_counter");
            assertNotNull(p);
            return p;
        });
    }

    private String radioStationId() {
        // Asks the radio directly through the protocol for the current descriptor, independent of
        // the main pane's configuration.
        RKProtocol p = (RKProtocol) ProtocolsFactory.getProtocol(Radio.getDescriptor());
        return p.read_station_id(PhyLinkProviderFactory.getProvider(Radio.getDescriptor()));
    }

    private ConfigurationSection digi() {
        // Fetched from the main pane on each call instead of kept, so it follows whichever
        // configuration the pane holds now.
        return Main.getMainPane().getConfiguration().getConfigurationSections("digi_sets").iterator().next();
    }

    private MenuBar menuBar() {
        return (MenuBar) mainRoot.lookup("#menuBar");
    }

    private Parent center() {
        // The center panel's content is the pane for the tree item selected last.
        return (Parent) ((ScrollPane) mainRoot.lookup("#center_panel")).getContent();
    }

    @SuppressWarnings("unchecked")
    private void select(String key) {
        // Only the root's direct children are searched, matched on their localized text; a key not
        // found fails the test.
        TreeView<String> tree = (TreeView<String>) mainRoot.lookup("#settings_tree");
        for (TreeItem<String> ti : tree.getRoot().getChildren()) {
            if (rb.getString(key).equals(ti.getValue())) {
                tree.getSelectionModel().select(ti);
                return;
            }
        }
        throw new AssertionError("no tree item " + key);
    }
}
