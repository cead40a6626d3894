package ntc.radio.a73;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import ntc.FxTestSupport;

/**
 * Small helpers for driving the A73 windows headless.
 */
final class A73Ui {

    private A73Ui() {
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

    /** The header texts of the showing alert boxes (FX thread). */
    static List<String> alerts() {
        List<String> ret = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null) {
                Node n = w.getScene().getRoot().lookup(".dialog-pane");
                if (n instanceof DialogPane) {
                    ret.add(((DialogPane) n).getHeaderText());
                }
            }
        }
        return ret;
    }

    /** Hides every window but the given one (FX thread). */
    static void closeAllBut(Window keep) {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w != keep) {
                w.hide();
            }
        }
    }

    /** The button with this text under the node (FX thread). */
    static Button button(Node root, String text) {
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Labeled) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button " + text);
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
