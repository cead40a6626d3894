/*
 * Controller of the preferences pane. Each selector writes its choice to the App preference store
 * as soon as it fires: the port by name, and the theme and language by list index as text.
 * initialize lists the serial ports jSerialComm sees at that moment and restores the three
 * selections from stored preferences. It also hooks the password field so that every edit updates
 * the RKProtocol password at once, with no separate save step.
 */
package ntc.radio.rk361.gui.mainmenu;

import com.fazecast.jSerialComm.SerialPort;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SingleSelectionModel;

import ntc.prefs.App;
import ntc.radio.rk361.gui.MainSettingsController;

import protocols.RKProtocol;

public class RK361PreferencesPaneController implements Initializable {

    @FXML
    private ComboBox<String> comPortSelector;

    @FXML
    private ComboBox<String> themeSelector;

    @FXML
    private ComboBox<String> langSelector;

    @FXML
    private PasswordField password;

    /**
     * Created lazily on the first non-empty password and then reused, with reset() before each new
     * digest.
     */
    private MessageDigest md = null;

    @FXML
    private void onComPortSelected(ActionEvent event) {
        SingleSelectionModel<String> ssm = comPortSelector.getSelectionModel();
        String selected = ssm.getSelectedItem();
        App.put("com_port_name", selected);
    }

    @FXML
    private void onThemeSelected(ActionEvent event){
        SingleSelectionModel<String> ssm = themeSelector.getSelectionModel();
        int i = ssm.getSelectedIndex();
        // The index is stored as text, e.g. the second entry gives "1", which the menu handlers
        // read as the dark theme. A cleared selection would store "-1".
        App.put("theme", Integer.toString(i));
    }

    @FXML
    private void onLangSelected(ActionEvent event){
        SingleSelectionModel<String> ssm = langSelector.getSelectionModel();
        int i = ssm.getSelectedIndex();
        // Stores "0" for the first language entry and "1" for the second.
        App.put("lang", Integer.toString(i));
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Ports are enumerated once per pane load, so a port attached later appears only after the
        // pane is opened again.
        final SerialPort[] sps = SerialPort.getCommPorts();

        ObservableList<String> d_list = FXCollections.observableArrayList();

        for (SerialPort sp : sps) {
            d_list.add(sp.getSystemPortName());
        }

        comPortSelector.setItems(d_list);

        // The stored port name is selected by value, with "" as the default when none was saved.
        comPortSelector.getSelectionModel().select(App.get("com_port_name", ""));

        password.setTextFormatter(new MainSettingsController.PasswordTextFormatter() );
        // The listener fires on every keystroke, so the protocol password always tracks the
        // field's current text.
        password.textProperty().addListener((observable,oldValue,newValue)->{
            try {
                // An empty field clears the password instead of sending the digest of an empty
                // string.
                if(newValue.isEmpty()){
                    RKProtocol.setPassword("");
                    return;
                }
                // getBytes with a charset name throws the checked UnsupportedEncodingException
                // caught below.
                byte [] bytesOfMessage = newValue.getBytes("UTF-8");

                if(md == null)
                    md = MessageDigest.getInstance("MD5");
                else
                    md.reset();

                byte[] thedigest = md.digest(bytesOfMessage);

                // Signum 1 reads the 16 digest bytes as a non-negative number. toString(16) drops
                // leading zeros, so a digest whose first byte is 0x0A gives only 31 hex
                // characters.
                BigInteger bigInt = new BigInteger(1,thedigest);
                String hashtext = bigInt.toString(16);

                // Zero pad to the full 32 hex chars.
                while(hashtext.length() < 32 ){
                    hashtext = "0"+hashtext;
                }
                // The protocol receives the 32-character hex digest in upper case.
                hashtext = hashtext.toUpperCase();
                RKProtocol.setPassword(hashtext);
            } catch (UnsupportedEncodingException e) {
                // On either failure the exception is only printed, and the protocol keeps its
                // previous password.
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        });

        d_list = FXCollections.observableArrayList();

        d_list.add( rb.getString("key.theme_white") );
        d_list.add( rb.getString("key.theme_dark") );

        themeSelector.setItems(d_list);

        // getInt defaults to 0, selecting the first (white) theme. The list order must match the
        // indices stored by onThemeSelected.
        themeSelector.getSelectionModel().select(App.getInt("theme",0));

        d_list = FXCollections.observableArrayList();

        d_list.add( rb.getString("key.lang_ru") );
        d_list.add( rb.getString("key.lang_eng") );

        langSelector.setItems(d_list);

        // Defaults to the first language entry, and the item order must stay aligned with the
        // stored index.
        langSelector.getSelectionModel().select(App.getInt("lang",0));


    }
}
