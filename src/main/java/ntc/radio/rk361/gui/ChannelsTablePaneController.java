/*
 * Shows a configuration's channel sections in an editable JavaFX table and writes every cell edit
 * straight back into the underlying section. setConfiguration wraps each qualifying section in a
 * Channel row inside the shared data list. initialize attaches that list to the table after giving
 * each column a value getter, a cell editor and a commit handler. Each commit updates the Channel,
 * which writes its section, then records the kind of change in last_action and notifies observers
 * with that section. A row context menu deletes a channel the same way, so observers read
 * getLastAction during the notification to tell an update from a delete.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.FrequencyParser;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;

/**
 * Extends java.util.Observable so the handlers can report changes. notifyObservers delivers only
 * after setChanged, which is why every handler calls setChanged first. Observable clears the
 * changed flag again after delivery.
 */
public class ChannelsTablePaneController extends Observable implements Initializable {
    
    //--------------------------------------------------------------------------
    // constants
    //--------------------------------------------------------------------------
    public static final int LAST_ACTION_NO_ACTION = 0;
    /**
     * Assigned just before notification when one field of a row was committed; the notification
     * argument is that row's section.
     */
    public static final int LAST_ACTION_CHAN_UPDATED = 1;
    /**
     * Assigned just before notification when a row was removed; the argument is the removed
     * section, already taken out of the configuration.
     */
    public static final int LAST_ACTION_CHAN_DELETED = 2;
    //--------------------------------------------------------------------------
    
    @FXML
    private TableView<Channel> tblView;
    
    /**
     * FXMLLoader injects these column fields by fx:id before initialize runs, and initialize
     * dereferences every one of them.
     */
    @FXML
    private TableColumn<Channel, String> tbl_col_name;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_frx;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_ftx;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_pl_rx;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_pl_tx;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_sql;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_pow;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_tot;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_mode;

    @FXML
    private TableColumn<Channel, String> tbl_col_band;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_a_polit;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_rx_cc;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_tx_cc;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_ts;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_d_polit;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_rx_list;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_tx_cont;
            
    /**
     * The one list that setConfiguration refills and that initialize hands to the table. Because
     * the instance never changes, either call may come first and the table still shows the loaded
     * rows.
     */
    private final ObservableList<Channel> data;
    /**
     * Null until setConfiguration is given a non-null value; the remove action calls
     * removeConfigurationSection on it.
     */
    private Configuration configuration = null;
    /**
     * Only the edit and remove handlers assign it, and nothing resets it to LAST_ACTION_NO_ACTION.
     * It therefore describes the change being delivered while observers are notified.
     */
    private int last_action = LAST_ACTION_NO_ACTION;
    
    /**
     * Observers call this inside their update callback, because each handler assigns last_action
     * immediately before notifyObservers.
     */
    public int getLastAction()
    {
        return last_action;
    }
    
    public void initialize(URL location, ResourceBundle rb) {
        
        RadioDescriptor desc = Radio.getDescriptor();
        int f_min = desc.getFreqLow();
        int f_max = desc.getFreqHigh();
        RadioDescriptor.FrequencyChecker f_checker = desc.getFrequencyChecker();

        // Each column gets three parts: a value factory that returns the Channel's StringProperty
        // for the cell to follow, a cell factory that chooses text or combo editing, and a commit
        // handler that writes the new value back.
        tbl_col_name.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getName();
            }
        });
        tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_name.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        // Every commit handler finds the edited Channel by the edit position's row
                        // index in the table's item list. It then sets the field, records
                        // LAST_ACTION_CHAN_UPDATED and notifies with that channel's section.
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setName(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
                }
        );
        
        tbl_col_frx.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getFrx();
            }
        });
        tbl_col_frx.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_frx.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        // Any IllegalArgumentException from parsing or checking leaves f as the
                        // stored frequency, so an invalid entry is rejected and the cell shows the
                        // old value again.
                        String f = ch.getFrx().get();
                        try {
                            // toHz is bounded by the descriptor's limits, and the value returned
                            // by check replaces hz, so the checker can alter the frequency. The
                            // (int) cast drops any fraction: a checked 145500000.7 is formatted
                            // from 145500000.
                            double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
                            hz = f_checker.check(hz);
                            f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
                        } catch (IllegalArgumentException e) {
                        }

                        // Setting "0" first makes the second set a real change. A StringProperty
                        // notifies listeners only when its value differs, and f equals the current
                        // value whenever the input was rejected or parses to the same frequency.
                        // The cell therefore redisplays the stored value instead of the typed
                        // text. The section briefly holds "0", with no notification in between.
                        ch.setFrx("0");
                        ch.setFrx(f);

                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
                }
        );
        tbl_col_ftx.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getFtx();
            }
        });
        tbl_col_ftx.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_ftx.setOnEditCommit(                
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        // The transmit frequency uses the same parse, check and reject steps as
                        // the receive column, with the same limits and checker.
                        String f = ch.getFtx().get();
                        try {
                            double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
                            hz = f_checker.check(hz);
                            f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
                        } catch (IllegalArgumentException e) {
                        }

                        // Same forced change as for the receive frequency, so a rejected transmit
                        // entry visibly reverts to the stored value.
                        ch.setFtx("0");
                        ch.setFtx(f);
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
                }
        );
        // Both PL/DPL columns share the sub-tone choices. forTableColumn receives this list object
        // when it is called, so assigning the CC list to d_list later does not change these two
        // columns.
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesList();
        tbl_col_pl_rx.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                // getRxPlDpl refills its property from the section's stored index on every call,
                // so the cell shows whatever the section holds each time the value factory runs.
                return p.getValue().getRxPlDpl();
            }
        });
        tbl_col_pl_rx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_pl_rx.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        // The combo supplies display text; setRxPlDpl maps it back to an index
                        // before storing it.
                        ch.setRxPlDpl(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        tbl_col_pl_tx.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getTxPlDpl();
            }
        });
        tbl_col_pl_tx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_pl_tx.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setTxPlDpl(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        tbl_col_sql.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getSql();
            }
        });
        // The choices come from RadioGUIUtils, the same helper whose sqlIdx2Value and sqlValue2Idx
        // convert between these strings and the stored index.
        tbl_col_sql.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getSqlList()));
        tbl_col_sql.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setSql(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        tbl_col_pow.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getPower();
            }
        });
        // Power, tot, mode, band, both polit columns and ts follow the same pattern: the helper
        // supplies the list, and the getter and setter map between list text and stored index.
        tbl_col_pow.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getPowList()));
        tbl_col_pow.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setPower(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        
        tbl_col_tot.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getTot();
            }
        });
        tbl_col_tot.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getTotList()));
        tbl_col_tot.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setTot(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        
        tbl_col_mode.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getMode();
            }
        });
        // Editing mode can change the value that setConfiguration tests, but the row stays in the
        // table until the configuration is loaded again.
        tbl_col_mode.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getModeList()));
        tbl_col_mode.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setMode(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        tbl_col_band.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getBand();
            }
        });
        tbl_col_band.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getBandsList()));
        tbl_col_band.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setBand(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        
        tbl_col_a_polit.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getAnalogPolit();
            }
        });
        tbl_col_a_polit.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getAnalogPolitList()));
        tbl_col_a_polit.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setAnalogPolit(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        // From here on d_list holds the CC choices, used by both CC columns.
        d_list = RadioGUIUtils.getCCList();
        tbl_col_rx_cc.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                // Unlike the index-mapped fields, rx_cc is read from the section once in the
                // Channel constructor, and its setter stores the chosen text unchanged.
                return p.getValue().getRxCC();
            }
        });
        tbl_col_rx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_rx_cc.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setRxCC(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        tbl_col_tx_cc.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getTxCC();
            }
        });
        // The transmit CC column shares the same list instance as the receive CC column.
        tbl_col_tx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_tx_cc.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setTxCC(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        
        tbl_col_d_polit.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getDigitalPolit();
            }
        });
        tbl_col_d_polit.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getDigitalPolitList()));
        tbl_col_d_polit.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setDigitalPolit(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        
        tbl_col_ts.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                return p.getValue().getTS();
            }
        });
        // The ts choices and mapping come from RadioGUIUtils.getTsList and
        // tsIdx2Value/tsValue2Idx.
        tbl_col_ts.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getTsList()));
        tbl_col_ts.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setTS(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        
        tbl_col_tx_cont.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                // getTxContact builds a new property on each call from the stored contact id. The
                // cell therefore follows no lasting property and re-reads the section whenever the
                // value factory runs.
                return p.getValue().getTxContact();
            }
        });        
        // The combo offers contact names; setTxContact converts the chosen name back to an id for
        // the section.
        tbl_col_tx_cont.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getContactNameList()));                
        tbl_col_tx_cont.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setTxContact(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        
        tbl_col_rx_list.setCellValueFactory(new Callback<CellDataFeatures<Channel, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(CellDataFeatures<Channel, String> p) {                
                // Like the tx contact, the rx list is rebuilt from its stored id on each call
                // rather than kept in a field.
                return p.getValue().getRxList();
            }
        });
        // The choices are rx list names; setRxList stores the matching id.
        tbl_col_rx_list.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getRxListsNames()));
        tbl_col_rx_list.setOnEditCommit(
                new EventHandler<CellEditEvent<Channel, String>>() {
                    @Override public void handle(CellEditEvent<Channel, String> evt) {
                        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
                        ch.setRxList(evt.getNewValue());
                        last_action = LAST_ACTION_CHAN_UPDATED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
        });
        
        /*
         * Here will be created 'Remove Channel' functionality.
         */
        tblView.setRowFactory(new Callback<TableView<Channel>, TableRow<Channel>>() {
            @Override
            public TableRow<Channel> call(TableView<Channel> tableView) {

                // A new row, menu and item are made for each row the table builds. Rows are reused
                // for different channels, so the handler reads row.getItem() when clicked instead
                // of capturing a Channel here.
                final TableRow<Channel> row = new TableRow<>();
                final ContextMenu contextMenu = new ContextMenu();
                // The label is looked up in the bundle given to initialize.
                // ResourceBundle.getString throws MissingResourceException if the key is absent,
                // which would happen while the row is being built.
                final MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_channel"));
                
                removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // The binding below gives empty rows no menu, so this action runs only on
                        // a row that holds a Channel.
                        Channel ch = row.getItem();
                        // The section is removed from the configuration and then the row from the
                        // table. The Channel still holds the section, so observers receive it even
                        // though the configuration no longer contains it.
                        configuration.removeConfigurationSection(ch.getConfigurationSection());
                        tblView.getItems().remove(ch);
                        last_action = LAST_ACTION_CHAN_DELETED;
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
                });

                // The single remove item is added once per row; the binding decides whether the
                // row shows the menu at all.
                contextMenu.getItems().add(removeMenuItem);
                // Set context menu on row, but use a binding to make it only show for non-empty rows:
                row.contextMenuProperty().bind(
                        Bindings.when(row.emptyProperty())
                                .then((ContextMenu)null)
                                .otherwise(contextMenu)
                );

                return row;
            }
        });
        
        // Binds the shared list, so rows that setConfiguration adds before or after this point
        // both appear.
        tblView.setItems(data);
    }
    
    /**
     * The list is created here rather than in initialize, so setConfiguration and the table use
     * the same instance whichever runs first.
     */
    public ChannelsTablePaneController()
    {
        super();
        data = FXCollections.observableArrayList();
    }
    
    /**
     * Replaces the rows with one Channel per section returned for chan_setts, skipping any section
     * whose mode reads as 2. Rows follow the iteration order of the returned Set. A null argument
     * sets configuration to null and returns before data.clear(), so rows from an earlier
     * configuration stay in the table.
     */
    public void setConfiguration(Configuration c)
    {
        configuration = c;
        if (null == c) {
            return;
        }

        Set<ConfigurationSection> channs = configuration.getConfigurationSections("chan_setts");
        data.clear();
        for (ConfigurationSection cs : channs) {
            // Sections with mode 2 get no row, but they are left in the configuration.
            if (cs.getValueInt("mode", 0) == 2) {
                continue;
            }
            data.add(new Channel(cs));
        }        
    }
        
    /**
     * Row model wrapping one ConfigurationSection; every setter writes straight into it. Name,
     * both frequencies and both CC values are read from the section once, at construction. The
     * index-mapped fields start empty and are refilled by their getters on each call. The tx
     * contact and rx list have no field and are rebuilt on each call.
     */
    public static class Channel {        
        private final StringProperty id;
        private final StringProperty name;
        private final StringProperty frx;
        private final StringProperty ftx;
        private final StringProperty sql;
        private final StringProperty power;
        private final StringProperty mode;
        private final StringProperty rx_pl_dpl;
        private final StringProperty tx_pl_dpl;
        private final StringProperty band;
        private final StringProperty rx_cc;
        private final StringProperty tx_cc;
        private final StringProperty tot;
        private final StringProperty analog_polit;
        private final StringProperty digital_polit;
        private final StringProperty ts;
        /**
         * Setters change this section in place; it is also the object handed to observers and to
         * removeConfigurationSection.
         */
        private final ConfigurationSection sec;
        
        public Channel(ConfigurationSection sec)
        {
            this.sec = sec;
            // The id is read once and has no column or setter here; getID is its only accessor.
            id = new SimpleStringProperty(sec.getValue("chan_id"));
            name =   new SimpleStringProperty(sec.getValue("chan_name"));
            frx =  new SimpleStringProperty(sec.getValue("rx_freq"));
            ftx =  new SimpleStringProperty(sec.getValue("tx_freq"));
            // These properties start empty; each getter below sets its property from the section's
            // stored index before returning it.
            sql =  new SimpleStringProperty();
            power =  new SimpleStringProperty();
            mode =  new SimpleStringProperty();
            rx_pl_dpl =  new SimpleStringProperty();
            tx_pl_dpl =  new SimpleStringProperty();
            band =  new SimpleStringProperty();
            rx_cc =  new SimpleStringProperty(sec.getValue("rx_cc"));
            tx_cc =  new SimpleStringProperty(sec.getValue("tx_cc"));
            tot =  new SimpleStringProperty();
            analog_polit =  new SimpleStringProperty();
            digital_polit =  new SimpleStringProperty();
            ts =  new SimpleStringProperty();
        }
        
        public StringProperty getName()
        {
            return name;
        }
        
        public StringProperty getID()
        {
            return id;
        }        

        public ConfigurationSection getConfigurationSection()
        {
            return sec;
        }

        /**
         * Each plain setter updates the property first, so a cell bound to it refreshes, then
         * stores the same text under its key in the section.
         */
        public void setName(String n)
        {    
            name.setValue(n);
            sec.setValue("chan_name", n);
        }
        
        public void setFrx(String f)
        {
            frx.setValue(f);
            sec.setValue("rx_freq", f);
        }        

        public void setFtx(String f)
        {
            ftx.setValue(f);
            sec.setValue("tx_freq", f);
        }        

        public StringProperty getFrx()
        {
            return frx;
        }
        
        public StringProperty getFtx()
        {
            return ftx;
        }

        /**
         * Re-reads the stored index on every call and overwrites the property, so a change made to
         * the section appears the next time the value factory runs. The property keeps the same
         * instance, so cells already following it keep doing so.
         */
        public StringProperty getSql()
        {
            sql.set(RadioGUIUtils.sqlIdx2Value(sec.getValue("sql")));
            return sql;
        }
        
        /**
         * The property keeps the display string, while the section receives the index that
         * sqlValue2Idx maps it to; getSql maps that index back.
         */
        public void setSql(String v)
        {
            sql.set(v);
            sec.setValue("sql", RadioGUIUtils.sqlValue2Idx(v));
        }

        public StringProperty getPower()
        {
            // Power uses the same read-and-refresh pattern through powIdx2Value.
            power.set(RadioGUIUtils.powIdx2Value(sec.getValue("power")));
            return power;
        }
        
        public void setPower(String v)
        {
            // Stores the display text in the property and the powValue2Idx result in the section.
            power.set(v);
            sec.setValue("power", RadioGUIUtils.powValue2Idx(v));
        }

        public StringProperty getMode()
        {
            mode.set(RadioGUIUtils.modeIdx2Value(sec.getValue("mode")));
            return mode;
        }
        
        public void setMode(String v)
        {
            // The section holds the index from modeValue2Idx, which setConfiguration compares
            // against 2 on the next load.
            mode.set(v);
            sec.setValue("mode", RadioGUIUtils.modeValue2Idx(v));
        }

        
        /**
         * The receive and transmit PL/DPL getters share one mapping, subTonesIdx2Value, which
         * matches the shared combo list.
         */
        public StringProperty getRxPlDpl()
        {
            rx_pl_dpl.set(RadioGUIUtils.subTonesIdx2Value(sec.getValue("rx_pl_dpl")));
            return rx_pl_dpl;
        }
        
        public void setRxPlDpl(String v)
        {
            rx_pl_dpl.setValue(v);
            // Stores the subTonesValue2Idx result for the chosen display text.
            sec.setValue("rx_pl_dpl", RadioGUIUtils.subTonesValue2Idx(v));
        }
    
        public StringProperty getTxPlDpl()
        {
            tx_pl_dpl.set(RadioGUIUtils.subTonesIdx2Value(sec.getValue("tx_pl_dpl")));
            return tx_pl_dpl;
        }
        
        public void setTxPlDpl(String v)
        {
            tx_pl_dpl.setValue(v);
            sec.setValue("tx_pl_dpl", RadioGUIUtils.subTonesValue2Idx(v));
        }
        
        public StringProperty getBand()
        {
            // Band uses the same pattern, with bandsIdx2Value and bandsValue2Idx as the mapping
            // pair.
            band.set(RadioGUIUtils.bandsIdx2Value(sec.getValue("band")));
            return band;
        }
        
        public void setBand(String v)
        {
            band.set(v);
            sec.setValue("band", RadioGUIUtils.bandsValue2Idx(v));
        }
        
        /**
         * Returns the property read at construction. Changes made to the section's rx_cc by
         * anything other than setRxCC are not reflected here.
         */
        public StringProperty getRxCC()
        {
            return rx_cc;
        }
        
        public void setRxCC(String v)
        {
            rx_cc.setValue(v);
            sec.setValue("rx_cc", v);
        }
        
        /**
         * Same as getRxCC: read once at construction, so only setTxCC keeps the property and the
         * section in step.
         */
        public StringProperty getTxCC()
        {
            return tx_cc;
        }
        
        public void setTxCC(String v)
        {
            tx_cc.setValue(v);
            sec.setValue("tx_cc", v);
        }
        
        public StringProperty getTot()
        {
            // tot is mapped with totIdx2Value on every read, like the other index-mapped fields.
            tot.set(RadioGUIUtils.totIdx2Value(sec.getValue("tot")));
            return tot;
        }
        
        public void setTot(String v)
        {
            this.tot.set(v);
            sec.setValue("tot", RadioGUIUtils.totValue2Idx(v));
        }
        
        public StringProperty getAnalogPolit()
        {
            // Both polit getters refill their property from the stored index, analog and digital
            // using separate mappings.
            analog_polit.set(RadioGUIUtils.analogPolitIdx2Value(sec.getValue("analog_polit")));
            return analog_polit;
        }
        
        public void setAnalogPolit(String v)
        {
            this.analog_polit.set(v);
            sec.setValue("analog_polit", RadioGUIUtils.analogPolitValue2Idx(v));
        }
        
        public StringProperty getDigitalPolit()
        {
            digital_polit.set(RadioGUIUtils.digitalPolitIdx2Value(sec.getValue("digital_polit")));
            return digital_polit;
        }
        
        public void setDigitalPolit(String v)
        {
            this.digital_polit.set(v);
            sec.setValue("digital_polit", RadioGUIUtils.digitalPolitValue2Idx(v));
        }
        
        public StringProperty getTS()
        {
            // ts is likewise read back through tsIdx2Value on each call.
            ts.set(RadioGUIUtils.tsIdx2Value(sec.getValue("ts")));
            return ts;
        }
        
        public void setTS(String v)
        {
            this.ts.set(v);
            sec.setValue("ts", RadioGUIUtils.tsValue2Idx(v));
        }
        
        /**
         * Builds a new property on each call from the id-to-name mapping. Nothing keeps it, so
         * setTxContact has no property to update and writes only the id.
         */
        public StringProperty getTxContact()
        {
            String id = sec.getValue("tx_contact");
            return new SimpleStringProperty(RadioGUIUtils.contactID2Name(id));
        }
        
        public void setTxContact(String name)
        {   
            // The shown name follows the section the next time getTxContact runs.
            sec.setValue("tx_contact", RadioGUIUtils.contactName2ID(name));
        }
        
        public StringProperty getRxList()
        {
            // Same per-call rebuild as the tx contact, mapping the stored rx_list id to its name.
            String id = sec.getValue("rx_list");
            return new SimpleStringProperty(RadioGUIUtils.rxListID2Name(id));
        }
        
        public void setRxList(String name)
        {
            // Writes only the id from rxListName2ID; there is no property field to update.
            sec.setValue("rx_list", RadioGUIUtils.rxListName2ID(name));
        }
    }
}
