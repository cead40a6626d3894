/*
 * Binds the main settings pane to one "main_sets" section: the station name is written on every
 * text change and observers are notified, while five check boxes are written through
 * onChangeAction. setConfiguration selects the first section, or creates and saves one, then loads
 * the boxes and finally the name. Every write path does nothing while no section is set. A nested
 * text formatter limits input to short alphanumeric text.
 */
package ntc.radio.a73.gui;

import java.net.URL;
import java.security.MessageDigest;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.radio.HelpDisplay;

public class MainSettingsController extends Observable implements Initializable {
    /**
     * Passed to the length formatter on the station name field.
     */
    private static final int STATION_NAME_MAX_LEN      = 16;

    @FXML
    private TextField station_name;

    @FXML
    private CheckBox  silence_mode;

    @FXML
    private CheckBox  start_sound;

    @FXML
    private CheckBox  call_end_sound;

    @FXML
    private CheckBox  chan_alert;

    @FXML
    private CheckBox  batt_save;

    /**
     * Null until setConfiguration gets a configuration, and set back to null when it gets null.
     */
    private ConfigurationSection cs = null;  // Link to config section
    private MessageDigest md = null;
    private ResourceBundle rb = null;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        rb = resources;
        // This runs for every text change, including the setText in setConfiguration; an edit
        // while no section is set is ignored, as the action events do. Observers are also
        // notified while a configuration is loading.
        station_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) return;
            cs.setValue("station_name", newValue);
            /* Notify observers of the name change */
            setChanged();
            notifyObservers();

        });
        // The formatter is installed after the listener; the listener still sees every change the
        // formatter accepts.
        station_name.setTextFormatter(new LengthLimitTextFormatter(STATION_NAME_MAX_LEN));
        HelpDisplay.addHelp(station_name, "help.radio_name");

        HelpDisplay.addHelp(silence_mode, "help.silence_mode");
        HelpDisplay.addHelp(start_sound,  "help.start_sound");
        HelpDisplay.addHelp(call_end_sound,  "help.call_end_sound");
        HelpDisplay.addHelp(chan_alert,    "help.chan_alert");
        HelpDisplay.addHelp(batt_save,    "help.batt_save");
    }

    public void setConfiguration(Configuration c) {
        if (null == c) {
            cs = null;
            return;
        }

        Set<ConfigurationSection> sections = c.getConfigurationSections("main_sets");
        // A new section is saved right away, so the configuration contains it from then on.
        if (sections.isEmpty()) {
            /* It is valid case. We will can't save config without this section
               We can create empty one and save it. */
            cs = ConfigurationUtils.newMainSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        } else {
            // We can have many cs in one types, but use only first(main) for edit
            cs = (ConfigurationSection)sections.toArray()[0];
        }

        // Only the exact string "1" checks a box; null or any other value leaves it unchecked.
        String v = cs.getValue("silence_mode");
        if ((v != null) && (v.equals("1"))) {
            silence_mode.setSelected(true);
        } else {
            silence_mode.setSelected(false);
        }

        v = cs.getValue("start_sound");
        if ((v != null) && (v.equals("1"))) {
            start_sound.setSelected(true);
        } else {
            start_sound.setSelected(false);
        }

        v = cs.getValue("call_end_sound");
        if ((v != null) && (v.equals("1"))) {
            call_end_sound.setSelected(true);
        } else {
            call_end_sound.setSelected(false);
        }

        v = cs.getValue("chan_alert");
        if ((v != null) && (v.equals("1"))) {
            chan_alert.setSelected(true);
        } else {
            chan_alert.setSelected(false);
        }

        v = cs.getValue("batt_save");
        if ((v != null) && (v.equals("1"))) {
            batt_save.setSelected(true);
        } else {
            batt_save.setSelected(false);
        }

        // The name is loaded last; its listener writes it back to the section and notifies
        // observers.
        station_name.setText(cs.getValue("station_name"));
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        final Object src = event.getSource();

        if (cs == null) {
            return;
        }

        if (src == silence_mode) {
            cs.setValue("silence_mode", silence_mode.isSelected() ? "1" : "0");
        } else if (src == start_sound) {
            cs.setValue("start_sound", start_sound.isSelected() ? "1" : "0");
        } else if (src == call_end_sound) {
            cs.setValue("call_end_sound", call_end_sound.isSelected() ? "1" : "0");
        } else if (src == batt_save) {
            cs.setValue("batt_save",  batt_save.isSelected() ? "1" : "0");
        } else if (src == chan_alert) {
            cs.setValue("chan_alert", chan_alert.isSelected() ? "1" : "0");
        }
    }

    /**
     * Checks the whole proposed text of the field. Empty text is accepted, text longer than 16
     * characters is rejected, and otherwise only ASCII letters and digits pass. Returning null
     * vetoes the change, so the field keeps its old text. For example, "abc1" is accepted, while
     * "ab-c" and any 17-character text are rejected.
     */
    public static class PasswordTextFormatter extends TextFormatter<String> {
        public PasswordTextFormatter() {
            super(c -> {
                final String text = c.getControlNewText();
                if (text.isEmpty()) {
                    return c ; // allow empty string
                }
                if (text.length() > 16) {
                    return null; /* limit the length */
                }
                if (text.matches("[A-Za-z0-9]*")) {
                    return c ;
                }
                return null ;
            });
        }
    }
}
