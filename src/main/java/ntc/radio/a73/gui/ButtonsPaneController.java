/*
 * Binds the JavaFX controls of the button settings pane to a single "btns_sets" configuration
 * section. initialize fills the choice lists when the FXML is loaded, and setConfiguration must
 * follow to pick or create the section and copy its values into the controls. After that, combo
 * box actions write the selected list index back as a string, while edits to the duration field
 * are written and announced to Observable listeners. Only the duration listener calls
 * notifyObservers; combo box changes update the section silently.
 */
package ntc.radio.a73.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.value.ObservableValue;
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

public class ButtonsPaneController extends Observable implements Initializable{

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
     * Null until setConfiguration gets a configuration, and reset to null when given null, so both
     * change handlers ignore edits while no section is attached.
     */
    private ConfigurationSection cs = null;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The four button combo boxes share this one list instance, and the stored value is the
        // position in it. Off is 0 and buttons_func_tone3 is 10, so picking buttons_func_zone_sw
        // stores "8".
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
        d_list.add(rb.getString("buttons_func_tone3"));
        btn1_short_press.setItems(d_list);
        HelpDisplay.addHelp(btn1_short_press, "help.btn_short_press");
        btn1_long_press.setItems(d_list);
        HelpDisplay.addHelp(btn1_long_press, "help.btn_long_press");
        btn2_short_press.setItems(d_list);
        HelpDisplay.addHelp(btn2_short_press, "help.btn_short_press");
        btn2_long_press.setItems(d_list);
        HelpDisplay.addHelp(btn2_long_press, "help.btn_long_press");
        // This also fires when setConfiguration calls setText. Because cs is already assigned by
        // then, loading a configuration writes the duration back and notifies observers if the
        // text differs.
        long_press_duration.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (cs == null) {
                return;
            }
            cs.setValue("long_press_duration", newValue);
            setChanged();
            notifyObservers();
        });
        HelpDisplay.addHelp(long_press_duration, "help.btn_long_press_dur");
        long_press_duration.setTextFormatter(new ValueLimitTextFormatter(6000));
        
        // A fresh list is needed because the old one stays attached to the button combos. Entry n
        // after off is the string n, so the stored index equals the number shown.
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
        vox_mode.getSelectionModel().select(0);
        HelpDisplay.addHelp(vox_mode, "help.btn_vox_mode");
        
        // Four PTT choices give indices 0 to 3, which is why setConfiguration clamps stored values
        // to 3.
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
     * With no selection the model reports -1, which is then stored as the string "-1".
     */
    private String getSelectedIndex(ComboBox<String> cb) {
        int idx = cb.getSelectionModel().getSelectedIndex();
        return Integer.toString(idx);
    }
    
    public void setConfiguration(Configuration c) {
        if (null == c) {
            cs = null;
            return;
        }
        // Only the first element of the returned set is used; if several sections exist, which one
        // comes first follows the set's iteration order.
        Set<ConfigurationSection> sections = c.getConfigurationSections("btns_sets");
        if (sections.isEmpty()) {
            // A missing section is created and saved at once, so the configuration holds one from
            // here on.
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
        // Out-of-range stored values are reset and written back.
        int i_vox_mode = cs.getValueInt("mic_vox_threshold", 0);
        // Only the upper bound is checked: a stored 17 becomes 0 and is written back, matching the
        // 0 to 16 range of the vox list.
        if (i_vox_mode > 16) {
            i_vox_mode = 0;
            cs.setValue("mic_vox_threshold", Integer.toString(i_vox_mode));
        }
        vox_mode.getSelectionModel().select(i_vox_mode);
        // Unlike vox, both the fallback and the clamp value are 3, so a stored 5 is written back
        // as "3".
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
        
        // Sources are matched by identity to choose the key, and an event from any other control
        // changes nothing.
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
