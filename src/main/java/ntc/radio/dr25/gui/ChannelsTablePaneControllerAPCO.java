/*
 * Edits radio channel settings in a JavaFX table and two combo boxes, keeping each row tied to a
 * ConfigurationSection. setConfiguration builds one Channel per "chan_setts" section and reads
 * squelch level and current channel from a "main_sets" section, creating and saving one if none
 * exists. Each committed cell edit checks or maps the text, writes it through Channel into its
 * section, sets the last action to updated and notifies Observable observers with that section.
 * Combo-backed fields are stored as list indexes and shown as localized labels, which relies on
 * initialize storing the resource bundle before the lists are built. onChangeAction writes combo
 * box choices back to the main settings section.
 */
package ntc.radio.dr25.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.FrequencyParser;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.HelpDisplay;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;
import ntc.radio.RadioDescriptor.FrequencyChecker;

/**
 * Extends Observable so that each committed cell edit reaches observers with the edited channel's
 * ConfigurationSection as the argument; setChanged is called right before notifyObservers because
 * Observable does not notify otherwise.
 */
public class ChannelsTablePaneControllerAPCO extends Observable implements Initializable {
    /**
     * Values returned by getLastAction; the controller starts at NO_ACTION and each edit handler
     * in initialize sets CHAN_UPDATED before notifying, so observers can read it while handling
     * the update.
     */
    public static final int LAST_ACTION_NO_ACTION = 0;
    public static final int LAST_ACTION_CHAN_UPDATED = 1;
    public static final int LAST_ACTION_CHAN_DELETED = 2;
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
    private TableColumn<Channel, String> tbl_col_pow;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_mode;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_band;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_rnac;
    @FXML
    private TableColumn<Channel, String> tbl_col_tnac;
    
    @FXML
    private TableColumn<Channel, String> tbl_col_rptr;
    @FXML
    private TableColumn<Channel, String> tbl_col_on;
    
    @FXML
    public ComboBox<String> sql_level;
    @FXML
    public ComboBox<String> c_channel;
    
    /**
     * Static, so the bundle stored by the most recent initialize is shared by all instances and by
     * the static list getters; it stays null until some controller has been initialized.
     */
    private static ResourceBundle rb = null;
    /**
     * Rows shown by tblView; setConfiguration replaces its contents, and the edit handlers find
     * the edited row through the table's item list.
     */
    private final ObservableList<Channel> data;
    private Configuration configuration = null;
    private int last_action = LAST_ACTION_NO_ACTION;
    /**
     * Lazily built caches of localized labels; a label's position in its list is the index stored
     * in the configuration.
     */
    private static ObservableList<String> mode_list=null;
    private static ObservableList<String> rptr_list=null;
    /**
     * Maps a sub-tone label to its position in the DR25 list, as text; a label not in the list
     * yields "-1".
     */
    private static String  subTonesValue2Idx(String value){
        return Integer.toString(RadioGUIUtils.getSubTonesListDR25().indexOf(value));
    }
    private static String subTonesIdx2Value(String idx){
        return RadioGUIUtils.idx2Value(RadioGUIUtils.getSubTonesListDR25(), idx);
    }
    public int getLastAction(){
        return last_action;
    }
    /**
     * Returns labels in the order mixed, analog, digital, so modeValue2Idx turns the analog label
     * into "1". If called before any initialize has stored a bundle, an empty list is cached and
     * returned from then on, even after a bundle is set.
     */
    public static ObservableList<String> getModeList(){
        if(null!=mode_list) return mode_list;
        if(null==rb){
            mode_list=FXCollections.observableArrayList();
            return mode_list;
        }
        mode_list = FXCollections.observableArrayList(rb.getString("key.ch_mixed"),
                                                         rb.getString("key.ch_analog"),
                                                         rb.getString("key.ch_digital"));
        return mode_list;
    }
    /**
     * Order is off, on, auto; the channel on/off field also maps through this list, so "off" is
     * index 0 and "on" index 1 for both fields. The same empty-list caching as getModeList applies
     * when no bundle is set yet.
     */
    public static ObservableList<String> getRptrList(){
        if(null!=rptr_list) return rptr_list;
        if(null==rb){
            rptr_list=FXCollections.observableArrayList();
            return rptr_list;
        }
        rptr_list = FXCollections.observableArrayList(   rb.getString("off"),
                                                         rb.getString("on"),
                                                         rb.getString("auto"));
        return rptr_list;
    }
    @Override
    public void initialize(URL location, ResourceBundle rb) {
        ChannelsTablePaneControllerAPCO.rb = rb;
        // Frequency limits and checker are captured once here and used by both frequency handlers.
        RadioDescriptor desc = Radio.getDescriptor();
        int f_min = desc.getFreqLow();
        int f_max = desc.getFreqHigh();
        FrequencyChecker f_checker = desc.getFrequencyChecker();
        
        tbl_col_name.setCellValueFactory(cellData -> cellData.getValue().getName());
        tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_name.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            // The edited row is looked up by its index in the table's items.
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setName(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        tbl_col_frx.setCellValueFactory(cellData -> cellData.getValue().getFrx());
        tbl_col_frx.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_frx.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            // Fallback when parsing or the range check throws IllegalArgumentException. The
            // channel then keeps its old frequency.
            String f = evt.getOldValue();
            try {
                // The limits passed to toHz and the checker's result decide the stored value,
                // which is formatted as whole Hz because the int cast drops any fraction.
                double hz = FrequencyParser.toHz(evt.getNewValue(),f_min,f_max);
                hz = f_checker.check(hz);
                f = FrequencyParser.hzToFormat(FrequencyParser.HZ,(int)hz);
            }
            catch (IllegalArgumentException ex) {
            }
            // reset first so the property fires even when the value is unchanged
            ch.setFrx("0");
            ch.setFrx(f);
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        tbl_col_ftx.setCellValueFactory(cellData -> cellData.getValue().getFtx());
        tbl_col_ftx.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_ftx.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            // Same as the receive handler: the old transmit value is kept when parsing or the
            // check throws, and the "0" reset makes the property change even when the text is the
            // same.
            String f = evt.getOldValue();
            try {
                double hz = FrequencyParser.toHz(evt.getNewValue(),f_min,f_max);
                hz = f_checker.check(hz);
                f = FrequencyParser.hzToFormat(FrequencyParser.HZ,(int)hz);
            }
            catch (IllegalArgumentException ex) {
            }
            ch.setFtx("0");
            ch.setFtx(f);
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        // One sub-tone list backs both PL/DPL columns; the Channel stores the chosen label's index
        // in it.
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesListDR25();
        tbl_col_pl_rx.setCellValueFactory(cellData -> cellData.getValue().getRxPlDpl());
        tbl_col_pl_rx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_pl_rx.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setRxPlDpl(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_pl_tx.setCellValueFactory(cellData -> cellData.getValue().getTxPlDpl());
        tbl_col_pl_tx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_pl_tx.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setTxPlDpl(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        
        tbl_col_pow.setCellValueFactory(cellData -> cellData.getValue().getPower());
        tbl_col_pow.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getPowList()));
        tbl_col_pow.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setPower(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_mode.setCellValueFactory(cellData -> cellData.getValue().getMode());
        // Built from the same keys in the same order as getModeList, so a label chosen here maps
        // to the index setMode stores.
        d_list = FXCollections.observableArrayList(rb.getString("key.ch_mixed"),
                                                         rb.getString("key.ch_analog"),
                                                         rb.getString("key.ch_digital"));
        tbl_col_mode.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_mode.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setMode(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_rptr.setCellValueFactory(cellData -> cellData.getValue().getRptr());
        // Same keys and order as getRptrList, so setRptr stores "0", "1" or "2".
        d_list = FXCollections.observableArrayList(   rb.getString("off"),
                                                         rb.getString("on"),
                                                         rb.getString("auto"));
        tbl_col_rptr.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_rptr.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setRptr(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_on.setCellValueFactory(cellData -> cellData.getValue().getOn());
        // Only off and on are offered; setOn maps them through the repeater list, giving "0" and
        // "1".
        d_list = FXCollections.observableArrayList(    rb.getString("off"),
                                                         rb.getString("on"));
        tbl_col_on.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_on.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setOn(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_band.setCellValueFactory(cellData -> cellData.getValue().getBand());
        // Band and power labels come from RadioGUIUtils lists, and Channel converts them with the
        // matching index helpers there.
        tbl_col_band.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getBandsList()));
        tbl_col_band.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setBand(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_rnac.setCellValueFactory(cellData -> cellData.getValue().getRNAC());
        tbl_col_rnac.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_rnac.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            // NAC is a hex value; invalid input falls back to "293"
            String new_val = "293";
            try {
                String v = evt.getNewValue();
                // Accepts hex 1 to FFF: "2a" parses to 42 and is stored as "2A", while "0" or
                // "1000" (4096) is logged and the default is kept; text that is not hex throws, is
                // printed, and also leaves the default.
                int v_int = Integer.parseInt(v, 16);
                if((0==v_int)||(4096<=v_int)){
                    System.out.println("Illegal val: "+v);
                }
                else{
                    new_val = v.toUpperCase();
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            ch.setRNAC(new_val);
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_tnac.setCellValueFactory(cellData -> cellData.getValue().getTNAC());
        tbl_col_tnac.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_tnac.setOnEditCommit((CellEditEvent<Channel, String> evt) -> {
            Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            // Same check and default as the receive NAC handler.
            String new_val = "293";
            try {
                String v = evt.getNewValue();
                int v_int = Integer.parseInt(v, 16);
                if((0==v_int)||(4096<=v_int)){
                    System.out.println("Illegal val: "+v);
                }
                else{
                    new_val = v.toUpperCase();
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            ch.setTNAC(new_val);
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tblView.setItems(data);
        // Squelch labels 0 to 9 equal their indexes, so the stored index and the shown label
        // match.
        d_list = FXCollections.observableArrayList("0","1","2","3","4","5","6","7","8","9");
        sql_level.setItems(d_list);
        HelpDisplay.addHelp(sql_level, "help.sql_level_dr25");
        // Current channel labels start at 1 while onChangeAction stores the selected index, so
        // label "1" is stored as "0"; setConfiguration selects by that index, turning a stored "2"
        // back into label "3".
        d_list = FXCollections.observableArrayList("1","2","3","4","5","6","7","8");
        c_channel.setItems(d_list);
        HelpDisplay.addHelp(c_channel, "help.current_ch_dr25");
    }    

    /**
     * Creates the backing list before FXML injection so initialize can bind it to the table.
     */
    public ChannelsTablePaneControllerAPCO() {
        data = FXCollections.observableArrayList();
    }

    /**
     * Must run after initialize, since it selects items in the combo boxes. A null configuration
     * is stored and the method returns without touching the table.
     */
    public void setConfiguration(Configuration c){
        configuration = c;
        if(null==c) return;
        // The table is rebuilt from scratch: one Channel per "chan_setts" section, in the set's
        // iteration order.
        Set<ConfigurationSection> channs = configuration.getConfigurationSections("chan_setts");
        data.clear();
        for(ConfigurationSection cs : channs){
            data.add(new Channel(cs));
        }
        Set<ConfigurationSection> main_setts = configuration.getConfigurationSections("main_sets");
        // With no "main_sets" section, one is created. Only one is used: with several, which one
        // comes first depends on the set's iteration order.
        ConfigurationSection cs;
        if(main_setts.isEmpty()){
            cs = ConfigurationUtils.newMainSettingsConfigurationSection(configuration);
            configuration.saveConfigurationSection(cs);
        } else cs = (ConfigurationSection) main_setts.toArray()[0];
        // sql_level is selected by its stored text, which matches a label only for the values 0 to
        // 9.
        sql_level.getSelectionModel().select(cs.getValue("sql_level"));
        // current_channel must be numeric text; Integer.parseInt throws NumberFormatException
        // otherwise.
        c_channel.getSelectionModel().select(Integer.parseInt((cs.getValue("current_channel"))));
    }
    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();
        Set<ConfigurationSection> main_setts = configuration.getConfigurationSections("main_sets");
        ConfigurationSection cs;
        if(main_setts.isEmpty()){
            cs = ConfigurationUtils.newMainSettingsConfigurationSection(configuration);
            configuration.saveConfigurationSection(cs);
        } else cs = (ConfigurationSection) main_setts.toArray()[0];
        String newValue;
        if(src==sql_level){
                newValue = ""+sql_level.getSelectionModel().getSelectedIndex();
                cs.setValue("sql_level", newValue);
            }
        else if(src ==c_channel){
                newValue = ""+c_channel.getSelectionModel().getSelectedIndex();
                cs.setValue("current_channel", newValue);
            }
    }
    /**
     * Table row backed by one configuration section; setters write both the JavaFX property and
     * the section. Fields kept as indexes (power, mode, PL/DPL, band, on, repeater) are turned
     * into labels in their getters and back into indexes in their setters.
     */
    public static class Channel {
        
        private final StringProperty id;
        private final StringProperty on_off;
        private final StringProperty name;
        private final StringProperty frx;
        private final StringProperty ftx;
        private final StringProperty power;
        private final StringProperty mode;
        private final StringProperty rx_pl_dpl;
        private final StringProperty tx_pl_dpl;
        private final StringProperty band;
        private final StringProperty rnac;
        private final StringProperty tnac;
        private final StringProperty rptr;
        private final ConfigurationSection sec;
        public Channel(ConfigurationSection sec) {
            this.sec = sec;
            this.id = new SimpleStringProperty(sec.getValue("chan_id"));
            this.name = new  SimpleStringProperty(sec.getValue("chan_name"));
            this.frx = new  SimpleStringProperty(sec.getValue("rx_freq"));
            this.ftx = new  SimpleStringProperty(sec.getValue("tx_freq"));
            // These start empty; their getters fill them from the section on each call, which the
            // cell value factories do before display.
            power = new  SimpleStringProperty();
            mode = new  SimpleStringProperty();
            rx_pl_dpl = new  SimpleStringProperty();
            tx_pl_dpl = new  SimpleStringProperty();
            this.band = new  SimpleStringProperty();
            this.rnac = new  SimpleStringProperty(sec.getValue("rnac"));
            this.tnac = new  SimpleStringProperty(sec.getValue("tnac"));
            // Hold the raw index at first; getOn and getRptr replace it with the label.
            on_off = new SimpleStringProperty(sec.getValue("chan_on"));
            rptr = new SimpleStringProperty(sec.getValue("chan_rptr"));
        }

        public StringProperty getName() {
            return name;
        }

        public StringProperty getID() {
            return id;
        }
        public ConfigurationSection getConfigurationSection(){
            return sec;
        }
        public void setName(String n) {
            name.setValue(n);
            sec.setValue("chan_name", n);
        }
        public void setFrx(String f) {
            frx.setValue(f);
            sec.setValue("rx_freq", f);
        }
        
        public void setFtx(String f) {
            ftx.setValue(f);
            sec.setValue("tx_freq", f);
        }

        public StringProperty getFrx() {
            return frx;
        }
        public StringProperty getFtx() {
            return ftx;
        }
        
        /**
         * Re-reads and converts the section value on every call, so a section changed elsewhere
         * shows up the next time the cell asks.
         */
        public StringProperty getPower() {
            power.set(RadioGUIUtils.powIdx2Value(sec.getValue("power")));
            return power;
        }
        public void setPower(String v) {
            power.set(v);
            sec.setValue("power", RadioGUIUtils.powValue2Idx(v));
        }
        public static String rptrIdx2Value(String idx){
            return RadioGUIUtils.idx2Value(ChannelsTablePaneControllerAPCO.getRptrList(),idx);
        }
        public static String rptrValue2Idx(String value){
            return Integer.toString(ChannelsTablePaneControllerAPCO.getRptrList().indexOf(value));
        }
        /**
         * Uses the repeater list, whose first two labels are off and on; a stored "1" shows as on.
         */
        public StringProperty getOn() {
            on_off.set(rptrIdx2Value(sec.getValue("chan_on")));
            return on_off;
        }
        public void setOn(String on) {
            on_off.setValue(on);
            sec.setValue("chan_on", rptrValue2Idx(on));
        }
        public StringProperty getRptr() {
            rptr.set(rptrIdx2Value(sec.getValue("chan_rptr")));
            return rptr;
        }
        public void setRptr(String r) {
            rptr.setValue(r);
            sec.setValue("chan_rptr", rptrValue2Idx(r));
        }
        public static String modeIdx2Value(String idx){
            return RadioGUIUtils.idx2Value(ChannelsTablePaneControllerAPCO.getModeList(),idx);
        }
        public static String modeValue2Idx(String value){
            return Integer.toString(ChannelsTablePaneControllerAPCO.getModeList().indexOf(value));
        }
        public StringProperty getMode() {
            mode.set(modeIdx2Value(sec.getValue("mode")));
            return mode;
        }
        public void setMode(String v) {
            mode.set(v);
            sec.setValue("mode", modeValue2Idx(v));
        }
        public StringProperty getRxPlDpl() {
            rx_pl_dpl.set(subTonesIdx2Value(sec.getValue("rx_pl_dpl")));
            return rx_pl_dpl;
        }

        public void setRxPlDpl(String v) {
            rx_pl_dpl.setValue(v);
            sec.setValue("rx_pl_dpl", subTonesValue2Idx(v));
        }
        public StringProperty getTxPlDpl() {
            tx_pl_dpl.set(subTonesIdx2Value(sec.getValue("tx_pl_dpl")));
            return tx_pl_dpl;
        }

        public void setTxPlDpl(String v) {
            tx_pl_dpl.setValue(v);
            sec.setValue("tx_pl_dpl", subTonesValue2Idx(v));
        }
        public StringProperty getBand() {
            band.set(RadioGUIUtils.bandsIdx2Value(sec.getValue("band")));
            return band;
        }
        public void setBand(String v) {
            band.set(v);
            sec.setValue("band", RadioGUIUtils.bandsValue2Idx(v));
        }
        public void setRNAC(String v){
            rnac.setValue(v);
            sec.setValue("rnac", v);
        }
        public StringProperty getRNAC(){
            return rnac;
        }
        public void setTNAC(String v){
            tnac.setValue(v);
            sec.setValue("tnac", v);
        }
        public StringProperty getTNAC(){
            return tnac;
        }
        /**
         * Returns a fresh property each call that is not kept; changing it does not reach the
         * section, only setTxContact does.
         */
        public StringProperty getTxContact(){
            String id = sec.getValue("tx_contact");
            return new SimpleStringProperty(RadioGUIUtils.contactID2Name(id));
        }
        public void setTxContact(String name){
            sec.setValue("tx_contact", RadioGUIUtils.contactName2ID(name));
        }
        /**
         * Like getTxContact, a new unkept property each call; only setRxList writes the section.
         */
        public StringProperty getRxList(){
            String id = sec.getValue("rx_list");
            return new SimpleStringProperty(RadioGUIUtils.rxListID2Name(id));
        }
        public void setRxList(String name){
            sec.setValue("rx_list", RadioGUIUtils.rxListName2ID(name));
        }
    }

}
