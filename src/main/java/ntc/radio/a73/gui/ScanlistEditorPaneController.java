/*
 * Lets the user choose which analog channels belong to one scan list, editing a CS_Scanlist
 * section of the Configuration in place. setConfiguration must run after initialize has wired the
 * FXML fields. It finds or creates the list with the given id, then fills two tables: analog
 * channels not in the list, and list members in slot order. addToList and delFromList update the
 * list's member slots first and move a table row only if that update succeeded, so the tables keep
 * matching the section. Each edit of the name field writes scanlist_name back and notifies
 * observers.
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
import ntc.configurations.CS_Scanlist;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.LengthLimitTextFormatter;

public class ScanlistEditorPaneController extends Observable implements Initializable {
    /**
     * Maximum list name length, passed to the LengthLimitTextFormatter on the name field.
     */
    private static final int LIST_NAME_MAX_LEN = 16;

    @FXML
    private TableView<Channel> all_channels_tbl_view;
    @FXML
    private TableColumn<Channel,String> all_channels_tbl_col;

    @FXML
    private TableView<Channel> added_channels_tbl_view;
    @FXML
    private TableColumn<Channel,String> added_channels_tbl_col;

    @FXML
    private TextField list_name;

    @FXML
    private TextField list_id_field;

    /**
     * Stays null until setConfiguration runs; removeIDFromSelectedList passes it to
     * checkConsistency.
     */
    private Configuration configuration = null;
    /**
     * Null until setConfiguration finds or creates a list. The slot helpers and both button
     * handlers read it without a null check, so setConfiguration must have succeeded before they
     * run.
     */
    private CS_Scanlist selected_list;
    private int list_id = 0;
    /**
     * Backs the left table: analog channels whose id is in no slot of the list.
     */
    private final ObservableList<Channel> all_channels_data = FXCollections.observableArrayList();
    /**
     * Backs the right table: analog list members, in slot order when loaded and in insertion order
     * afterwards.
     */
    private final ObservableList<Channel> added_channels_data = FXCollections.observableArrayList();

    @Override
    public void initialize(URL arg0, ResourceBundle rb) {

        list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));
        // Fires on every text change, including the setText in setConfiguration, so loading a list
        // writes its own name back and notifies observers. The notification is sent even when no
        // list is selected.
        list_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if (selected_list != null) {
                selected_list.setValue("scanlist_name", list_name.getText());
            }
            setChanged();
            notifyObservers();
        });

        // getName re-reads chan_name from the section, so each cell refresh shows the channel's
        // current name.
        all_channels_tbl_col.setCellValueFactory((cellData) -> (cellData.getValue().getName()));
        added_channels_tbl_col.setCellValueFactory((cellData) -> (cellData.getValue().getName()));

        all_channels_tbl_view.setItems(all_channels_data);
        added_channels_tbl_view.setItems(added_channels_data);
    }


    /**
     * Scans every slot from 0 to MAX_NOF_MEMBERS-1 and compares the stored id string exactly;
     * empty (null) slots never match.
     */
    private boolean isAdded(String id) {
        for (int i = 0; i < CS_Scanlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Scanlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((id_str != null)&&(id_str.equals(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null configuration is still stored, but the call returns before the tables are cleared, so
     * the old rows stay visible.
     */
    public void setConfiguration(Configuration c, int list_id) {

        configuration = c;
        if (null == c) {
            return;
        }

        // Reset so that a list left over from an earlier call is never reused when no section
        // matches list_id.
        selected_list = null;

        Set<ConfigurationSection> lists = configuration.getConfigurationSections("scanlist");
        for (ConfigurationSection list : lists) {
            try {
                // Sections whose scanlist_id is missing or not an integer throw
                // NumberFormatException and are skipped by the empty catch.
                int id = Integer.parseInt(list.getValue("scanlist_id"));
                if ((id == list_id)&&(list instanceof CS_Scanlist)) {
                    selected_list = (CS_Scanlist) list;
                    break;
                }
            }
            catch(NumberFormatException e) {
            }
        }

        if (null == selected_list) {
            // If creation returns null, the method returns with selected_list null and the
            // previous table contents unchanged.
            selected_list = CS_Scanlist.newConfigurationSection(configuration);
            if (null == selected_list) {
                return;
            }
            configuration.saveConfigurationSection(selected_list);
        }
        // selected list may be obsolete - clean it
        selected_list.checkConsistency(c);

        Set<ConfigurationSection> channels = configuration.getConfigurationSections("chan_setts");

        all_channels_data.clear();
        added_channels_data.clear();

        Map<String, CS_Channel> lookup = new HashMap<>();

        // Put all available channels to all_channels_data list
        for (ConfigurationSection cs: channels) {
            if (!(cs instanceof CS_Channel)) {
                continue;
            }

            // We may add analog-mode channels only
            String analog = cs.getValue("mode");
            // "0".equalsIgnoreCase(null) is false, so channels that have no mode value are also
            // left out.
            if (!"0".equalsIgnoreCase(analog)) {
                continue;
            }

            final String ch_id = cs.getValue("chan_id");
            // Already-added channels go into the lookup as well, so the slot loop below can
            // resolve them. A duplicate chan_id keeps only the last section.
            lookup.put(ch_id, (CS_Channel) cs);
            if (!isAdded(ch_id)) {
                Channel channel = new Channel((CS_Channel) cs);
                all_channels_data.add(channel);
            }
        }

        // Then fill added with channels from loaded Scanlist
        for (int i = 0; i < CS_Scanlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Scanlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            // Values ending in "-1" mark empty slots. An id with no lookup entry, such as a
            // digital or deleted channel, gets no row. Example: slots "3","-1","7" with channel 7
            // digital show only channel 3.
            if ((id_str != null)&&(!id_str.endsWith("-1"))) {
                CS_Channel cs = lookup.get(id_str);
                if (null != cs) {
                    Channel channel = new Channel(cs);
                    added_channels_data.add(channel);
                }
            }
        }
        // Stored only after a list has been loaded; getListID returns it.
        this.list_id = list_id;

        list_name.setText(selected_list.getValue("scanlist_name"));
        list_id_field.setText(Integer.toString(list_id));
    }

    public String getListName() {
        return list_name.getText();
    }

    public int getListID() {
        return list_id;
    }

    /**
     * The first pass rejects an id already in any slot, so no id is stored twice. The second pass
     * writes the id into the first slot that is null or "-1". The method returns false when every
     * slot is taken, and the caller then leaves the tables unchanged.
     */
    private boolean addIDToSelectedList(String id) {
        for (int i = 0; i < CS_Scanlist.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(CS_Scanlist.memberKey(i));
            if ((id_str != null) && (id_str.equals(id))) {
                return false;   // Already in selected_list
            }
        }
        for (int i = 0; i < CS_Scanlist.MAX_NOF_MEMBERS; i++) {
            String key = CS_Scanlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((id_str == null) || (id_str.equals("-1"))) {
                selected_list.setValue(key, id);
                return true;
            }
        }
        return false;   // no more free space in selected list
    }

    /**
     * Clears only the first slot holding the id, which is the only one because addIDToSelectedList
     * refuses duplicates. It then calls checkConsistency on the list. Returns false if the id is
     * in no slot.
     */
    private boolean removeIDFromSelectedList(String id) {
        for (int i = 0; i < CS_Scanlist.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(CS_Scanlist.memberKey(i));
            if ((id_str != null) && (id_str.equals(id))) {
                String key = CS_Scanlist.memberKey(i);
                selected_list.setValue(key, "-1");
                // Move not deleted members
                selected_list.checkConsistency(configuration);
                return true;
            }
        }
        return false; // selected item not found
    }

    /**
     * Acts on the left table's selected row; with no selection, or when the list is full or
     * already holds the id, nothing changes. The row is appended to the end of the right table. No
     * observer notification is sent here.
     */
    @FXML
    public void addToList(ActionEvent event) {
        Channel selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected) {
            // Select channel
            if (addIDToSelectedList(selected.getID().get())) {
                all_channels_data.remove(selected);
                added_channels_data.add(selected);
            }
        }
    }

    /**
     * The removed row is appended to the end of the left table rather than returned to its earlier
     * position.
     */
    @FXML
    public void delFromList(ActionEvent event) {
        Channel selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected) {
            // Unselect channel
            if (removeIDFromSelectedList(selected.getID().get())) {
                all_channels_data.add(selected);
                added_channels_data.remove(selected);
            }
        }
    }

    /**
     * Table row that wraps one channel section. Its properties are refilled from the section each
     * time a getter is called, so they show the section's current values rather than those at
     * construction.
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
}
