/*
 * Edits a configuration's DMR settings and its encryption keys in a JavaFX pane. setConfiguration
 * must run before edits are stored. It picks or creates the one settings section and fills the
 * zone, timeslot and key table from the configuration. It then refills the key ID list and selects
 * the stored privacy mode. Zone, timeslot and privacy edits go straight into the settings section.
 * Key edits and key removals go into each key's own section and are reported to observers with
 * that section. The privacy combo box stands for mode 0, mode 1, or a key ID offset by 2.
 */
package ntc.radio.dvc.gui;

import java.net.URL;
import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.UnaryOperator;

import javafx.beans.binding.Bindings;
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
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.RadioGUIUtils;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;
import ntc.radio.rk361.gui.EncKeysListPaneController.EKey;

/**
 * Extends Observable so a listener hears of key edits and removals; the argument passed is the
 * affected key's configuration section.
 */
public class DMRSettingsPaneController extends Observable implements Initializable {

    @FXML
    TableView<EKey> enc_keys_tbl;
    @FXML
    TableColumn<EKey, String> key_id_col;
    @FXML
    TableColumn<EKey, String> key_len_col;
    @FXML
    TableColumn<EKey, String> key_col;
    @FXML
    ComboBox<String> new_key_len;

    @FXML
    private TextField zone_id;
    @FXML
    private ComboBox<String> ts_selector;
    @FXML
    private ComboBox<String> privacy_mode_selector;

    /**
     * The section that zone, timeslot and privacy edits go to. It is null until setConfiguration
     * gets a configuration, and while null every such edit is dropped.
     */
    private ConfigurationSection cs = null;
    /**
     * Configuration that keys are added to and removed from. setConfiguration(null) clears only cs
     * and leaves this set.
     */
    private Configuration m_conf = null;
    /**
     * Set while the shared key ID list is refilled: the privacy selection that the refill moves
     * is no choice of the user's and is not stored.
     */
    private boolean refilling = false;

    /**
     * Backing list of the key table, with one EKey per enc_key section. setConfiguration clears
     * and refills it, and add_key_action appends to it.
     */
    private final ObservableList<EKey> data = FXCollections.observableArrayList();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle rb) {
        zone_id.setTextFormatter(new ValueLimitTextFormatter(128));
        HelpDisplay.addHelp(zone_id, "help.zone_id");

        // Every text change, including the one made by setConfiguration, is written straight into
        // the settings section; with no section it is ignored, as onChangeAction does.
        zone_id.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) {
                return;
            }
            cs.setValue("ch0_dmr_zone_id", newValue);
        });

        ts_selector.setItems(FXCollections.observableArrayList("1", "2"));
        HelpDisplay.addHelp(ts_selector, "help.ts");

        ObservableList<String> d_list = FXCollections.observableArrayList();
        d_list.add("10");
        d_list.add("32");
        d_list.add("64");
        new_key_len.setItems(d_list);
        // Selecting the first length up front means add_key_action always has a length to switch
        // on, so a 10-length key is made unless the user picks another.
        new_key_len.getSelectionModel().select(0);

        key_id_col.setCellValueFactory(
                (TableColumn.CellDataFeatures<EKey, String> cellData)
                -> cellData.getValue().getKeyID());

        key_len_col.setCellValueFactory(
                (TableColumn.CellDataFeatures<EKey, String> cellData)
                -> cellData.getValue().getKeyLen());

        key_col.setCellValueFactory(
                (TableColumn.CellDataFeatures<EKey, String> cellData)
                -> cellData.getValue().getKey());

        // Key cells use KeyEditingCell, which only lets hexadecimal text up to the row's key
        // length into the field; the exact length is checked on commit below.
        key_col.setCellFactory( 
                (TableColumn<EKey, String> col)
                -> new KeyEditingCell());

        key_col.setOnEditCommit((TableColumn.CellEditEvent<EKey, String> evt) -> {
            EKey k = evt.getTableView()
                    .getItems()
                    .get(evt.getTablePosition()
                            .getRow());
            String old_v = k.getKey().getValue();
            String new_v = evt.getNewValue();
            
            // Clearing first makes the following set a change from an empty value, even when the
            // old key is put back. A new value is kept only when its length equals the key length.
            // For a 10-length key, committing "ABC" restores the old key, while
            // "0123456789abcdef"-style text of exactly 10 characters is set upper-cased.
            k.setKey("");
            if (new_v.length() == k.getKeyLenInt()) {
                k.setKey(new_v.toUpperCase());
            } else {
                k.setKey(old_v.toUpperCase());
            }
            // Observers are told of every commit, including one that restored the old key.
            setChanged();
            notifyObservers(k.getConfigurationSection());
        });
        
        enc_keys_tbl.setRowFactory(
            new Callback<TableView<EKey>, TableRow<EKey>>() {
                @Override
                public TableRow<EKey> call(TableView<EKey> tableView) {

                    final TableRow<EKey> row = new TableRow<>();
                    final ContextMenu contextMenu = new ContextMenu();
                    final MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_enc_key"));
                    removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            EKey key = row.getItem();
                            // The section is removed from the configuration before the row is
                            // removed. The key ID list is then rebuilt so it no longer offers the
                            // removed key, and the privacy mode is shown again from the
                            // configuration, so a removed key falls back to the first item.
                            m_conf.removeConfigurationSection(key.getConfigurationSection());
                            enc_keys_tbl.getItems().remove(key);
                            updateKeyIDList();
                            setEncKeyMode(privacy_mode_selector, cs.getValue("ch0_dmr_privacy"));
                            setChanged();
                            notifyObservers(key.getConfigurationSection());
                        }
                    });
                    contextMenu.getItems().add(removeMenuItem);

                    // The context menu is only shown on non-empty rows.
                    row.contextMenuProperty().bind(
                            Bindings.when(row.emptyProperty())
                                    .then((ContextMenu) null)
                                    .otherwise(contextMenu));

                    return row;
                }
            });
        
        enc_keys_tbl.setItems(data);

        d_list = RadioGUIUtils.getKeyIDList();
        privacy_mode_selector.setItems(d_list);
        HelpDisplay.addHelp(privacy_mode_selector, "help.enc_key");
        // This first selection stores nothing, because cs is still null and onChangeAction returns
        // early.
        privacy_mode_selector.getSelectionModel().select(0);
    }

    public void setConfiguration( Configuration c ) {

        
        // A null configuration only clears cs, so later field edits are dropped; the key table and
        // m_conf keep their old contents.
        if( null == c ) {
            cs = null;
            return;
        }
        
         
        Set<ConfigurationSection> sections = c.getConfigurationSections("dmr_dvc_setts");
        // Only one settings section is used. With none, a new one is created and saved; otherwise
        // the first one the set yields is taken.
        if (sections.isEmpty()) {
            cs = ConfigurationUtils.newDMRDVCSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        } else {
            cs = (ConfigurationSection) (sections.toArray())[0];
        }
        m_conf = c;

        // A missing zone ID shows as "0", and the text listener then writes that "0" into the
        // section.
        zone_id.setText(cs.getValueString("ch0_dmr_zone_id", "0"));
        ts_selector.getSelectionModel().select(cs.getValueString("ch0_dmr_timeslot", "1"));

        Set<ConfigurationSection> keys = m_conf.getConfigurationSections("enc_key");
        data.clear();
        for (ConfigurationSection ek : keys) {
            data.add(new EKey(ek));
        }

        // The key ID list is refilled before the privacy mode is shown, so a stored key ID can be
        // found among the items. m_conf must already be set at this point.
        updateKeyIDList();

        setEncKeyMode(privacy_mode_selector, cs.getValue("ch0_dmr_privacy"));
    }

    private void updateKeyIDList() {
        refilling = true;
        RadioGUIUtils.updateKeyIDList(m_conf);
        refilling = false;
    }

    /**
     * Shows a stored privacy value in the combo box; a null value leaves it as it is. The new
     * value goes in through setValue, which fires the combo box's action when the value changes.
     * onChangeAction then writes the mapped value back, so a stored "5" whose key 3 is missing
     * becomes "0".
     */
    private void setEncKeyMode(ComboBox<String> cb, String v) {

        if (v == null) {
            return;
        }

        System.out.println("setEncKeyMode(" + v + ");");
        List<String> values = cb.getItems();
        try {
            // Stored privacy values 0 and 1 select the first two items directly. Larger values are
            // a key ID plus 2, so a stored "5" selects the item "3". A key that is not in the
            // list, a match at index 0, and non-numeric text all fall back to the first item. A
            // negative value leaves the selection unchanged.
            int v_int = Integer.parseInt(v);

            if (v_int < 0) {
                return;
            }

            String new_value;
            if (v_int < 2) {
                new_value = values.get(v_int);

            } else {
                v_int -= 2;
                int idx
                        = values.lastIndexOf(Integer.toString(v_int));
                if( idx > 0 && idx < values.size() ) {
                    new_value = values.get(idx);
                }
                else new_value = values.get(0);                  

            }

            System.out.println("setEncKeyMode: " + new_value + ";");

            cb.setValue(new_value);
        } catch (NumberFormatException ex) {
            // Non-numeric stored text selects the first item.
            cb.setValue(values.get(0));
        }
    }

    /**
     * Turns the selection back into a stored privacy value, the reverse of setEncKeyMode. Index 0
     * or 1 gives "0" or "1", and any later item is read as a key ID plus 2, so item "3" gives "5".
     * With nothing selected or a non-numeric item, parsing fails (Integer.parseInt rejects null
     * too) and "0" is returned.
     */
    private String getEncKeyMode(ComboBox<String> cb) {
        String ret;
        
        int idx = cb.getSelectionModel().getSelectedIndex();
        if( idx == 1 || idx == 0 ) {
            ret =  Integer.toString(idx);
        } else {
            try {
                int k_id=Integer.parseInt(cb.getValue());
                k_id += 2;
                ret = Integer.toString(k_id);                
            } catch ( NumberFormatException nfe ) {
                ret = "0";
            }
        }

        System.out.println("getEncKeyMode():" + ret);
        
        return ret;
    }

    @FXML
    public void onChangeAction(ActionEvent event) {

        Object src = event.getSource();

        // Both selectors stay unsaved until setConfiguration has set cs.
        if (cs == null) {
            return;
        }

        if (src == ts_selector) {
            cs.setValue("ch0_dmr_timeslot", ts_selector.getSelectionModel().getSelectedItem());
            System.out.println(ts_selector.getSelectionModel().getSelectedItem());
        } else if (src == privacy_mode_selector && !refilling) {
            String idx = getEncKeyMode(privacy_mode_selector);
            System.out.println(idx);
            cs.setValue("ch0_dmr_privacy", idx);
        }
    }

    @FXML
    public void add_key_action(ActionEvent event) {
        
        CS_EncKey cs;

        if (null == m_conf) {
            return;
        }

        // The selected text picks the size of the new key section; any text other than "10" or
        // "32" yields 64.
        switch (new_key_len.getSelectionModel().getSelectedItem()) {
            case "10":
                cs = CS_EncKey.newConfigurationSection(m_conf, 10);
                break;
            case "32":
                cs = CS_EncKey.newConfigurationSection(m_conf, 32);
                break;
            case "64":
            default:
                cs = CS_EncKey.newConfigurationSection(m_conf, 64);
                break;
        }
        
        // newConfigurationSection may give null, and then no section or row is added.
        if( null == cs ) return;

        m_conf.saveConfigurationSection(cs);
        
        // Refilled so the privacy selector offers the new key. Unlike edits and removals, adding a
        // key notifies no observers.
        RadioGUIUtils.updateKeyIDList(m_conf);

        data.add(new EKey(cs));
    }

    /**
     * Table cell that shows the key as text and shows its own text field while editing. Committed
     * text reaches the column's edit commit handler in initialize.
     */
    private class KeyEditingCell extends TableCell<EKey, String> {

        private TextField textField;
        private TextFormatter<String> textFormatter;

        public KeyEditingCell() {
            textField = new TextField();
            UnaryOperator<TextFormatter.Change> filter = c -> {

                // The filter judges the whole proposed text. It must be hex digits in either case
                // and no longer than the row's key length, or the change is refused. Lowercase
                // letters pass but stay lowercase in the field; they are upper-cased on commit.
                String newText = c.getControlNewText();

                if( newText.isEmpty() ) return c; // kinda need to be able to delete chars
                newText = newText.toUpperCase();

                if (!newText.matches("^[0-9A-F]+$")) {
                    return null;
                }
                
                EKey k = getTableRow().getItem();
                
                if( newText.length() > k.getKeyLenInt() ) {
                    return null;
                }                
                

                return c;
            };

            // Converts field text to the formatter's value: hex text becomes upper case, and
            // anything else, including empty text, keeps the cell's current item.
            StringConverter<String> converter = new StringConverter<String>() {

                @Override
                public String toString(String value) {
                    return value == null ? "" : value.toString();
                }

                @Override
                public String fromString(String string) {
                    string = string.toUpperCase();
                    if (string.matches("^[0-9A-F]+$")) {
                        return string;
                    }
                    return KeyEditingCell.this.getItem();
                }
            };

            textFormatter = new TextFormatter(converter, "", filter);

            textField.setTextFormatter(textFormatter);

            // Escape ends the edit without committing, and the cell goes back to showing the key
            // text.
            textField.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                }
            });
            // Enter commits the raw field text, not the converter's value, so the column handler
            // gets it as typed and decides by its length.
            textField.setOnAction(e -> commitEdit(textField.getText()));
            // The shown text follows the item and is null for empty rows, so an empty row shows
            // nothing.
            textProperty().bind(Bindings.when(emptyProperty())
                    .then((String) null)
                    .otherwise(itemProperty().asString()));

            // The field is always the graphic; only the content display chooses between text and
            // field, so every edit state change below sets it.
            setGraphic(textField);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        @Override
        protected void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);
            // A cell that is updated while editing keeps the field shown, focused and selected.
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
            // Loading the item into the formatter puts the current key into the field before it is
            // focused and selected.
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
}
