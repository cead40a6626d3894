/*
 * Binds the form for the radio's main settings to the configuration's "main_sets" section.
 * setConfiguration loads the section into the controls, creating and saving a default section if
 * none exists, and later edits write straight back into it. Check boxes store "1" or "0", the
 * password switch stores "true" or "false", and the password itself is stored only as an
 * upper-case MD5 hex digest. Station-name edits also notify observers, while the other controls
 * only update the section, and every edit is ignored until setConfiguration has supplied a
 * section.
 */
package ntc.radio.rk361.gui;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.radio.HelpDisplay;

public class MainSettingsController extends Observable implements Initializable{

    /**
     * Serves as the maximum length for both the station name and the password.
     */
    private final static int STATION_NAME_MAX_LEN = 16;
    @FXML private TextField station_name;
    @FXML private CheckBox silence_mode;
    @FXML private CheckBox start_sound;
    @FXML private CheckBox call_end_sound;
    @FXML private CheckBox chan_alert;
    @FXML private CheckBox batt_save;
    
    @FXML private PasswordField password;
    @FXML private CheckBox password_on;

    private ConfigurationSection cs = null;
    /**
     * Created for the first non-empty password and reset before each later use.
     */
    private MessageDigest md = null;
    
    private ResourceBundle rb = null;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.rb = resources;
        
        // Fires on every text change, including the setText in setConfiguration, so loading a
        // configuration with a different name writes it back and notifies observers.
        station_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if(null == cs) return;
            cs.setValue("station_name", newValue);
            setChanged();
            notifyObservers();
        });
        station_name.setTextFormatter(new LengthLimitTextFormatter(STATION_NAME_MAX_LEN));

        HelpDisplay.addHelp(station_name, "help.radio_name");
        HelpDisplay.addHelp(silence_mode, "help.silence_mode");
        HelpDisplay.addHelp(start_sound, "help.start_sound");
        HelpDisplay.addHelp(call_end_sound, "help.call_end_sound");
        HelpDisplay.addHelp(chan_alert, "help.chan_alert");
        HelpDisplay.addHelp(batt_save, "help.batt_save");
        
        HelpDisplay.addHelp(password, "help.radio_password");
        HelpDisplay.addHelp(password_on, "help.radio_password");
        
        password.setTextFormatter(new PasswordTextFormatter());
        // Empty text clears radio_password; any other text has its UTF-8 bytes MD5-hashed and
        // stored as 32 upper-case hex digits.
        password.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if(null == cs) return;
                // Removes the "password set" prompt once the field's text changes.
                password.setPromptText("");
                if(newValue.isEmpty()){
                    cs.setValue("radio_password", "");
                    return;
                }
                
                byte[] bytesOfMessage = newValue.getBytes("UTF-8");
                
                if (md == null) {
                    md = MessageDigest.getInstance("MD5");
                } else {
                    md.reset();
                }
                byte[] thedigest = md.digest(bytesOfMessage);

                // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so a
                // digest whose first byte is 0x0A gives 31 digits, and the loop adds one '0' to
                // reach 32.
                BigInteger bigInt = new BigInteger(1,thedigest);
                String hashtext = bigInt.toString(16);
                while(hashtext.length() < 32 ){
                  hashtext = "0"+hashtext;
                }
                hashtext = hashtext.toUpperCase();
                cs.setValue("radio_password", hashtext);
                
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
        });
        password.setStyle("-fx-prompt-text-fill: red");
        // The red prompt signals that a password is already stored without showing it.
        password.setPromptText(rb.getString("password_set"));
    }
    
    public void setConfiguration(Configuration c){
        if(null == c){
            cs = null;
            return;
        }

        // If there are several sections, only the first one in the set is used.
        Set<ConfigurationSection> sections = c.getConfigurationSections("main_sets");
        if(sections.isEmpty()){
            cs = ConfigurationUtils.newMainSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        }else{
            cs = (ConfigurationSection)sections.toArray()[0];
        }
        
        // Only the exact value "1" turns a box on; a missing or different value leaves it off.
        String v = cs.getValue("silence_mode");
        if( (v != null) && (v.equals("1")) ){
            silence_mode.setSelected(true);
        }else{
            silence_mode.setSelected(false);
        }
        
        v = cs.getValue("start_sound");
        if( (v != null) && (v.equals("1")) ){
            start_sound.setSelected(true);
        }else{
            start_sound.setSelected(false);
        }
        
        v = cs.getValue("call_end_sound");
        if( (v != null) && (v.equals("1")) ){
            call_end_sound.setSelected(true);
        }else{
            call_end_sound.setSelected(false);
        }
        
        v = cs.getValue("chan_alert");
        if( (v != null) && (v.equals("1")) ){
            chan_alert.setSelected(true);
        }else{
            chan_alert.setSelected(false);
        }
        
        v = cs.getValue("batt_save");
        if( (v != null) && (v.equals("1")) ){
            batt_save.setSelected(true);
        }else{
            batt_save.setSelected(false);
        }
        
        station_name.setText(cs.getValue("station_name"));
        
        // A missing flag counts as "false".
        String pwd_set = cs.getValueString("radio_password_set", "false");
        password_on.setSelected(pwd_set.contentEquals("true"));
        if(password_on.isSelected()){
            password.setPromptText(rb.getString("password_set"));
            password.setDisable(false);
        } else {
            // With the switch off, clearing the text runs the password listener, which empties
            // radio_password because cs is already set.
            password.setPromptText("");
            password.setText("");
            password.setDisable(true);
        }
    }

    /**
     * Shared handler for the check boxes, where the event source picks the key to write. Toggling
     * the password switch clears the field, and through its listener the stored hash, so a new
     * password must be typed after enabling it.
     */
    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();
        if(cs == null) return;
        
        if(src == silence_mode){
            cs.setValue("silence_mode", silence_mode.isSelected() ? "1" : "0");
        }else if(src == start_sound){
            cs.setValue("start_sound", start_sound.isSelected() ? "1" : "0");
        }else if(src == call_end_sound){
            cs.setValue("call_end_sound", call_end_sound.isSelected() ? "1" : "0");
        }else if(src == batt_save){
            cs.setValue("batt_save", batt_save.isSelected() ? "1" : "0");
        }else if(src == chan_alert){
            cs.setValue("chan_alert", chan_alert.isSelected() ? "1" : "0");
        }else if(src == password_on){
            password.setPromptText("");
            password.setText("");
            password.setDisable(!password_on.isSelected());
            cs.setValue("radio_password_set", password_on.isSelected() ? "true" : "false");
        }
    }

    /**
     * Accepts only ASCII letters and digits, up to 16 characters, and rejects any other change by
     * returning null; clearing the field is always allowed.
     */
    public static class PasswordTextFormatter extends TextFormatter<String> {
        public PasswordTextFormatter() {
            super(c -> {
                String text = c.getControlNewText();
                if(text.isEmpty()) return c;
                if(text.length() > MainSettingsController.STATION_NAME_MAX_LEN) return null;
                if(! text.matches("[A-Za-z0-9]*")) return null;

                return c;
            });
        }
    }
}
