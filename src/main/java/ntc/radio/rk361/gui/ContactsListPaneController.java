/*
 * Backs a contacts table pane. setConfiguration loads each "cont_setts" section of a Configuration
 * into the observable list the table shows. add_contact_action checks the id, name and type
 * fields, then creates, names, saves and lists a new section. A per-row context menu deletes a
 * contact from both the configuration and the table, then notifies observers with the removed
 * section. Add and remove both pass the configuration to RadioGUIUtils.updateContactList
 * afterwards. Contact.getType reads the static bundle that initialize stores, so type cells need
 * initialize to have run.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import ntc.configurations.CS_Contact;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.DmrIdTextFormatter;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.HelpDisplay;

public class ContactsListPaneController extends Observable implements Initializable {

    private static final int CONT_NAME_MAX_LEN = 16;
    /**
     * Shared by every instance and overwritten on each initialize, so every Contact labels its
     * type with the bundle of the most recently initialized controller.
     */
    private static ResourceBundle rb;
    @FXML
    TableView<ContactsListPaneController.Contact> cont_tbl;
    @FXML
    TableColumn<ContactsListPaneController.Contact, String> name_col;
    @FXML
    TableColumn<ContactsListPaneController.Contact, String> type_col;
    @FXML
    TableColumn<ContactsListPaneController.Contact, String> id_col;
    @FXML
    ComboBox<String> new_contact_type;
    @FXML
    TextField new_contact_id;
    @FXML
    TextField new_contact_name;
    /**
     * Backing list for cont_tbl: setConfiguration replaces its content and add_contact_action
     * appends to it, while the remove handler goes through cont_tbl.getItems(), which is this same
     * list once initialize has run.
     */
    private final ObservableList<ContactsListPaneController.Contact> data;
    private Configuration configuration = null;

    public ContactsListPaneController() {
        data = FXCollections.observableArrayList();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        ContactsListPaneController.rb = rb;

        HelpDisplay.addHelp(new_contact_type, "help.contact_type");
        HelpDisplay.addHelp(new_contact_id, "help.contact_id");
        HelpDisplay.addHelp(new_contact_name, "help.contact_name");

        // Each cell calls a getter that first re-reads the value from the contact's section, so a
        // redrawn cell shows the section's current value.
        this.name_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        this.type_col.setCellValueFactory(cellData -> cellData.getValue().getType());
        this.id_col.setCellValueFactory(cellData -> cellData.getValue().getID());

        cont_tbl.setRowFactory(new Callback<TableView<Contact>, TableRow<Contact>>() {
            @Override
            public TableRow<Contact> call(TableView<Contact> tableView) {
                final TableRow<Contact> row = new TableRow<>();
                final ContextMenu contextMenu = new ContextMenu();
                final MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_channel"));
                removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        Contact cont = row.getItem();
                        if (null == configuration) {
                            return;
                        }
                        // The section leaves the configuration first, then the row leaves the
                        // table, and only then is the updated configuration passed to
                        // updateContactList; observers receive the removed section as the notify
                        // argument.
                        configuration.removeConfigurationSection(cont.getConfigurationSection());
                        cont_tbl.getItems().remove(cont);
                        RadioGUIUtils.updateContactList(configuration);
                        // Without setChanged, Observable.notifyObservers does nothing, so
                        // observers would never hear of the removal.
                        setChanged();
                        notifyObservers(cont.getConfigurationSection());
                    }
                });
                contextMenu.getItems().add(removeMenuItem);
                // Empty rows get no context menu, so the remove item is offered only on rows that
                // hold a contact.
                row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(contextMenu));
                return row;
            }
        });
        cont_tbl.setItems(data);
        // The order is a rule: index 0 is group call and 1 individual call, and add_contact_action
        // stores this index as the new contact's type, matching getType, which reads "0" or a
        // missing type as a group call.
        ObservableList<String> d_list = FXCollections.observableArrayList(new String[]{rb.getString("key.grp_call"), rb.getString("key.indv_call")});
        new_contact_type.setItems(d_list);
        new_contact_type.getSelectionModel().select(0);
        new_contact_name.setTextFormatter(new LengthLimitTextFormatter(CONT_NAME_MAX_LEN));
        new_contact_id.setTextFormatter(new DmrIdTextFormatter());
    }

    public void setConfiguration(Configuration c) {
        configuration = c;
        // With a null configuration the rows already shown are left in place, and adding and
        // removing are refused until a configuration is set.
        if (null == c) {
            return;
        }
        // Rows are rebuilt from scratch, one per section, in the set's iteration order.
        Set<ConfigurationSection> contacts = configuration.getConfigurationSections("cont_setts");
        data.clear();
        for (ConfigurationSection cs : contacts) {
            data.add(new Contact(cs));
        }

    }

    /**
     * Table row model over one configuration section; its properties are not bound to the section
     * but reloaded from it each time a getter runs.
     */
    public static class Contact {

        private final ConfigurationSection sec;
        private final StringProperty cont_name;
        private final StringProperty cont_id;
        private final StringProperty cont_type;

        public Contact(ConfigurationSection sec) {
            this.sec = sec;
            this.cont_name = new SimpleStringProperty(sec.getValue("cont_name"));
            this.cont_id = new SimpleStringProperty(sec.getValue("cont_id"));
            this.cont_type = new SimpleStringProperty(sec.getValue("cont_type"));
        }

        public ConfigurationSection getConfigurationSection() {
            return sec;
        }

        public StringProperty getName() {
            cont_name.set(sec.getValue("cont_name"));
            return this.cont_name;
        }

        public StringProperty getID() {
            cont_id.set(sec.getValue("cont_id"));
            return this.cont_id;
        }

        /**
         * Maps a missing or "0" type to "G" and any other value to "I", writing into the same
         * property that getType fills with a localized label.
         */
        public StringProperty getTypePrefix() {
            String type = sec.getValue("cont_type");
            if (type == null || "0".equals(type)) {
                cont_type.set("G");
            } else {
                cont_type.set("I");
            }
            return this.cont_type;
        }

        public StringProperty getType() {
            String type = sec.getValue("cont_type");
            if (type == null || "0".equals(type)) {
                cont_type.set(rb.getString("key.grp_call"));
            } else {
                cont_type.set(rb.getString("key.indv_call"));
            }
            return this.cont_type;
        }
    }

    @FXML
    public void add_contact_action(ActionEvent event) {
        String new_id = new_contact_id.getText();
        String new_name = new_contact_name.getText();
        // 0 for group or 1 for individual, from the list built in initialize; it is compared with
        // the stored types and becomes the new section's type.
        int new_ind = new_contact_type.getSelectionModel().getSelectedIndex();

        // An empty id, an empty name or no configuration drops the add silently, and the fields
        // keep their text.
        if (new_id.isEmpty()) {
            return;
        }
        if (new_name.isEmpty()) {
            return;
        }
        if (null == configuration) {
            return;
        }
        try {
            int new_id_int = Integer.parseInt(new_id);
            // DMR IDs are 24-bit values
            if (new_id_int > DmrIdTextFormatter.DMR_MAX_ID) {
                return;
            }
            // Duplicates are judged on id and type together: for example, id 1234 as group (index
            // 0) is refused when a section holds cont_id "1234" with no cont_type, while 1234 as
            // individual (index 1) is still added.
            Set<ConfigurationSection> contacts = configuration.getConfigurationSections("cont_setts");
            for (ConfigurationSection cs : contacts) {
                // An existing section whose id or type is not a number also throws here, which
                // aborts the add. A missing type counts as a group call, as getType shows it.
                int c_id = Integer.parseInt(cs.getValue("cont_id"));
                int c_type = Integer.parseInt(cs.getValueString("cont_type", "0"));
                if ((c_id == new_id_int) && (c_type == new_ind)) {
                    return;
                }
            }
            // A null result leaves everything unchanged; otherwise the name is set before the
            // section is saved and wrapped as a new row.
            ConfigurationSection new_cs = CS_Contact.newConfigurationSection(configuration, new_id_int, new_ind);
            if (null == new_cs) {
                return;
            }
            new_cs.setValue("cont_name", new_name);
            configuration.saveConfigurationSection(new_cs);
            data.add(new Contact(new_cs));
            RadioGUIUtils.updateContactList(configuration);
        } catch (NumberFormatException ex) {
            return;
        }
    }
}
