package ntc.radio.rk361;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import ntc.FxTestSupport;

/**
 * Small helpers for driving the RK361 windows headless.
 */
final class Ui {

    private Ui() {
    }

    /** Polls the condition on the FX thread until it holds or the time runs out. */
    static void waitFor(String what, long timeoutMs, Callable<Boolean> cond) throws Exception {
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
    static Parent window(String id) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(id) != null) {
                return w.getScene().getRoot();
            }
        }
        return null;
    }

    /** The showing alert boxes (FX thread). */
    static List<DialogPane> alerts() {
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

    /** Hides every window but the given one (FX thread). */
    static void closeAllBut(Stage keep) {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w != keep) {
                w.hide();
            }
        }
    }

    /** Picks the item with this text in the menu with that text. */
    static void menu(MenuBar bar, String menuText, String itemText) {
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
    static <S> void commit(TableView<S> t, String colId, int row, String value) {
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
    static void removeRow(TableView<?> t, Object item) {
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
