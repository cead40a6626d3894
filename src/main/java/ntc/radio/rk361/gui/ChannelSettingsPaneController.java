/*
 * Binds one channel's settings between a configuration section and the controls of a JavaFX pane,
 * keyed by field name. initialize fills the selectors and registers each control under a key
 * through a FieldWrapper, which converts between the stored string and the control's state.
 * setChannelSettings pushes section values into the controls and remembers the section;
 * getConfigurationSection writes the controls' current values back into that same section object.
 * The mode selector enables the analog or digital group of controls, and any edit to a wrapped
 * control notifies the Observable's observers.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

import ntc.configurations.CS_Channel;
import ntc.configurations.ConfigurationSection;
import ntc.gui.FrequencyTextField;
import ntc.gui.utils.HEXLengthLimitTextFormatter;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.RadioGUIUtils;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

/**
 * Observers registered on this controller are told of every change to a wrapped control, including
 * changes made while a section is being loaded, since loading sets the same properties the
 * listeners watch.
 */
public class ChannelSettingsPaneController extends Observable implements Initializable {

    /**
     * Passed to the length-limiting formatter on the channel name field.
     */
    private static final int CH_NAME_MAX_LEN = 16;

    Logger log = Logger.getLogger(ChannelSettingsPaneController.class.getName());

    @FXML
    public TextField ch_name_field;
    @FXML
    public FrequencyTextField rx_freq_field;
    @FXML
    public FrequencyTextField tx_freq_field;
    @FXML
    public ComboBox<String> tot_selector;
    @FXML
    public ComboBox<String> pow_selector;
    @FXML
    public ComboBox<String> ch_mode_selector;
    @FXML
    public ComboBox<String> sql_selector;
    @FXML
    public ComboBox<String> rx_pl_dpl;
    @FXML
    public ComboBox<String> tx_pl_dpl;
    @FXML
    public ComboBox<String> analog_band;
    @FXML
    public ComboBox<String> analog_polit;
    @FXML
    public Spinner<Integer> rx_cc_spinner;
    @FXML
    public Spinner<Integer> tx_cc_spinner;
    @FXML
    public ComboBox<String> ts_selector;
    @FXML
    public ComboBox<String> digital_polit;
    @FXML
    public ComboBox<String> digital_rx_list_selector;
    @FXML
    public ComboBox<String> digital_tx_contact_selector;
    @FXML
    private TextField sys_reg_tmt;
    @FXML
    public ComboBox<String> digital_enc_key_selector;
    @FXML
    public TextField bs_access_key;

    /**
     * Starting value handed to the chan_id wrapper; the wrapper keeps its own copy, so later
     * updates never reach this field.
     */
    private Integer ch_id = -1;

    /**
     * Wrapper per section key; the keys here are the exact keys read from and written to the
     * section, and each loop below walks all of them.
     */
    private final Map<String, FieldWrapper> fields = new HashMap<>();
    /**
     * These three sets group wrappers by the mode in which their controls stay usable; the channel
     * name belongs to none of them and is never disabled by the mode switch.
     */
    private final Set<FieldWrapper> analog_fields = new HashSet<>();
    private final Set<FieldWrapper> digital_fields = new HashSet<>();
    private final Set<FieldWrapper> gen_fields = new HashSet<>();

    /**
     * Section last loaded by setChannelSettings; null until then, or after loading null, in which
     * case getConfigurationSection returns null.
     */
    private CS_Channel m_csection = null;

    /**
     * Sets the disabled flag on the control behind each wrapper in the given set.
     */
    private void setDisable(Set<FieldWrapper> d_fields, boolean disabled) {
        for (Iterator<FieldWrapper> it = d_fields.iterator(); it.hasNext();) {
            FieldWrapper fw = it.next();
            Control c = fw.getField();
            c.setDisable(disabled);
        }
    }

    /**
     * Must run before setChannelSettings, since it creates the wrappers and populates the item
     * lists whose positions the combo box wrappers store as values.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Channel name text field prepare
        ch_name_field.setTextFormatter(new LengthLimitTextFormatter(CH_NAME_MAX_LEN));
        HelpDisplay.addHelp(ch_name_field, "help.ch_name");

        // RX sub-channel setup
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesList();
        // The RX and TX sub-tone selectors are given the very same list instance, so both offer
        // identical items in identical order.
        rx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(rx_pl_dpl, "help.ctcss_dcs");

        // TX sub-channel setup
        tx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(tx_pl_dpl, "help.ctcss_dcs");

        // Analog band
        d_list = RadioGUIUtils.getBandsList();
        analog_band.setItems(d_list);
        HelpDisplay.addHelp(analog_band, "help.band");

        // Channel Mode
        d_list = RadioGUIUtils.getModeList();
        ch_mode_selector.setItems(d_list);
        HelpDisplay.addHelp(ch_mode_selector, "help.ch_mode");

        // Power
        d_list = RadioGUIUtils.getPowList();
        pow_selector.setItems(d_list);
        HelpDisplay.addHelp(pow_selector, "help.pow");

        // Squelch
        d_list = RadioGUIUtils.getSqlList();
        sql_selector.setItems(d_list);
        HelpDisplay.addHelp(sql_selector, "help.sql");

        // Color Code for digital Channel
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
        // Colour code spinners accept 0 to 15 and start at 1; RX and TX each get their own value
        // factory.
        rx_cc_spinner.setValueFactory(valueFactory);
        HelpDisplay.addHelp(rx_cc_spinner, "help.cc");
        valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
        tx_cc_spinner.setValueFactory(valueFactory);
        HelpDisplay.addHelp(tx_cc_spinner, "help.cc");

        // Analog Politic 
        d_list = RadioGUIUtils.getAnalogPolitList();
        analog_polit.setItems(d_list);
        HelpDisplay.addHelp(analog_polit, "help.a_polit");

        // TOT
        d_list = RadioGUIUtils.getTotList();
        tot_selector.setItems(d_list);
        HelpDisplay.addHelp(tot_selector, "help.tot");

        // Time slot
        d_list = RadioGUIUtils.getTsList();
        ts_selector.setItems(d_list);
        HelpDisplay.addHelp(ts_selector, "help.ts");

        // Digital Politic
        d_list = RadioGUIUtils.getDigitalPolitList();
        digital_polit.setItems(d_list);
        HelpDisplay.addHelp(digital_polit, "help.d_polit");

        // TX contact
        d_list = RadioGUIUtils.getContactNameList();
        digital_tx_contact_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_tx_contact_selector, "help.tx_cont");

        // RX list
        d_list = RadioGUIUtils.getRxListsNames();
        digital_rx_list_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_rx_list_selector, "help.rx_list");

        // sys_reg_tmt pre-formatter
        sys_reg_tmt.setTextFormatter(new ValueLimitTextFormatter(60));
        // Timeout text is limited by a formatter built with 60, and the access key below by a hex
        // formatter built with 4.
        HelpDisplay.addHelp(sys_reg_tmt, "help.sys_reg_tmt");

        // Encryption key ID
        d_list = RadioGUIUtils.getKeyIDList();
        digital_enc_key_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_enc_key_selector, "help.enc_key");

        // BS access key (HEX, 4 chars)
        bs_access_key.setTextFormatter(new HEXLengthLimitTextFormatter(4));
        HelpDisplay.addHelp(bs_access_key, "help.bs_access_key");

        HelpDisplay.addHelp(rx_freq_field, "help.frx");
        HelpDisplay.addHelp(tx_freq_field, "help.ftx");

        // Wrapping
        fields.put("chan_name", new TextFieldWrapper(ch_name_field));
        // The key strings must match the section's keys, because setChannelSettings and
        // getConfigurationSection move values purely by key.
        fields.put("rx_freq", new TextFieldWrapper(rx_freq_field));
        fields.put("tx_freq", new TextFieldWrapper(tx_freq_field));
        fields.put("sql", new ComboBoxWrapper(sql_selector));
        fields.put("power", new ComboBoxWrapper(pow_selector));
        fields.put("mode", new ComboBoxWrapper(ch_mode_selector));
        fields.put("rx_pl_dpl", new ComboBoxWrapper(rx_pl_dpl));
        fields.put("tx_pl_dpl", new ComboBoxWrapper(tx_pl_dpl));
        fields.put("band", new ComboBoxWrapper(analog_band));
        fields.put("rx_cc", new SpinnerWrapper(rx_cc_spinner));
        fields.put("tx_cc", new SpinnerWrapper(tx_cc_spinner));
        fields.put("analog_polit", new ComboBoxWrapper(analog_polit));
        fields.put("tot", new ComboBoxWrapper(tot_selector));
        // This wrapper owns a TextField of its own that is not one of the injected controls, so
        // the channel id only travels between sections and is never edited on the pane.
        fields.put("chan_id", new IntegerWrapper(ch_id));
        fields.put("digital_polit", new ComboBoxWrapper(digital_polit));
        fields.put("ts", new ComboBoxWrapper(ts_selector));
        fields.put("tx_contact", new TxContactComboBoxWrapper(digital_tx_contact_selector));
        fields.put("rx_list", new RxListComboBoxWrapper(digital_rx_list_selector));
        fields.put("sys_reg_tmt", new TextFieldWrapper(sys_reg_tmt));
        fields.put("enc_key", new ComboBoxWrapperEncKeyID(digital_enc_key_selector));
        fields.put("bs_akey", new TextFieldWrapper(bs_access_key));

        // Analog-only controls: disabled when the mode selector is on its second item.
        analog_fields.add(fields.get("rx_pl_dpl"));
        analog_fields.add(fields.get("tx_pl_dpl"));
        analog_fields.add(fields.get("band"));
        analog_fields.add(fields.get("analog_polit"));

        digital_fields.add(fields.get("rx_cc"));
        digital_fields.add(fields.get("tx_cc"));
        digital_fields.add(fields.get("chan_id"));
        digital_fields.add(fields.get("digital_polit"));
        digital_fields.add(fields.get("ts"));
        digital_fields.add(fields.get("tx_contact"));
        digital_fields.add(fields.get("rx_list"));
        digital_fields.add(fields.get("sys_reg_tmt"));
        digital_fields.add(fields.get("enc_key"));
        digital_fields.add(fields.get("bs_akey"));

        // Frequencies, squelch and power stay enabled in both modes.
        gen_fields.add(fields.get("rx_freq"));
        gen_fields.add(fields.get("tx_freq"));
        gen_fields.add(fields.get("sql"));
        gen_fields.add(fields.get("power"));

        // Listener
        ComboBox<String> comboBox = (ComboBox<String>) fields.get("mode").getField();

        // Reacts to the mode selector by its selected position rather than its text, so the order
        // of the mode list decides which group each item switches on.
        comboBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                // Position 0 enables analog and disables digital controls, position 1 does the
                // reverse; any other position, such as -1 with nothing selected, leaves every
                // control as it is.
                switch (comboBox.getSelectionModel().getSelectedIndex()) {
                    case 0: // Analog
                        setDisable(analog_fields, false);
                        setDisable(digital_fields, true);
                        setDisable(gen_fields, false);
                        break;
                    case 1: // digital
                        setDisable(analog_fields, true);
                        setDisable(digital_fields, false);
                        setDisable(gen_fields, false);
                        break;
                }
            }
        });

        // Attaches one change listener per wrapped control, choosing the property by control type;
        // the hidden id TextField is also a TextField and gets a listener too.
        Set<String> keys = fields.keySet();

        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
            String key = it.next();

            FieldWrapper field = fields.get(key);
            Object o = field.getField();

            // FrequencyTextField is handled here as well, because it is tested as a TextField.
            if (o instanceof TextField) {
                TextField tf = (TextField) o;
                tf.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue)
                        -> {
                    setChanged();
                    notifyObservers();
                });
            } else if (o instanceof ComboBox) {
                ((ComboBox<String>) o).valueProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                        setChanged();
                        notifyObservers();
                    }
                });
            } else if (o instanceof Spinner) {
                ((Spinner<Integer>) o).valueProperty().addListener(new ChangeListener<Integer>() {
                    @Override
                    public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        }
    }

    /**
     * Copies every wrapper's current value into the loaded section under its key and returns that
     * same object, not a copy; returns null when nothing is loaded or the section reports itself
     * invalid.
     */
    public CS_Channel getConfigurationSection() {
        if (m_csection == null) {
            return null;
        }
        if (m_csection.isInvalid()) {
            System.out.println("Section is invalid");
            return null;
        }

        // ret and m_csection are one object, so the writes below also change the section the
        // controller holds.
        CS_Channel ret = m_csection;

        Set<String> keys = fields.keySet();

        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
            String key = it.next();

            FieldWrapper field = fields.get(key);
            // Combo box wrappers write item positions or mapped IDs, spinners their number and
            // text fields their raw text.
            ret.setValue(key, field.getValue());
        }

        return ret;
    }

    /**
     * Loads each key's value into its wrapper, then keeps the section for later write-back.
     * HashMap key order is unspecified, so the mode selector may be set before or after the other
     * controls.
     */
    public void setChannelSettings(ConfigurationSection s) {

        if (s == null) {
            m_csection = null;
            return;
        }

        Set<String> keys = fields.keySet();

        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
            String key = it.next();
            FieldWrapper field = fields.get(key);
            String v = s.getValue(key);
            // A key missing from the section still gets a value: the wrapper is given "Err", and
            // whatever the wrapper then reports is stored back into the section. A combo box
            // wrapper, for instance, selects its first item and reports "0", while a text field
            // wrapper stores "Err" itself.
            if (null != v) {
                field.setValue(v);
            } else {
                field.setValue("Err");
                s.setValue(key, field.getValue());
                System.out.println("Set new value for key: " + key + " value: " + s.getValue(key));
            }
        }

        // The cast requires callers to pass a CS_Channel; any other section type throws
        // ClassCastException here, after its values were already pushed into the controls.
        m_csection = (CS_Channel) s;
    }

    /**
     * Each wrapper turns a stored string into control state and back, and exposes the control so
     * it can be enabled, disabled and observed.
     */
    private interface FieldWrapper {

        void setValue(String v);

        String getValue();

        Control getField();
    }

    /**
     * Holds a plain integer that has no visible control; the private TextField only mirrors it so
     * it fits the wrapper interface.
     */
    private class IntegerWrapper implements FieldWrapper {

        private Integer int_field = -1;
        private final TextField tf = new TextField();

        public IntegerWrapper(Integer int_field) {
            this.int_field = int_field;
        }

        /**
         * Text that does not parse as an integer stores -1 and shows "-1"; a parsed number is
         * stored and shown as given.
         */
        @Override
        public void setValue(String v) {
            try {
                int_field = Integer.parseInt(v);
                tf.setText(v);
            } catch (NumberFormatException nfe) {
                int_field = -1;
                tf.setText("-1");
            }
        }

        @Override
        public String getValue() {
            return int_field.toString();
        }

        @Override
        public Control getField() {
            return tf;
        }
    }

    /**
     * Stored value is the spinner's integer in decimal text.
     */
    private class SpinnerWrapper implements FieldWrapper {

        private final Spinner<Integer> sp;

        public SpinnerWrapper(Spinner<Integer> sp) {
            this.sp = sp;
        }

        @Override
        public void setValue(String v) {
            if (v == null) {
                return;
            }
            try {
                int v_Idx = Integer.parseInt(v);
                // Null, negative or non-numeric input leaves the spinner's current value
                // untouched; non-numeric input is only logged.
                if (v_Idx < 0) {
                    return;
                }
                sp.getValueFactory().setValue(v_Idx);
            } catch (NumberFormatException ex) {
                // Ignore this value 
                log.log(Level.INFO, "Error value: " + v);
            }
        }

        @Override
        public String getValue() {
            return Integer.toString(sp.getValue());
        }

        @Override
        public Control getField() {
            return sp;
        }
    }

    /**
     * Stores a receive-list ID, converted to and from the item position through RadioGUIUtils.
     */
    private class RxListComboBoxWrapper implements FieldWrapper {

        private final ComboBox<String> cb;

        public RxListComboBoxWrapper(ComboBox<String> cb) {
            this.cb = cb;
        }

        @Override
        public void setValue(String list_id) {

            if (list_id == null) {
                return;
            }
            try {
                List<String> values = cb.getItems();

                // A negative position from the conversion leaves the current selection unchanged;
                // a position past the end of the list selects the first item.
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
                // Ignore this value 
                log.log(Level.INFO, "Error value: " + list_id);
            }
        }

        /**
         * Looks up the selected text's last position in the items and converts that position back
         * to a list ID.
         */
        @Override
        public String getValue() {
            List<String> v = cb.getItems();
            int idx = v.lastIndexOf(cb.getValue());

            return RadioGUIUtils.rxListIdx2ID(Integer.toString(idx));
        }

        @Override
        public Control getField() {
            return cb;
        }
    }

    /**
     * Same scheme as the receive-list wrapper, but for contact IDs, and a negative converted
     * position selects the first item instead of leaving the selection alone.
     */
    private class TxContactComboBoxWrapper implements FieldWrapper {

        private final ComboBox<String> cb;

        public TxContactComboBoxWrapper(ComboBox<String> cb) {
            this.cb = cb;
        }

        @Override
        public void setValue(String id) {

            if (id == null) {
                return;
            }
            try {
                List<String> values = cb.getItems();

                int v_Idx = RadioGUIUtils.contactID2Idx(id);
                // Example: an ID that maps to -1 selects the first item, an ID that maps to 3
                // selects the fourth item when at least four exist.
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
                // Ignore this value 
                log.log(Level.INFO, "Error value: " + id);
            }
        }

        /**
         * Position of the selected text, by last occurrence, converted back through contactIdx2ID.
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

    /**
     * Maps key IDs to items: IDs 0 and 1 select the first two items by position, and a larger ID n
     * selects the item whose text is n minus 2.
     */
    private class ComboBoxWrapperEncKeyID implements FieldWrapper {

        private final ComboBox<String> cb;

        public ComboBoxWrapperEncKeyID(ComboBox<String> cb) {
            this.cb = cb;
        }

        @Override
        public void setValue(String v) {
            if (v == null) {
                return;
            }
            
            String new_value;

            List<String> values = cb.getItems();
            try {
                // Null or negative IDs leave the selection unchanged; non-numeric text is logged
                // and selects the first item.
                int v_int = Integer.parseInt(v);
                if (v_int < 0) {
                    return;
                }

                // Map from ID to index
                if (v_int < 2) {
                    new_value = values.get(v_int);
                } else {
                    // Example: stored ID 5 becomes 3, and the item with text "3" is searched for.
                    v_int -= 2;
                    int idx = values.lastIndexOf(Integer.toString(v_int));
                    // When no item carries that text, the first item is selected.
                    if (idx > 0 && idx < values.size()) {
                        new_value = values.get(idx);
                    } else {
                        new_value = values.get(0);
                    }
                }

                cb.setValue(new_value);
            } catch (NumberFormatException ex) {
                // Fall back to the first item
                log.log(Level.INFO, "Error value: " + v);
                cb.setValue(values.get(0));
            }
        }

        /**
         * Reverse of setValue: the first two items return their position, any other item has its
         * text parsed and raised by 2, so item "3" returns "5".
         */
        @Override
        public String getValue() {
            List<String> v = cb.getItems();
            int idx = v.lastIndexOf(cb.getValue());
            String ret;

            if (idx == 0 || idx == 1) {
                ret = Integer.toString(idx);
            } else {
                try {
                    int k_id = Integer.parseInt(cb.getValue());
                    k_id += 2;
                    ret = Integer.toString(k_id);
                } catch (NumberFormatException nfe) {
                    // An item whose text is not a number is reported as key ID "0".
                    ret = "0";
                }

            }

            return ret;
        }

        @Override
        public Control getField() {
            return cb;
        }
    }

    /**
     * Stores the selected item's position as decimal text, so the stored value depends on the
     * order of the item list set in initialize.
     */
    private class ComboBoxWrapper implements FieldWrapper {

        private final ComboBox<String> cb;

        public ComboBoxWrapper(ComboBox<String> cb) {
            this.cb = cb;
        }

        @Override
        public void setValue(String v) {
            if (v == null) {
                return;
            }

            List<String> values = cb.getItems();
            try {
                // Example with five items: "2" selects the third item, "7" falls back to the
                // first, "-1" leaves the selection, and "abc" is logged and selects the first.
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
                // Fall back to the first item
                log.log(Level.INFO, "Error value: " + v);
                cb.setValue(values.get(0));
            }
        }

        /**
         * Uses the last occurrence of the selected text, so with duplicate item texts the later
         * position is stored; text not in the list yields "-1".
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

    /**
     * Passes text straight through in both directions; any length or value limits come only from
     * the formatters attached in initialize.
     */
    private class TextFieldWrapper implements FieldWrapper {

        private final TextField tf;

        public TextFieldWrapper(TextField tf) {
            this.tf = tf;
        }

        @Override
        public void setValue(String v) {
            tf.setText(v);
        }

        @Override
        public String getValue() {
            return tf.getText();
        }

        @Override
        public Control getField() {
            return this.tf;
        }
    }
}
