/*
 * Opens the main window on the JavaFX thread the way the program does and checks what it shows and
 * does. The steps are: set the descriptor on Radio, load MainPane.fxml, fill a fresh configuration
 * with NewMenuHandler, then add the flat stylesheet and the icon. The checks cover the settings
 * tree, the radio info pane and the actions menu for two radio families, New, save and reopen,
 * tree context menus, help text on hover and focus, and the about, read and write windows.
 * Radio.setDescriptor is static state shared by the program, so each test sets it before building
 * a window. Every stage is closed after each test.
 */
package ntc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import ntc.configurations.CS_Scanlist;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.MainPaneController;
import ntc.gui.PaneLoader;
import ntc.gui.mainmenu.NewMenuHandler;
import ntc.gui.mainmenu.SaveMenuHandler;
import ntc.radio.HelpDisplay;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;
import ntc.radio.a73.A73UHFRadioDescriptor;
import ntc.radio.dr25.DR50P45RadioDescriptor;

/**
 * The main window built the way Main.start builds it, after the chooser has set the descriptor.
 */
class MainWindowTest {

    /**
     * Russian language bundle from FxTestSupport.start, which also hands it to Main and
     * RadioGUIUtils; menu, button and tree texts below are compared against it.
     */
    private static ResourceBundle rb;

    /**
     * Starts the FX platform before any test; start guards the startup, so a later call only
     * reloads the bundle.
     */
    @BeforeAll
    static void startFx() {
        rb = FxTestSupport.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxTestSupport.onFx(() -> {
            // A copy of the window list is walked because closing a stage removes it from
            // Window.getWindows during the loop.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof Stage) {
                    ((Stage) w).close();
                }
            }
        });
    }

    /**
     * Builds and shows the main window on the FX thread and returns its loader, so tests can reach
     * the controller and look nodes up by fx:id; the descriptor is set first so that everything
     * built here is for that radio.
     */
    private PaneLoader<MainPaneController> openMainWindow(RadioDescriptor d) throws Exception {
        Radio.setDescriptor(d);
        return FxTestSupport.onFx(() -> {
            PaneLoader<MainPaneController> plMain = new PaneLoader<>("/ntc/gui/MainPane.fxml", rb);
            Configuration c = new ConfigurationLinkedHashSet();
            Stage stage = new Stage();
            // Running the New handler with a null event gives the configuration its starting
            // sections before the controller is handed it.
            new NewMenuHandler(c, rb).handle(null, stage);
            plMain.getController().setConfiguration(c);
            plMain.getController().setStage(stage);
            Scene scene = new Scene((Parent) plMain.getView());
            scene.getStylesheets().add(Main.class.getResource("/resources/application_flat.css").toExternalForm());
            stage.setScene(scene);
            Image icon = new Image(Main.class.getResourceAsStream("/resources/argut_logo.png"));
            // A broken image is reported through isError rather than by an exception, so it is
            // checked here.
            assertFalse(icon.isError());
            stage.getIcons().add(icon);
            stage.show();
            return plMain;
        });
    }

    /**
     * Looks a node up by fx:id anywhere under the main view; the result is null when no node has
     * that id.
     */
    private static Node part(PaneLoader<MainPaneController> pl, String id) {
        return pl.getView().lookup("#" + id);
    }

    /**
     * One descriptor from each family offered by the chooser; the parameterized test runs once per
     * descriptor.
     */
    static Stream<RadioDescriptor> chooserFamilies() {
        return Stream.of(new DR50P45RadioDescriptor(), new A73UHFRadioDescriptor());
    }

    @ParameterizedTest
    @MethodSource("chooserFamilies")
    void mainWindowShowsTreeRadioInfoAndActions(RadioDescriptor d) throws Exception {
        PaneLoader<MainPaneController> pl = openMainWindow(d);
        FxTestSupport.onFx(() -> {
            TreeView<?> tree = (TreeView<?>) part(pl, "settings_tree");
            assertNotNull(tree.getRoot());
            assertFalse(tree.getRoot().getChildren().isEmpty());
            Node info = ((ScrollPane) part(pl, "center_panel")).getContent();
            assertNotNull(info.lookup("#model_name"), "Radio info is the first pane shown");
            MenuBar bar = (MenuBar) part(pl, "menuBar");
            // The actions menu is found by its localized title, so this depends on the bundle's
            // key.menu_actions text; orElseThrow fails the test when no menu matches.
            Menu actions = bar.getMenus().stream()
                    .filter(m -> rb.getString("key.menu_actions").equals(m.getText()))
                    .findFirst().orElseThrow();
            assertTrue(actions.getItems().size() >= 2);
        });
    }

    @Test
    void newFileRestoresTheModelDefaults() throws Exception {
        PaneLoader<MainPaneController> pl = openMainWindow(new A73UHFRadioDescriptor());
        FxTestSupport.onFx(() -> {
            Configuration c = pl.getController().getConfiguration();
            // Section count of a fresh configuration; removing one channel section and then
            // calling newFile must bring the count back to this number.
            int fresh = c.getConfigurationSections().size();
            // Takes the first chan_setts section and throws if the new configuration holds none.
            c.removeConfigurationSection(c.getConfigurationSections("chan_setts").iterator().next());
            pl.getController().newFile(null);
            assertEquals(fresh, pl.getController().getConfiguration().getConfigurationSections().size());
        });
    }

    @Test
    void saveAndOpenBringBackTheConfigurationWithScanLists(@TempDir Path dir) throws Exception {
        PaneLoader<MainPaneController> pl = openMainWindow(new A73UHFRadioDescriptor());
        String file = dir.resolve("radio.conf").toString();
        FxTestSupport.onFx(() -> {
            Configuration c = pl.getController().getConfiguration();
            ConfigurationSection scan = c.getConfigurationSections(CS_Scanlist.TYPE_SCANLIST).iterator().next();
            // A Cyrillic name makes the save and reopen round trip also check that non-ASCII text
            // survives the file.
            scan.setValue(CS_Scanlist.SCANLIST_NAME, "Скан 7");
            // Snapshot taken before saving, compared with what is read back from disk.
            List<String> saved = snapshot(c);

            // handle reports whether the write succeeded; the second call targets a directory that
            // does not exist and must report false.
            assertTrue(new SaveMenuHandler(c, file).handle(null, null));
            assertFalse(new SaveMenuHandler(c, dir.resolve("no-dir").resolve("radio.conf").toString())
                    .handle(null, null), "a failed write is no success");
            scan.setValue(CS_Scanlist.SCANLIST_NAME, "changed");

            // What Open does with the chosen file.
            c.clear();
            ConfigurationUtils.readFromDisk(c, file);
            // Handing the reloaded configuration back to the controller rebuilds the settings tree
            // that the next check reads.
            pl.getController().setConfiguration(c);

            assertEquals(saved, snapshot(c));
            TreeView<String> tree = (TreeView<String>) part(pl, "settings_tree");
            assertTrue(treeTexts(tree.getRoot()).contains("Скан 7"), "the scan list is back in the tree");
            return null;
        });
    }

    @Test
    void aRowThatBecomesEmptyLosesTheContextMenu() throws Exception {
        PaneLoader<MainPaneController> pl = openMainWindow(new A73UHFRadioDescriptor());
        FxTestSupport.onFx(() -> {
            TreeView<?> tree = (TreeView<?>) part(pl, "settings_tree");
            // Before collapsing, at least one shown tree cell must carry a context menu, otherwise
            // the later check would prove nothing.
            assertTrue(tree.lookupAll(".tree-cell").stream()
                    .anyMatch(n -> ((TreeCell<?>) n).getContextMenu() != null));
            // Collapsing the root and forcing layout leaves cells without items; each such empty
            // cell must have dropped its menu.
            tree.getRoot().setExpanded(false);
            tree.layout();
            for (Node n : tree.lookupAll(".tree-cell")) {
                TreeCell<?> cell = (TreeCell<?>) n;
                if (cell.isEmpty()) {
                    assertNull(cell.getContextMenu());
                }
            }
        });
    }

    /**
     * Turns each section into its simple class name followed by its values in key order, so a map
     * holding b=2 and a=1 prints as {a=1, b=2}; configurations then compare equal whatever the
     * map's own iteration order, while the section order must still match.
     */
    private static List<String> snapshot(Configuration c) {
        return c.getConfigurationSections().stream()
                .map(s -> s.getClass().getSimpleName() + new java.util.TreeMap<>(s.getMap()))
                .collect(Collectors.toList());
    }

    /**
     * Depth-first list of every item's label, root first, so a name can be found at any depth of
     * the tree.
     */
    private static List<String> treeTexts(TreeItem<String> item) {
        List<String> out = new ArrayList<>();
        out.add(item.getValue());
        for (TreeItem<String> child : item.getChildren()) {
            out.addAll(treeTexts(child));
        }
        return out;
    }

    @Test
    void focusOrHoverShowsTheFieldsHelp() throws Exception {
        PaneLoader<MainPaneController> pl = openMainWindow(new A73UHFRadioDescriptor());
        // Expected texts come straight from the Russian help bundle loaded the same way as the
        // other bundles.
        ResourceBundle help = ResourceBundle.getBundle("bundles.help_ru", new ntc.gui.utils.UTF8Control());
        FxTestSupport.onFx(() -> {
            TextArea area = (TextArea) part(pl, "helpTextArea");
            TextField name = new TextField();
            TextField freq = new TextField();
            ((ScrollPane) part(pl, "center_panel")).setContent(new VBox(name, freq));
            HelpDisplay.addHelp(name, HelpDisplay.CH_NAME);
            HelpDisplay.addHelp(freq, HelpDisplay.FRX);

            // A synthetic mouse-entered event stands for hovering; its coordinates and button
            // flags play no part here.
            Event.fireEvent(name, new MouseEvent(MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, null, 0,
                    false, false, false, false, false, false, false, false, false, false, null));
            assertEquals(help.getString(HelpDisplay.CH_NAME), area.getText());

            // Moving focus to the frequency field replaces the hovered field's text with the
            // frequency help.
            freq.requestFocus();
            assertEquals(help.getString(HelpDisplay.FRX), area.getText());
        });
    }

    @Test
    void aboutReadAndWriteOpenTheirWindows() throws Exception {
        PaneLoader<MainPaneController> pl = openMainWindow(new DR50P45RadioDescriptor());
        FxTestSupport.onFx(() -> {
            MainPaneController mpc = pl.getController();
            // Each action opens a window, and lastWindowRoot relies on that window being last in
            // Window.getWindows, so each check runs right after the action that opened it.
            mpc.aboutProgram(null);
            assertTrue(lastWindowRoot().lookup("#hyperlink") instanceof Hyperlink);
            mpc.readAction(null);
            assertProgressDialog(lastWindowRoot());
            mpc.writeAction(null);
            assertProgressDialog(lastWindowRoot());
        });
    }

    /**
     * Root of the last window in Window.getWindows; this fails if no window exists or the last one
     * has no scene.
     */
    private static Parent lastWindowRoot() {
        List<Window> ws = Window.getWindows();
        return ws.get(ws.size() - 1).getScene().getRoot();
    }

    /**
     * Read and write both open the progress dialog: a ProgressBar with fx:id pBar and a button
     * with fx:id button labelled with the bundle's start text.
     */
    private static void assertProgressDialog(Parent root) {
        assertTrue(root.lookup("#pBar") instanceof ProgressBar);
        assertEquals(rb.getString("start"), ((Button) root.lookup("#button")).getText());
    }
}
