/*
 * Lists the contact sections ("cont_setts") of a configuration in a table, adds a contact from the
 * type, id and name inputs, and removes one through a context menu on each row. setConfiguration
 * fills the shared data list with one Contact wrapper per section, and initialize binds the table
 * to that list, so later changes to the list show up as rows. A wrapper reads its section again
 * each time a cell asks for a value. initialize must run before any row is drawn, because the type
 * column needs the static bundle that initialize stores. A removal notifies observers with the
 * removed section. An addition does not notify observers.
 */
package ntc.radio.a73.gui;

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
    /**
     * Passed to the length formatter on the new contact name field.
     */
    private static final int CONT_NAME_MAX_LEN      = 16;

    /**
     * Static, so it is shared by every instance and read by Contact.getType; the bundle from the
     * most recent initialize call is the one in use.
     */
    private static ResourceBundle rb = null;

    @FXML
    TableView<Contact> cont_tbl;

    @FXML
    TableColumn<Contact, String> name_col;

    @FXML
    TableColumn<Contact, String> type_col;

    @FXML
    TableColumn<Contact, String> id_col;

    @FXML
    ComboBox<String> new_contact_type;

    @FXML
    TextField new_contact_id;

    @FXML
    TextField new_contact_name;

    /**
     * Backing list of the table after initialize; setConfiguration replaces its contents and
     * add_contact_action appends to it.
     */
    private final ObservableList<Contact> data = FXCollections.observableArrayList();
    /**
     * Stays null until setConfiguration gets a non-null value; adding and removing do nothing
     * while it is null.
     */
    private Configuration configuration = null;  // Link to configuration

    /**
     * Each property is created once but is set again from the section on every getter call, so a
     * cell shows the section's current value when it asks for it.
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

        public ConfigurationSection getConfigurationSection() { return sec; }

        public StringProperty getName(){
            cont_name.set(sec.getValue("cont_name"));
            return cont_name;
        }
        public StringProperty getID(){
            cont_id.set(sec.getValue("cont_id"));
            return cont_id;
        }

        /**
         * A null or "0" type gives "G" and any other value, such as "1", gives "I". This getter
         * and getType share one property, so each call overwrites what the other set.
         */
        public StringProperty getTypePrefix(){
            String type = sec.getValue("cont_type");
            if (null == type || "0".equals(type)) {
                cont_type.set("G");
            } else {
                cont_type.set("I");
            }
            return cont_type;
        }

        /**
         * Same rule as getTypePrefix, with localized labels instead of letters; needs the static
         * bundle to be set.
         */
        public StringProperty getType(){
            String type = sec.getValue("cont_type");
            if (null == type || "0".equals(type)) {
                cont_type.set(rb.getString("key.grp_call"));
            } else {
                cont_type.set(rb.getString("key.indv_call"));
            }
            return cont_type;
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Assigns the static field through the instance, so it also serves every other instance's
        // Contact objects.
        this.rb = rb;

        HelpDisplay.addHelp(new_contact_type, "help.contact_type");
        HelpDisplay.addHelp(new_contact_id,   "help.contact_id");
        HelpDisplay.addHelp(new_contact_name, "help.contact_name");

        // These factories call the getters, so each cell value is read again from the section
        // rather than from a cached copy.
        name_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        type_col.setCellValueFactory(cellData -> cellData.getValue().getType());
        id_col.setCellValueFactory(cellData -> cellData.getValue().getID());

        // Each row gets its own context menu whose remove item acts on that row's current item.
        cont_tbl.setRowFactory(new Callback<TableView<Contact>, TableRow<Contact>>() {
            @Override
            public TableRow<Contact> call(TableView<Contact> tableView) {
                final TableRow<Contact> row = new TableRow<>();
                final ContextMenu contextMenu = new ContextMenu();
                final MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_channel"));
                removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Without a configuration the menu item does nothing.
                        if (null == configuration) {
                            return;
                        }
                        // The menu is bound to appear only on non-empty rows, so a row holding an
                        // item is the only place it can be used.
                        Contact cont = row.getItem();
                        // The section leaves the configuration first. The row then leaves the
                        // table, which is the data list here. The contact list is refreshed next,
                        // and finally observers receive the removed section.
                        configuration.removeConfigurationSection(cont.getConfigurationSection());
                        cont_tbl.getItems().remove(cont);
                        RadioGUIUtils.updateContactList(configuration);
                        setChanged();
                        notifyObservers(cont.getConfigurationSection());
                    }
                });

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
        cont_tbl.setItems(data);

        // Index 0 is a group call and index 1 an individual call; add_contact_action stores this
        // index as the contact type, matching getType's rule that "0" means group.
        ObservableList<String> d_list = FXCollections.observableArrayList(rb.getString("key.grp_call"), rb.getString("key.indv_call"));
        new_contact_type.setItems(d_list);
        new_contact_type.getSelectionModel().select(0);

        new_contact_name.setTextFormatter(new LengthLimitTextFormatter(CONT_NAME_MAX_LEN));
        new_contact_id.setTextFormatter(new DmrIdTextFormatter());
    }

    /**
     * A null argument leaves the table rows in place but disables add and remove.
     */
    public void setConfiguration(Configuration c) {
        /* The old link is replaced in any case, also by null */
        configuration = c;

        if (null == c) {
            return;
        }

        Set<ConfigurationSection> contacts = configuration.getConfigurationSections("cont_setts");
        // Cleared before refilling so that loading again does not duplicate rows.
        data.clear();
        for (ConfigurationSection cs : contacts) {
            data.add(new Contact(cs));
        }
    }

    @FXML
    public void add_contact_action(ActionEvent event) {
        String new_id   = new_contact_id.getText();
        String new_name = new_contact_name.getText();
        // 0 for group, 1 for individual; initialize preselects 0.
        int new_ind = new_contact_type.getSelectionModel().getSelectedIndex();

        // An empty id or name adds nothing and gives no message.
        if (new_id.isEmpty()) {
            return;
        }
        if (new_name.isEmpty()) {
            return;
        }

        if (null == configuration) {
            return;
        }

        // A non-numeric id, or a non-numeric cont_id or cont_type in an existing section, ends up
        // in the empty catch and nothing is added. A missing cont_type counts as a group call, as
        // the table shows it.
        try {
            int new_id_int = Integer.parseInt(new_id);

            // Only the upper bound is checked here.
            if (new_id_int > DmrIdTextFormatter.DMR_MAX_ID) {
                return;
            }

            /* Check contact on double */
            Set<ConfigurationSection> contacts = configuration.getConfigurationSections("cont_setts");
            // A duplicate needs both the same id and the same type. For example, id 100 as a group
            // and id 100 as an individual may both exist, but a second group 100 is rejected.
            for (ConfigurationSection cs : contacts) {
                final int c_id = Integer.parseInt(cs.getValue("cont_id"));
                final int c_type = Integer.parseInt(cs.getValueString("cont_type", "0"));
                if ((c_id == new_id_int) && (c_type == new_ind)) {
                    /* Consider it double. Do nothing */
                    return;
                }
            }

            /* Try to add contact */
            ConfigurationSection new_cs = CS_Contact.newConfigurationSection(configuration, new_id_int, new_ind);
            // A null section from CS_Contact means nothing is added.
            if (null == new_cs) {
                return;
            }

            // The name is set on the new section before it is saved.
            new_cs.setValue("cont_name", new_name);
            configuration.saveConfigurationSection(new_cs);

            // Appending to the data list adds the row to the table.
            data.add(new Contact(new_cs));

            // Runs after the save, so the refreshed list includes the new section.
            RadioGUIUtils.updateContactList(configuration);
        } catch (NumberFormatException e) {
        }
    }
}
