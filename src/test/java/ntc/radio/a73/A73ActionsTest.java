package ntc.radio.a73;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ntc.FxTestSupport;
import ntc.SerialPair;
import ntc.Ui;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.gui.MainPaneController;
import ntc.gui.PaneLoader;
import ntc.prefs.App;
import ntc.radio.Radio;
import standin.SerialRadio;

/**
 * The A73 main window as Main.start builds it (Radio.setDescriptor, MainPane.fxml, which loads the
 * panes manager), run headless: File > Preferences, and Actions > Write / Read through their
 * dialogs against the serial radio stand-in on a pty pair.
 */
public class A73ActionsTest {

    /**
     * Upper bound, in milliseconds, that waitFor gives a write or a read to end with an alert.
     */
    private static final long LONG = 60000;

    private ResourceBundle rb;
    private SerialPair pair;
    private SerialRadio radio;
    private Stage stage;
    private Parent mainRoot;
    private Configuration conf;
    /**
     * The values found before the test, which tearDown writes back so the stored preferences
     * survive the run.
     */
    private String oldPort;
    private String oldLang;

    @BeforeEach
    void setUp() throws Exception {
        rb = FxTestSupport.start();
        pair = SerialPair.open();
        // Read before the overwrite below; when nothing is stored, the defaults COM0 and 0 are
        // what tearDown writes back.
        oldPort = App.get("com_port_name", "COM0");
        oldLang = App.get("lang", "0");
        App.put("com_port_name", pair.programEnd());
        // The descriptor is set before newConfiguration is called on it, which fills conf with the
        // A73 default sections.
        Radio.setDescriptor(new A73UHFRadioDescriptor());
        conf = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(conf);
        FxTestSupport.onFx(() -> {
            PaneLoader<MainPaneController> plMain = new PaneLoader<>("/ntc/gui/MainPane.fxml", rb);
            stage = new Stage();
            // The configuration and stage go to the controller before its view is taken and put in
            // the scene.
            plMain.getController().setConfiguration(conf);
            plMain.getController().setStage(stage);
            mainRoot = (Parent) plMain.getView();
            stage.setScene(new Scene(mainRoot, 1100, 700));
            stage.show();
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        // Only startRadio sets radio, so the preferences test has no radio to close.
        if (radio != null) {
            radio.close();
        }
        pair.close();
        App.put("com_port_name", oldPort);
        App.put("lang", oldLang);
        FxTestSupport.onFx(() -> Ui.closeAllBut(null));
    }

    @Test
    void preferencesSetTheComPortAndTheLanguage() throws Exception {
        FxTestSupport.onFx(() -> {
            menu("key.menu_file", "key.menu_prefs");
            Parent prefs = Ui.window("#comPortSelector");
            assertNotNull(prefs);
            // Styled before the lookup, so the combo boxes in the new window are reachable and
            // their edits take effect.
            prefs.applyCss();
            @SuppressWarnings("unchecked")
            ComboBox<String> port = (ComboBox<String>) prefs.lookup("#comPortSelector");
            // the port shown is the one in use; a pty is typed in, as no port list names it
            assertEquals(pair.programEnd(), port.getValue());
            port.getEditor().setText("/tmp/radio-port");
            // Setting the editor text alone leaves the value unchanged; commitValue copies the
            // text into the value, and the preference follows from that.
            port.commitValue();
            @SuppressWarnings("unchecked")
            ComboBox<String> lang = (ComboBox<String>) prefs.lookup("#langSelector");
            assertEquals(List.of(rb.getString("key.lang_ru"), rb.getString("key.lang_eng")), lang.getItems());
            // Index 1 is the second item, the English entry, and the check below expects the
            // stored lang to be "1", the index as a string.
            lang.getSelectionModel().select(1);
        });
        // Checked after onFx returns; no OK button is pressed, so both preferences are written by
        // the commit and the selection themselves.
        assertEquals("/tmp/radio-port", App.get("com_port_name", ""));
        assertEquals("1", App.get("lang", ""));
    }

    @Test
    void writeThenReadGivesBackWhatWasWritten() throws Exception {
        startRadio();
        FxTestSupport.onFx(() -> {
            // Edits go through the panes' own fields, so the configuration changes as it would
            // from user input.
            select("key.main_settings");
            ((TextField) center().lookup("#station_name")).setText("Пост7");
            select("key.roaming");
            ((TextField) center().lookup("#roam_beacon_tmt")).setText("300");
            ((CheckBox) center().lookup("#active_roaming")).fire();
            select("key.contact_list");
            ((TextField) center().lookup("#new_contact_id")).setText("4242");
            ((TextField) center().lookup("#new_contact_name")).setText("Дежурный");
            Ui.button(center(), rb.getString("key.add_contact")).fire();
            // Selects the third channel so its name field renames that channel; after the read,
            // tree item 2 must carry that name.
            tree().getSelectionModel().select(group("key.channels_list").getChildren().get(2));
            ((TextField) center().lookup("#ch_name_field")).setText("Причал");
            select("key.channels_list");
        });
        // The write must end with exactly one alert, the success message.
        run("key.write_station");
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());

        // changed here after the write, and given back by the read
        FxTestSupport.onFx(() -> {
            select("key.main_settings");
            ((TextField) center().lookup("#station_name")).setText("другое");
        });
        // Changed directly in the section rather than through a pane. The read must therefore
        // overwrite a model value as well as a value edited through the form.
        first("roam_sets").setValue("roam_beacon_tmt", "1");
        run("key.read_station");
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());

        assertEquals("Пост7", first("main_sets").getValue("station_name"));
        assertEquals("300", first("roam_sets").getValue("roam_beacon_tmt"));
        assertEquals("1", first("roam_sets").getValue("active_roaming"));
        assertEquals("A73UHF", first("radio_info").getValue("model_id"));
        List<String> contacts = new ArrayList<>();
        // Collected as "id name" strings, so the failure message prints every contact that came
        // back.
        for (ConfigurationSection cs : conf.getConfigurationSections("cont_setts")) {
            contacts.add(cs.getValue("cont_id") + " " + cs.getValue("cont_name"));
        }
        assertTrue(contacts.contains("4242 Дежурный"), contacts.toString());
        FxTestSupport.onFx(() -> {
            // The read keeps the 16 default channels, and the third of them keeps its new name.
            assertEquals(16, group("key.channels_list").getChildren().size());
            assertEquals("Причал", group("key.channels_list").getChildren().get(2).getValue());
            select("key.main_settings");
            assertEquals("Пост7", ((TextField) center().lookup("#station_name")).getText());
            tree().getSelectionModel().select(tree().getRoot());
            assertEquals("A73UHF", ((TextField) center().lookup("#model_name")).getText());
        });
    }

    @Test
    void aSecondPressStopsTheRunningWriteOrRead() throws Exception {
        startRadio();
        // Both actions get the same start-then-stop sequence; action is effectively final within
        // each pass, so the lambda can capture it.
        for (String action : new String[] {"key.write_station", "key.read_station"}) {
            FxTestSupport.onFx(() -> {
                Ui.closeAllBut(stage);
                menu("key.menu_actions", action);
                Button b = (Button) Ui.window("#pBar").lookup("#button");
                // The first fire starts the job and relabels the button; the second fire follows
                // at once and must switch the label back.
                b.fire();
                assertEquals(rb.getString("stop"), b.getText(), action);
                b.fire();
                assertEquals(rb.getString("start"), b.getText(), action);
            });
            // Waits outside onFx, leaving the FX thread free to put up the ending alert.
            Ui.waitFor("end of " + action, LONG, () -> !Ui.alerts().isEmpty());
            // a stopped write is no success; the read does not heed Stop and runs to its end
            String result = action.equals("key.write_station") ? "progress.error_msg" : "progress.succ_msg";
            assertEquals(List.of(rb.getString(result)), Ui.closeAlerts(), action);
        }
    }

    /* ------------------------------------------------------------ helpers */

    private void startRadio() throws Exception {
        radio = new SerialRadio(pair.radioEnd(), "A73UHF");
        radio.start();
    }

    /** Actions > the item: presses Start in its dialog and waits for the end. */
    private void run(String itemKey) throws Exception {
        // Opens the action's dialog, presses its Start button once, then waits up to LONG for any
        // alert; callers read and close the alerts afterwards.
        FxTestSupport.onFx(() -> {
            Ui.closeAllBut(stage);
            menu("key.menu_actions", itemKey);
            Parent d = Ui.window("#pBar");
            assertNotNull(d, itemKey);
            ((Button) d.lookup("#button")).fire();
        });
        Ui.waitFor("end of " + itemKey, LONG, () -> !Ui.alerts().isEmpty());
    }

    private void menu(String menuKey, String itemKey) {
        // The menu and the item are matched by their translated texts, so both keys must exist in
        // rb.
        Ui.menu((MenuBar) mainRoot.lookup("#menuBar"), rb.getString(menuKey), rb.getString(itemKey));
    }

    @SuppressWarnings("unchecked")
    private TreeView<String> tree() {
        return (TreeView<String>) mainRoot.lookup("#settings_tree");
    }

    private Parent center() {
        // Styled before each use, so a pane that a tree selection has just shown can have its
        // fields looked up and used.
        mainRoot.applyCss();
        return (Parent) ((ScrollPane) mainRoot.lookup("#center_panel")).getContent();
    }

    /**
     * Finds a top-level tree item by its translated label, and fails the test rather than
     * returning null when none matches.
     */
    private TreeItem<String> group(String key) {
        for (TreeItem<String> ti : tree().getRoot().getChildren()) {
            if (rb.getString(key).equals(ti.getValue())) {
                return ti;
            }
        }
        throw new AssertionError("no tree item " + key);
    }

    private void select(String key) {
        tree().getSelectionModel().select(group(key));
    }

    private ConfigurationSection first(String type) {
        // Takes the first section of the type in iteration order. It throws NoSuchElementException
        // when there is none; for example, roam_sets exists only once the roaming pane has been
        // opened.
        return conf.getConfigurationSections(type).iterator().next();
    }
}
