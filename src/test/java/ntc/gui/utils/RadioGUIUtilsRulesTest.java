/*
 * Checks how the channel table and the channel settings pane turn list choices into stored values
 * and back, for the A73 and DR50 radios. open sets the descriptor, joins a new tree and centre
 * pane to the radio's panes manager through RadioGUI, and gives the manager a new configuration
 * from the descriptor. The tests then select tree items to show panes, commit edits on table
 * columns, and read both the section values and the shown texts. The manager applies some changes
 * on its own update thread, so several tests sleep or poll before they check.
 */
package ntc.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ntc.FxTestSupport;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.gui.PanesManager;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;
import ntc.radio.RadioGUI;
import ntc.radio.a73.A73UHFRadioDescriptor;
import ntc.radio.dr25.DR50P45RadioDescriptor;

/**
 * The rules the channel table and channel settings rest on: the configuration holds a list index
 * for the fixed lists, a cont_id for the tx contact and a list_id ("-1" for none) for the rx list.
 * Driven through the A73 and DR50 panes as the program joins them.
 */
public class RadioGUIUtilsRulesTest {

    /**
     * State of the current test; open replaces every one of these, and it does so on the FX
     * thread.
     */
    private ResourceBundle rb;
    private TreeView<String> tree;
    private ScrollPane center;
    private PanesManager pm;
    private Configuration conf;

    /**
     * Starts FX if needed and reloads the bundle before each test.
     */
    @BeforeEach
    void setUp() {
        rb = FxTestSupport.start();
    }

    /**
     * Descriptor, bundle, tree and centre pane are static program state, so they are all set
     * before the manager is loaded; newConfiguration fills the configuration before the manager is
     * handed it.
     */
    private void open(RadioDescriptor d) throws Exception {
        FxTestSupport.onFx(() -> {
            Radio.setDescriptor(d);
            tree = new TreeView<>();
            center = new ScrollPane();
            RadioGUI.setResourceBundle(rb);
            RadioGUI.setSettingsTree(tree);
            RadioGUI.setCenterPanel(center);
            pm = RadioGUI.loadPanesManager(d);
            conf = new ConfigurationLinkedHashSet();
            d.newConfiguration(conf);
            pm.setConfiguration(conf);
        });
    }

    /**
     * Finds a tree item by its localized label among the root's direct children only.
     */
    private TreeItem<String> treeItem(String key) {
        for (TreeItem<String> i : tree.getRoot().getChildren()) {
            if (rb.getString(key).equals(i.getValue())) {
                return i;
            }
        }
        throw new AssertionError("no tree item " + key);
    }

    @SuppressWarnings("unchecked")
    private TableView<Object> showChannelsTable() throws Exception {
        return FxTestSupport.onFx(() -> {
            tree.getSelectionModel().select(treeItem("key.channels_list"));
            return (TableView<Object>) center.getContent().lookup("#tblView");
        });
    }

    @SuppressWarnings("unchecked")
    private static TableColumn<Object, String> col(TableView<Object> t, String id) {
        for (TableColumn<Object, ?> c : t.getColumns()) {
            if (id.equals(c.getId())) {
                return (TableColumn<Object, String>) c;
            }
        }
        throw new AssertionError("no column " + id);
    }

    /** Commits a value in a cell the way a ComboBoxTableCell does. */
    private static void pick(TableView<Object> t, String colId, int row, String value) throws Exception {
        // Firing the edit-commit event on the column runs the column's commit handler, which
        // stores the value, without opening any editor.
        FxTestSupport.onFx(() -> {
            TableColumn<Object, String> c = col(t, colId);
            Event.fireEvent(c, new TableColumn.CellEditEvent<>(t, new TablePosition<>(t, row, c),
                    TableColumn.editCommitEvent(), value));
        });
    }

    /**
     * The text the column gives for that row, read from its cell value without rendering a cell.
     */
    private static String shown(TableView<Object> t, String colId, int row) throws Exception {
        return FxTestSupport.onFx(() -> col(t, colId).getCellObservableValue(row).getValue());
    }

    /**
     * The two radios use different Channel row classes; any row that is not an A73 channel is cast
     * as a DR50 channel.
     */
    private static ConfigurationSection section(TableView<Object> t, int row) {
        Object ch = t.getItems().get(row);
        if (ch instanceof ntc.radio.a73.gui.ChannelsTablePaneController.Channel) {
            return ((ntc.radio.a73.gui.ChannelsTablePaneController.Channel) ch).getConfigurationSection();
        }
        return ((ntc.radio.dr25.gui.ChannelsTablePaneController.Channel) ch).getConfigurationSection();
    }

    /**
     * Last item of the list; it throws on an empty list.
     */
    private static String last(List<String> l) {
        return l.get(l.size() - 1);
    }

    @Test
    void a73TableShowsDefaultsAndStoresTheIndexOfThePickedItem() throws Exception {
        open(new A73UHFRadioDescriptor());
        TableView<Object> t = showChannelsTable();
        ConfigurationSection sec = section(t, 0);

        // A new channel's defaults are indexes that every list can show.
        String[][] cols = {
            {"tbl_col_pow", "power"}, {"tbl_col_band", "band"}, {"tbl_col_tot", "tot"},
            {"tbl_col_sql", "sql"}, {"tbl_col_mode", "mode"}, {"tbl_col_pl_rx", "rx_pl_dpl"},
            {"tbl_col_pl_tx", "tx_pl_dpl"}, {"tbl_col_a_polit", "analog_polit"},
            {"tbl_col_d_polit", "digital_polit"}, {"tbl_col_ts", "ts"}};
        // Each default must map to a shown item: empty text would mean the stored index falls
        // outside that column's list.
        for (String[] c : cols) {
            assertNotEquals("", shown(t, c[0], 0), c[0] + " cannot show default " + sec.getValue(c[1]));
        }
        assertEquals(rb.getString("key.pow_high"), shown(t, "tbl_col_pow", 0));
        assertEquals(rb.getString("off"), shown(t, "tbl_col_pl_rx", 0));

        // The stored value is the position of the picked text in its list, so low power stores "0"
        // and narrow band stores "1".
        pick(t, "tbl_col_pow", 0, rb.getString("key.pow_low"));
        assertEquals("0", sec.getValue("power"));
        pick(t, "tbl_col_band", 0, rb.getString("key.band_narrow"));
        assertEquals("1", sec.getValue("band"));
        // Only analog and digital are offered: mode 2 would hide the channel.
        pick(t, "tbl_col_mode", 0, last(RadioGUIUtils.getModeList()));
        assertEquals("1", sec.getValue("mode"));
        assertEquals(rb.getString("key.ch_digital"), shown(t, "tbl_col_mode", 0));

        Object[][] lists = {
            {"tbl_col_tot", "tot", RadioGUIUtils.getTotList()},
            {"tbl_col_sql", "sql", RadioGUIUtils.getSqlList()},
            {"tbl_col_pl_tx", "tx_pl_dpl", RadioGUIUtils.getSubTonesList()},
            {"tbl_col_a_polit", "analog_polit", RadioGUIUtils.getAnalogPolitList()},
            {"tbl_col_d_polit", "digital_polit", RadioGUIUtils.getDigitalPolitList()},
            {"tbl_col_ts", "ts", RadioGUIUtils.getTsList()}};
        // For each list the last item is picked, so the stored value must be its size minus one;
        // for example, a list of 12 items must store "11" and show the same item back.
        for (Object[] l : lists) {
            @SuppressWarnings("unchecked")
            ObservableList<String> items = (ObservableList<String>) l[2];
            pick(t, (String) l[0], 0, last(items));
            assertEquals(Integer.toString(items.size() - 1), sec.getValue((String) l[1]), (String) l[0]);
            assertEquals(last(items), shown(t, (String) l[0], 0), (String) l[0]);
        }
    }

    @Test
    void a73ChannelSettingsStoreIndexesContactIdsAndRxListIds() throws Exception {
        open(new A73UHFRadioDescriptor());
        TreeItem<String> chans = treeItem("key.channels_list");
        // The first channel under the channels item; selecting it shows that channel's settings
        // pane.
        TreeItem<String> ch0 = chans.getChildren().get(0);
        // This section is taken as the first channel's, so the test relies on tree order and
        // section order matching.
        ConfigurationSection sec = conf.getConfigurationSections("chan_setts").iterator().next();

        // The pane's controls are looked up once and reused after the channel is selected again,
        // so the same pane is expected to come back.
        Node view = FxTestSupport.onFx(() -> {
            tree.getSelectionModel().select(ch0);
            return center.getContent();
        });
        @SuppressWarnings("unchecked")
        ComboBox<String> pow = (ComboBox<String>) view.lookup("#pow_selector");
        @SuppressWarnings("unchecked")
        ComboBox<String> tot = (ComboBox<String>) view.lookup("#tot_selector");
        @SuppressWarnings("unchecked")
        ComboBox<String> rxList = (ComboBox<String>) view.lookup("#digital_rx_list_selector");
        @SuppressWarnings("unchecked")
        ComboBox<String> contact = (ComboBox<String>) view.lookup("#digital_tx_contact_selector");

        FxTestSupport.onFx(() -> {
            assertEquals(rb.getString("key.pow_high"), pow.getValue());
            // Default tot shows the second item of the tot list, index 1.
            assertEquals(RadioGUIUtils.getTotList().get(1), tot.getValue());
            // rx_list "-1" is the "none" item, not whatever the previous channel showed.
            assertEquals(rb.getString("off"), rxList.getValue());
            // The defaults hold contacts with ids 1..5 and rx lists with ids 0..2, so a position
            // stored instead of an id shows up below.
            pow.setValue(rb.getString("key.pow_low"));
            tot.setValue(last(RadioGUIUtils.getTotList()));
            // The third rx item: with "none" at position 0, this is the list with id 1.
            rxList.setValue(rxList.getItems().get(2));
            // The contact labelled ID 3 sits at position 2 but must be stored as its cont_id 3.
            contact.setValue("ID 3");
        });
        // The manager also copies the pane into the section on its update thread; let it settle.
        Thread.sleep(300);
        // Leaving the pane saves it into the section.
        FxTestSupport.onFx(() -> tree.getSelectionModel().select(chans));
        // Power and tot are stored as positions, while rx list and contact are stored as ids.
        assertEquals("0", sec.getValue("power"));
        assertEquals(Integer.toString(RadioGUIUtils.getTotList().size() - 1), sec.getValue("tot"));
        assertEquals("1", sec.getValue("rx_list"));
        assertEquals("3", sec.getValue("tx_contact"));

        // Shown back as picked; then "none" stores "-1".
        FxTestSupport.onFx(() -> {
            tree.getSelectionModel().select(ch0);
            assertEquals(rb.getString("key.pow_low"), pow.getValue());
            assertEquals("ID 3", contact.getValue());
            assertEquals(rxList.getItems().get(2), rxList.getValue());
            rxList.setValue(rb.getString("off"));
        });
        // Waits again for the update thread before leaving the pane.
        Thread.sleep(300);
        FxTestSupport.onFx(() -> tree.getSelectionModel().select(chans));
        assertEquals("-1", sec.getValue("rx_list"));
    }

    @Test
    void a73TableMapsRxListsAndContactsByIdNotByPosition() throws Exception {
        open(new A73UHFRadioDescriptor());
        // Drop rx list 0 and contact 1 so that ids and positions differ.
        FxTestSupport.onFx(() -> {
            for (ConfigurationSection s : conf.getConfigurationSections("rx_list")) {
                if ("0".equals(s.getValue("list_id"))) conf.removeConfigurationSection(s);
            }
            for (ConfigurationSection s : conf.getConfigurationSections("cont_setts")) {
                if ("1".equals(s.getValue("cont_id"))) conf.removeConfigurationSection(s);
            }
            // Setting the configuration again makes the manager rebuild its lists from the
            // sections left.
            pm.setConfiguration(conf);
        });
        // Picking this label must store list_id 2; with list 0 gone, its position among the lists
        // no longer equals its id.
        String list3 = rb.getString("key.list") + " 3";
        TableView<Object> t = showChannelsTable();
        ConfigurationSection sec = section(t, 0);

        assertEquals(rb.getString("off"), shown(t, "tbl_col_rx_list", 0));
        pick(t, "tbl_col_rx_list", 0, list3);
        assertEquals("2", sec.getValue("rx_list"));
        assertEquals(list3, shown(t, "tbl_col_rx_list", 0));
        pick(t, "tbl_col_rx_list", 0, rb.getString("off"));
        assertEquals("-1", sec.getValue("rx_list"));
        // An id whose list was removed shows as empty text instead of falling onto another list.
        sec.setValue("rx_list", "0");
        assertEquals("", shown(t, "tbl_col_rx_list", 0));

        // With contact 1 gone, ID 4 sits at another position but must still store cont_id 4.
        pick(t, "tbl_col_tx_cont", 0, "ID 4");
        assertEquals("4", sec.getValue("tx_contact"));
        assertEquals("ID 4", shown(t, "tbl_col_tx_cont", 0));
        // Contact 1 no longer exists, so that id shows as empty text.
        sec.setValue("tx_contact", "1");
        assertEquals("", shown(t, "tbl_col_tx_cont", 0));
    }

    @Test
    void a73RemovingAChannelRebuildsTheListsFromTheWorkerThread() throws Exception {
        open(new A73UHFRadioDescriptor());
        TableView<Object> t = showChannelsTable();
        // Renames rx list 1 first, so the check below can tell that the rebuilt lists were read
        // from the configuration.
        for (ConfigurationSection s : conf.getConfigurationSections("rx_list")) {
            if ("1".equals(s.getValue("list_id"))) s.setValue("list_name", "Alpha");
        }
        TreeItem<String> chans = treeItem("key.channels_list");
        int before = chans.getChildren().size();
        // The row's context menu removes the channel; the manager then reloads everything on its
        // update thread, not on the FX thread.
        FxTestSupport.onFx(() -> {
            // A row built by the row factory and given the table and index 0 stands for the first
            // shown row; its first context-menu item removes that channel.
            TableRow<Object> row = t.getRowFactory().call(t);
            row.updateTableView(t);
            row.updateIndex(0);
            row.getContextMenu().getItems().get(0).fire();
        });
        // Polls up to 100 times at 50 ms for the tree to lose a child, waits 200 ms more, then
        // runs an empty FX task so anything queued earlier on the FX thread has run.
        for (int i = 0; i < 100 && chans.getChildren().size() == before; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        FxTestSupport.onFx(() -> { });

        assertEquals(before - 1, chans.getChildren().size());
        // The rebuilt name list holds the renamed list, and picking it on the new first row must
        // store its id 1.
        assertTrue(RadioGUIUtils.getRxListsNames().contains("Alpha"));
        ConfigurationSection sec = section(t, 0);
        pick(t, "tbl_col_rx_list", 0, "Alpha");
        assertEquals("1", sec.getValue("rx_list"));
        assertEquals("Alpha", shown(t, "tbl_col_rx_list", 0));
    }

    @Test
    void dr50TableStoresPowerBandAndToneIndexes() throws Exception {
        open(new DR50P45RadioDescriptor());
        TableView<Object> t = showChannelsTable();
        ConfigurationSection sec = section(t, 0);

        // DR50 channels start with high power and narrow band.
        assertEquals(rb.getString("key.pow_high"), shown(t, "tbl_col_pow", 0));
        assertEquals(rb.getString("key.band_narrow"), shown(t, "tbl_col_band", 0));
        // Band "0" is the wide band; DRProtocol sends "1" as the narrow-band command.
        pick(t, "tbl_col_band", 0, rb.getString("key.band_wide"));
        assertEquals("0", sec.getValue("band"));
        pick(t, "tbl_col_pow", 0, rb.getString("key.pow_low"));
        assertEquals("0", sec.getValue("power"));
        // The DR50 uses its own tone list; picking its last item stores that list's size minus one
        // as rx_pl_dpl.
        List<String> tones = RadioGUIUtils.getSubTonesListDR25();
        pick(t, "tbl_col_pl_rx", 0, last(tones));
        assertEquals(Integer.toString(tones.size() - 1), sec.getValue("rx_pl_dpl"));
        assertEquals(last(tones), shown(t, "tbl_col_pl_rx", 0));

        // Indexes outside a list show as empty text instead of failing the row.
        sec.setValue("mode", "7");
        // A value that is not a number is handled like an index out of range, as is mode 7 past
        // the end of the mode list.
        sec.setValue("rx_pl_dpl", "x");
        assertEquals("", shown(t, "tbl_col_mode", 0));
        assertEquals("", shown(t, "tbl_col_pl_rx", 0));
    }
}
