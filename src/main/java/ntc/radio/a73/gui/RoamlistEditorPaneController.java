/*
 * Edits one roam list and the channel that stands for it in a radio configuration, showing
 * eligible digital channels in two tables. setConfiguration must be called first. It finds or
 * creates the CS_Roamlist section with the given id and splits the eligible channels between the
 * "available" and "added" tables. It then finds or creates a mode "2" channel whose roam_list
 * points at this list. That channel, held in meta_channel, takes the list's name and the transmit
 * contact, receive list and timeout chosen in the three combo boxes, each linked through a
 * FieldWrapper. addToList and delFromList write member ids into the list's slots at once, and
 * editing the name notifies Observers.
 */
package ntc.radio.a73.gui;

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
import ntc.radio.HelpDisplay;

/**
 * Observers are notified on every change of the name field, including when setConfiguration loads
 * a name that differs from the field's current text.
 */
public class RoamlistEditorPaneController extends Observable implements Initializable {

    Logger log = Logger.getLogger(RoamlistEditorPaneController.class.getName());
    
    @FXML private TableView<Channel> all_channels_tbl_view;
    @FXML private TableColumn<Channel, String> all_channels_tbl_col;
    @FXML private TableView<Channel> added_channels_tbl_view;
    @FXML private TableColumn<Channel, String> added_channels_tbl_col;
    @FXML private TextField list_name;
    @FXML private TextField list_id_field;
    @FXML public ComboBox<String> digital_rx_list_selector;
    @FXML public ComboBox<String> digital_tx_contact_selector;
    @FXML public ComboBox<String> tot_selector;

    /**
     * Maximum number of characters the name field accepts, enforced by its
     * LengthLimitTextFormatter.
     */
    private final static int LIST_NAME_MAX_LEN = 16;
    private Configuration configuration = null;
    private CS_Roamlist selected_list;
    /**
     * Mode "2" channel whose roam_list value is list_id. It is null until
     * findMetaChannelConfSection runs, so the combo and name listeners skip writing to it while a
     * configuration is being loaded.
     */
    private CS_Channel meta_channel;
    /**
     * Id of the edited list, set only once setConfiguration gets a non-null configuration.
     */
    private int list_id = 0;
    private final ObservableList<Channel> all_channels_data;
    private final ObservableList<Channel> added_channels_data;
    /**
     * One wrapper per combo box, each tying the control to a key of meta_channel; being a HashSet,
     * it is visited in no fixed order.
     */
    private final HashSet<RoamlistEditorPaneController.FieldWrapper> fields
            = new HashSet<>();

    public RoamlistEditorPaneController() {
        all_channels_data = FXCollections.observableArrayList();
        added_channels_data = FXCollections.observableArrayList();
    }

    /**
     * Fills the shared help display with a summary of the channel's settings, or clears it when no
     * channel is given. The time slot is shown 1-based: a stored "0" prints as 1 and any other
     * value as 2. Receive list and transmit contact lines appear only when RadioGUIUtils maps the
     * stored id to an index of 0 or more. That index picks the display name from the same lists
     * the combo boxes are given in initialize.
     */
    private static void showChannelHelp(RoamlistEditorPaneController.Channel ch,
            ResourceBundle rb) {
        if ((null == ch) || (null == ch.sec)) {
            HelpDisplay.setText("");
            return;
        }

        String ch_settings = ch.sec.get("chan_name") + "\r\n\r\n";
        ch_settings = ch_settings + rb.getString("key.tbl.rx") + ":\t\t\t"
                + ch.sec.get("rx_freq") + "\r\n";
        ch_settings = ch_settings + rb.getString("key.tbl.tx") + ":\t\t\t"
                + ch.sec.get("tx_freq") + "\r\n";
        ch_settings = ch_settings + rb.getString("key.rx_cc_label_text") + "\t\t"
                + ch.sec.get("rx_cc") + "\r\n";
        ch_settings = ch_settings + rb.getString("key.tx_cc_label_text") + "\t\t\t"
                + ch.sec.get("tx_cc") + "\r\n";
        ch_settings = ch_settings + rb.getString("key.tbl.ts") + ":\t\t\t\t"
                + ("0".equals(ch.sec.get("ts")) ? "1" : "2") + "\r\n";

        int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.get("rx_list"));
        if (v_Idx >= 0) {
            ch_settings = ch_settings + rb.getString("key.tbl.rx_list") + ":\t\t"
                    + RadioGUIUtils.getRxListsNames().get(v_Idx) + "\r\n";
        }

        v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.get("tx_contact"));
        if (v_Idx >= 0) {
            ch_settings = ch_settings + rb.getString("key.tbl.tx_contact") + ":\t\t"
                    + RadioGUIUtils.getContactNameList().get(v_Idx) + "\r\n";
        }

        HelpDisplay.setText(ch_settings);
    }

    /**
     * Wires the controls once FXML has injected them; the rb bundle is captured by the selection
     * listeners to label the help text.
     */
    @Override
    public void initialize(URL location, ResourceBundle rb) {
        list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));
        // Keeps the list's roamlist_name and the meta channel's chan_name equal to the typed text,
        // and notifies Observers even when no list is loaded yet.
        list_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if (null != selected_list) {
                selected_list.setValue("roamlist_name", list_name.getText());
            }
            setChanged();
            notifyObservers();
            if ((null != meta_channel) && (null != selected_list)) {
                meta_channel.setValue("chan_name", newValue);
            }
        });

        all_channels_tbl_col.setCellValueFactory((cellData)
                -> cellData.getValue().getName());
        added_channels_tbl_col.setCellValueFactory((cellData)
                -> cellData.getValue().getName());

        all_channels_tbl_view.setItems(all_channels_data);
        added_channels_tbl_view.setItems(added_channels_data);

        // Selecting a row in either table shows that channel's settings; a cleared selection
        // passes null and empties the help.
        all_channels_tbl_view.getSelectionModel()
                .selectedItemProperty().addListener((e) -> {
                    RoamlistEditorPaneController.Channel ch
                            = all_channels_tbl_view.getSelectionModel().getSelectedItem();
                    RoamlistEditorPaneController.showChannelHelp(ch, rb);
                });

        added_channels_tbl_view.getSelectionModel()
                .selectedItemProperty().addListener((e) -> {
                    RoamlistEditorPaneController.Channel ch
                            = added_channels_tbl_view.getSelectionModel().getSelectedItem();
                    RoamlistEditorPaneController.showChannelHelp(ch, rb);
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

        // Each wrapper converts between the combo's displayed item and the value stored under its
        // key: a plain index for "tot", a receive list id for "rx_list" and a contact id for
        // "tx_contact".
        fields.add(new RoamlistEditorPaneController.TxContactComboBoxWrapper(digital_tx_contact_selector, "tx_contact"));
        fields.add(new RoamlistEditorPaneController.RxListComboBoxWrapper(digital_rx_list_selector, "rx_list"));
        fields.add(new RoamlistEditorPaneController.ComboBoxWrapper(tot_selector, "tot"));
        for (RoamlistEditorPaneController.FieldWrapper field : fields) {
            Object o = field.getField();

            if (o instanceof ComboBox) {
                ComboBox<?> cb = (ComboBox<?>) o;
                // Any change of a combo value is written straight back to meta_channel through the
                // wrapper's getValue. This includes the changes findMetaChannelConfSection makes
                // while loading.
                cb.valueProperty().addListener((observable, old_v, new_v) -> {
                    ConfigurationSection ret = meta_channel;
                    if (null != ret) {
                        ret.setValue(field.getConfKey(), field.getValue());
                    }
                });
            }
        }
    }

    /**
     * True when any member slot of selected_list holds exactly this channel id; selected_list must
     * be non-null.
     */
    private boolean isAdded(String id) {
        for (int i = 0; i < CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Roamlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((null != id_str) && (id_str.equals(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first CS_Roamlist whose roamlist_id parses to list_id, skipping sections with a
     * non-numeric id. When none matches, a new section is created and saved; if creation returns
     * null, selected_list stays null and setConfiguration stops. The chosen list is then checked
     * for consistency against the whole configuration.
     */
    private void findListConfSection() {
        selected_list = null;
        Set<ConfigurationSection> lists = configuration.getConfigurationSections("roamlist");
        for (ConfigurationSection list : lists) {
            try {
                int id = Integer.parseInt(list.getValue("roamlist_id"));
                if ((id != list_id) || !(list instanceof CS_Roamlist)) {
                    continue;
                }
                selected_list = (CS_Roamlist) list;
            } catch (NumberFormatException e) {
                continue;
            }
            // Reached only after a match, which ends the search; mismatches and parse failures
            // continue to the next section.
            break;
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
     * Looks for a CS_Channel in mode "2" whose roam_list, read with a default of -1, equals my_id,
     * then renames it after the list and keeps it. Otherwise a new channel is created,
     * initialised, switched on, pointed at the list and saved. Finally every wrapper's combo is
     * loaded from this channel. That load fires the combo listeners, which write the converted
     * values back.
     */
    private void findMetaChannelConfSection(int my_id) {
        Set<ConfigurationSection> channels = configuration.getConfigurationSections("chan_setts");
        meta_channel = null;
        for (ConfigurationSection cs : channels) {
            if (!(cs instanceof CS_Channel)) {
                continue;
            }
            String mode = cs.getValue("mode");
            if (!"2".equalsIgnoreCase(mode)) {
                continue;
            }
            int ch_lid = cs.getValueInt("roam_list", -1);
            if (ch_lid == my_id) {
                cs.setValue("chan_name", selected_list.getValue("roamlist_name"));
                meta_channel = (CS_Channel) cs;

                break;
            }
        }
        if (null == meta_channel) {
            meta_channel = CS_Channel.newConfigurationSection(configuration);
            meta_channel.init();
            meta_channel.setValue("chan_name", selected_list.getValue("roamlist_name"));
            meta_channel.setValue("chan_on", "1");
            meta_channel.setValue("mode", "2");
            meta_channel.setValue("roam_list", Integer.toString(my_id));
            configuration.saveConfigurationSection(meta_channel);
        }
        for (RoamlistEditorPaneController.FieldWrapper field : fields) {
            field.setValue(meta_channel.getValue(field.getConfKey()));
        }
    }

    /**
     * Rebuilds both tables from the mode "1" channels whose receive and transmit frequencies
     * differ once FrequencyParser converts them to Hz. Eligible channels not in the list go to the
     * available table in section order, and the added table then follows the list's slot order. A
     * member id ending in "-1", or one naming no eligible channel, is left out, so such a member
     * appears in neither table.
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
            double rx_freq_int = FrequencyParser.toHz(rx_freq);
            double tx_freq_int = FrequencyParser.toHz(tx_freq);
            // simplex channels are not offered
            if (rx_freq_int == tx_freq_int) {
                continue;
            }
            String ch_id = cs.getValue("chan_id");
            // Holds every eligible channel, members included, so the slot loop below can resolve
            // member ids back to sections.
            lookup.put(ch_id, (CS_Channel) cs);
            if (!isAdded(ch_id)) {
                Channel channel = new Channel((CS_Channel) cs);
                all_channels_data.add(channel);
            }
        }

        for (int i = 0; i < CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Roamlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((null != id_str) && !id_str.endsWith("-1")) {
                CS_Channel cs = lookup.get(id_str);
                if (null != cs) {
                    Channel channel = new Channel(cs);
                    added_channels_data.add(channel);
                }
            }
        }
    }

    /**
     * Loads the list with id list_id from c; a null c clears meta_channel and the help text and
     * leaves the tables as they were. The order matters: the tables need selected_list, and the
     * name is set while meta_channel is still null. The name listener therefore only updates the
     * list, and findMetaChannelConfSection names the channel itself.
     */
    public void setConfiguration(Configuration c, int list_id) {
        meta_channel = null;
        configuration = c;
        HelpDisplay.setText("");
        if (null == configuration) {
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

    public String getListName() {
        return list_name.getText();
    }

    public int getListID() {
        return list_id;
    }

    /**
     * Fails when the id is already a member or when all MAX_NOF_MEMBERS slots are taken. Otherwise
     * it writes the id into the first slot that is unset or "-1". For example, slots ["12", "-1",
     * null] take id "7" in the second slot.
     */
    private boolean addIDToSelectedList(String id) {

        for (int i = 0; i < CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(CS_Roamlist.memberKey(i));
            if ((null != id_str) && (id_str.equals(id))) {
                return false;
            }
        }
        for (int i = 0; i < CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Roamlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((null == id_str) || (id_str.equals("-1"))) {
                selected_list.setValue(key, id);
                return true;
            }
        }
        return false;
    }

    /**
     * Frees the first slot holding the id by writing "-1", then re-checks the list's consistency.
     * Returns false when no slot holds the id.
     */
    private boolean removeIDFromSelectedList(String id) {

        for (int i = 0; i < CS_Roamlist.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(CS_Roamlist.memberKey(i));
            if ((null != id_str) && (id_str.equals(id))) {
                String key = CS_Roamlist.memberKey(i);
                selected_list.setValue(key, "-1");
                selected_list.checkConsistency(configuration);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the selected channel to the added table only after its id was stored in the list, so a
     * full list or a duplicate leaves both tables unchanged.
     */
    @FXML
    public void addToList(ActionEvent event) {
        Channel selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
        if ((null != selected) && addIDToSelectedList(selected.getID().get())) {
            all_channels_data.remove(selected);
            added_channels_data.add(selected);
        }
    }

    /**
     * The row returns to the available table only if a slot held its id.
     */
    @FXML
    public void delFromList(ActionEvent event) {
        Channel selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
        if ((null != selected) && removeIDFromSelectedList(selected.getID().get())) {
            all_channels_data.add(selected);
            added_channels_data.remove(selected);
        }
    }

    /**
     * Table row over one channel section. Both properties are refreshed from the section on each
     * get, so rows show the section's current name and id rather than those at construction.
     */
    private static class Channel {

        private final CS_Channel sec;
        private final StringProperty name;
        private final StringProperty id;

        public Channel(CS_Channel sec) {
            this.sec = sec;
            name = new SimpleStringProperty(sec.getValue("chan_name"));
            id = new SimpleStringProperty(sec.getValue("chan_id"));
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
     * Binds one control to a configuration key of meta_channel: setValue turns a stored value into
     * a selection and getValue turns the selection back.
     */
    private abstract class FieldWrapper {

        private final String confKey;

        public FieldWrapper(String confKey) {
            this.confKey = confKey;
        }

        public String getConfKey() {
            return confKey;
        }

        abstract void setValue(String value);
        abstract String getValue();
        abstract Control getField();
    }

    private class ComboBoxWrapper extends RoamlistEditorPaneController.FieldWrapper {

        private final ComboBox<String> cb;

        public ComboBoxWrapper(ComboBox<String> cb, String confKey) {
            super(confKey);
            this.cb = cb;
        }

        /**
         * The stored value is an item index. Over items [A, B, C], "1" selects B and "5" falls
         * back to A. A negative index leaves the selection alone, a non-numeric value is logged
         * and falls back to the first item, and null is ignored.
         */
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
         * Returns the index of the current item as text, or "-1" when the value is not among the
         * items.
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

    private class RxListComboBoxWrapper extends RoamlistEditorPaneController.FieldWrapper {

        private final ComboBox<String> cb;

        public RxListComboBoxWrapper(ComboBox<String> cb, String confKey) {
            super(confKey);
            this.cb = cb;
        }

        /**
         * Stored values are receive list ids, which RadioGUIUtils maps to a combo index. An id
         * with a negative index leaves the selection alone, and an index past the items selects
         * the first one.
         */
        @Override
        public void setValue(String list_id) {
            System.out.println("setValue(" + list_id + ");");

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
        /**
         * Maps the selected item's index back to a receive list id through RadioGUIUtils.
         */
        @Override
        public String getValue() 
        { 
            List<String> v = cb.getItems(); 
            System.out.println("getValue():" + cb.getValue());
            int idx = v.lastIndexOf(cb.getValue());
            return RadioGUIUtils.rxListIdx2ID(Integer.toString(idx)); 
        }
        @Override
        public Control getField() {
            return cb;
        }
    }

    private class TxContactComboBoxWrapper extends RoamlistEditorPaneController.FieldWrapper {

        private final ComboBox<String> cb;

        public TxContactComboBoxWrapper(ComboBox<String> cb, String confKey) {
            super(confKey);
            this.cb = cb;
        }

        /**
         * Unlike the receive list wrapper, an id with a negative contact index selects the first
         * item instead of leaving the selection alone.
         */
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
         * Converts the selected item's index into a contact id through RadioGUIUtils.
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
}
