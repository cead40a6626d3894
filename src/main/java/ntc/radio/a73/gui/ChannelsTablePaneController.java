/*
 * Shows the channel sections of a radio configuration as rows of an editable JavaFX table and
 * writes each edit back into those sections. setConfiguration fills one observable row list with a
 * Channel wrapper per section. initialize, run by the FXML loader, binds each column to a Channel
 * property, gives it a text or combo-box editor and binds the table to that same list. Each
 * Channel keeps display strings in properties while its ConfigurationSection holds the stored
 * form, and most combo-box setters convert the chosen text through RadioGUIUtils before storing
 * it. After each commit or row removal the controller records the kind of action in last_action
 * and notifies its java.util.Observable observers with the affected section.
 */
package ntc.radio.a73.gui;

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
 * Observers added through addObserver receive the ConfigurationSection of the channel concerned as
 * the notification argument; the kind of change is not in that argument, so they must read
 * getLastAction.
 */
public class ChannelsTablePaneController extends Observable implements Initializable {

    // No any action performed recently
    public static final int LAST_ACTION_NO_ACTION = 0;
    // Channel was updated
    public static final int LAST_ACTION_CHAN_UPDATED = 1;
    // Channel was deleted
    public static final int LAST_ACTION_CHAN_DELETED = 2;

    /**
     * The table and columns are injected by the FXML loader by field name, so renaming a field
     * needs the matching fx:id in the FXML.
     */
    @FXML
    private TableView<Channel> tblView;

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
     * Created in the constructor and never replaced, so the table bound to it in initialize shows
     * whatever setConfiguration puts in it, whichever of the two runs first.
     */
    private final ObservableList<Channel> data;
    /**
     * Used by the row menu's remove action; it stays null until setConfiguration is called.
     */
    private Configuration configuration = null;
    /**
     * Written just before each notifyObservers call so an observer reading getLastAction inside
     * its update method sees the action that triggered it; nothing here resets it to
     * LAST_ACTION_NO_ACTION.
     */
    private int last_action = LAST_ACTION_NO_ACTION;

    // Get last action performed on the table
    public int getLastAction() { return last_action; }

    /**
     * Called by the FXML loader after field injection; rb is the bundle given to the loader and
     * supplies the remove menu label, and the descriptor values are read once here, so the
     * frequency bounds stay fixed for the life of the table.
     */
    @Override
    public void initialize(URL location, ResourceBundle rb) {
        // Initialize dialog
        RadioDescriptor desc = Radio.getDescriptor();
        // f_min, f_max and f_checker are effectively final locals, which lets both frequency
        // commit handlers capture them.
        int f_min = desc.getFreqLow();
        int f_max = desc.getFreqHigh();
        RadioDescriptor.FrequencyChecker f_checker = desc.getFrequencyChecker();
        
        // Name
        tbl_col_name.setCellValueFactory(cellData ->
                cellData.getValue().getName());
        // TextFieldTableCell commits the typed text as the event's new value, and the handler
        // below writes it into the row's channel and section.
        tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
        // The row index from the table position picks the Channel out of the table's current item
        // list, which is the data list; the name is stored exactly as typed, with no check.
        tbl_col_name.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            ch.setName(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            // setChanged must come first: java.util.Observable.notifyObservers does nothing unless
            // the changed flag is set, and it clears the flag after notifying, so every handler
            // repeats this pair.
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Rx freq
        tbl_col_frx.setCellValueFactory(cellData ->
                cellData.getValue().getFrx());
        tbl_col_frx.setCellFactory(TextFieldTableCell.forTableColumn());
        // Unlike the other columns, the typed text is parsed against the radio's frequency limits
        // and passed through the descriptor's checker; what gets stored is the resulting Hz value
        // reformatted by FrequencyParser.
        tbl_col_frx.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get freq string & convert to Hz
            String f = evt.getOldValue();
            // f starts as the old value. Any IllegalArgumentException from parsing or checking,
            // NumberFormatException included, is swallowed and keeps that value, so a bad entry
            // puts the old frequency back and never aborts the edit.
            try{
                // The checker may move the value, and the int cast then drops any fraction, so a
                // checked result of 145500000.6 Hz is formatted from 145500000.
                double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
                // Check & correct frequency
                hz = f_checker.check(hz);                
                // Convert back to string
                f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
            }catch(IllegalArgumentException e){ }
            // Set new value
            ch.setFrx("0");
            // Writing "0" just before this makes sure the property's value really changes, so
            // anything observing it, such as the cell, sees a change even when f equals the value
            // already held, as when a rejected entry restores the old text; the section also holds
            // "0" for that moment.
            ch.setFrx(f);
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Tx freq
        tbl_col_ftx.setCellValueFactory(cellData ->
                cellData.getValue().getFtx());
        tbl_col_ftx.setCellFactory(TextFieldTableCell.forTableColumn());
        // Same flow as the Rx column but for tx_freq; both columns share the descriptor's bounds
        // and checker.
        tbl_col_ftx.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get freq string & convert to Hz
            String f = evt.getOldValue();
            try{
                double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
                // Check & correct frequency
                hz = f_checker.check(hz);                
                // Convert back to string
                f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
            }catch(IllegalArgumentException e){ }
            // Set new value
            ch.setFtx("0");
            // The "0" write before this serves the same purpose as for Rx, forcing a change even
            // when f is unchanged.
            ch.setFtx(f);
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Sub-tones lists
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesList();
        
        // Rx PL/DPL
        tbl_col_pl_rx.setCellValueFactory(cellData ->
                cellData.getValue().getRxPlDpl());
        // Both PL/DPL columns offer the same sub-tone list; the commit passes the chosen text, and
        // setRxPlDpl converts it to the stored form for the section.
        tbl_col_pl_rx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_pl_rx.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setRxPlDpl(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Tx PL/DPL
        tbl_col_pl_tx.setCellValueFactory(cellData ->
                cellData.getValue().getTxPlDpl());
        tbl_col_pl_tx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_pl_tx.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setTxPlDpl(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // SQL
        tbl_col_sql.setCellValueFactory(cellData ->
                cellData.getValue().getSql());
        // A combo cell commits only one of its listed items, so these handlers do no validation of
        // their own; the Channel setter maps the text to the stored form.
        tbl_col_sql.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getSqlList()));
        tbl_col_sql.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setSql(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Power
        tbl_col_pow.setCellValueFactory(cellData ->
                cellData.getValue().getPower());
        tbl_col_pow.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getPowList()));
        tbl_col_pow.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setPower(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        // TOT
        tbl_col_tot.setCellValueFactory(cellData ->
                cellData.getValue().getTot());
        tbl_col_tot.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getTotList()));
        tbl_col_tot.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setTot(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Mode
        tbl_col_mode.setCellValueFactory(cellData ->
                cellData.getValue().getMode());
        tbl_col_mode.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getModeList()));
        tbl_col_mode.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setMode(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Band
        tbl_col_band.setCellValueFactory(cellData ->
                cellData.getValue().getBand());
        tbl_col_band.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getBandsList()));
        tbl_col_band.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setBand(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Analog privacy
        tbl_col_a_polit.setCellValueFactory(cellData ->
                cellData.getValue().getAnalogPolit());
        tbl_col_a_polit.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getAnalogPolitList()));
        tbl_col_a_polit.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setAnalogPolit(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Color codes
        d_list = RadioGUIUtils.getCCList();
        
        // Rx CC
        tbl_col_rx_cc.setCellValueFactory(cellData ->
                cellData.getValue().getRxCC());
        // d_list now holds the color-code list; reassigning the local is allowed because each
        // forTableColumn call receives the list at once instead of a lambda capturing the
        // variable.
        tbl_col_rx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_rx_cc.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setRxCC(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Tx CC
        tbl_col_tx_cc.setCellValueFactory(cellData ->
                cellData.getValue().getTxCC());
        tbl_col_tx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_tx_cc.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setTxCC(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Digital privacy
        tbl_col_d_polit.setCellValueFactory(cellData ->
                cellData.getValue().getDigitalPolit());
        tbl_col_d_polit.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getDigitalPolitList()));
        tbl_col_d_polit.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setDigitalPolit(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        // TS
        tbl_col_ts.setCellValueFactory(cellData ->
                cellData.getValue().getTS());
        tbl_col_ts.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getTsList()));
        tbl_col_ts.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setTS(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Tx contact
        tbl_col_tx_cont.setCellValueFactory(cellData ->
                cellData.getValue().getTxContact());
        // The transmit contact column shows names while the section keeps contact IDs;
        // setTxContact looks up the ID for the chosen name.
        tbl_col_tx_cont.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getContactNameList()));
        tbl_col_tx_cont.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setTxContact(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Rx list
        tbl_col_rx_list.setCellValueFactory(cellData ->
                cellData.getValue().getRxList());
        // As with contacts, this column shows rx list names while the section keeps IDs, converted
        // by RadioGUIUtils in both directions.
        tbl_col_rx_list.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getRxListsNames()));
        tbl_col_rx_list.setOnEditCommit(evt -> {
            // Get selected channel
            Channel ch = evt.getTableView().getItems().get(
                    evt.getTablePosition().getRow()
            );
            // Get selected value
            ch.setRxList(evt.getNewValue());
            // Channel was updated
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        // Row context menu
        tblView.setRowFactory(new Callback<TableView<Channel>, TableRow<Channel>>() {
            // Each row the table creates gets its own context menu and remove item, and that item
            // refers back to its own row to find the channel.
            @Override
            public TableRow<Channel> call(final TableView<Channel> tableView) {
                final TableRow<Channel> row = new TableRow<>();
                final ContextMenu contextMenu = new ContextMenu();
                // ResourceBundle.getString throws MissingResourceException if the bundle lacks
                // this key, which would surface when the row is built.
                MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_channel"));
                removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Remove channel from table
                        Channel ch = row.getItem();
                        // The section leaves the configuration before the row leaves the table,
                        // and configuration must have been set by then; the removed section is
                        // still passed to observers so they can tell which channel went.
                        configuration.removeConfigurationSection(ch.getConfigurationSection());
                        // The table's items are the data list, so this also drops the channel from
                        // data.
                        tblView.getItems().remove(ch);
                        // Channel was deleted
                        last_action = LAST_ACTION_CHAN_DELETED;
                        // LAST_ACTION_CHAN_DELETED lets observers tell this notification from an
                        // edit, whose argument has the same type.
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
                });
                // With the binding below the menu can open only on a row that holds a channel, so
                // row.getItem() in the remove handler refers to a channel.
                contextMenu.getItems().add(removeMenuItem);
                // Set context menu on row, but use a binding to make it only show for non-empty rows:
                row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                    .then((ContextMenu)null)
                    .otherwise(contextMenu)
                );
                return row ;
            }
        });
        
        // Bind table to data
        tblView.setItems(data);
    }
    
    /**
     * Builds the empty row list before the FXML loader injects fields and calls initialize.
     */
    public ChannelsTablePaneController(){
        data = FXCollections.observableArrayList();
    }
    
    // Load data from configuration
    public void setConfiguration(Configuration c){
        // A null configuration is stored and the method returns at once, leaving the current rows
        // in place.
        configuration = c;
        if(null == c) return;
        Set<ConfigurationSection> channs = 
                configuration.getConfigurationSections(
                        "chan_setts");
        // The same list is cleared and refilled instead of replaced, so the bound table updates
        // without rebinding and shows only the sections of the latest configuration.
        data.clear();
        // Rows follow the iteration order of the Set returned by the configuration.
        for(ConfigurationSection cs: channs){
            // Skip channels in mode 2
            if(cs.getValueInt("mode", 0) == 2) continue;
            // Sections with no mode value read as 0 and are kept; only a stored mode of 2 is
            // skipped. Each Channel wraps the section itself, so edits change the configuration
            // directly.
            data.add(new Channel(cs));
        }
    }

    // Channel as UI object
    public static class Channel {
        // Properties
        private final StringProperty id;
        /**
         * name, frx, ftx, rx_cc and tx_cc are filled once from the section and their getters
         * return the held property; the remaining properties are refilled from the section by
         * their getters on each call.
         */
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
        // Channel section
        private final ConfigurationSection sec;

        // Constructor
        public Channel(ConfigurationSection sec){
            // Store channel
            this.sec = sec;
            // Initialize properties
            id = new SimpleStringProperty(sec.getValue("chan_id"));
            name = new SimpleStringProperty(sec.getValue("chan_name"));
            frx = new SimpleStringProperty(sec.getValue("rx_freq"));
            ftx = new SimpleStringProperty(sec.getValue("tx_freq"));
            // These start with no value because the matching getters convert the stored value to
            // display text each time the table asks for the cell value.
            sql = new SimpleStringProperty();
            power = new SimpleStringProperty();
            mode = new SimpleStringProperty();
            rx_pl_dpl = new SimpleStringProperty();
            tx_pl_dpl = new SimpleStringProperty();
            band = new SimpleStringProperty();
            // Color codes are held as the stored text with no conversion, unlike the other
            // combo-box columns.
            rx_cc = new SimpleStringProperty(sec.getValue("rx_cc"));
            tx_cc = new SimpleStringProperty(sec.getValue("tx_cc"));
            tot = new SimpleStringProperty();
            analog_polit = new SimpleStringProperty();
            digital_polit = new SimpleStringProperty();
            ts = new SimpleStringProperty();
        }

        // Get channel name
        public StringProperty getName() {
            return name;
        }

        // Get channel ID
        public StringProperty getID() {
            return id;
        }

        // Get channel configuration section
        public ConfigurationSection getConfigurationSection(){
            return sec;
        }

        // Update name
        public void setName(String n){
            // Property and section are updated together, so the cell and the saved value stay in
            // step.
            name.setValue(n);
            sec.setValue("chan_name", n);
        }

        // Update RX freq
        public void setFrx(String f){
            // rx_freq receives the string built by the commit handler, which for an accepted entry
            // is the checked Hz value.
            frx.setValue(f);
            sec.setValue("rx_freq", f);
        }

        // Update TX freq
        public void setFtx(String f){
            ftx.setValue(f);
            sec.setValue("tx_freq", f);
        }

        // Get Rx freq
        public StringProperty getFrx(){
            return frx;
        }

        // Get Tx freq
        public StringProperty getFtx(){
            return ftx;
        }
        
        // Get SQL
        public StringProperty getSql(){
            // The section value is re-read and converted on every call, so the cell shows the
            // current stored value even if the section changed elsewhere; the same property object
            // is returned each time.
            sql.set(RadioGUIUtils.sqlIdx2Value(sec.getValue("sql")));
            return sql;
        }
        
        // Update SQL
        public void setSql(String v){
            // The display text goes into the property, and the section gets whatever sqlValue2Idx
            // returns for that text.
            sql.set(v);
            sec.setValue("sql", 
                RadioGUIUtils.sqlValue2Idx(v));
        }
        
        // Get power
        public StringProperty getPower(){
            // Same re-read pattern as getSql, through the power conversions.
            power.set(RadioGUIUtils.powIdx2Value(sec.getValue("power")));
            return power;
        }
        
        // Update power
        public void setPower(String v){
            power.set(v);
            sec.setValue("power", 
                RadioGUIUtils.powValue2Idx(v));
        }
        
        // Get mode
        public StringProperty getMode(){
            // setConfiguration uses this same stored key to decide whether a channel is listed,
            // but a row whose mode is changed here stays listed until setConfiguration runs again.
            mode.set(RadioGUIUtils.modeIdx2Value(sec.getValue("mode")));
            return mode;
        }
        
        // Update mode
        public void setMode(String v){
            mode.set(v);
            sec.setValue("mode", 
                RadioGUIUtils.modeValue2Idx(v));
        }
        
        // Get Rx PL/DPL
        public StringProperty getRxPlDpl(){
            // Both PL/DPL directions share the sub-tone conversions and differ only in the section
            // key.
            rx_pl_dpl.set(RadioGUIUtils.subTonesIdx2Value(sec.getValue("rx_pl_dpl")));
            return rx_pl_dpl;
        }
        
        // Update Rx PL/DPL
        public void setRxPlDpl(String v){
            rx_pl_dpl.setValue(v);
            sec.setValue("rx_pl_dpl", 
                    RadioGUIUtils.subTonesValue2Idx(v));
        }
        
        // Get Tx PL/DPL
        public StringProperty getTxPlDpl(){
            tx_pl_dpl.set(RadioGUIUtils.subTonesIdx2Value(sec.getValue("tx_pl_dpl")));
            return tx_pl_dpl;
        }
        
        // Update Tx PL/DPL
        public void setTxPlDpl(String v){
            tx_pl_dpl.setValue(v);
            sec.setValue("tx_pl_dpl", 
                    RadioGUIUtils.subTonesValue2Idx(v));
        }
        
        // Get band
        public StringProperty getBand(){
            band.set(RadioGUIUtils.bandsIdx2Value(sec.getValue("band")));
            return band;
        }
        
        // Update band
        public void setBand(String v){
            band.set(v);
            sec.setValue("band", 
                RadioGUIUtils.bandsValue2Idx(v));
        }
        
        // Get Rx CC
        public StringProperty getRxCC(){
            // Returns the property filled in the constructor; it is not re-read from the section.
            return rx_cc;
        }
        
        // Update Rx CC
        public void setRxCC(String v){
            // The chosen color code is stored verbatim under rx_cc.
            rx_cc.setValue(v);
            sec.setValue("rx_cc", v);
        }
        
        // Get Tx CC
        public StringProperty getTxCC(){
            return tx_cc;
        }
        
        // Update Tx CC
        public void setTxCC(String v){
            tx_cc.setValue(v);
            sec.setValue("tx_cc", v);
        }
        
        // Get TOT
        public StringProperty getTot(){
            // Same re-read pattern as the other converted getters, through the TOT conversions.
            tot.set(RadioGUIUtils.totIdx2Value(sec.getValue("tot")));
            return tot;
        }
        
        // Update TOT
        public void setTot(String v){
            tot.set(v);
            sec.setValue("tot", 
                RadioGUIUtils.totValue2Idx(v));
        }
        
        // Get analog privacy
        public StringProperty getAnalogPolit(){
            analog_polit.set(RadioGUIUtils.analogPolitIdx2Value(sec.getValue("analog_polit")));
            return analog_polit;
        }
        
        // Update analog privacy
        public void setAnalogPolit(String v){
            analog_polit.set(v);
            sec.setValue("analog_polit", 
                RadioGUIUtils.analogPolitValue2Idx(v));
        }
        
        // Get digital privacy
        public StringProperty getDigitalPolit(){
            digital_polit.set(RadioGUIUtils.digitalPolitIdx2Value(sec.getValue("digital_polit")));
            return digital_polit;
        }
        
        // Update digital privacy
        public void setDigitalPolit(String v){
            digital_polit.set(v);
            sec.setValue("digital_polit", 
                RadioGUIUtils.digitalPolitValue2Idx(v));
        }
        
        // Get timeslot
        public StringProperty getTS(){
            ts.set(RadioGUIUtils.tsIdx2Value(sec.getValue("ts")));
            return ts;
        }
        
        // Update timeslot
        public void setTS(String v){
            ts.set(v);
            sec.setValue("ts", 
                RadioGUIUtils.tsValue2Idx(v));
        }
        
        // Get transmit contact
        public StringProperty getTxContact(){
            // Builds a new property on each call from the stored contact ID, so no property is
            // kept between calls and the cell shows whatever contactID2Name returns for the
            // current ID.
            String id = sec.getValue("tx_contact");
            return new SimpleStringProperty(RadioGUIUtils.contactID2Name(id));
        }
        
        // Set transmit contact
        public void setTxContact(String name){
            // Only the section is written; the shown name comes back through getTxContact the next
            // time the cell value is requested.
            sec.setValue("tx_contact", RadioGUIUtils.contactName2ID(name));
        }
        
        // Get RX list
        public StringProperty getRxList(){
            // Like getTxContact, this returns a fresh property holding the name looked up from the
            // stored ID.
            String id = sec.getValue("rx_list");
            return new SimpleStringProperty(RadioGUIUtils.rxListID2Name(id));
        }
        
        // Set RX list
        public void setRxList(String name){
            // Stores the ID that rxListName2ID returns for the chosen name; no property is kept
            // for it.
            sec.setValue("rx_list", RadioGUIUtils.rxListName2ID(name));
        }
    }
}
