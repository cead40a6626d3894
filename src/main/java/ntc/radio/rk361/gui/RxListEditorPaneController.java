/*
 * Edits one receive list stored as a configuration section by splitting the contacts into two
 * tables: contacts whose prefixed id sits in one of the list's member slots, and all other
 * contacts. setConfiguration must run after initialize, because it writes into the injected name
 * field. It finds or creates the section with the requested list_id and fills both tables. The add
 * and remove buttons change a member slot in the section first and move the table row only when
 * that succeeds. Edits to the name field are written into the section and reported to observers.
 */
package ntc.radio.rk361.gui;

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
import ntc.radio.rk361.gui.ContactsListPaneController.Contact;

public class RxListEditorPaneController extends Observable implements Initializable
{
    /**
     * Passed to the length-limiting formatter, so the name field holds at most 16 characters.
     */
    private static final int LIST_NAME_MAX_LEN = 16;

    @FXML
    private TableView<Contact>              all_contacts_tbl_view;

    @FXML
    private TableColumn<Contact, String>    all_contacts_tbl_col;

    @FXML
    private TableView<Contact>              added_contacts_tbl_view;

    @FXML
    private TableColumn<Contact, String>    added_contacts_tbl_col;

    @FXML
    private TextField                       list_name;

    /**
     * Assigned even when null is passed; in that case setConfiguration changes nothing else.
     */
    private Configuration                   configuration   = null;
    /**
     * Section of the list being edited; the slot helpers read it without a null check, so they
     * need setConfiguration to have found or created it.
     */
    private ConfigurationSection            selected_list;
    /**
     * Updated only at the very end of setConfiguration, so an early return keeps the previous id.
     */
    private int                             list_id         = 0;

    /**
     * Backing lists for the two tables; a contact is moved between them rather than copied, so
     * each contact appears in only one.
     */
    private final ObservableList<Contact> 	all_contacts_data   = FXCollections.observableArrayList();
    private final ObservableList<Contact> 	added_contacts_data = FXCollections.observableArrayList();

    /**
     * Joins the type prefix and the id with no separator; this joined form is what gets stored in
     * and compared against the member slots.
     */
    private String getContactIDWithPrefix(Contact c)
    {
        return c.getTypePrefix().get()+c.getID().get();
    }

    @Override
    public void initialize(URL url, ResourceBundle resources)
    {
        /* List name text field length boundary*/
        list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));

        // Fires on every text change, including the setText in setConfiguration, so loading a list
        // also writes its name back and notifies observers.
        list_name.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (selected_list != null)
            {
                selected_list.setValue("list_name", list_name.getText());
            }

            // Observable skips notifyObservers unless setChanged was called first.
            setChanged();

            notifyObservers();
        });

        all_contacts_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        added_contacts_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());

        all_contacts_tbl_view.setItems(all_contacts_data);
        added_contacts_tbl_view.setItems(added_contacts_data);
    }

    /**
     * Checks every member slot for an exact match; missing slots (null) never match.
     */
    private boolean isAdded(String id)
    {
        for (int i=0; i < CS_RxList.MAX_NOF_MEMBERS; i++)
        {
            String key      = CS_RxList.memberKey(i);
            String id_str   = selected_list.getValue(key);

            if (id_str != null && id_str.equals(id))
            {
                return true;
            }
        }

        return false;
    }

    public void setConfiguration(Configuration c, int list_id)
    {
        configuration   = c;
        // A null configuration leaves the tables and the selected list as they were.
        if (null == c) return;

        selected_list = null;

        Set<ConfigurationSection> lists = configuration.getConfigurationSections("rx_list");
        for (ConfigurationSection list: lists)
        {
            try {
                // A null or non-numeric list_id throws NumberFormatException, and the catch moves
                // on to the next section; among equal ids, set iteration order picks the winner.
                int id = Integer.parseInt(list.getValue("list_id"));
                if (id != list_id)
                {
                    continue;
                }

                selected_list = list;
                break;
            } catch (NumberFormatException e)
            {
                /* Skip lists with a malformed id */
            }
        }

        if (null == selected_list)
        {
            // No list matched, so a new section is created and saved; if creation fails, the
            // method returns before the tables are touched.
            selected_list = CS_RxList.newConfigurationSection(configuration);
            if (null == selected_list) return;

            configuration.saveConfigurationSection(selected_list);
        }

        Set<ConfigurationSection> contacts = configuration.getConfigurationSections("cont_setts");

        // Cleared only once a list section is known, so early returns keep the old rows.
        all_contacts_data.clear();
        added_contacts_data.clear();

        for (ConfigurationSection cs: contacts)
        {
            Contact contact = new Contact(cs);

            // Example: with prefix "P" and id "5", the contact goes to the added table when some
            // slot holds "P5"; otherwise it goes to the other table.
            if (isAdded(getContactIDWithPrefix(contact)))
            {
                added_contacts_data.add(contact);
            } else
            {
                all_contacts_data.add(contact);
            }
        }

        this.list_id=list_id;
        // Triggers the text listener, which writes the same name back into the section.
        list_name.setText(selected_list.getValue("list_name"));
    }

    public String getListName()
    {
        return list_name.getText();
    }

    public int getListID()
    {
        return list_id;
    }

    /**
     * Works in two passes: the first rejects an id already present in any slot, and the second
     * fills the first free slot, where free means missing or "-1". Example: slots "A1", "-1", "B2"
     * plus "C3" gives "A1", "C3", "B2". It returns false when all MAX_NOF_MEMBERS slots are taken.
     */
    private boolean addIDToSelectedList(String id)
    {
        for (int i=0; i< CS_RxList.MAX_NOF_MEMBERS; i++)
        {
            String id_str   = selected_list.getValue(CS_RxList.memberKey(i));

            /* Already added */
            if (id_str != null && id_str.equals(id))
            {
                return false;
            }
        }

        for (int i=0; i< CS_RxList.MAX_NOF_MEMBERS; i++)
        {
            String  key     = CS_RxList.memberKey(i);
            String  id_str  = selected_list.getValue(key);

            if (id_str == null || id_str.equals("-1"))
            {
                selected_list.setValue(key, id);

                return true;
            }
        }

        return false;
    }

    /**
     * Resets only the first matching slot to "-1", which addIDToSelectedList then treats as free.
     */
    private boolean removeIDFromSelectedList(String id)
    {
        for (int i=0; i< CS_RxList.MAX_NOF_MEMBERS; i++)
        {
            String id_str   = selected_list.getValue(CS_RxList.memberKey(i));

            if (id_str != null && id_str.equals(id))
            {
                String  key     = CS_RxList.memberKey(i);
                selected_list.setValue(key, "-1");

                return true;
            }
        }

        return false;
    }

    /**
     * The row moves only if the section accepted the id, so a duplicate or a full list leaves both
     * tables unchanged.
     */
    @FXML
    public void addToList(ActionEvent event)
    {
        Contact selected = all_contacts_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected)
        {
            if (addIDToSelectedList(getContactIDWithPrefix(selected)))
            {
                all_contacts_data.remove(selected);
                added_contacts_data.add(selected);
            }
        }
    }

    /**
     * Moves the row back only when a slot actually held the id.
     */
    @FXML
    public void delFromList(ActionEvent event)
    {
        Contact selected = added_contacts_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected)
        {
            if (removeIDFromSelectedList(getContactIDWithPrefix(selected)))
            {
                all_contacts_data.add(selected);
                added_contacts_data.remove(selected);
            }
        }
    }
}
