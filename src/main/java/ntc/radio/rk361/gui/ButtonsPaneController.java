/*
 * Binds a buttons settings pane to a "btns_sets" configuration section. initialize fills the combo
 * boxes with localized choices and attaches help. setConfiguration then picks or creates the
 * section and loads the selections from it. After that, combo box actions write the selected index
 * back as a string, and edits to the long-press duration field write the text and notify
 * observers. Until a non-null configuration is set, the shared section is null and both write
 * paths do nothing.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

public class ButtonsPaneController extends Observable implements  Initializable {

    @FXML
    private ComboBox<String> btn1_short_press;
    @FXML
    private ComboBox<String> btn1_long_press;
    @FXML
    private ComboBox<String> btn2_short_press;
    @FXML
    private ComboBox<String> btn2_long_press;
    @FXML
    private ComboBox<String> vox_mode;
    @FXML
    private ComboBox<String> ptt_button_mode;
    @FXML
    private TextField long_press_duration;

    /**
     * Section that every handler writes to; while it is null, the text listener and onChangeAction
     * return early.
     */
    private ConfigurationSection cs = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This one list is shared by all four button combo boxes, so a stored value is a position
        // in it: 0 is off and 1 is scan. Reordering these entries changes what stored values mean.
        ObservableList<String> d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("off"));
        d_list.add(rb.getString("buttons_func_scan"));
        d_list.add(rb.getString("buttons_func_tone1"));
        d_list.add(rb.getString("buttons_func_tone2"));
        d_list.add(rb.getString("buttons_func_high_pow"));
        d_list.add(rb.getString("buttons_func_alarm_in_air"));
        d_list.add(rb.getString("buttons_func_alarm_in_sp"));
        d_list.add(rb.getString("buttons_func_unsql"));
        d_list.add(rb.getString("buttons_func_zone_sw"));
        d_list.add(rb.getString("buttons_func_batt_ch"));

        btn1_short_press.setItems(d_list);
        HelpDisplay.addHelp(btn1_short_press, "help.btn_short_press");
        btn1_long_press.setItems(d_list);
        HelpDisplay.addHelp(btn1_long_press, "help.btn_long_press");
        btn2_short_press.setItems(d_list);
        HelpDisplay.addHelp(btn2_short_press, "help.btn_short_press");
        btn2_long_press.setItems(d_list);
        HelpDisplay.addHelp(btn2_long_press, "help.btn_long_press");

        // Fires on every text change, including the setText in setConfiguration, which runs after
        // cs is assigned. Loading a different duration therefore also marks this object changed
        // and notifies observers.
        long_press_duration.textProperty().addListener((observable, oldValue, newValue) -> {
            if (cs == null) {
                return;
            }
            cs.setValue("long_press_duration", newValue);
            setChanged();
            notifyObservers();
        });
        HelpDisplay.addHelp(long_press_duration, "help.btn_long_press_dur");
        long_press_duration.setTextFormatter(new ValueLimitTextFormatter(6000));

        // Entry 0 is off and entries 1 to 16 follow, so the selected index equals the threshold
        // number.
        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("off"));
        d_list.add("1");
        d_list.add("2");
        d_list.add("3");
        d_list.add("4");
        d_list.add("5");
        d_list.add("6");
        d_list.add("7");
        d_list.add("8");
        d_list.add("9");
        d_list.add("10");
        d_list.add("11");
        d_list.add("12");
        d_list.add("13");
        d_list.add("14");
        d_list.add("15");
        d_list.add("16");
        vox_mode.setItems(d_list);
        // Default shown before any configuration is loaded.
        vox_mode.getSelectionModel().select(0);
        HelpDisplay.addHelp(vox_mode, "help.btn_vox_mode");

        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("off"));
        d_list.add(rb.getString("ptt_main"));
        d_list.add(rb.getString("ptt_ext"));
        d_list.add(rb.getString("on"));
        ptt_button_mode.setItems(d_list);
        ptt_button_mode.getSelectionModel().select(0);
        HelpDisplay.addHelp(ptt_button_mode, "help.btn_ptt_mode");
    }

    /**
     * Returns the index as a decimal string; with nothing selected the selection model reports -1,
     * so "-1" would be stored.
     */
    private String getSelectedIndex(ComboBox<String> cb) {
        int idx = cb.getSelectionModel().getSelectedIndex();
        return Integer.toString(idx);
    }

    /**
     * A null configuration only drops the section; the controls keep their last values, but
     * further edits are no longer written anywhere.
     */
    public void setConfiguration(Configuration c) {
        if (null == c) {
            cs = null;
            return;
        }

        Set<ConfigurationSection> sections = c.getConfigurationSections("btns_sets");
        // With no section, a new one is created and saved at once. Otherwise the first element the
        // set's array yields is used.
        if (sections.isEmpty()) { // not present - new configuration
            cs = ConfigurationUtils.newButtonsSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        } else {
            cs = (ConfigurationSection) (sections.toArray())[0];
        }

        btn1_short_press.getSelectionModel().select(cs.getValueInt("btn1_short", 0));
        btn1_long_press.getSelectionModel().select(cs.getValueInt("btn1_long", 0));
        btn2_short_press.getSelectionModel().select(cs.getValueInt("btn2_short", 0));
        btn2_long_press.getSelectionModel().select(cs.getValueInt("btn2_long", 0));
        long_press_duration.setText(cs.getValue("long_press_duration"));

        // Values above 16 fall outside the vox list, so they are reset to 0 and written back; for
        // example, a stored 20 becomes 0 (off).
        int i_vox_mode = cs.getValueInt("mic_vox_threshold", 0);
        if (i_vox_mode > 16) {
            i_vox_mode = 0;
            cs.setValue("mic_vox_threshold", Integer.toString(i_vox_mode));
        }
        vox_mode.getSelectionModel().select(i_vox_mode);

        // A missing value defaults to 3, the last PTT entry; values above 3 are clamped to 3 and
        // written back, so a stored 7 becomes 3.
        int i_ptt_button_mode = cs.getValueInt("ptt_btn_settings", 3);
        if (i_ptt_button_mode > 3) {
            i_ptt_button_mode = 3;
            cs.setValue("ptt_btn_settings", Integer.toString(i_ptt_button_mode));
        }
        ptt_button_mode.getSelectionModel().select(i_ptt_button_mode);
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();

        if (cs == null) {
            return;
        }

        if (src == btn1_short_press) {
            cs.setValue("btn1_short", getSelectedIndex(btn1_short_press));
        } else if (src == btn1_long_press) {
            cs.setValue("btn1_long", getSelectedIndex(btn1_long_press));
        } else if (src == btn2_short_press) {
            cs.setValue("btn2_short", getSelectedIndex(btn2_short_press));
        } else if (src == btn2_long_press) {
            cs.setValue("btn2_long", getSelectedIndex(btn2_long_press));
        } else if (src == vox_mode) {
            cs.setValue("mic_vox_threshold", getSelectedIndex(vox_mode));
        } else if (src == ptt_button_mode) {
            cs.setValue("ptt_btn_settings", getSelectedIndex(ptt_button_mode));
        }
    }

}
