/*
 * Edits the member channels of one zone (a CS_Zone section), following the same pattern as the
 * scan list editor but offering channel sections of every mode. Rows in the right table are
 * numbered by position, with a prefix chosen by channel mode. Selecting a row in either table
 * sends that channel's details to HelpDisplay. The details depend on mode: digital channels show
 * frequencies, color codes, time slot, RX list and TX contact; roaming channels show the members
 * of their roam list; any other mode shows only the frequencies. setConfiguration must follow
 * initialize. The add and remove handlers change zone slots first and then move rows and renumber
 * positions.
 */
package ntc.radio.a73.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import ntc.configurations.CS_Channel;
import ntc.configurations.CS_Roamlist;
import ntc.configurations.CS_Zone;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.FrequencyParser;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.HelpDisplay;

public class ZoneEditorPaneController extends Observable implements Initializable {
    /**
     * Maximum zone name length, passed to the LengthLimitTextFormatter on the name field.
     */
    private static final int ZONE_NAME_MAX_LEN = 16;

    @FXML
    private TableView<Channel> all_channels_tbl_view;
    @FXML
    private TableColumn<Channel,String> all_channels_tbl_col;

    @FXML
    private TableView<Channel> added_channels_tbl_view;
    @FXML
    private TableColumn<Channel,String> added_channels_tbl_col;
    @FXML
    private TableColumn<Channel,String> added_channel_nums_tbl_col;

    @FXML
    private TextField zone_name;

    @FXML
    private TextField zone_id_field;

    /**
     * Stays null until setConfiguration runs; findListConfSection returns null while it is null.
     */
    private Configuration configuration = null;
    /**
     * Null until setConfiguration finds or creates a zone. The slot helpers dereference it without
     * a check.
     */
    private CS_Zone selected_zone;
    private int zone_id = 0;
    private final ObservableList<Channel> all_channels_data = FXCollections.observableArrayList();
    /**
     * Backs the right table; its order sets the position numbers assigned by recalculatePositions.
     */
    private final ObservableList<Channel> added_channels_data = FXCollections.observableArrayList();

    /**
     * Builds CRLF-separated lines, with tabs to align the values after the localized labels. A ts
     * of "0" is shown as slot 1 and any other value as 2. The RX list and TX contact lines are
     * added only when the index lookup returns 0 or more.
     */
    private static void showDigitalChannelHelp(final Channel ch, ResourceBundle rb) {
        String ch_settings = ch.sec.getValue("chan_name") + "\r\n\r\n";
        ch_settings += rb.getString("key.tbl.rx") + ":\t\t\t" + ch.sec.getValue("rx_freq") + "\r\n";
        ch_settings += rb.getString("key.tbl.tx") + ":\t\t\t" + ch.sec.getValue("tx_freq") + "\r\n";
        ch_settings += rb.getString("key.rx_cc_label_text") + "\t\t" + ch.sec.getValue("rx_cc") + "\r\n";
        ch_settings += rb.getString("key.tx_cc_label_text") + "\t\t\t" + ch.sec.getValue("tx_cc") + "\r\n";
        ch_settings += rb.getString("key.tbl.ts") + ":\t\t\t\t" + ("0".equals(ch.sec.getValue("ts")) ? "1" : "2") + "\r\n";
        int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.getValue("rx_list"));
        if (v_Idx >= 0) {
            ch_settings += rb.getString("key.tbl.rx_list") + ":\t\t" + RadioGUIUtils.getRxListsNames().get(v_Idx) + "\r\n";
        }
        v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.getValue("tx_contact"));
        if (v_Idx >= 0) {
            ch_settings += rb.getString("key.tbl.tx_contact") + ":\t\t" + RadioGUIUtils.getContactNameList().get(v_Idx) + "\r\n";
        }
        HelpDisplay.setText(ch_settings);
    }

    /**
     * Shows only the name and the raw RX and TX frequency strings.
     */
    private static void showAnalogChannelHelp(final Channel ch, ResourceBundle rb) {
        String ch_settings = ch.sec.getValue("chan_name") + "\r\n\r\n";
        ch_settings += rb.getString("key.tbl.rx") + ":\t\t\t" + ch.sec.getValue("rx_freq") + "\r\n";
        ch_settings += rb.getString("key.tbl.tx") + ":\t\t\t" + ch.sec.getValue("tx_freq") + "\r\n";
        HelpDisplay.setText(ch_settings);
    }

    /**
     * Returns the first roamlist section whose roamlist_id parses to list_id and is a CS_Roamlist,
     * after running checkConsistency on it, so showing help can modify that section. Non-numeric
     * ids are skipped.
     */
    private CS_Roamlist findListConfSection(int list_id) {
        if (null == configuration) {
            return null;
        }
        CS_Roamlist ret = null;
        // Find roaming list configuration section
        Set<ConfigurationSection> lists = configuration.getConfigurationSections("roamlist");
        for (ConfigurationSection list : lists) {
            try {
                int id = Integer.parseInt(list.getValue("roamlist_id"));
                if ((id == list_id)&&(list instanceof CS_Roamlist)) {
                    ret = (CS_Roamlist) list;
                    ret.checkConsistency(configuration);
                    break;
                }
            }
            catch(NumberFormatException ignored) {
            }
        }
        return ret;
    }

    /**
     * A roam_list value that is missing or non-numeric makes parseInt throw, which the broad catch
     * swallows. The same happens with any later failure, and the text built up to that point is
     * still shown.
     */
    private void showRoamChannelHelp(final Channel ch, ResourceBundle rb) {
        String ch_settings = ch.sec.getValue("chan_name") + "\r\n\r\n";
        // First add roam list data but only for digital channels with different RX and TX freq
        try {
            final String roamListId = ch.sec.getValue("roam_list");
            CS_Roamlist rl = findListConfSection(Integer.parseInt(roamListId));
            if (null == rl) {
                HelpDisplay.setText(ch_settings);
                return;
            }

            // Only digital channels whose parsed RX and TX frequencies differ are put in the
            // lookup. Roam list members outside that set produce no line.
            Map<String, CS_Channel> lookup = new HashMap<>();
            Set<ConfigurationSection> channels = configuration.getConfigurationSections("chan_setts");
            for (ConfigurationSection cs : channels) {
                if (!(cs instanceof CS_Channel)) {
                    continue;
                }

                // We may add digital-mode channels only
                final String digital = cs.getValue("mode");
                if (!"1".equalsIgnoreCase(digital)) {
                    continue;
                }

                // Check different TX and RX freq
                final String rx_freq = cs.getValue("rx_freq");
                final String tx_freq = cs.getValue("tx_freq");
                double rx_freq_int = FrequencyParser.toHz(rx_freq);
                double tx_freq_int = FrequencyParser.toHz(tx_freq);
                // Compared as doubles in Hz from FrequencyParser.toHz, so a channel whose RX and
                // TX strings parse to the same value is excluded even if the strings differ.
                if (!(rx_freq_int == tx_freq_int)) {
                    // Rx and Tx are different
                    final String ch_id = cs.getValue("chan_id");
                    lookup.put(ch_id, (CS_Channel) cs);
                }
            }

            // Then fill added with channels from loaded roam list
            for (int i = 0; i < CS_Roamlist.MAX_NOF_MEMBERS; i++) {
                String key = CS_Roamlist.memberKey(i);
                String id_str = rl.getValue(key);
                if ((id_str != null) && (!id_str.endsWith("-1"))) {
                    CS_Channel cs = lookup.get(id_str);
                    if (null != cs) {
                        // Each member becomes its name, then an indented line of
                        // rx_freq/tx_freq/rx_cc/tx_cc/slot, where a ts of "0" is shown as 1 and
                        // anything else as 2.
                        String ts = "0".equals(cs.get("ts")) ? "1" : "2";
                        ch_settings += cs.getValue("chan_name") + "\r\n" +
                                "\t" + cs.getValue("rx_freq") + "/" +
                                cs.getValue("tx_freq") + "/" +
                                cs.get("rx_cc") + "/" +
                                cs.get("tx_cc") + "/" +
                                ts + "\r\n\r\n";
                    }
                }
            }
            // Puts a blank line between the member list and the RX list and TX contact lines.
            ch_settings += "\r\n";
            // Add rx list and TX contact
            int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.getValue("rx_list"));
            if (v_Idx >= 0) {
                ch_settings += rb.getString("key.tbl.rx_list") + ":\t\t" + RadioGUIUtils.getRxListsNames().get(v_Idx) + "\r\n";
            }
            v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.getValue("tx_contact"));
            if (v_Idx >= 0) {
                ch_settings += rb.getString("key.tbl.tx_contact") + ":\t\t" + RadioGUIUtils.getContactNameList().get(v_Idx) + "\r\n";
            }
        }
        catch(Exception e) {
        }
        HelpDisplay.setText(ch_settings);
    }

    /**
     * A cleared selection yields a null row; the help text is then blanked.
     */
    private void showChannelHelp(final Channel ch, ResourceBundle rb) {
        if ((ch == null) || (ch.sec == null)){
            HelpDisplay.setText("");
            return;
        }

        // Any mode other than "1" or "2", including "0", gets the analog layout.
        switch(ch.sec.getValue("mode")) {
            case "1":
                showDigitalChannelHelp(ch, rb);
                break;
            case "2":
                showRoamChannelHelp(ch, rb);
                break;
            case "0":
            default:
                showAnalogChannelHelp(ch, rb);
                break;
        }
    }

    @Override
    public void initialize(URL arg0, ResourceBundle rb) {

        zone_name.setTextFormatter(new LengthLimitTextFormatter(ZONE_NAME_MAX_LEN));
        // Fires on every text change, including the setText in setConfiguration, writing zone_name
        // and notifying observers even when no zone is selected.
        zone_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if (null != selected_zone) {
                selected_zone.setValue("zone_name", zone_name.getText());
            }
            setChanged();
            notifyObservers();});

        all_channels_tbl_col.setCellValueFactory((cellData) -> (cellData.getValue().getName()));
        added_channels_tbl_col.setCellValueFactory((cellData) -> (cellData.getValue().getName()));
        // Bound to the stored position property, which only recalculatePositions updates, unlike
        // the name, which is re-read on each refresh.
        added_channel_nums_tbl_col.setCellValueFactory((cellData) -> (cellData.getValue().getPosition()));

        all_channels_tbl_view.setItems(all_channels_data);
        added_channels_tbl_view.setItems(added_channels_data);

        // Also fires when the selection becomes null, for example after the selected row moves to
        // the other table, and showChannelHelp then blanks the text. rb is the bundle captured
        // from initialize.
        all_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener(e -> {
            Channel ch = all_channels_tbl_view.getSelectionModel().getSelectedItem();
            showChannelHelp(ch, rb);
        });

        added_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener(e -> {
            Channel ch = added_channels_tbl_view.getSelectionModel().getSelectedItem();
            showChannelHelp(ch, rb);
        });
    }

    /**
     * Reads each slot through getMember and compares ids exactly; null slots never match.
     */
    private boolean isAdded(String id) {
        for (int i = 0; i < CS_Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            if ((id_str != null)&&(id_str.equals(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * As in the scan list editor, a null configuration is stored but the tables are left
     * untouched.
     */
    public void setConfiguration(Configuration c, int zone_id) {

        configuration = c;
        if (null == c) {
            return;
        }

        selected_zone = null;

        Set<ConfigurationSection> zones = configuration.getConfigurationSections("radio_zone");
        for (ConfigurationSection zone : zones) {
            try {
                int id = Integer.parseInt(zone.getValue("zone_id"));
                // Sections whose zone_id is missing or not an integer fall into the empty catch
                // and are skipped.
                if ((id == zone_id)&&(zone instanceof CS_Zone)) {
                    selected_zone = (CS_Zone) zone;
                    break;
                }
            }
            catch(NumberFormatException e) {
            }
        }

        if (null == selected_zone) {
            // If no zone can be created, the method returns with selected_zone null and the
            // previous tables unchanged.
            selected_zone = CS_Zone.newConfigurationSection(configuration);
            if (null == selected_zone) {
                return;
            }
            configuration.saveConfigurationSection(selected_zone);
        }

        // No mode filter is applied, so channels of every mode can join a zone.
        Set<ConfigurationSection> channels = configuration.getConfigurationSections("chan_setts");

        all_channels_data.clear();
        added_channels_data.clear();

        // Keyed by chan_id over every section; a duplicate chan_id keeps only the last section,
        // though each of them can still appear in the left table.
        Map<String, ConfigurationSection> lookup = new HashMap<>();

        // Put all available channels to all_channels_data list
        for (ConfigurationSection cs: channels) {

            final String ch_id = cs.getValue("chan_id");
            lookup.put(ch_id, cs);
            if (!isAdded(ch_id)) {
                Channel channel = new Channel(cs);
                all_channels_data.add(channel);
            }
        }

        // Then fill added with channels from loaded zone
        for (int i = 0; i < CS_Zone.MAX_NOF_MEMBERS; i++) {
            // Same 16 slots, with "-1" marking an empty slot. Table order follows slot order;
            // members with no channel section are skipped.
            String id_str = selected_zone.getMember(i);
            if ((id_str != null)&&(!id_str.endsWith("-1"))) {
                ConfigurationSection cs = lookup.get(id_str);
                if (null != cs) {
                    Channel channel = new Channel(cs);
                    added_channels_data.add(channel);
                }
            }
        }
        // Set only once the zone has loaded; getZoneID returns it.
        this.zone_id = zone_id;

        zone_name.setText(selected_zone.getValue("zone_name"));
        zone_id_field.setText(Integer.toString(zone_id));
        // Replaces the "1" each row received at construction with prefixed numbers starting at 1
        // in table order.
        recalculatePositions();
    }

    public String getZoneName() {
        return zone_name.getText();
    }

    public int getZoneID() {
        return zone_id;
    }

    /**
     * The first pass refuses an id already in any slot. The second pass fills the first slot that
     * is null or "-1" and returns true. The method returns false when all MAX_NOF_MEMBERS slots
     * are in use.
     */
    private boolean addIDToSelectedList(String id) {
        for (int i = 0; i < CS_Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            if ((id_str != null)&&(id_str.equals(id))) {
                return false;   // Already in selected_zone
            }
        }
        for (int i = 0; i < CS_Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            if ((id_str == null) || (id_str.equals("-1"))) {
                selected_zone.setMember(i, id);
                return true;
            }
        }
        return false;   // no more free space in selected zone
    }

    /**
     * Writes "-1" into the first slot holding the id, then runs checkConsistency on the zone.
     * Returns false if no slot holds it.
     */
    private boolean removeIDFromSelectedList(String id) {
        for (int i = 0; i < CS_Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            if ((id_str != null)&&(id_str.equals(id))) {
                selected_zone.setMember(i, "-1");
                // Move not deleted members
                selected_zone.checkConsistency(configuration);
                return true;
            }
        }
        return false; // selected item not found
    }

    /**
     * Numbers rows 1 to n in table order. Example: in a right table of three rows where the second
     * is an analog channel, that row reads the analog prefix followed by 2.
     */
    private void recalculatePositions() {
        int pos = 1;
        for (Channel ch : added_channels_data) {
            ch.setPosition(pos++);
        }
    }

    /**
     * The row is moved only if a slot was written; it is appended to the end of the right table
     * and every position is renumbered.
     */
    @FXML
    public void addToList(ActionEvent event) {
        Channel selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected) {
            // Select channel
            if (addIDToSelectedList(selected.getID().get())) {
                all_channels_data.remove(selected);
                added_channels_data.add(selected);
                recalculatePositions();
            }
        }
    }

    /**
     * The row goes to the end of the left table and the remaining rows are renumbered so no gap is
     * left. The moved row keeps its old label, which the left table does not display.
     */
    @FXML
    public void delFromList(ActionEvent event) {
        Channel selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected) {
            // Unselect channel
            if (removeIDFromSelectedList(selected.getID().get())) {
                all_channels_data.add(selected);
                added_channels_data.remove(selected);
                recalculatePositions();
            }
        }
    }

    /**
     * Row wrapper for any channel section. Name and id are re-read from the section by their
     * getters. The mode prefix is fixed at construction, and the position label is set only
     * through setPosition.
     */
    private static class Channel {
        private final ConfigurationSection sec;
        private final StringProperty name;
        private final StringProperty id;
        private final StringProperty position_in_zone;
        private final String type;

        public Channel(ConfigurationSection sec) {
            this.sec = sec;
            name = new SimpleStringProperty(sec.getValue("chan_name"));
            id = new SimpleStringProperty(sec.getValue("chan_id"));
            // Starts as a bare "1" with no prefix; setPosition replaces it with the prefix plus
            // the number.
            position_in_zone = new SimpleStringProperty("1");
            // Mode "1" and "2" get their own prefixes; "0" and any other value get the analog
            // prefix.
            switch (sec.getValue("mode")) {
                case "1":
                    type = "Ц  ";
                    break;
                case "2":
                    type = "Р  ";
                    break;
                case "0":
                default:
                    type = "А  ";
                    break;
            }
    }

        public StringProperty getName() {
            name.set(sec.getValue("chan_name"));
            return name;
        }
        public StringProperty getID() {
            id.set(sec.getValue("chan_id"));
            return id;
        }

        public StringProperty getPosition() {
            return position_in_zone;
        }

        public void setPosition(int i) {
            // The prefix strings end in two spaces, so the number always follows a fixed
            // three-character prefix.
            position_in_zone.setValue(type + Integer.toString(i));
        }
    }
}
