/*
 * Binds the controls of the digital settings pane to one "digi_sets" section of a configuration.
 * Text field edits are written to the section on every text change by listeners that initialize
 * installs. Combo box and check box changes are written by onChangeAction, which checks the event
 * source. setConfiguration selects the section, or creates and saves one, and then loads its
 * values into the controls. Every write path does nothing while no section is set.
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.DmrIdTextFormatter;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

public class DigitalSettingsPaneController extends Observable implements Initializable {

    @FXML
    private TextField     station_id;

    @FXML
    private TextField     grp_call_tmt;

    @FXML
    private TextField     ind_call_tmt;

    @FXML
    private TextField     bs_act_tmt;

    @FXML
    private ComboBox<String> vocoder_type;

    @FXML
    private CheckBox      call_alert_decode;

    @FXML
    private CheckBox      radio_check_decode;

    @FXML
    private ComboBox<String> radio_mon_on_decode;

    @FXML
    private CheckBox      bcast_call_decode;

    @FXML
    private CheckBox      increment_after_write;

    /**
     * Null until setConfiguration gets a configuration, and set back to null when it gets null.
     */
    private ConfigurationSection cs = null;  // Link to config section

    @Override
    public void initialize(URL arg0, ResourceBundle rb) {
        station_id.setTextFormatter(new DmrIdTextFormatter());
        HelpDisplay.addHelp(station_id, "help.station_id");

        // The group and individual timeouts are limited to 10000 and the base station timeout to
        // 2000 by their formatters.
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

        // Index 0 is the default vocoder and index 1 is codec2; the index is what is stored under
        // "vocoder".
        ObservableList<String> d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("default"));
        d_list.add(rb.getString("codec2"));
        vocoder_type.setItems(d_list);
        vocoder_type.getSelectionModel().select(0);

        // Index 0 is off and indexes 1 to 3 are the three fixed entries; the index is stored under
        // "radio_mon_dec".
        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("off"));
        d_list.add("10 c.");
        d_list.add("15 c.");
        d_list.add("20 c.");
        radio_mon_on_decode.setItems(d_list);
        radio_mon_on_decode.getSelectionModel().select(0);

        // Text typed while no section is set is not stored. Because of these listeners, the
        // setText calls in setConfiguration also write the loaded values, or the defaults, back
        // into the section.
        station_id.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) return;
            cs.setValue("station_id", newValue);
        });
        grp_call_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) return;
            cs.setValue("grp_call_tmt", newValue);
        });
        ind_call_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) return;
            cs.setValue("ind_call_tmt", newValue);
        });
        bs_act_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) return;
            // This field is stored under the key "bs_act_timeout", not under its own name.
            cs.setValue("bs_act_timeout", newValue);
        });
    }

    public void setConfiguration(Configuration c) {
        if (null == c) {
            cs = null;
            return;
        }

        Set<ConfigurationSection> sections = c.getConfigurationSections("digi_sets");
        // A new section is saved right away, so the configuration then contains it for later
        // saving.
        if (sections.isEmpty()) {
            /* It is valid case. We will can't save config without this section
               We can create empty one and save it. */
            cs = ConfigurationUtils.newDigitalSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        } else {
            // We can have many cs in one types, but use only first(main) for edit
            cs = (ConfigurationSection)sections.toArray()[0];
        }

        // A missing "vocoder" value selects index 0.
        vocoder_type.getSelectionModel().select(cs.getValueInt("vocoder",0));

        // For example, a new section without "grp_call_tmt" shows "4000", and the text listener
        // then stores "4000" in the section.
        station_id.setText(cs.getValueString("station_id", "000001"));
        grp_call_tmt.setText(cs.getValueString("grp_call_tmt", "4000"));
        ind_call_tmt.setText(cs.getValueString("ind_call_tmt", "4000"));
        bs_act_tmt.setText(cs.getValueString("bs_act_timeout", "200"));

        // Only the exact string "1" checks the box, so null, "0" or any other text leaves it
        // unchecked. setSelected does not fire the box's action event, so unlike the text fields,
        // loading does not write these values back.
        String v = cs.getValue("c_alert_dec");
        if ((v != null) && (v.equals("1"))) {
            call_alert_decode.setSelected(true);
        } else {
            call_alert_decode.setSelected(false);
        }

        v = cs.getValue("r_check_dec");
        if ((v != null) && (v.equals("1"))) {
            radio_check_decode.setSelected(true);
        } else {
            radio_check_decode.setSelected(false);
        }

        v = cs.getValue("bcast_dec");
        if ((v != null) && (v.equals("1"))) {
            bcast_call_decode.setSelected(true);
        } else {
            bcast_call_decode.setSelected(false);
        }

        v = cs.getValue("station_id_increment");
        if ((v != null) && (v.equals("1"))) {
            increment_after_write.setSelected(true);
        } else {
            increment_after_write.setSelected(false);
        }

        // A missing "radio_mon_dec" value selects index 0.
        radio_mon_on_decode.getSelectionModel().select(cs.getValueInt("radio_mon_dec",0));
    }

    /* GETTERS */
    private String getString(ComboBox<String> cb) {
        int idx = cb.getSelectionModel().getSelectedIndex();
        return Integer.toString(idx);
    }

    /**
     * Writes "1" or "0", the form that setConfiguration reads back.
     */
    private String getString(CheckBox cb) {
        return cb.isSelected() ? "1" : "0";
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        final Object src = event.getSource();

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
        }
    }
}
