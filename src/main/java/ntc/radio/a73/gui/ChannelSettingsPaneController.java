/*
 * A JavaFX controller for the channel settings pane that links each on-screen control to a channel
 * configuration key through small wrapper objects, which convert between the section's string
 * values and the control's state. Most string values are decimal list indexes. setChannelSettings
 * fills the controls from a section and remembers it, and updateChannelConfigurationSection writes
 * the control values back into that same section object. The channel mode combo box turns groups
 * of controls on and off. Every text, combo box or spinner change notifies this object's
 * Observers. initialize builds the key-to-wrapper map, so the FXML loader must call it before
 * either of the other two methods is used.
 */
package ntc.radio.a73.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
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
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.HelpDisplay;

/**
 * Extends Observable so a listener can learn that the user edited something; notifications carry
 * no argument, so an observer must read the values itself.
 */
public class ChannelSettingsPaneController extends Observable implements Initializable {

    Logger log = Logger.getLogger(ChannelSettingsPaneController.class.getName());
    /**
     * Passed to LengthLimitTextFormatter for the channel name field.
     */
    private static final int CH_NAME_MAX_LEN = 16;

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
    public ComboBox<String> ch_mode_selector;  // Channel mode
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

    // Digital settings
    @FXML
    public Spinner<Integer> rx_cc_spinner;
    @FXML
    public Spinner<Integer> tx_cc_spinner;
    @FXML
    public ComboBox<String> ts_selector;  // Timeslot
    @FXML
    public ComboBox<String> digital_polit;
    @FXML
    public ComboBox<String> digital_rx_list_selector;
    @FXML
    public ComboBox<String> digital_tx_contact_selector;

    /**
     * Boxed in the IntegerWrapper at construction. The wrapper keeps its own reference, so values
     * it later parses never change this field.
     */
    private Integer ch_id = -1;

    /**
     * Each key is also the configuration key passed to the section's getValue and setValue, so a
     * new control needs a matching key here.
     */
    private final Map<String, FieldWrapper> fields = new HashMap<>();

    /**
     * Groups toggled by the mode listener. tx_contact and rx_list belong to both the digital and
     * the roam group.
     */
    private final Set<FieldWrapper> analog_fields = new HashSet<>();
    private final Set<FieldWrapper> digital_fields = new HashSet<>();
    private final Set<FieldWrapper> roam_fields = new HashSet<>();
    private final Set<FieldWrapper> gen_fields = new HashSet<>();

    private CS_Channel m_csection = null;

    /**
     * Applies one enabled state to every control in the given group.
     */
    private void setDisable(Set<FieldWrapper> d_fields, boolean disabled) {
        for (FieldWrapper fw : d_fields) {
            Control c = fw.getField();
            c.setDisable(disabled);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ch_name_field.setTextFormatter(new LengthLimitTextFormatter(CH_NAME_MAX_LEN));
        HelpDisplay.addHelp(ch_name_field, "help.ch_name");

        // The same list instance backs both the RX and TX tone selectors, so both offer identical
        // items.
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesList();
        rx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(rx_pl_dpl, "help.ctcss_dcs");
        tx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(tx_pl_dpl, "help.ctcss_dcs");

        d_list = RadioGUIUtils.getBandsList();
        analog_band.setItems(d_list);
        HelpDisplay.addHelp(analog_band, "help.band");

        d_list = RadioGUIUtils.getModeList();
        ch_mode_selector.setItems(d_list);
        HelpDisplay.addHelp(ch_mode_selector, "help.ch_mode");

        d_list = RadioGUIUtils.getPowList();
        pow_selector.setItems(d_list);
        HelpDisplay.addHelp(pow_selector, "help.pow");

        d_list = RadioGUIUtils.getSqlList();
        sql_selector.setItems(d_list);
        HelpDisplay.addHelp(sql_selector, "help.sql");

        // Each spinner gets its own value factory over 0..15, starting at 1, so the two values
        // move independently.
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
        rx_cc_spinner.setValueFactory(valueFactory);
        HelpDisplay.addHelp(rx_cc_spinner, "help.cc");

        valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
        tx_cc_spinner.setValueFactory(valueFactory);
        HelpDisplay.addHelp(tx_cc_spinner, "help.cc");

        d_list = RadioGUIUtils.getAnalogPolitList();
        analog_polit.setItems(d_list);
        HelpDisplay.addHelp(analog_polit, "help.a_polit");

        d_list = RadioGUIUtils.getTotList();
        tot_selector.setItems(d_list);
        HelpDisplay.addHelp(tot_selector, "help.tot");

        d_list = RadioGUIUtils.getTsList();
        ts_selector.setItems(d_list);
        HelpDisplay.addHelp(ts_selector, "help.ts");

        d_list = RadioGUIUtils.getDigitalPolitList();
        digital_polit.setItems(d_list);
        HelpDisplay.addHelp(digital_polit, "help.d_polit");

        d_list = RadioGUIUtils.getContactNameList();
        digital_tx_contact_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_tx_contact_selector, "help.tx_cont");

        d_list = RadioGUIUtils.getRxListsNames();
        digital_rx_list_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_rx_list_selector, "help.rx_list");

        HelpDisplay.addHelp(rx_freq_field, "help.frx");
        HelpDisplay.addHelp(tx_freq_field, "help.ftx");

        // From here on, the map keys must match the section's key names exactly, because load and
        // save iterate this map.
        fields.put("chan_name", new TextFieldWrapper(ch_name_field));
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
        // chan_id has no visible control. Its wrapper only carries the number between load and
        // save.
        fields.put("chan_id", new IntegerWrapper(ch_id));

        fields.put("digital_polit", new ComboBoxWrapper(digital_polit));
        fields.put("ts", new ComboBoxWrapper(ts_selector));
        fields.put("tx_contact", new TxContactComboBoxWrapper(digital_tx_contact_selector));
        fields.put("rx_list", new RxListComboBoxWrapper(digital_rx_list_selector));

        // The name, mode and TOT controls are in no group, so mode changes never disable them.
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

        roam_fields.add(fields.get("tx_contact"));
        roam_fields.add(fields.get("rx_list"));

        gen_fields.add(fields.get("rx_freq"));
        gen_fields.add(fields.get("tx_freq"));
        gen_fields.add(fields.get("sql"));
        gen_fields.add(fields.get("power"));

        // Enable or disable field groups depending on the selected channel mode
        ComboBox<String> comboBox = (ComboBox<String>) fields.get("mode").getField();
        comboBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Index 0 enables analog and disables digital, and index 1 does the reverse. Index
                // 2 disables all three groups and then re-enables the roam group. That order
                // matters because tx_contact and rx_list are also digital fields, and reversing it
                // would leave them disabled. Any other index, such as -1 when the selection is
                // cleared, leaves every control as it is.
                switch (comboBox.getSelectionModel().getSelectedIndex()) {
                    case 0:
                        setDisable(analog_fields, false);
                        setDisable(digital_fields, true);
                        setDisable(gen_fields, false);
                        break;
                    case 1:
                        setDisable(analog_fields, true);
                        setDisable(digital_fields, false);
                        setDisable(gen_fields, false);
                        break;
                        
                    case 2:
                        setDisable(analog_fields, true);
                        setDisable(digital_fields, true);
                        setDisable(gen_fields, true);
                        setDisable(roam_fields, false);
                        break;

                    default:
                        break;
                }
            }
        });

        // Hooks a change notification onto every wrapped control. The mode combo box ends up with
        // two listeners, the group toggle registered first and this one second. The hidden chan_id
        // TextField also matches here, so loading an ID notifies observers too.
        Set<String> keys = fields.keySet();
        for (String key : keys) {
            FieldWrapper field = fields.get(key);
            Object control = field.getField();
            if (control instanceof TextField) {
                TextField tf = (TextField) control;
                // setChanged must come before notifyObservers, because Observable skips
                // notification when the changed flag is not set.
                tf.textProperty().addListener((observable, oldValue, newValue) -> {
                    setChanged();
                    notifyObservers();
                });
            } else if (control instanceof ComboBox) {
                ComboBox<String> cb = (ComboBox<String>) control;
                cb.valueProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
                        setChanged();
                        notifyObservers();
                    }
                });
            } else if (control instanceof Spinner) {
                Spinner<Integer> sp = (Spinner<Integer>) control;
                sp.valueProperty().addListener(new ChangeListener<Integer>() {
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
     * Copies every control value into the section last passed to setChannelSettings and returns
     * that same object rather than a copy. It returns null when no section is loaded or the
     * section reports itself invalid. Keys are visited in HashMap order, so the section must not
     * depend on the order in which setValue is called.
     */
    public CS_Channel updateChannelConfigurationSection() {
        if (m_csection == null) {
            return null;
        }
        if (m_csection.isInvalid()) {
            System.out.println("Section is invalid");
            return null;
        }

        CS_Channel ret = m_csection;
        Set<String> keys = fields.keySet();
        for (String key : keys) {
            FieldWrapper field = fields.get(key);
            ret.setValue(key, field.getValue());
        }
        return ret;
    }

    /**
     * A null argument forgets the current section. A section that is not a CS_Channel only prints
     * the current control values and keeps the previous section. Otherwise each control is filled
     * from the section's value for its key. Every fill can fire the change listeners, and while it
     * does, m_csection still refers to the previous section, because the assignment comes last.
     */
    public void setChannelSettings(ConfigurationSection s) {
        if (s == null) {
            m_csection = null;
            return;
        }

        if (!(s instanceof CS_Channel)) {
            System.out.println("Incorrect section:");
            Set<String> keys = fields.keySet();
            for (String key : keys) {
                FieldWrapper field = fields.get(key);
                System.out.println("key:" + key + " v: " + field.getValue());
            }
            return;
        }

        Set<String> keys = fields.keySet();
        for (String key : keys) {
            FieldWrapper field = fields.get(key);
            field.setValue(s.getValue(key));
        }

        m_csection = (CS_Channel) s;
    }

    /**
     * Common view of one control: its value as the configuration string, and the Control used for
     * enabling and disabling it and for change listeners.
     */
    private interface FieldWrapper {

        void setValue(String v);

        String getValue();

        Control getField();
    }

    /**
     * Holds a plain number together with an off-screen TextField, so the ID can take part in the
     * same group and listener handling as the real controls. For example, "7" stores 7 and shows
     * "7". A value that cannot be parsed, including null (Integer.parseInt throws
     * NumberFormatException for null), stores and shows -1.
     */
    private class IntegerWrapper implements FieldWrapper {

        private Integer int_field = -1;
        private final TextField c = new TextField();

        public IntegerWrapper(Integer int_field) {
            this.int_field = int_field;
        }

        @Override
        public void setValue(String v) {
            try {
                int_field = Integer.parseInt(v);
                c.setText(v);
            } catch (NumberFormatException nfe) {
                int_field = -1;
                c.setText("-1");
            }
        }

        @Override
        public String getValue() {
            return int_field.toString();
        }

        @Override
        public Control getField() {
            return c;
        }

    } // IntegerWrapper

    /**
     * A null, negative or non-numeric value leaves the spinner unchanged; only the non-numeric
     * case is logged. For example, "3" sets the spinner to 3 and "-2" is ignored.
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
                if (v_Idx < 0) {
                    return;
                }
                sp.getValueFactory().setValue(v_Idx);
            } catch (NumberFormatException ex) {
                log.log(Level.INFO, "Error value: " + v);
            }
        }

        @Override
        public String getValue() {
            // Reports the spinner's current value as a decimal string, for example 5 becomes "5".
            return Integer.toString(sp.getValue());
        }

        @Override
        public Control getField() {
            return sp;
        }

    } // SpinnerWrapper

    /**
     * The stored value is an RX list ID, converted to a list position by
     * RadioGUIUtils.rxListId2Idx. A negative position leaves the selection unchanged, and a
     * position past the end selects the first item.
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
                log.log(Level.INFO, "Error value: " + list_id);
            }
        }

        @Override
        public String getValue() {
            List<String> v = cb.getItems();
            // lastIndexOf finds the selected item's position, so with duplicate names the later
            // one wins. With nothing selected it gives -1, and that -1 is still passed to the ID
            // conversion.
            int idx = v.lastIndexOf(cb.getValue());
            return RadioGUIUtils.rxListIdx2ID(Integer.toString(idx));
        }

        @Override
        public Control getField() {
            return cb;
        }
    } // RxListComboBoxWrapper

    /**
     * Works like the RX list wrapper, but uses the contact ID conversions and selects the first
     * item when the ID maps to a negative position instead of leaving the selection unchanged.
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
                log.log(Level.INFO, "Error value: " + id);
            }
        }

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

    } // TxContactComboBoxWrapper

    /**
     * The stored value is a decimal index into the combo box items. With five items, "2" selects
     * the third item, "9" falls back to the first, "-1" changes nothing, and "x" is logged and
     * also selects the first.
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
                log.log(Level.INFO, "Error value: " + v);
                cb.setValue(values.get(0));
            }
        }

        @Override
        public String getValue() {
            List<String> v = cb.getItems();
            // Returns the selected item's index as a string, "-1" when nothing is selected.
            // Because lastIndexOf is used, duplicate item texts always report the last position.
            return Integer.toString(v.lastIndexOf(cb.getValue()));
        }

        @Override
        public Control getField() {
            return cb;
        }

    } // ComboBoxWrapper

    /**
     * Passes text through unchanged in both directions. The RX and TX frequency fields are
     * FrequencyTextField instances and go through this same path.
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
            return tf;
        }

    } // TextFieldWrapper

} // ChannelSettingsPaneController
