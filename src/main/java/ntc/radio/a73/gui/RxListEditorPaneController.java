/*
 * Edits one receive list section of a radio configuration by moving contacts between an
 * "available" and an "added" table. setConfiguration finds the rx_list section with the given
 * list_id, or creates and saves one. It then places each contact section in one table according to
 * whether its prefixed id already fills a member slot. A member id is the contact's type prefix
 * followed by its id, and addToList and delFromList write these ids into the section's slots at
 * once. Editing the name writes list_name and notifies Observers.
 */
package ntc.radio.a73.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import ntc.configurations.CS_RxList;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.radio.rk361.gui.ContactsListPaneController;

public class RxListEditorPaneController extends Observable implements Initializable {

    /**
     * Maximum number of characters the name field accepts.
     */
    private final static int LIST_NAME_MAX_LEN = 16;

    @FXML private TableView<ContactsListPaneController.Contact> all_contacts_tbl_view;
    @FXML private TableColumn<ContactsListPaneController.Contact, String> all_contacts_tbl_col;
    
    @FXML private TableView<ContactsListPaneController.Contact> added_contacts_tbl_view;
    @FXML private TableColumn<ContactsListPaneController.Contact, String> added_contacts_tbl_col;
    
    @FXML private TextField list_name;
    
    private Configuration configuration = null;
    /**
     * Section of the edited list; it is null until setConfiguration finds or creates it, so the
     * name listener skips writing before then.
     */
    private ConfigurationSection selected_list;
    private int list_id = 0;
    private final ObservableList<ContactsListPaneController.Contact> all_contacts_data = FXCollections.observableArrayList();
    private final ObservableList<ContactsListPaneController.Contact> added_contacts_data = FXCollections.observableArrayList();
    
    /**
     * Member slots store this concatenation, so the same contact number with a different type
     * prefix counts as a different member.
     */
    private String getContactIDWithPrefix(ContactsListPaneController.Contact c) 
    {
        return  c.getTypePrefix().get() + c.getID().get();
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));
        // Also fires when setConfiguration loads a name that differs from the field's text,
        // writing it back and notifying Observers.
        list_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if (null != selected_list)
                selected_list.setValue("list_name", list_name.getText());
            setChanged();
            notifyObservers();
        });
        all_contacts_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        added_contacts_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        
        all_contacts_tbl_view.setItems(all_contacts_data);
        added_contacts_tbl_view.setItems(added_contacts_data);
    }
    
    private boolean isAdded(String id)
    {
        for (int i = 0; i < CS_RxList.MAX_NOF_MEMBERS; i++) {
            String key = CS_RxList.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((null != id_str) && (id_str.equals(id)))
                return true;
        }
        return false;
    }
    
    /**
     * A null c only clears configuration and leaves the list and tables as they were. Otherwise
     * the first section whose list_id parses to the requested id is used, and non-numeric ids are
     * skipped. If creating a new section returns null, the method stops before the tables or
     * list_id change.
     */
    public void setConfiguration(Configuration c, int list_id)
    {
        configuration = c;
        if (null == c)
            return;
        selected_list = null;
        Set<ConfigurationSection> lists = configuration.getConfigurationSections("rx_list");
        for (ConfigurationSection list:lists) {
            try {
                int id = Integer.parseInt(list.getValue("list_id"));
                if (id != list_id)
                    continue;
                selected_list = list;
            } catch (NumberFormatException e) {
                continue;
            }
            break;
        }
        if (null == selected_list) {
            selected_list = CS_RxList.newConfigurationSection(configuration);
            if (null == selected_list)
                return;
            configuration.saveConfigurationSection(selected_list);
        }
        
        Set<ConfigurationSection> contacts = configuration.getConfigurationSections("cont_setts");
        all_contacts_data.clear();
        added_contacts_data.clear();
        // Every contact section lands in exactly one table. The added table follows the order of
        // the sections, not the slot order.
        for (ConfigurationSection cs:contacts) {
            ContactsListPaneController.Contact contact = new ContactsListPaneController.Contact(cs);
            if (isAdded(getContactIDWithPrefix(contact)))
                added_contacts_data.add(contact);
            else
                all_contacts_data.add(contact);
        }
        // list_id is recorded only after the list was found or created.
        this.list_id = list_id;
        list_name.setText(selected_list.getValue("list_name"));
    }
    
    public String getListName() { return list_name.getText(); }
    
    public int getListID() { return list_id; }
    
    /**
     * Rejects an id already in a slot, then writes it into the first slot that is unset or "-1".
     * Returns false when all MAX_NOF_MEMBERS slots are full.
     */
    private boolean addIDToSelectedList(String id)
    {
        for (int i = 0; i < CS_RxList.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(CS_RxList.memberKey(i));
            if ((null != id_str) && (id_str.equals(id)))
                return false;
        }
        for (int i = 0; i < CS_RxList.MAX_NOF_MEMBERS; i++) {
            String key = CS_RxList.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((null == id_str)||(id_str.equals("-1"))) {
                selected_list.setValue(key, id);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Frees the first slot holding the id by writing "-1"; returns false when no slot holds it.
     */
    private boolean removeIDFromSelectedList(String id)
    {
        
        for (int i = 0; i < CS_RxList.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(CS_RxList.memberKey(i));
            if ((null != id_str) && (id_str.equals(id)))  {
                String key = CS_RxList.memberKey(i);
                selected_list.setValue(key, "-1");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Rows move only after the section was updated, so a full list or a duplicate leaves the
     * tables unchanged.
     */
    @FXML public void addToList(ActionEvent event)
    {
        ContactsListPaneController.Contact selected = all_contacts_tbl_view.getSelectionModel().getSelectedItem();
        if ((null != selected) && (addIDToSelectedList(getContactIDWithPrefix(selected)))) {
            all_contacts_data.remove(selected);
            added_contacts_data.add(selected);
        }   
    }
    
    /**
     * The contact returns to the available table only if a slot held its prefixed id.
     */
    @FXML public void delFromList(ActionEvent event)
    {
        ContactsListPaneController.Contact selected = added_contacts_tbl_view.getSelectionModel().getSelectedItem();
        if ((null != selected) && (removeIDFromSelectedList(getContactIDWithPrefix(selected)))) {
            all_contacts_data.add(selected);
            added_contacts_data.remove(selected);
        }  
    }
}
