/*
 * Edits the digital radio settings held in one "digi_sets" section of a Configuration.
 * setConfiguration takes the first such section, or creates and saves one when there is none, then
 * copies its values into the form controls. From then on each edit is written straight back into
 * that section. Text fields do this through change listeners registered in initialize. Combo boxes
 * and check boxes go through onChangeAction, which tells them apart by event source and stores a
 * selected index or "1"/"0". Changing the station id or turning on the increment option switches
 * radio kill decoding off when its password contains "*".
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.DmrIdTextFormatter;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

public class DigitalSettingsPaneController extends Observable implements Initializable {

    @FXML
    private TextField station_id;
    @FXML
    private TextField grp_call_tmt;
    @FXML
    private TextField ind_call_tmt;
    @FXML
    private TextField bs_act_tmt;
    @FXML
    private ComboBox<String> vocoder_type;
    @FXML
    private CheckBox call_alert_decode;
    @FXML
    private CheckBox radio_check_decode;
    @FXML
    private ComboBox<String> radio_mon_on_decode;
    @FXML
    private CheckBox bcast_call_decode;
    @FXML
    private CheckBox increment_after_write;
    @FXML
    private CheckBox radio_kill_decode;
    @FXML
    private TextField radio_kill_password;
    /**
     * The section every listener and onChangeAction writes to; null until setConfiguration gets a
     * configuration and again after it gets null, in which case every handler returns without
     * writing.
     */
    private ConfigurationSection cs = null;

    /**
     * Appends the uppercased hex digits of random ints until the buffer is long enough, then cuts
     * it: Integer.toHexString gives 1 to 8 digits per int, so for 20 characters three 8-digit ints
     * give 24 digits, cut to 20, and shorter hex strings just take more rounds. The result holds
     * only 0-9 and A-F, so it never contains "*".
     */
    private static String getRandomHexString(int numchars) {
        SecureRandom r = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        while (sb.length() < numchars) {
            sb.append(Integer.toHexString(r.nextInt()).toUpperCase());
        }
        return sb.toString().substring(0, numchars);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        station_id.setTextFormatter(new DmrIdTextFormatter());
        HelpDisplay.addHelp(station_id, "help.station_id");

        grp_call_tmt.setTextFormatter(new ValueLimitTextFormatter(10000));
        HelpDisplay.addHelp(grp_call_tmt, "help.grp_call_tmt");

        ind_call_tmt.setTextFormatter(new ValueLimitTextFormatter(10000));
        HelpDisplay.addHelp(ind_call_tmt, "help.ind_call_tmt");

        bs_act_tmt.setTextFormatter(new ValueLimitTextFormatter(2000));
        HelpDisplay.addHelp(bs_act_tmt, "help.bs_act_tmt");

        HelpDisplay.addHelp(vocoder_type, "help.vocoder");

        HelpDisplay.addHelp(call_alert_decode, "help.call_alert_decode");
        HelpDisplay.addHelp(radio_check_decode, "help.radio_check_decode");
        HelpDisplay.addHelp(radio_mon_on_decode, "help.radio_mon_on_decode");
        HelpDisplay.addHelp(bcast_call_decode, "help.bcast_call_decode");
        HelpDisplay.addHelp(increment_after_write, "help.increment_after_write");

        // The order fixes the stored "vocoder" value: the entry for key "default" is stored as 0
        // and the one for "codec2" as 1.
        ObservableList<String> d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("default"));
        d_list.add(rb.getString("codec2"));

        vocoder_type.setItems(d_list);
        vocoder_type.getSelectionModel().select(0);

        // Stored as "radio_mon_dec": 0 for off, and 1, 2 and 3 for the 10, 15 and 20 entries.
        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("off"));
        d_list.add("10 c.");
        d_list.add("15 c.");
        d_list.add("20 c.");
        radio_mon_on_decode.setItems(d_list);
        radio_mon_on_decode.getSelectionModel().select(0);

        radio_kill_password.setTextFormatter(new LengthLimitTextFormatter(20));
        // The password field is editable only while kill decoding is ticked; setConfiguration and
        // onChangeAction keep the two in step.
        radio_kill_password.setDisable(!radio_kill_decode.isSelected());

        station_id.textProperty().addListener((observable, oldValue, newValue) -> {
            // The text listeners write into cs, which setConfiguration assigns before it calls
            // setText. Text typed while no configuration is set is ignored, as in onChangeAction.
            if (cs == null) {
                return;
            }
            // The id the section already holds, as setConfiguration shows it, is no change, so
            // the kill decode state, which may still be the previous section's, is left alone.
            if (newValue.equals(cs.getValue("station_id"))) {
                return;
            }
            cs.setValue("station_id", newValue);

            // With a new station id, kill decoding is switched off and stored as "0" when its
            // password contains "*".
            if (radio_kill_decode.isSelected()) {
                if (radio_kill_password.getText().contains("*")) {
                    radio_kill_decode.setSelected(false);
                    cs.setValue("radio_kill_decode", getString(radio_kill_decode));
                    radio_kill_password.setDisable(true);
                }
            }
        });

        grp_call_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) {
                return;
            }
            cs.setValue("grp_call_tmt", newValue);
        });
        ind_call_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) {
                return;
            }
            cs.setValue("ind_call_tmt", newValue);
        });

        bs_act_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) {
                return;
            }
            cs.setValue("bs_act_timeout", newValue);
        });

        radio_kill_password.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) {
                return;
            }
            cs.setValue("radio_kill_pwd", newValue);
        });
    }

    public void setConfiguration(Configuration c) {
        if (null == c) {
            cs = null;
            return;
        }
        // If several sections exist, toArray()[0] takes whichever one the set yields first.
        Set<ConfigurationSection> sections = c.getConfigurationSections("digi_sets");
        if (sections.isEmpty()) {
            // With no section yet, a new one is created and saved, and it becomes the section this
            // pane edits.
            cs = ConfigurationUtils.newDigitalSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        } else {
            cs = (ConfigurationSection) sections.toArray()[0];
        }
        vocoder_type.getSelectionModel().select(cs.getValueInt("vocoder", 0));

        // cs is already assigned here, so each setText that changes a field's text fires its
        // listener and writes the text back into cs. A missing key thus gets its default stored,
        // for example "4000" for grp_call_tmt, unless the field already showed that text.
        station_id.setText(cs.getValueString("station_id", "000001"));
        grp_call_tmt.setText(cs.getValueString("grp_call_tmt", "4000"));
        ind_call_tmt.setText(cs.getValueString("ind_call_tmt", "4000"));
        bs_act_tmt.setText(cs.getValueString("bs_act_timeout", "200"));

        // Each flag is ticked only for the exact value "1"; a missing value or any other value
        // unticks it.
        String v = cs.getValue("c_alert_dec");
        if (v != null && v.equals("1")) {
            call_alert_decode.setSelected(true);
        } else {
            call_alert_decode.setSelected(false);
        }
        v = cs.getValue("r_check_dec");
        if (v != null && v.equals("1")) {
            radio_check_decode.setSelected(true);
        } else {
            radio_check_decode.setSelected(false);
        }
        v = cs.getValue("bcast_dec");
        if (v != null && v.equals("1")) {
            bcast_call_decode.setSelected(true);
        } else {
            bcast_call_decode.setSelected(false);
        }
        v = cs.getValue("station_id_increment");
        if (v != null && v.equals("1")) {
            increment_after_write.setSelected(true);
        } else {
            increment_after_write.setSelected(false);
        }
        radio_mon_on_decode.getSelectionModel().select(cs.getValueInt("radio_mon_dec", 0));
        // The kill decode tick and the password field's enabled state are restored together,
        // before the password text is set.
        v = cs.getValue("radio_kill_decode");
        if (v != null && v.equals("1")) {
            radio_kill_decode.setSelected(true);
            radio_kill_password.setDisable(false);
        } else {
            radio_kill_decode.setSelected(false);
            radio_kill_password.setDisable(true);
        }
        // With no stored password, a fresh 20-character random one is shown, and because the text
        // changes, the password listener stores it in the section.
        radio_kill_password.setText(cs.getValueString("radio_kill_pwd", getRandomHexString(20)));
    }

    /**
     * Returns the selected index as text, which is "-1" when nothing is selected.
     */
    private String getString(ComboBox<String> cb) {
        int idx = cb.getSelectionModel().getSelectedIndex();
        return Integer.toString(idx);
    }

    private String getString(CheckBox cb) {
        return (cb.isSelected()) ? "1" : "0";
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        // One handler for all the combo boxes and check boxes; the event source decides which key
        // is written.
        Object src = event.getSource();
        if (cs == null) {
            return;
        }
        if (src == vocoder_type) {
            cs.setValue("vocoder", getString(vocoder_type));
        } else if (src == call_alert_decode) {
            cs.setValue("c_alert_dec", getString(call_alert_decode));
        } else if (src == radio_check_decode) {
            cs.setValue("r_check_dec", getString(radio_check_decode));
        } else if (src == radio_mon_on_decode) {
            cs.setValue("radio_mon_dec", getString(radio_mon_on_decode));
        } else if (src == bcast_call_decode) {
            cs.setValue("bcast_dec", getString(bcast_call_decode));
        } else if (src == increment_after_write) {
            cs.setValue("station_id_increment", getString(increment_after_write));

            // The same "*" rule as in the station id listener, applied only when the increment
            // option is turned on, not when it is turned off.
            if (increment_after_write.isSelected()) {
                if (radio_kill_decode.isSelected()) {
                    if (radio_kill_password.getText().contains("*")) {
                        radio_kill_decode.setSelected(false);
                        cs.setValue("radio_kill_decode", getString(radio_kill_decode));
                        radio_kill_password.setDisable(true);
                    }
                }
            }
        } else if (src == radio_kill_decode) {
            // Ticking kill decoding always replaces the password with a new random one, which the
            // password listener stores. Unticking keeps the stored password and only disables the
            // field.
            boolean isSelected = radio_kill_decode.isSelected();
            cs.setValue("radio_kill_decode", getString(radio_kill_decode));
            radio_kill_password.setDisable(!isSelected);
            if (isSelected) {
                radio_kill_password.setText(getRandomHexString(20));
            }
        }

    }

}
