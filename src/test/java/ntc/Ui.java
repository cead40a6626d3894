package ntc;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import ntc.configurations.Configuration;
import ntc.gui.PanesManager;
import ntc.radio.Radio;
import ntc.radio.RadioGUI;

/**
 * Small helpers for driving the program's windows headless.
 */
public final class Ui {

    private Ui() {
    }

    /**
     * The settings tree and centre pane joined to the chosen radio's panes manager through RadioGUI,
     * shown in a window of their own with the configuration (FX thread).
     */
    public static final class PanesWindow {
        public final TreeView<String> tree = new TreeView<>();
        public final ScrollPane center = new ScrollPane();
        public final PanesManager manager;
        public final Stage stage;

        public PanesWindow(ResourceBundle rb, Configuration conf, double width) {
            RadioGUI.setCenterPanel(center);
            RadioGUI.setResourceBundle(rb);
            RadioGUI.setSettingsTree(tree);
            manager = RadioGUI.loadPanesManager(Radio.getDescriptor());
            stage = new Stage();
            stage.setScene(new Scene(new HBox(tree, center), width, 700));
            stage.show();
            manager.setStage(stage);
            manager.setConfiguration(conf);
        }
    }

    /** Polls the condition on the FX thread until it holds or the time runs out. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (FxTestSupport.onFx(cond)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The root of the showing window that holds a node with this fx:id (FX thread). */
    public static Parent window(String id) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(id) != null) {
                return w.getScene().getRoot();
            }
        }
        return null;
    }

    /** The showing alert boxes (FX thread). */
    public static List<DialogPane> alerts() {
        List<DialogPane> ret = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null) {
                Node n = w.getScene().getRoot().lookup(".dialog-pane");
                if (n instanceof DialogPane) {
                    ret.add((DialogPane) n);
                }
            }
        }
        return ret;
    }

    /** The headers of the alerts shown, which are then closed. */
    public static List<String> closeAlerts() throws Exception {
        return FxTestSupport.onFx(() -> {
            List<String> ret = new ArrayList<>();
            for (DialogPane d : alerts()) {
                ret.add(d.getHeaderText());
                d.getScene().getWindow().hide();
            }
            return ret;
        });
    }

    /** Hides every window but the given one (FX thread). */
    public static void closeAllBut(Window keep) {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w != keep) {
                w.hide();
            }
        }
    }

    /**
     * Asks every window to close, which lets windows such as the updater stop their timers as
     * closing them by hand does, then hides it (FX thread).
     */
    public static void requestCloseAll() {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
            w.hide();
        }
    }

    /** The button with this text under the node (FX thread). */
    public static Button button(Node root, String text) {
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Labeled) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Picks the item with this text in the menu with that text. */
    public static void menu(MenuBar bar, String menuText, String itemText) {
        for (Menu m : bar.getMenus()) {
            if (menuText.equals(m.getText())) {
                for (MenuItem mi : m.getItems()) {
                    if (itemText.equals(mi.getText())) {
                        mi.fire();
                        return;
                    }
                }
            }
        }
        fail("no menu item " + itemText);
    }

    /** Commits a cell edit the way the table's editing cell does. */
    @SuppressWarnings("unchecked")
    public static <S> void commit(TableView<S> t, String colId, int row, String value) {
        TableColumn<S, String> col = null;
        for (TableColumn<S, ?> c : t.getColumns()) {
            if (colId.equals(c.getId())) {
                col = (TableColumn<S, String>) c;
            }
        }
        assertNotNull(col, colId);
        TablePosition<S, String> pos = new TablePosition<>(t, row, col);
        Event.fireEvent(col, new TableColumn.CellEditEvent<>(t, pos, TableColumn.editCommitEvent(), value));
    }

    /** Picks the first item of the row's context menu (remove). */
    public static void removeRow(TableView<?> t, Object item) {
        t.getScene().getRoot().applyCss();
        t.getScene().getRoot().layout();
        for (Node n : t.lookupAll(".table-row-cell")) {
            TableRow<?> row = (TableRow<?>) n;
            if (row.getItem() == item) {
                row.getContextMenu().getItems().get(0).fire();
                return;
            }
        }
        fail("row not shown");
    }
}
