/*
 * Lets the user choose a serial port and a UI language, and saves each choice to the App
 * preference store as soon as it is made. initialize fills both combo boxes and preselects the
 * stored values. The port list comes from the serial ports present when the pane loads, and the
 * language list comes from resource-bundle strings. The two FXML action handlers then write each
 * new selection back under the keys com_port_name and lang.
 */
package ntc.radio.a73.gui.mainmenu;

import com.fazecast.jSerialComm.SerialPort;

import java.net.URL;
import java.security.MessageDigest;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;

import ntc.prefs.App;

public class A73PreferencesPaneController implements Initializable {

    @FXML
    private ComboBox<String> comPortSelector;
    
    @FXML
    private ComboBox<String> langSelector;
    
    private MessageDigest md = null;
    
    @FXML
    private void onComPortSelected(ActionEvent event) {
        // Stores the port's system name, the same string initialize puts in the list, so a later
        // initialize can reselect it by value.
        App.put("com_port_name", comPortSelector.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void onLangSelected(ActionEvent event) {
        // The language is saved by list position, not by label, so the stored number does not
        // depend on the current UI language; it is written as a string and read back through
        // App.getInt.
        App.put("lang", Integer.toString(langSelector.getSelectionModel().getSelectedIndex()));
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Ports are listed only once, here; a port connected later does not appear until
        // initialize runs again.
        SerialPort[] sps = SerialPort.getCommPorts();
        
        ObservableList<String> d_list = FXCollections.observableArrayList();
        
        for(SerialPort sp : sps) {
            d_list.add(sp.getSystemPortName());
        }
        
        comPortSelector.setItems(d_list);
        comPortSelector.getSelectionModel().select(App.get("com_port_name", ""));

        // theme names are built but not bound to any selector
        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("key.theme_white"));
        d_list.add(rb.getString("key.theme_dark"));
        
        d_list = FXCollections.observableArrayList();
        // This order fixes what a saved index means: 0 is the key.lang_ru entry and 1 the
        // key.lang_eng entry, and 0 is also the default read below, so reordering these lines
        // changes what existing saved preferences select.
        d_list.add(rb.getString("key.lang_ru"));
        d_list.add(rb.getString("key.lang_eng"));
        
        langSelector.setItems(d_list);
        langSelector.getSelectionModel().select(App.getInt("lang", 0));
    }    
    
}
