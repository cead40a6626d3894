/*
 * Edits one roam list in a JavaFX pane, looked up by numeric id in a Configuration, and keeps
 * three things in step: the roamlist section's member slots, two tables of channels, and a
 * companion channel section. setConfiguration must run after initialize. It finds or creates the
 * roamlist section, fills the tables from channel sections, shows the name and id, and then finds
 * or creates the companion channel whose "roam_list" points at this id. Moving channels between
 * the tables writes channel ids into or out of member slots. The combo boxes and text field are
 * bound through FieldWrapper objects to keys of the companion channel, and name edits reach the
 * list, the companion channel and any Observers.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import ntc.configurations.CS_Channel;
import ntc.configurations.CS_Roamlist;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.FrequencyParser;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.RadioGUIUtils;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

/**
 * Extends Observable so owners learn of list-name edits; observers are notified on every text
 * change of the name field, including the one made by setConfiguration itself.
 */
public class RoamlistEditorPaneController extends Observable implements Initializable {

    /**
     * Passed to LengthLimitTextFormatter in initialize, so the name field accepts at most 16
     * characters.
     */
    private final static int LIST_NAME_MAX_LEN = 16;

    Logger log = Logger.getLogger(RoamlistEditorPaneController.class.getName());

    @FXML
    private TableView<Channel> all_channels_tbl_view;
    @FXML
    private TableColumn<Channel, String> all_channels_tbl_col;
    @FXML
    private TableView<Channel> added_channels_tbl_view;
    @FXML
    private TableColumn<Channel, String> added_channels_tbl_col;

    @FXML
    private TextField list_name;

    @FXML
    private TextField list_id_field;

    @FXML
    private ComboBox<String> digital_polit;
    @FXML
    private ComboBox<String> digital_rx_list_selector;
    @FXML
    private ComboBox<String> digital_tx_contact_selector;
    @FXML
    private ComboBox<String> tot_selector;
    @FXML
    private ComboBox<String> enc_key_selector;

    @FXML
    private TextField sys_reg_tmt;

    private Configuration configuration = null;

    /**
     * The roamlist section being edited; null until findListConfSection succeeds, and every slot
     * helper below assumes it is non-null.
     */
    private CS_Roamlist selected_list;
    /**
     * Companion channel section that the wrapped controls read from and write to; listeners skip
     * writing while it is null, which setConfiguration uses during reloads.
     */
    private CS_Channel meta_channel;
    private int list_id = 0;

    /**
     * Table backing lists: the first holds candidate channels not in the list, the second holds
     * members in slot order as of the last fillTables.
     */
    private final ObservableList<Channel> all_channels_data;
    private final ObservableList<Channel> added_channels_data;

    /**
     * Each wrapper pairs one control with one key of meta_channel; being a HashSet, iteration
     * order when loading values is unspecified.
     */
    private final HashSet<FieldWrapper> fields = new HashSet<>();

    public RoamlistEditorPaneController() {
        this.all_channels_data = FXCollections.observableArrayList();
        this.added_channels_data = FXCollections.observableArrayList();
    }

    /**
     * Builds a multi-line summary of the channel's settings for the help area; a null channel (for
     * example a cleared selection) clears the text instead.
     */
    private static void showChannelHelp(Channel ch, ResourceBundle rb) {
        if (ch == null || ch.sec == null) {
            HelpDisplay.setText("");
            return;
        }
        String ch_settings = ch.sec.get("chan_name") + "\r\n\r\n";
        ch_settings += rb.getString("key.tbl.rx") + ":\t\t\t" + ch.sec.get("rx_freq") + "\r\n";
        ch_settings += rb.getString("key.tbl.tx") + ":\t\t\t" + ch.sec.get("tx_freq") + "\r\n";
        ch_settings += rb.getString("key.rx_cc_label_text") + "\t\t" + ch.sec.get("rx_cc") + "\r\n";
        ch_settings += rb.getString("key.tx_cc_label_text") + "\t\t\t" + ch.sec.get("tx_cc") + "\r\n";
        // Shows the stored slot as one-based: stored "0" displays "1", any other value displays
        // "2".
        ch_settings += rb.getString("key.tbl.ts") + ":\t\t\t\t" + ("0".contentEquals(ch.sec.get("ts")) ? "1" : "2") + "\r\n";
        // The rx list and contact lines are added only when the lookup returns a non-negative
        // index, so unknown ids are left out rather than shown.
        int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.get("rx_list"));
        if (v_Idx >= 0) {
            ch_settings += rb.getString("key.tbl.rx_list") + ":\t\t" + RadioGUIUtils.getRxListsNames().get(v_Idx) + "\r\n";
        }
        v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.get("tx_contact"));
        if (v_Idx >=0 ) {
            ch_settings += rb.getString("key.tbl.tx_contact") + ":\t\t" + RadioGUIUtils.getContactNameList().get(v_Idx) + "\r\n";
        }

        HelpDisplay.setText(ch_settings);
    }

    @Override
    public void initialize(URL location, ResourceBundle rb) {
        list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));

        // Writes the name into the list first, then notifies observers, then renames the companion
        // channel. During setConfiguration meta_channel is still null here, so
        // findMetaChannelConfSection copies the name over itself.
        list_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if (selected_list != null) {
                selected_list.setValue("roamlist_name", list_name.getText());
            }
            setChanged();
            notifyObservers();
            if (meta_channel != null && selected_list != null) {
                meta_channel.setValue("chan_name", newValue);
            }
        });

        // getName re-reads chan_name from the section each time a cell asks, so renamed channels
        // show their current name.
        all_channels_tbl_col.setCellValueFactory((TableColumn.CellDataFeatures<Channel, String> cellData) -> {
            return cellData.getValue().getName();
        });

        added_channels_tbl_col.setCellValueFactory((TableColumn.CellDataFeatures<Channel, String> cellData) -> {
            return cellData.getValue().getName();
        });

        all_channels_tbl_view.setItems(all_channels_data);
        added_channels_tbl_view.setItems(added_channels_data);

        // The listener ignores the old and new values and reads the current selection, which is
        // null after clearing and so blanks the help text.
        all_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener(e -> {
            Channel ch = all_channels_tbl_view.getSelectionModel().getSelectedItem();
            showChannelHelp(ch, rb);
        });
        added_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener(e -> {
            Channel ch = added_channels_tbl_view.getSelectionModel().getSelectedItem();
            showChannelHelp(ch, rb);
        });

        ObservableList<String> d_list = RadioGUIUtils.getContactNameList();
        digital_tx_contact_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_tx_contact_selector, "help.tx_cont");

        d_list = RadioGUIUtils.getRxListsNames();
        digital_rx_list_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_rx_list_selector, "help.rx_list");

        d_list = RadioGUIUtils.getTotList();
        tot_selector.setItems(d_list);
        HelpDisplay.addHelp(tot_selector, "help.tot");

        d_list = RadioGUIUtils.getKeyIDList();
        enc_key_selector.setItems(d_list);
        HelpDisplay.addHelp(enc_key_selector, "help.enc_key");

        d_list = RadioGUIUtils.getDigitalPolitList();
        digital_polit.setItems(d_list);
        HelpDisplay.addHelp(digital_polit, "help.d_polit");

        // sys_reg_tmt accepts only what ValueLimitTextFormatter allows with a limit of 60.
        sys_reg_tmt.setTextFormatter(new ValueLimitTextFormatter(60));
        HelpDisplay.addHelp(sys_reg_tmt, "help.sys_reg_tmt");

        fields.add(new TxContactComboBoxWrapper(digital_tx_contact_selector, "tx_contact"));
        fields.add(new RxListComboBoxWrapper(digital_rx_list_selector, "rx_list"));
        fields.add(new ComboBoxWrapper(tot_selector, "tot"));
        fields.add(new ComboBoxWrapperEncKeyID(enc_key_selector, "enc_key"));
        fields.add(new ComboBoxWrapper(digital_polit, "digital_polit"));

        fields.add(new TextFieldWrapper(sys_reg_tmt, "sys_reg_tmt"));

        // Binds each wrapped control back to meta_channel: any change stores the wrapper's
        // converted value under its key. Loading values in findMetaChannelConfSection fires these
        // too, so a stored value the wrapper normalises is written back; with three items, stored
        // tot "7" selects item 0 and the section then holds "0".
        for (FieldWrapper field : fields) {
            Object o = field.getField();
            if (o instanceof ComboBox) {
                ComboBox<?> cb = (ComboBox<?>) o;
                cb.valueProperty().addListener((ObservableValue<? extends Object> observable, Object old_v, Object new_v) -> {
                    // meta_channel is read when the event fires, not when the listener is made, so
                    // changes made while it is null are not stored.
                    ConfigurationSection ret = meta_channel;
                    if (ret != null) {
                        ret.setValue(field.getConfKey(), field.getValue());
                    }
                });
            } else if (o instanceof TextField) {
                TextField tf = (TextField) o;
                tf.textProperty().addListener((observable, oldValue, newValue) -> {
                    ConfigurationSection ret = meta_channel;
                    if (ret != null) {
                        ret.setValue(field.getConfKey(), field.getValue());
                    }
                });
            }
        }
    }

    /**
     * True when any member slot holds exactly this id string; all MAX_NOF_MEMBERS slots are
     * checked.
     */
    private boolean isAdded(String id) {
        for (int i=0; i<CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Roamlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if (id_str != null && id_str.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first CS_Roamlist whose roamlist_id parses to list_id. With no match a new section
     * is created and saved; if creation returns null, selected_list stays null and
     * setConfiguration stops. checkConsistency runs on both found and created lists.
     */
    private void findListConfSection() {
        selected_list = null;
        Set<ConfigurationSection> lists = configuration.getConfigurationSections("roamlist");
        for (ConfigurationSection list : lists) {
            try {
                int id = Integer.parseInt(list.getValue("roamlist_id"));
                if (id != list_id) {
                    continue;
                }
                if (list instanceof CS_Roamlist) {
                    selected_list = (CS_Roamlist) list;
                    break;
                }
            } catch (NumberFormatException ex) {
                // sections with a non-numeric id are skipped
            }
        }
        if (null == selected_list) {
            selected_list = CS_Roamlist.newConfigurationSection(configuration);
            if (null == selected_list) {
                return;
            }
            configuration.saveConfigurationSection(selected_list);
        }
        selected_list.checkConsistency(configuration);
    }

    /**
     * Finds the first channel section in mode "2" whose roam_list equals my_id. A missing
     * roam_list reads as -1 and matches only my_id -1. A found channel is renamed to the list
     * name. Otherwise a new one is created with defaults, saved, and its values are loaded into
     * the controls.
     */
    private void findMetaChannelConfSection(int my_id) {
        Set<ConfigurationSection> channels = configuration.getConfigurationSections("chan_setts");
        meta_channel = null;
        for (ConfigurationSection cs : channels) {
            if (!(cs instanceof CS_Channel)) {
                continue;
            }
            String digital = cs.getValue("mode");
            if (!"2".equalsIgnoreCase(digital)) {
                continue;
            }
            int ch_lid = cs.getValueInt("roam_list", -1);
            if (ch_lid == my_id) {
                cs.setValue("chan_name", selected_list.getValue("roamlist_name"));
                meta_channel = (CS_Channel) cs;
                break;
            }
        }
        if (meta_channel == null) {
            meta_channel = CS_Channel.newConfigurationSection(configuration);
            meta_channel.init();
            meta_channel.setValue("chan_name", selected_list.getValue("roamlist_name"));
            meta_channel.setValue("chan_on", "1");
            meta_channel.setValue("mode", "2");
            meta_channel.setValue("digital_polit", "0");
            meta_channel.setValue("sys_reg_tmt", "0");
            meta_channel.setValue("roam_list", Integer.toString(my_id));

            configuration.saveConfigurationSection(meta_channel);
        }

        // Runs after meta_channel is assigned, so the control listeners fire and write each
        // converted value back; keys or values that are null are reported and skipped, leaving
        // that control as it was.
        for (FieldWrapper field : fields) {
            String key = field.getConfKey();
            if (key == null) {
                System.err.println("null key skipped!");
                continue;
            }
            String v = meta_channel.getValue(key);
            if (v == null) {
                System.err.println("null value for key " + key + " was skipped!");
                continue;
            }
            field.setValue(v);
        }
    }

    /**
     * Rebuilds both tables. Candidates are CS_Channel sections in mode "1" whose rx and tx
     * frequencies convert to different Hz values; channels with equal frequencies never appear.
     * Every candidate goes into a map by chan_id, but only non-members enter the first table.
     */
    private void fillTables() {
        Set<ConfigurationSection> channels = configuration.getConfigurationSections("chan_setts");
        all_channels_data.clear();
        added_channels_data.clear();
        Map<String, CS_Channel> lookup = new HashMap<>();
        for (ConfigurationSection cs : channels) {
            if (!(cs instanceof CS_Channel)) {
                continue;
            }
            String digital = cs.getValue("mode");
            if (!"1".equalsIgnoreCase(digital)) {
                continue;
            }
            String rx_freq = cs.getValue("rx_freq");
            String tx_freq = cs.getValue("tx_freq");
            double rx_freq_int;
            double tx_freq_int;
            rx_freq_int = FrequencyParser.toHz(rx_freq);
            tx_freq_int = FrequencyParser.toHz(tx_freq);
            // Exact comparison of the converted Hz values; only identical results exclude the
            // channel.
            if (rx_freq_int == tx_freq_int) {
                continue;
            }
            String ch_id = cs.getValue("chan_id");
            lookup.put(ch_id, (CS_Channel) cs);

            if (isAdded(ch_id)) {
                continue;
            }
            final Channel channel = new Channel((CS_Channel) cs);
            all_channels_data.add(channel);
        }
        // Members are listed in slot order; a slot whose value ends in "-1" counts as empty.
        // Member ids that are not among the candidates are left out of the table but stay in the
        // list's slots.
        for (int i=0; i<CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Roamlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if (id_str == null || id_str.endsWith("-1")) {
                continue;
            }
            CS_Channel cs = lookup.get(id_str);
            if (null != cs) {
                final Channel channel = new Channel(cs);
                added_channels_data.add(channel);
            }
        }
    }

    /**
     * Resets meta_channel before anything else so the name listener, fired by setText below,
     * cannot rename the previously loaded companion channel. A null configuration returns after
     * clearing help, leaving the tables and selected_list as they were. fillTables needs
     * selected_list, and the meta lookup needs the list name, which fixes this order.
     */
    public void setConfiguration(Configuration c, int list_id) {
        meta_channel = null;
        this.configuration = c;
        HelpDisplay.setText("");
        if (null == this.configuration) {
            return;
        }
        this.list_id = list_id;
        findListConfSection();
        if (null == selected_list) {
            return;
        }
        fillTables();
        list_name.setText(selected_list.getValue("roamlist_name"));
        list_id_field.setText(Integer.toString(list_id));
        findMetaChannelConfSection(list_id);
    }

    /**
     * Returns the text field contents, which the name listener has already copied into the list
     * section.
     */
    public String getListName() {
        return list_name.getText();
    }

    public int getListID() {
        return list_id;
    }

    /**
     * Two passes: the first refuses an id already in any slot, and the second stores it in the
     * first slot that is null or exactly "-1". Returns false on a duplicate or when all
     * MAX_NOF_MEMBERS slots are taken.
     */
    private boolean addIDToSelectedList(String id) {
        for (int i=0; i<CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(CS_Roamlist.memberKey(i));
            if (id_str != null && id_str.equals(id)) {
                return false;
            }
        }
        for (int i=0; i<CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Roamlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if (id_str == null
                    || id_str.equals("-1")) {
                selected_list.setValue(key, id);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears only the first slot holding the id by setting it to "-1", then runs checkConsistency
     * on the list; returns false when no slot holds the id.
     */
    private boolean removeIDFromSelectedList(String id) {
        for (int i=0; i<CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(CS_Roamlist.memberKey(i));
            if (id_str != null && id_str.equals(id)) {
                String key = CS_Roamlist.memberKey(i);
                selected_list.setValue(key, "-1");
                selected_list.checkConsistency(configuration);
                return true;
            }
        }
        return false;
    }

    /**
     * The tables change only when the slot write succeeded, so they never show a channel as added
     * that the list does not hold. The channel goes to the end of the members table even if it
     * filled an earlier freed slot, so table order can differ from slot order until the next
     * fillTables.
     */
    @FXML
    public void addToList(ActionEvent event) {
        Channel selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected) {
            if (addIDToSelectedList(selected.getID().get())) {
                all_channels_data.remove(selected);
                added_channels_data.add(selected);
            }
        }
    }

    /**
     * The same Channel object moves back to the end of the candidate table; the tables are updated
     * only when a slot was actually cleared.
     */
    @FXML
    public void delFromList(ActionEvent event) {
        Channel selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected) {
            if (removeIDFromSelectedList(selected.getID().get())) {
                all_channels_data.add(selected);
                added_channels_data.remove(selected);
            }
        }
    }

    /**
     * Table row wrapping a channel section; the getters refresh their property from the section on
     * each call and return the same property object.
     */
    private static class Channel {

        private final CS_Channel sec;
        private final StringProperty name;
        private final StringProperty id;

        public Channel(CS_Channel sec) {
            this.sec = sec;
            this.name = new SimpleStringProperty(sec.getValue("chan_name"));
            this.id = new SimpleStringProperty(sec.getValue("chan_id"));
        }

        public StringProperty getName() {
            name.set(sec.getValue("chan_name"));
            return name;
        }

        public StringProperty getID() {
            id.set(sec.getValue("chan_id"));
            return id;
        }
    }

    /**
     * Adapter between a control and one key of meta_channel: setValue takes the stored string and
     * updates the control, and getValue converts the control's state back to the stored string.
     */
    private abstract class FieldWrapper {

        private final String confKey;

        public FieldWrapper(String confKey) {
            this.confKey = confKey;
        }

        public String getConfKey() {
            return confKey;
        }

        abstract void setValue(String v);

        abstract String getValue();

        abstract Control getField();
    }

    /**
     * Stores and loads the text unchanged, so the stored value is whatever the formatter let
     * through.
     */
    private class TextFieldWrapper extends FieldWrapper {

        private final TextField tf;

        public TextFieldWrapper(TextField tf, String confKey) {
            super(confKey);
            this.tf = tf;
        }

        @Override
        public void setValue(String v) {
            tf.setText(v);
        }

        @Override
        public String getValue() {
            return tf.getText();
        }

        @Override
        public Control getField() {
            return tf;
        }

    }

    /**
     * The stored value is a contact id converted to a list position with contactID2Idx. A negative
     * position or one past the end of the items selects the first item. A NumberFormatException
     * from the conversion is logged and leaves the selection unchanged.
     */
    private class TxContactComboBoxWrapper extends FieldWrapper {

        private final ComboBox<String> cb;

        public TxContactComboBoxWrapper(ComboBox<String> cb, String confKey) {
            super(confKey);
            this.cb = cb;
        }

        @Override
        public void setValue(String id) {
            if (id == null) {
                return;
            }
            try {
                List<String> values = cb.getItems();
                int v_Idx = RadioGUIUtils.contactID2Idx(id);
                if (v_Idx < 0) {
                    cb.setValue(values.get(0));
                    return;
                }
                if (v_Idx < values.size()) {
                    cb.setValue(values.get(v_Idx));
                } else {
                    cb.setValue(values.get(0));
                }
            } catch (NumberFormatException ex) {
                log.log(Level.INFO, "Error value: " + id);
            }
        }

        /**
         * Uses the position of the last item with the selected text, so duplicate names map to the
         * later entry. With nothing selected the position is -1 and "-1" is passed to
         * contactIdx2ID.
         */
        @Override
        public String getValue() {
            List<String> v = cb.getItems();
            int idx = v.lastIndexOf(cb.getValue());
            return RadioGUIUtils.contactIdx2ID(Integer.toString(idx));
        }

        @Override
        public Control getField() {
            return cb;
        }

    }

    /**
     * Works like the contact wrapper but through the rx list helpers, except that an unknown id
     * leaves the selection unchanged instead of selecting the first item.
     */
    private class RxListComboBoxWrapper extends FieldWrapper {

        private final ComboBox<String> cb;

        public RxListComboBoxWrapper(ComboBox<String> cb, String confKey) {
            super(confKey);
            this.cb = cb;
        }

        @Override
        public void setValue(String list_id) {
            if (list_id == null) {
                return;
            }
            try {
                List<String> values = cb.getItems();
                int v_Idx = RadioGUIUtils.rxListId2Idx(list_id);
                if (v_Idx < 0) {
                    return;
                }
                if (v_Idx < values.size()) {
                    cb.setValue(values.get(v_Idx));
                } else {
                    cb.setValue(values.get(0));
                }
            } catch (NumberFormatException ex) {
                log.log(Level.INFO, "Error value: " + list_id);
            }
        }

        @Override
        public String getValue() {
            List<String> v = cb.getItems();
            int idx = v.lastIndexOf(cb.getValue());
            return RadioGUIUtils.rxListIdx2ID(Integer.toString(idx));
        }

        @Override
        public Control getField() {
            return cb;
        }

    }

    /**
     * The stored value is the item position: "2" selects the third item, a position past the end
     * selects the first item, a negative one leaves the selection as is, and unparsable text is
     * logged and selects the first item.
     */
    private class ComboBoxWrapper extends FieldWrapper {

        private final ComboBox<String> cb;

        public ComboBoxWrapper(ComboBox<String> cb, String confKey) {
            super(confKey);
            this.cb = cb;
        }

        @Override
        public void setValue(String v) {
            if (v == null) {
                return;
            }
            List<String> values = cb.getItems();
            try {
                int v_Idx = Integer.parseInt(v);
                if (v_Idx < 0) {
                    return;
                }
                if (v_Idx < values.size()) {
                    cb.setValue(values.get(v_Idx));
                } else {
                    cb.setValue(values.get(0));
                }
            } catch (NumberFormatException ex) {
                log.log(Level.INFO, "Error value: " + v);
                cb.setValue(values.get(0));
            }
        }

        /**
         * Returns the position of the last item whose text equals the selection, or "-1" when
         * nothing is selected.
         */
        @Override
        public String getValue() {
            List<String> v = cb.getItems();
            return Integer.toString(v.lastIndexOf(cb.getValue()));
        }

        @Override
        public Control getField() {
            return cb;
        }

    }

    private class ComboBoxWrapperEncKeyID extends FieldWrapper {

        private final ComboBox<String> cb;

        public ComboBoxWrapperEncKeyID(ComboBox<String> cb, String confKey) {
            super(confKey);
            this.cb = cb;
        }

        /**
         * Stored values 0 and 1 select the first two items by position. A stored value of 2 or
         * more means key id (value - 2), looked up by item text: stored "5" selects the item "3".
         * Negative values leave the selection unchanged. Unparsable or unmatched values fall back
         * to the first item.
         */
        @Override
        public void setValue(String v) {
            if (v == null) {
                return;
            }
            List<String> values = cb.getItems();
            try {
                int v_int = Integer.parseInt(v);
                if (v_int < 0) {
                    return;
                }
                String new_value;
                if (v_int < 2) {
                    new_value = values.get(v_int);
                } else {
                    v_int -= 2;
                    int idx = values.lastIndexOf(Integer.toString(v_int));
                    if (idx > 0 && idx < values.size()) {
                        new_value = values.get(idx);
                    } else {
                        new_value = values.get(0);
                    }
                }
                cb.setValue(new_value);
            } catch (NumberFormatException ex) {
                log.log(Level.INFO, "Error value: " + v);
                cb.setValue(values.get(0));
            }
        }

        /**
         * Inverse of setValue: positions 0 and 1 are stored as "0" and "1", and otherwise the
         * selected item text is parsed and 2 is added, so item "3" stores "5". With no selection
         * cb.getValue() is null, Integer.parseInt throws NumberFormatException, and "0" is stored,
         * as for any non-numeric text.
         */
        @Override
        public String getValue() {
            int idx = cb.getSelectionModel().getSelectedIndex();
            String ret;
            if (idx == 0 || idx == 1) {
                ret = Integer.toString(idx);
            } else {
                try {
                    int k_id = Integer.parseInt(cb.getValue());
                    k_id += 2;
                    ret = Integer.toString(k_id);
                } catch (NumberFormatException nfe) {
                    ret = "0";
                }
            }
            return ret;
        }

        @Override
        public Control getField() {
            return cb;
        }

    }

}
