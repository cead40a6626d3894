package ntc.radio.a73.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationKeys;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

/**
 * Edits only the first "roam_sets" section. Text fields write through on every change, and the
 * checkbox writes on its action event.
 */
public class RoamingSettingsController extends Observable implements Initializable {
    // The fields take decimal digits only, up to this value.
    private static final int MAX_VALUE = 65535;

    @FXML
    private TextField roam_beacon_tmt;

    @FXML
    private TextField roam_rssi_thresd;

    @FXML
    private TextField roam_not_found_tmt;

    @FXML
    private CheckBox  active_roaming;

    private ConfigurationSection cs = null;  // Link to config section

    @Override
    public void initialize(URL location, ResourceBundle rb) {
        roam_beacon_tmt.setTextFormatter(new ValueLimitTextFormatter(MAX_VALUE));
        HelpDisplay.addHelp(roam_beacon_tmt, HelpDisplay.ROAM_BEACONS_TMT);

        roam_rssi_thresd.setTextFormatter(new ValueLimitTextFormatter(MAX_VALUE));
        HelpDisplay.addHelp(roam_rssi_thresd, HelpDisplay.ROAM_RSSI_TH);

        roam_not_found_tmt.setTextFormatter(new ValueLimitTextFormatter(MAX_VALUE));
        HelpDisplay.addHelp(roam_not_found_tmt, HelpDisplay.ROAM_NOT_FOUND_TMT);

        HelpDisplay.addHelp(active_roaming, HelpDisplay.ROAM_ACTIVE_EN);

        // Edits made before setConfiguration, or after it was given null, are not stored. The
        // setText calls in setConfiguration also write the loaded values back.
        roam_beacon_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs != null) cs.setValue(ConfigurationKeys.Roaming.BEACON_TMT, newValue);
        });
        roam_rssi_thresd.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs != null) cs.setValue(ConfigurationKeys.Roaming.RSSI_THRESHOLD, newValue);
        });
        roam_not_found_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs != null) cs.setValue(ConfigurationKeys.Roaming.NOT_FOUND_TMT, newValue);
        });
    }

    public void setConfiguration(Configuration c) {
        if (null == c) {
            cs = null;
            return;
        }

        Set<ConfigurationSection> sections = c.getConfigurationSections(ConfigurationKeys.TYPE_ROAM_SETTS);
        if (sections.isEmpty()) {
            // A configuration without this section sends no roaming settings, so one with the
            // defaults is created and saved straight away.
            cs = ConfigurationUtils.newRoamingSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        } else {
            // Only the first section is edited
            cs = (ConfigurationSection) sections.toArray()[0];
        }

        roam_beacon_tmt.setText(cs.getValueString(ConfigurationKeys.Roaming.BEACON_TMT, "585"));
        roam_rssi_thresd.setText(cs.getValueString(ConfigurationKeys.Roaming.RSSI_THRESHOLD, "23"));
        roam_not_found_tmt.setText(cs.getValueString(ConfigurationKeys.Roaming.NOT_FOUND_TMT, "1"));

        // Only "1" counts as checked. The shown state is written back, so a section without the
        // key gets "0" rather than being sent as -1.
        active_roaming.setSelected("1".equals(cs.getValue(ConfigurationKeys.Roaming.ACTIVE_ROAMING)));
        cs.setValue(ConfigurationKeys.Roaming.ACTIVE_ROAMING, active_roaming.isSelected() ? "1" : "0");
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        if (cs == null) {
            return;
        }

        if (event.getSource() == active_roaming) {
            cs.setValue(ConfigurationKeys.Roaming.ACTIVE_ROAMING, active_roaming.isSelected() ? "1" : "0");
        }
    }
}
