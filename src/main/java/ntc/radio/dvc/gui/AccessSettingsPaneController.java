/*
 * Binds a JavaFX form to the network access section of a configuration. Each field gets an input
 * formatter and a help entry, and each text change is written straight into the current section
 * under its key. setConfiguration selects or creates that section and fills the fields. The MAC
 * button replaces the stored MAC with a freshly generated one.
 */
package ntc.radio.dvc.gui;

import java.net.URL;
import java.util.Observable;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.IPAddressTextFormatter;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.MACAddressTextFormatter;
import ntc.radio.HelpDisplay;

public class AccessSettingsPaneController extends Observable implements Initializable {

    @FXML
    private TextField ip_address;
    @FXML
    private TextField gateway;
    @FXML
    private TextField mask;
    @FXML
    private TextField login;
    @FXML
    private TextField password;
    @FXML
    private Button mac_gen_btn;
    @FXML
    private TextField mac;

    /**
     * The section that every field listener writes into; null until setConfiguration supplies a
     * configuration, or again after it is given null.
     */
    private ConfigurationSection cs = null;

    @Override
    public void initialize(URL arg0, ResourceBundle rb) {
        ip_address.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(ip_address, "help.ip_address");
        gateway.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(gateway, "help.gateway");
        mask.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(mask, "help.mask");
        mac.setTextFormatter(new MACAddressTextFormatter());
        HelpDisplay.addHelp(mac, "help.mac");
        // The formatter limits login and password to 16 characters each.
        login.setTextFormatter(new LengthLimitTextFormatter(16));
        HelpDisplay.addHelp(login, "help.login");
        password.setTextFormatter(new LengthLimitTextFormatter(16));
        HelpDisplay.addHelp(password, "help.password");

        // These keys must match the ones read in setConfiguration; note that the mask field is
        // stored under new_mask.
        ip_address.textProperty().addListener((observable, oldValue, newValue) -> {
            cs.setValue("ip_address", newValue);
        });
        gateway.textProperty().addListener((observable, oldValue, newValue) -> {
            cs.setValue("gw_address", newValue);
        });
        mask.textProperty().addListener((observable, oldValue, newValue) -> {
            cs.setValue("new_mask", newValue);
        });
        mac.textProperty().addListener((observable, oldValue, newValue) -> {
            cs.setValue("mac_addr", newValue);
        });
        login.textProperty().addListener((observable, oldValue, newValue) -> {
            cs.setValue("login", newValue);
        });
        password.textProperty().addListener((observable, oldValue, newValue) -> {
            cs.setValue("password", newValue);
        });
    }

    public void setConfiguration(Configuration c) {
        if (null == c) {
            cs = null;
            return;
        }
        Set<ConfigurationSection> sections = c.getConfigurationSections("net_access_sets");
        // When the configuration has no access section yet, a new one is created and saved at once
        // so the listeners have somewhere to write.
        if (sections.isEmpty()) {
            cs = ConfigurationUtils.newDVCNetAccessSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        } else {
            // When there are several sections, the one chosen is whichever the set's iteration
            // yields first.
            cs = sections.toArray(new ConfigurationSection[0])[0];
        }
        // Each setText fires the matching listener when the text changes, so the defaults shown
        // here are also written back into cs.
        ip_address.setText(cs.getValueString("ip_address", "10.100.100.200"));
        gateway.setText(cs.getValueString("gw_address", "10.100.100.1"));
        mask.setText(cs.getValueString("new_mask", "255.255.255.0"));
        // A random MAC is generated on every call, even when one is already stored; it is used
        // only as the fallback.
        mac.setText(cs.getValueString("mac_addr", randomMACAddress()));
        login.setText(cs.getValueString("login", "admin"));
        password.setText(cs.getValueString("password", "admin"));

    }

    private String randomMACAddress() {
        Random rand = new Random();
        // Six random bytes are drawn, and the first two are then overwritten with fixed values, so
        // every generated address shares the same prefix.
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);

        macAddr[0] = (byte) 0x00;
        macAddr[1] = (byte) 0x1F;

        // A capacity of 18 covers the 17-character result: six two-digit groups and five colons.
        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {

            if (sb.length() > 0) {
                sb.append(":");
            }

            // %02X prints a negative byte as its unsigned value, so -93 becomes A3 and each group
            // is always two hex digits.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();
        // With no section there is nowhere to store a MAC, so the press is ignored.
        if (cs == null) {
            return;
        }
        if (src == mac_gen_btn && cs != null) {
            cs.setValue("mac_addr", randomMACAddress());
            // The value is read back from the section so the field shows exactly what was stored;
            // the text listener then writes the same value again.
            mac.setText(cs.getValueString("mac_addr", "00:1F:2F:21:00:01"));

        }
    }
}
