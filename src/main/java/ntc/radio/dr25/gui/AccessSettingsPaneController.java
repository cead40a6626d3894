/*
 * Binds a network-access settings form (IP address, gateway, mask, DHCP, login, password, device
 * name) to one "net_access_sets" section of a Configuration. initialize attaches input formatters,
 * help texts and text listeners that copy each edit into the current section. setConfiguration
 * chooses or creates that section and then fills the form from it. onChangeAction stores the DHCP
 * choice, which has no listener of its own.
 */
package ntc.radio.dr25.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.IPAddressTextFormatter;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.radio.HelpDisplay;

/**
 * Контроллер панели сетевых настроек доступа
 */
public class AccessSettingsPaneController extends Observable implements Initializable 
{
    @FXML private TextField ip_address;
    @FXML private TextField gateway;
    @FXML private TextField mask;
    @FXML private ComboBox<String> dhcp;    
    @FXML private TextField login;      
    @FXML private TextField password;  
    
    @FXML private TextField dev_name;    
    
    private ConfigurationSection cs = null;
    /**
     * Init-метод.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        ip_address.setTextFormatter(new IPAddressTextFormatter());               
        HelpDisplay.addHelp(ip_address, "help.ip_address");
        
        gateway.setTextFormatter(new IPAddressTextFormatter());               
        HelpDisplay.addHelp(gateway, "help.gateway");
        
        mask.setTextFormatter(new IPAddressTextFormatter());               
        HelpDisplay.addHelp(mask, "help.mask");
        
        // Item order defines the stored "dhcp" value: index 0 is "off" and index 1 is "on".
        dhcp.setItems(FXCollections.observableArrayList(rb.getString("off"),rb.getString("on")));               
        HelpDisplay.addHelp(dhcp, "help.dhcp");
        
        // Login and password are cut to 16 characters, and the device name below to 32.
        login.setTextFormatter(new LengthLimitTextFormatter(16));               
        HelpDisplay.addHelp(login, "help.login");
        
        password.setTextFormatter(new LengthLimitTextFormatter(16));               
        HelpDisplay.addHelp(password, "help.password");

        dev_name.setTextFormatter(new LengthLimitTextFormatter(32));               
        HelpDisplay.addHelp(dev_name, "help.dev_name");
        
        // Every listener writes straight into cs; setConfiguration assigns cs before it loads the
        // fields. Changes made while no configuration is loaded are dropped.
        ip_address.textProperty().addListener( (observable, oldValue, newValue) -> { if( cs!=null ) cs.setValue("ip_address",newValue); });
        // Gateway and mask are stored under "gw_address" and "new_mask", not under their field
        // names.
        gateway.textProperty().addListener( (observable, oldValue, newValue) -> { if( cs!=null ) cs.setValue("gw_address",newValue); });
        mask.textProperty().addListener( (observable, oldValue, newValue) -> { if( cs!=null ) cs.setValue("new_mask",newValue); });
        
        login.textProperty().addListener( (observable, oldValue, newValue) -> { if( cs!=null ) cs.setValue("login",newValue); });
        password.textProperty().addListener( (observable, oldValue, newValue) -> { if( cs!=null ) cs.setValue("password",newValue); });
        
        dev_name.textProperty().addListener( (observable, oldValue, newValue) -> { if( cs!=null ) cs.setValue("dev_name",newValue); });
    }
    
    public void setConfiguration(Configuration c)
    {
        if( null == c )
        {
            // With no configuration, listeners and onChangeAction stop writing until a new one is
            // set.
            cs = null;
            return;
        }
        Set<ConfigurationSection> sets = c.getConfigurationSections("net_access_sets");
        // If there is no section yet, a new one is created and saved so later edits have a place
        // to go.
        if( sets.isEmpty() )
        {
            cs = ConfigurationUtils.newNetAccessSettingsConfigurationSection(c);
            c.saveConfigurationSection(cs);
        }
        else
        {
            // With several sections, the first one in the set's iteration order is used.
            cs = (ConfigurationSection)sets.toArray()[0];
        }
        // A missing "dhcp" value gives index 0, so the combo shows "off".
        dhcp.getSelectionModel().select(cs.getValueInt("dhcp", 0));
        
        // Because cs is already assigned, a default text that differs from the field's current
        // text is written back into the section by the text listener.
        ip_address.setText(cs.getValueString("ip_address", "10.100.100.200"));
        gateway.setText(cs.getValueString("gw_address", "10.100.100.1"));
        mask.setText(cs.getValueString("new_mask", "255.255.255.0"));        
        
        login.setText(cs.getValueString("login", "roip"));
        password.setText(cs.getValueString("password", "admin"));
        
        dev_name.setText(cs.getValueString("dev_name", "ЦРР-25"));
    }
    
    /**
     * Returns the selected index as text, for example "1" for "on", or "-1" when nothing is
     * selected.
     */
    private String getStringFromCB(ComboBox<String> cb)
    {
        int idx = cb.getSelectionModel().getSelectedIndex();
        return Integer.toString(idx);
    }
    
    @FXML
    public void onChangeAction(ActionEvent event) 
    {
        Object src = event.getSource();
        // Events that arrive before a configuration is loaded are ignored.
        if( cs==null)return;        
        if( src == dhcp )
        {
            cs.setValue("dhcp", getStringFromCB(dhcp));
        }
    }
}
