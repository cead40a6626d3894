/*
 * Binds a JavaFX channel-settings pane to a ConfigurationSection. It wraps each control in a
 * FieldWrapper keyed by its configuration key, so values can be moved as strings in both
 * directions. initialize must run first, because it builds the wrapper map, fills the choice lists
 * and attaches the listeners. setChannelSettings then loads a section into the controls. From then
 * on, every edit notifies observers and writes the field back into that shared section. The mode
 * selector enables or disables the analog and digital control groups.
 */
package ntc.radio.dr25.gui;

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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import ntc.configurations.ConfigurationSection;
import ntc.gui.FrequencyTextField;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.NACTextFormatter;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.HelpDisplay;

/**
 * Observers are notified with no argument after any change to a wrapped control, including changes
 * made while a section is being loaded.
 */
public class ChannelSettingsPaneControllerAPCO extends Observable implements Initializable {

    /**
     * Passed to the channel-name field's length-limit formatter.
     */
    private static final int CH_NAME_MAX_LEN = 16;
    Logger log = Logger.getLogger(ChannelSettingsPaneControllerAPCO.class.getName());

    @FXML
    public TextField ch_name_field;

    @FXML
    public FrequencyTextField rx_freq_field;
    @FXML
    public FrequencyTextField tx_freq_field;

    @FXML
    public ComboBox<String> pow_selector;

    @FXML
    public ComboBox<String> ch_mode_selector;
    @FXML
    public ComboBox<String> ch_on_off;
    @FXML
    public ComboBox<String> ch_rptr_on_off;

    @FXML
    public ComboBox<String> rx_pl_dpl;
    @FXML
    public ComboBox<String> tx_pl_dpl;
    @FXML
    public ComboBox<String> analog_band;

    @FXML
    public TextField rx_nac_field;
    @FXML
    public TextField tx_nac_field;

    /**
     * Java passes this value into the chan_id wrapper, which then keeps its own reference. Later
     * loads update the wrapper, not this field.
     */
    private Integer ch_id = -1;

    /**
     * Keyed by configuration key and filled once in initialize. Before that, setChannelSettings
     * and updateChannelConfigurationSection iterate an empty map.
     */
    private final Map<String, FieldWrapper> fields = new HashMap<>();
    /**
     * Control groups that the mode listener enables or disables together. Each entry is the same
     * wrapper instance stored in fields.
     */
    private final Set<FieldWrapper> main_analog = new HashSet<>();
    private final Set<FieldWrapper> main_digital = new HashSet<>();
    private final Set<FieldWrapper> main_gen = new HashSet<>();

    /**
     * Null until setChannelSettings succeeds, and null again while a load is in progress.
     * Listeners write into it only when it is non-null.
     */
    private ConfigurationSection configuration_section = null;

    /**
     * The three toggles below differ only in which group they walk.
     */
    private void setAnalogDisable(boolean disabled) {
        for (FieldWrapper fw : main_analog) {
            Control c = fw.getField();
            c.setDisable(disabled);
        }
    }

    private void setDigiDisable(boolean disabled) {
        for (FieldWrapper fw : main_digital) {
            Control c = fw.getField();
            c.setDisable(disabled);
        }
    }

    private void setGenDisable(boolean disabled) {
        for (FieldWrapper fw : main_gen) {
            Control c = fw.getField();
            c.setDisable(disabled);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ch_name_field.setTextFormatter(new LengthLimitTextFormatter(CH_NAME_MAX_LEN));
        HelpDisplay.addHelp(ch_name_field, "help.ch_name");

        // One list instance backs both the receive and the transmit tone boxes.
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesListDR25();
        rx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(rx_pl_dpl, "help.ctcss_dcs");

        tx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(tx_pl_dpl, "help.ctcss_dcs");

        d_list = RadioGUIUtils.getBandsList();
        analog_band.setItems(d_list);
        HelpDisplay.addHelp(analog_band, "help.band");

        // The order matters: the mode listener switches on selected index 0 for mixed, 1 for
        // analog and 2 for digital.
        d_list = FXCollections.observableArrayList(
                rb.getString("key.ch_mixed"),
                rb.getString("key.ch_analog"),
                rb.getString("key.ch_digital"));
        ch_mode_selector.setItems(d_list);
        HelpDisplay.addHelp(ch_mode_selector, "help.ch_mode_dr25");

        d_list = FXCollections.observableArrayList(
                rb.getString("off"),
                rb.getString("on"));
        ch_on_off.setItems(d_list);
        HelpDisplay.addHelp(ch_on_off, "help.ch_on_off_dr25");

        d_list = FXCollections.observableArrayList(
                rb.getString("off"),
                rb.getString("on"),
                rb.getString("auto"));
        ch_rptr_on_off.setItems(d_list);
        HelpDisplay.addHelp(ch_rptr_on_off, "help.ch_rptr_dr25");

        d_list = RadioGUIUtils.getPowList();
        pow_selector.setItems(d_list);
        HelpDisplay.addHelp(pow_selector, "help.pow");

        HelpDisplay.addHelp(rx_freq_field, "help.frx");
        HelpDisplay.addHelp(tx_freq_field, "help.ftx");

        HelpDisplay.addHelp(rx_nac_field, "help.nac");
        HelpDisplay.addHelp(tx_nac_field, "help.nac");
        rx_nac_field.setTextFormatter(new NACTextFormatter());
        tx_nac_field.setTextFormatter(new NACTextFormatter());

        // Map of all fields;
        fields.put("chan_name", new TextFieldWrapper(ch_name_field));
        fields.put("rx_freq", new TextFieldWrapper(rx_freq_field));
        fields.put("tx_freq", new TextFieldWrapper(tx_freq_field));

        fields.put("chan_on", new ComboBoxWrapper(ch_on_off));
        fields.put("chan_rptr", new ComboBoxWrapper(ch_rptr_on_off));

        fields.put("power", new ComboBoxWrapper(pow_selector));

        fields.put("mode", new ComboBoxWrapper(ch_mode_selector));
        fields.put("rx_pl_dpl", new ComboBoxWrapper(rx_pl_dpl));
        fields.put("tx_pl_dpl", new ComboBoxWrapper(tx_pl_dpl));
        fields.put("band", new ComboBoxWrapper(analog_band));

        fields.put("rnac", new TextFieldWrapper(rx_nac_field));
        fields.put("tnac", new TextFieldWrapper(tx_nac_field));

        // The channel id has no visible control. Its wrapper owns a hidden TextField, so the
        // generic listener loop below still reacts to it.
        fields.put("chan_id", new IntegerWrapper(ch_id));

        main_analog.add(fields.get("rx_pl_dpl"));
        main_analog.add(fields.get("tx_pl_dpl"));
        main_analog.add(fields.get("band"));

        main_digital.add(fields.get("rnac"));
        main_digital.add(fields.get("tnac"));

        main_digital.add(fields.get("chan_id"));

        main_gen.add(fields.get("rx_freq"));
        main_gen.add(fields.get("tx_freq"));
        main_gen.add(fields.get("power"));

        // The raw cast holds because the "mode" entry was built from a ComboBox<String>.
        final ComboBox<String> comboBox = (ComboBox) fields.get("mode").getField();
        comboBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                // Index -1 (no selection) matches no case and leaves every group as it was.
                // Frequencies and power are enabled in all three modes.
                switch (comboBox.getSelectionModel().getSelectedIndex()) {
                    case 0:// Mixed mode
                        setAnalogDisable(false);
                        setDigiDisable(false);
                        setGenDisable(false);
                        break;
                    case 1: // Analog only
                        setAnalogDisable(false);
                        setDigiDisable(true);
                        setGenDisable(false);
                        break;
                    case 2: // Digital only
                        setAnalogDisable(true);
                        setDigiDisable(false);
                        setGenDisable(false);
                        break;
                }
            }
        });

        // Each listener captures its own key and wrapper. It notifies observers first, then writes
        // the wrapper's string value into the section only if one is loaded.
        Set<String> keys = fields.keySet();
        for (final String key : keys) {
            final FieldWrapper field = fields.get(key);
            Object control = field.getField();
            if (control instanceof TextField) {
                final TextField tf = (TextField) control;
                tf.textProperty().addListener((obs, old, val) -> {
                    setChanged();
                    this.notifyObservers();

                    if (null != configuration_section) {
                        configuration_section.setValue(key, field.getValue());
                        System.out.println("key:" + key + " v: " + field.getValue());
                    }
                });
            } else if (control instanceof ComboBox) {
                final ComboBox<String> cb = (ComboBox) control;

                // A combo box is watched through both its value and its editor text, so a single
                // change can write the same key twice.
                cb.valueProperty().addListener((obs, old, val) -> {
                    setChanged();
                    this.notifyObservers();

                    if (null != configuration_section) {
                        configuration_section.setValue(key, field.getValue());
                        System.out.println("key:" + key + " v: " + field.getValue());
                    }
                });
                // React on text changes on ComboBox
                cb.getEditor().textProperty().addListener((obs, old, val) -> {
                    setChanged();
                    this.notifyObservers();

                    if (null != configuration_section) {
                        configuration_section.setValue(key, field.getValue());
                        System.out.println("key:" + key + " v: " + field.getValue());
                    }
                });
            } else if (control instanceof Spinner) {
                final Spinner<Integer> sp = (Spinner) control;
                sp.valueProperty().addListener((obs, old, val) -> {
                    setChanged();
                    this.notifyObservers();

                    if (null != configuration_section) {
                        configuration_section.setValue(key, field.getValue());
                        System.out.println("key:" + key + " v: " + field.getValue());
                    }
                });
            } else {
                System.out.println("Unknown type: " + FieldWrapper.class);
            }
        }

    }

    /**
     * Pushes every wrapped value into the loaded section in place and returns that same object, or
     * null if none is loaded. Combo boxes store item indexes, so the on/off "on" entry is written
     * as "1".
     */
    public ConfigurationSection updateChannelConfigurationSection() {

        if (configuration_section == null) {
            return null;
        }
        ConfigurationSection ret = configuration_section;
        Set<String> keys = fields.keySet();
        for (final String key : keys) {
            final FieldWrapper field = fields.get(key);
            ret.setValue(key, field.getValue());
            System.out.println("key:" + key + " v: " + field.getValue());
        }
        return ret;
    }

    public void setChannelSettings(ConfigurationSection s) {
        // Cleared first so that listeners triggered by the setValue calls below skip writing into
        // the previously loaded section. Observers are still notified for each change.
        configuration_section = null;
        if (s == null) {
            return;
        }

        Set<String> keys = fields.keySet();
        for (final String key : keys) {
            final FieldWrapper field = fields.get(key);
            // A key missing from s gives whatever s.getValue returns for it. Each wrapper handles
            // that value by its own rules.
            field.setValue(s.getValue(key));

        }
        // Assigned only after every field is loaded, so later user edits go to s.
        configuration_section = s;
    }

    /**
     * Holds an integer as a string for a control-less setting. The TextField exists only so change
     * listeners and enable toggling have a control to work with.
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
                // int_field is set before setText. The text listener reads getValue, so it sees
                // the new number. Null or non-numeric input throws NumberFormatException and falls
                // back to -1, e.g. "abc" stores -1 and shows "-1".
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
    }

    /**
     * Negative numbers and null are ignored and the spinner keeps its value. Non-numeric text is
     * logged and also leaves the value unchanged.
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
            return Integer.toString(sp.getValue());
        }

        @Override
        public Control getField() {
            return sp;
        }
    }

    /**
     * Converts between a combo box selection and the string form of its item index.
     */
    private class ComboBoxWrapper implements FieldWrapper {

        private final ComboBox<String> cb;

        public ComboBoxWrapper(ComboBox<String> cb) {
            this.cb = cb;
        }

        /**
         * For the repeater items off, on, auto: "2" selects auto, "5" falls back to off, "-1" or
         * null changes nothing, and "x" logs and selects off.
         */
        @Override
        public void setValue(String v) {
            if (v == null) {
                return;
            }
            List<String> values = cb.getItems();
            try {
                int v_Idx = Integer.parseInt(v); // index of record v.
                if (v_Idx < 0) {
                    return;
                }

                if (v_Idx < values.size()) {
                    cb.setValue(values.get(v_Idx));
                } else {
                    // Both fallbacks read item 0, so the box must already have items when a load
                    // reaches this point.
                    cb.setValue(values.get(0));
                }
            } catch (NumberFormatException ex) {
                log.log(Level.INFO, "Error value: " + v);
                cb.setValue(values.get(0)); // Set the first value.
            }
        }

        @Override
        public String getValue() {
            List<String> v = cb.getItems();
            // A value not among the items, such as free editor text, yields "-1". lastIndexOf maps
            // duplicate items to their last position.
            return Integer.toString(v.lastIndexOf(cb.getValue()));
        }

        @Override
        public Control getField() {
            return cb;
        }
    }

    private class TextFieldWrapper implements FieldWrapper {

        private final TextField tf;

        public TextFieldWrapper(TextField tf) {
            this.tf = tf;
        }

        @Override
        public void setValue(String v) {
            // Text passes through unchanged in both directions, so the field's formatter sees
            // loaded values as ordinary edits.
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
    }

    /**
     * Gives every setting a string value for configuration I/O and exposes the control that
     * listeners and enable toggles act on.
     */
    private interface FieldWrapper {

        public void setValue(String v);

        public String getValue();

        public Control getField();
    }
}
