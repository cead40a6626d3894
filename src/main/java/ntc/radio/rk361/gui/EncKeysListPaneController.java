/*
 * Shows the configuration's encryption keys in a table, one row per "enc_key" section, and lets
 * the user add keys of length 10, 32 or 64, edit a key's hex value in place and remove a key from
 * a row's context menu. setConfiguration fills the table, and adding keys does nothing until it
 * has been given a non-null configuration. Each EKey row wraps its own section, so an edit or a
 * removal changes the configuration directly. After an edit or a removal the controller marks
 * itself changed and notifies its observers with the affected section.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.UnaryOperator;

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
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import ntc.configurations.CS_EncKey;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.HelpDisplay;

public class EncKeysListPaneController extends Observable implements Initializable{

    @FXML TableView<EKey> enc_keys_tbl;
    @FXML TableColumn<EKey, String> key_id_col;
    @FXML TableColumn<EKey, String> key_len_col;
    @FXML TableColumn<EKey, String> key_col;

    @FXML ComboBox<String> new_key_len;
    
    /**
     * Backing list of the table; setConfiguration rebuilds it and add_key_action appends to it.
     */
    private final ObservableList<EKey> data = FXCollections.observableArrayList();
    private static ResourceBundle rb;

    private Configuration m_conf = null;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.rb = rb;

        // These three strings must match the cases in add_key_action; the first, "10", is
        // preselected.
        ObservableList<String> d_list = FXCollections.observableArrayList();
        d_list.add("10");
        d_list.add("32");
        d_list.add("64");
        
        new_key_len.setItems(d_list);
        new_key_len.getSelectionModel().select(0);

        // Each EKey getter re-reads its section value into the row's property before returning it,
        // so a cell shows the section's current value.
        key_id_col.setCellValueFactory(cellData -> cellData.getValue().getKeyID());
        key_len_col.setCellValueFactory(cellData -> cellData.getValue().getKeyLen());
        key_col.setCellValueFactory(cellData -> cellData.getValue().getKey());

        key_col.setCellFactory(col -> new KeyEditingCell());
        // A committed value is kept only when its length equals the key length; otherwise the
        // previous value is restored, and both are upper-cased. For a 10-character key, committing
        // 8 characters writes the old value back.
        key_col.setOnEditCommit((TableColumn.CellEditEvent<EKey, String> evt) -> {
            EKey k = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            String old_v = k.getKey().getValue();
            String new_v = evt.getNewValue();
            // Clearing first makes the following set a real change even when the restored value
            // equals the old one, so the property fires and the cell drops the typed text; the
            // section briefly holds an empty value as well.
            k.setKey("");
            if(new_v.length() == k.getKeyLenInt()){
                k.setKey(new_v.toUpperCase());
            } else {
                k.setKey(old_v.toUpperCase());
            }

            // Observers are notified on every commit, including one that restored the old value.
            setChanged();
            notifyObservers(k.getConfigurationSection());
        });
        enc_keys_tbl.setRowFactory(new Callback<TableView<EKey>, TableRow<EKey>>() {
            @Override
            public TableRow<EKey> call(TableView<EKey> tableView) {
                final TableRow<EKey> row = new TableRow<>();

                ContextMenu contextMenu = new ContextMenu();
                // Each row gets its own menu, and the handler reads row.getItem() at click time,
                // so it acts on whatever key the row holds at that moment.
                MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_enc_key"));
                removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        EKey key =  row.getItem();
                        // The section leaves the configuration before the row leaves the table,
                        // and the key-ID list is refreshed only after both.
                        m_conf.removeConfigurationSection(key.getConfigurationSection());
                        enc_keys_tbl.getItems().remove(key);
                        
                        RadioGUIUtils.updateKeyIDList(m_conf);
                        
                        setChanged();
                        notifyObservers(key.getConfigurationSection());
                    }
                });
                contextMenu.getItems().add(removeMenuItem);
                // Set context menu on row, but use a binding to make it only show for non-empty rows:
                row.contextMenuProperty().bind(
                        Bindings.when(row.emptyProperty())
                        .then((ContextMenu)null)
                        .otherwise(contextMenu)
                );
                return row;
            }
        });
        enc_keys_tbl.setItems(data);
        
        HelpDisplay.addHelp(enc_keys_tbl, "help.enc_keys_tbl");
        HelpDisplay.addHelp(new_key_len, "help.enc_key_len");
    }
    
    /**
     * Keeps the configuration for later adds and removes and rebuilds the rows from its "enc_key"
     * sections, in the order the set returns them.
     */
    public void setConfiguration(Configuration c){
        m_conf = c;
        // A null configuration clears the table, so no key of the old one is edited or removed.
        if(null == c) {
            data.clear();
            return;
        }
        Set<ConfigurationSection> keys = m_conf.getConfigurationSections("enc_key");
        data.clear();
        
        for(ConfigurationSection ek : keys){
            data.add(new EKey(ek));
        }

    }

    /**
     * Creates a key section of the selected length, saves it into the configuration, refreshes the
     * key-ID list and appends a row. Any selection other than "10" or "32", including none, falls
     * through to the 64 case; if the factory returns null, nothing is saved or shown.
     */
    @FXML
    public void add_key_action(javafx.event.ActionEvent event){
        if(null == m_conf) return;

        CS_EncKey cs = null;

        switch(new_key_len.getSelectionModel().getSelectedItem()){
            case "10":
                cs = CS_EncKey.newConfigurationSection(m_conf, 10);
                break;
            case "32":
                cs = CS_EncKey.newConfigurationSection(m_conf, 32);
                break;
            case "64":
            default:
                cs = CS_EncKey.newConfigurationSection(m_conf, 64);
        }

        if(null == cs) return;

        m_conf.saveConfigurationSection(cs);
        
        RadioGUIUtils.updateKeyIDList(m_conf);
        
        data.add(new EKey(cs));
    }

    /**
     * Shows the key as text and swaps in a text field while editing; Enter commits the field text
     * and Escape cancels.
     */
    private class KeyEditingCell extends TableCell<EKey, String> {

        private TextField textField = new TextField();
        private TextFormatter<String> textFormatter;

        public KeyEditingCell() {

            // Rejects a change by returning null unless the resulting text is empty, or is all hex
            // digits after upper-casing and no longer than the row's key length. Lower-case input
            // passes and stays lower-case in the field until the commit handler upper-cases it.
            UnaryOperator<TextFormatter.Change> filter = c -> {
                String newText = c.getControlNewText();
                if(newText.isEmpty()) return c;

                newText = newText.toUpperCase();
                if(! newText.matches("^[0-9A-F]+$")) return null;

                EKey k = getTableRow().getItem();
                if(newText.length() > k.getKeyLenInt()) return null;

                return c;
            };

            StringConverter<String> converter = new StringConverter<String>() {
                @Override
                public String toString(String value) {
                    return value == null ? "" : value.toString();
                }
                @Override
                public String fromString(String string) {
                    string = string.toUpperCase();
                    if(string.matches("^[0-9A-F]+$")){
                        return string;
                    }
                    return KeyEditingCell.this.getItem();
                }
            };

            textFormatter = new TextFormatter<>(converter, "", filter);
            textField.setTextFormatter(textFormatter);

            textField.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                }
            });
            // Commits the raw field text; the column's commit handler then decides whether its
            // length is accepted.
            textField.setOnAction(e -> commitEdit(textField.getText()));

            // The text follows the item and is null for empty rows, so the non-editing display
            // needs no manual updates.
            textProperty().bind(Bindings
                .when(emptyProperty())
                .then((String) null)
                .otherwise(itemProperty().asString()));

            setGraphic(textField);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        @Override
        protected void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);

            // A cell that is reused while editing keeps showing the field with focus and its text
            // selected.
            if (isEditing()) {
                textField.requestFocus();
                textField.selectAll();
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            } else {
                setContentDisplay(ContentDisplay.TEXT_ONLY);
            }
        }

        @Override
        public void startEdit() {
            super.startEdit();
            // Loads the current value into the formatter so editing starts from it.
            textFormatter.setValue(getItem());
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            textField.requestFocus();
            textField.selectAll();
        }

        @Override
        public void commitEdit(String newValue) {
            super.commitEdit(newValue);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }
    }

    /**
     * Row model over one configuration section; the properties act as caches that each getter
     * refreshes from the section, and setKey writes to both.
     */
    public static class EKey{
        private final ConfigurationSection sec;
        private final StringProperty key_id;
        private final StringProperty key_len;
        private final StringProperty key;

        public EKey(ConfigurationSection sec){
            this.sec = sec;
            this.key_id = new SimpleStringProperty(sec.getValue("key_id"));
            this.key_len = new SimpleStringProperty(sec.getValue("key_len"));
            this.key = new SimpleStringProperty(sec.getValue("key_v"));
        }

        public ConfigurationSection getConfigurationSection(){ return sec;}
        
        public StringProperty getKeyID() {
            key_id.set(sec.getValue("key_id"));
            return key_id;
        }

        public StringProperty getKeyLen() {
            key_len.set(sec.getValue("key_len"));
            return key_len;
        }

        /**
         * Parses key_len from the section on every call; Integer.parseInt throws
         * NumberFormatException if it is not a decimal integer.
         */
        public int getKeyLenInt() {
            return Integer.parseInt(sec.getValue("key_len"));
        }

        public StringProperty getKey() {
            key.set(sec.getValue("key_v"));
            return key;
        }

        public void setKey(String v) {
            key.set(v);
            sec.setValue("key_v", v);
        }
    }
}
