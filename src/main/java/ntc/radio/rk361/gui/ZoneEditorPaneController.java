/*
 * Backs a JavaFX pane that edits one zone: its name and the channels it holds. setConfiguration
 * finds the zone section by id, or creates and saves a new one if none matches. It then splits the
 * configuration's channel sections into two observable lists: channels outside the zone, and
 * channels inside it in member-slot order. addToList and delFromList move the selected row between
 * those lists while writing the zone's member slots, then renumber positions. Selecting a row
 * writes a mode-dependent channel summary to HelpDisplay, and editing the name stores it in the
 * zone and notifies observers.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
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

public class ZoneEditorPaneController extends Observable implements Initializable
{
    /**
     * Character limit passed to the length formatter on the zone name field.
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
     * Stays null until setConfiguration runs; selected_zone is the section that every add and
     * remove writes into.
     */
    private Configuration configuration = null;
    private CS_Zone selected_zone;
    /**
     * Holds the id passed to setConfiguration, even when a new zone section had to be created.
     */
    private int zone_id = 0;
    
    /**
     * Backs all_channels_tbl_view and holds channels not in the zone; the list below backs the
     * zone table and is numbered by recalculatePositions.
     */
    private final ObservableList<Channel> all_channels_data
            = FXCollections.observableArrayList();
    private final ObservableList<Channel> added_channels_data
            = FXCollections.observableArrayList();
    
    /**
     * Builds a summary of a digital channel: its name, the rx and tx frequencies, the rx_cc and
     * tx_cc values and the time slot. The rx list and tx contact lines are added only when their
     * index lookups succeed.
     */
    private static void showDigitalChannelHelp(Channel ch, ResourceBundle rb)
    {
        String ch_settings = ch.sec.getValue("chan_name")+ "\r\n\r\n";
        ch_settings += rb.getString("key.tbl.rx") + ":\t\t\t" + ch.sec.getValue("rx_freq") + "\r\n";
        ch_settings += rb.getString("key.tbl.tx") + ":\t\t\t" + ch.sec.getValue("tx_freq") + "\r\n";
        ch_settings += rb.getString("key.rx_cc_label_text")+ "\t\t" + ch.sec.getValue("rx_cc") + "\r\n";
        ch_settings += rb.getString("key.tx_cc_label_text")+ "\t\t\t" + ch.sec.getValue("tx_cc") + "\r\n";
        // A ts of "0" is shown as slot 1, and any other value as slot 2.
        ch_settings += rb.getString("key.tbl.ts")+ ":\t\t\t\t" + ("0".contentEquals(ch.sec.getValue("ts"))? "1":"2") + "\r\n";
        
        // A negative index means the id matches no known rx list, so that line is left out.
        int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.getValue("rx_list"));
        if(v_Idx>=0)
            ch_settings += rb.getString("key.tbl.rx_list")+ ":\t\t"
                    + RadioGUIUtils.getRxListsNames().get(v_Idx) + "\r\n";
        
        v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.getValue("tx_contact"));
        if(v_Idx>=0)
            ch_settings += rb.getString("key.tbl.tx_contact")+ ":\t\t"
                    + RadioGUIUtils.getContactNameList().get(v_Idx) + "\r\n";
            
        HelpDisplay.setText(ch_settings);
    }
    
    /**
     * Used for analog and unrecognised modes; shows only the name and the two frequencies.
     */
    private static void showAnalogChannelHelp(Channel ch, ResourceBundle rb)
    {
        String ch_settings = ch.sec.getValue("chan_name")+ "\r\n\r\n";
        ch_settings += rb.getString("key.tbl.rx") + ":\t\t\t" + ch.sec.getValue("rx_freq") + "\r\n";
        ch_settings += rb.getString("key.tbl.tx") + ":\t\t\t" + ch.sec.getValue("tx_freq") + "\r\n";
        
        HelpDisplay.setText(ch_settings);
    }
    
    /**
     * Returns the first roamlist section whose roamlist_id parses to list_id and that is a
     * CS_Roamlist, after running its consistency check. Sections with non-numeric ids are skipped.
     * Returns null when there is no configuration or no match.
     */
    private CS_Roamlist findListConfSection(int list_id)
    {
        if(configuration == null) return null;
        CS_Roamlist ret = null;
        Set<ConfigurationSection> lists = configuration.getConfigurationSections("roamlist");
        for(ConfigurationSection list : lists)
        {
            try
            {
                int id = Integer.parseInt(list.getValue("roamlist_id"));
                if(id != list_id || !(list instanceof CS_Roamlist))
                    continue;
                ret = (CS_Roamlist)list;
                ret.checkConsistency(configuration);
                break;
            }
            catch(NumberFormatException e){}
        }
        return ret;
    }
    
    /**
     * Summarises a roam channel: its name, one entry per member of the list named by roam_list,
     * then its rx list and tx contact. Any exception, such as a non-numeric roam_list, ends the
     * building, and the text gathered so far is still shown.
     */
    private void showRoamChannelHelp(Channel ch, ResourceBundle rb)
    {
        String ch_settings = ch.sec.getValue("chan_name")+ "\r\n\r\n";
        try
        {
            String roamListId = ch.sec.getValue("roam_list");
            CS_Roamlist rl = findListConfSection(Integer.parseInt(roamListId));
            // With no matching roam list only the channel name is shown.
            if(rl == null)
            {
                HelpDisplay.setText(ch_settings);
                return;
            }

            Map<String,CS_Channel> lookup = new HashMap<>();

            Set<ConfigurationSection> channels
                    = configuration.getConfigurationSections("chan_setts");

            // Only digital channels with differing rx/tx frequencies are listed
            for(ConfigurationSection cs : channels)
            {
                if(!(cs instanceof CS_Channel)) continue;
                String digital = cs.getValue("mode");
                if(!"1".equalsIgnoreCase(digital)) continue;
                String rx_freq = cs.getValue("rx_freq");
                String tx_freq = cs.getValue("tx_freq");
                double rx_freq_int = FrequencyParser.toHz(rx_freq);
                double tx_freq_int = FrequencyParser.toHz(tx_freq);
                if(rx_freq_int == tx_freq_int) continue;
                String ch_id = cs.getValue("chan_id");
                lookup.put(ch_id,(CS_Channel)cs);
            }

            // Walks every slot in order, skipping null slots, values ending in "-1", and ids
            // missing from lookup. For example, a slot holding the id of a digital channel with rx
            // 446.1 and tx 446.2 is printed, but it is dropped if both frequencies are equal.
            for(int i=0;i<CS_Roamlist.MAX_NOF_MEMBERS;i++)
            {
                String key = CS_Roamlist.memberKey(i);
                String id_str = rl.getValue(key);
                if(id_str == null || id_str.endsWith("-1")) continue;
                CS_Channel cs = lookup.get(id_str);
                if(null == cs) continue;
                // Uses the same slot mapping as the digital summary: "0" gives 1, anything else
                // gives 2.
                String ts = "0".contentEquals(cs.get("ts"))?"1":"2";
                ch_settings += cs.getValue("chan_name") + "\r\n\t"
                            + cs.getValue("rx_freq")+ "/"
                            + cs.getValue("tx_freq")+ "/"
                            + cs.get("rx_cc") + "/"
                            + cs.get("tx_cc") + "/"
                            + ts+"\r\n\r\n";
            }
            ch_settings += "\r\n";
            
            int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.getValue("rx_list"));
            if(v_Idx>=0)
                ch_settings += rb.getString("key.tbl.rx_list")+ ":\t\t"
                        + RadioGUIUtils.getRxListsNames().get(v_Idx) + "\r\n";

            v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.getValue("tx_contact"));
            if(v_Idx>=0)
                ch_settings += rb.getString("key.tbl.tx_contact")+ ":\t\t"
                        + RadioGUIUtils.getContactNameList().get(v_Idx) + "\r\n";
        
        }
        catch(Exception e){}
        HelpDisplay.setText(ch_settings);
    }
    
    /**
     * Dispatches on mode: "1" is digital, "2" is roam, and "0" or any other value is analog.
     */
    private void showChannelHelp(Channel ch, ResourceBundle rb)
    {
        if(ch == null || ch.sec == null)
        {
            HelpDisplay.setText("");
            return;
        }
        switch(ch.sec.getValue("mode"))
        {
            case "1":
                showDigitalChannelHelp(ch, rb);
                break;
            case "2":
                showRoamChannelHelp(ch, rb);
                break;
            case "0":
            default:
                showAnalogChannelHelp(ch, rb);
        }
    }
    
    /**
     * Binds the columns and lists and installs the listeners; both selection listeners capture rb,
     * so help text uses the bundle FXML loaded with.
     */
    @Override
    public void initialize(URL location, ResourceBundle rb)
    {
        zone_name.setTextFormatter(new LengthLimitTextFormatter(ZONE_NAME_MAX_LEN));
        
        // Fires on every change, including the setText made while loading a zone, so observers are
        // notified even when no zone is selected.
        zone_name.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if(selected_zone != null)
                selected_zone.setValue("zone_name", zone_name.getText());
            setChanged();
            notifyObservers();
        });
            
        // The cells return each Channel's own property objects, so later setPosition calls show in
        // the table without rebuilding it.
        all_channels_tbl_col.setCellValueFactory(
            cellData -> cellData.getValue().getName());
        added_channels_tbl_col.setCellValueFactory(
            cellData -> cellData.getValue().getName());
        added_channel_nums_tbl_col.setCellValueFactory(
            cellData -> cellData.getValue().getPosition());
        
        all_channels_tbl_view.setItems(all_channels_data);
        added_channels_tbl_view.setItems(added_channels_data);
        
        // A cleared selection yields null, and showChannelHelp then blanks the help text.
        all_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener((e) ->
        {
            Channel ch = all_channels_tbl_view.getSelectionModel().getSelectedItem();
            showChannelHelp(ch, rb);
        });

        added_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener((e) ->
        {
            Channel ch = added_channels_tbl_view.getSelectionModel().getSelectedItem();
            showChannelHelp(ch, rb);
        });
    }
    
    /**
     * True when any member slot equals id exactly; used while loading to keep zone members out of
     * the available list. Needs selected_zone to be non-null.
     */
    private boolean isAdded(String id)
    {
        for(int i = 0;i<CS_Zone.MAX_NOF_MEMBERS;i++)
        {
            String id_str = selected_zone.getMember(i);
            if(id_str == null) continue;
            if(id_str.equals(id)) return true;
        }
        return false;
    }
    public void setConfiguration(Configuration c, int zone_id)
    {
        // With a null configuration the method returns at once, leaving the lists, fields and
        // zone_id as they were.
        configuration = c; if(null == c) return;
        selected_zone = null;
        Set<ConfigurationSection> zones = configuration.getConfigurationSections("radio_zone");
        for(ConfigurationSection zone : zones)
        {
            try
            {
                int id = Integer.parseInt(zone.getValue("zone_id"));
                if(id != zone_id || !(zone instanceof CS_Zone))
                    continue;
                selected_zone = (CS_Zone)zone;
                break;
            }
            catch(NumberFormatException e){}
        }
        // If no zone section matches, a new one is created and saved. If creation returns null,
        // the method stops with selected_zone null and the lists still showing the previous
        // content.
        if(null == selected_zone){
            selected_zone = CS_Zone.newConfigurationSection(configuration);
            if(null == selected_zone)
                return;
            configuration.saveConfigurationSection(selected_zone);
        }
        
        Set<ConfigurationSection> channels = configuration.getConfigurationSections("chan_setts");
        
        all_channels_data.clear();
        added_channels_data.clear();
        
        // Maps chan_id to its section so the zone list can be filled in slot order rather than
        // configuration order; a duplicate chan_id keeps the later section.
        Map<String,ConfigurationSection> lookup = new HashMap<>();
        
        for(ConfigurationSection cs : channels)
        {
            String ch_id = cs.getValue("chan_id");
            lookup.put(ch_id, cs);
            if(!isAdded(ch_id)){
                Channel channel = new Channel(cs);
                all_channels_data.add(channel);
            }
        }
        
        // Example: slots "3", "-1", "5" give rows for channel 3 and then channel 5, numbered 1 and
        // 2 by recalculatePositions.
        for(int i = 0;i<CS_Zone.MAX_NOF_MEMBERS;i++)
        {
            String id_str = selected_zone.getMember(i);
            if(id_str == null || id_str.endsWith("-1")) continue;
            ConfigurationSection cs = lookup.get(id_str);
            if(null == cs) continue;
            Channel channel = new Channel(cs);
            added_channels_data.add(channel);
        }
        this.zone_id = zone_id;
        // Setting the text fires the name listener, so observers are notified on each load.
        zone_name.setText(selected_zone.getValue("zone_name"));
        zone_id_field.setText(Integer.toString(zone_id));
        
        recalculatePositions();
    }
    
    public String getZoneName()
    {
        return zone_name.getText();
    }
    
    public int getZoneID()
    {
        return zone_id;
    }
    
    /**
     * Returns false when id already sits in a slot or when no slot is free (null or exactly "-1").
     * Otherwise it writes id into the lowest free slot. The caller appends the row at the table's
     * end, so table order can differ from slot order until the next load.
     */
    private boolean addIDToSelectedList(String id)
    {
        for(int i = 0;i<CS_Zone.MAX_NOF_MEMBERS;i++)
        {
            String id_str = selected_zone.getMember(i);
            if(id_str == null) continue;
            if(id_str.equals(id)) return false;
        }
        for(int i = 0;i<CS_Zone.MAX_NOF_MEMBERS;i++)
        {
            String id_str = selected_zone.getMember(i);
            if(id_str == null || id_str.equals("-1"))
            {
                selected_zone.setMember(i,id);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Marks the first slot equal to id as "-1", then runs the zone's consistency check; returns
     * false when no slot holds id.
     */
    private boolean removeIDFromSelectedList(String id)
    {
        for(int i = 0;i<CS_Zone.MAX_NOF_MEMBERS;i++)
        {
            String id_str = selected_zone.getMember(i);
            if(id_str == null || !id_str.equals(id)) continue;
            selected_zone.setMember(i,"-1");
            selected_zone.checkConsistency(configuration);
            return true;
        }
        return false;
    }
    
    /**
     * Numbers rows from 1 in table order, each prefixed with the channel's mode tag; for example,
     * a digital channel in the third row shows the digital tag followed by 3.
     */
    private void recalculatePositions()
    {
        int pos = 1;
        for(Channel ch : added_channels_data){
            ch.setPosition(pos++);
        }
    }
    
    /**
     * Moves the row only when the slot write succeeded; a duplicate or a full zone leaves both
     * tables unchanged.
     */
    @FXML
    public void addToList(ActionEvent event)
    {
        Channel selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
        if(null == selected) return;
        if(addIDToSelectedList(selected.getID().get()))
        {
            all_channels_data.remove(selected);
            added_channels_data.add(selected);
            recalculatePositions();
        }
    }
    
    /**
     * The removed channel is appended at the end of the available list, not at its earlier place.
     */
    @FXML
    public void delFromList(ActionEvent event)
    {
        Channel selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
        if(null == selected) return;
        if(removeIDFromSelectedList(selected.getID().get()))
        {
            all_channels_data.add(selected);
            added_channels_data.remove(selected);
            recalculatePositions();
        }
    }
    
    /**
     * Table row wrapping a channel section. Name and id are re-read from the section on each
     * getter call; position text changes only through setPosition.
     */
    private static class Channel
    {
        private final ConfigurationSection sec;
        private final StringProperty name;
        private final StringProperty id;
        private final StringProperty position_in_zone;
        private final String type;
        
        public Channel(ConfigurationSection sec)
        {
            this.sec = sec;
            name = new SimpleStringProperty(sec.getValue("chan_name"));
            id   = new SimpleStringProperty(sec.getValue("chan_id"));
            // Stays "1" until recalculatePositions runs.
            position_in_zone = new SimpleStringProperty("1");
                    
            // The mode tag is fixed at construction, and its trailing spaces separate it from the
            // position number.
            switch(sec.getValue("mode"))
            {
                case "1": // Digital
                    type = "Ц  ";
                    break;
                case "2": // Roaming
                    type = "Р  ";
                    break;
                case "0":
                default: // Analog
                    type = "А  ";
            }
        }
        
        public StringProperty getName(){
            name.set(sec.getValue("chan_name"));
            return name;
        }
        
        public StringProperty getID(){
            id.set(sec.getValue("chan_id"));
            return id;
        }
        
        public StringProperty getPosition(){
            return position_in_zone;
        }
        
        public void setPosition(int i){
            position_in_zone.setValue(type + Integer.toString(i));
        }
    }
}
