/*
 * Binds a settings pane of ten RoIP node rows, each an IP field, a port field and a mode combo
 * box, plus one master on/off combo box, to sections of a Configuration. The FXML loader calls
 * initialize first, which sets input formatters, help texts, localized combo items and text
 * listeners. setConfiguration then fills the rows from the "roip_node_setts" sections, matched by
 * their node_id of 0 to 9, and the master box from "roip_setts". Edits flow back afterwards: the
 * text listeners write node_ip and node_port, and onChangeAction writes node_mode and roip_master
 * as selected indices. All write-back goes through the conf field, which stays null until loading
 * finishes.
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

import ntc.configurations.CS_HashMap;
import ntc.configurations.CS_RoIP;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.IPAddressTextFormatter;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

/**
 * Row n of the pane belongs to the configuration section whose node_id is n. The fields of each
 * row share the suffix digit n, and each row's handlers pass the same n to getRoIPSection.
 */
public class RoIPSettingsPaneController extends Observable implements Initializable {

    /**
     * IP entry fields for nodes 0 to 9, injected by the FXML loader under these exact field names.
     * Their text is stored unchanged as the node_ip value.
     */
    @FXML
    private TextField roip_node_ip_0;
    @FXML
    private TextField roip_node_ip_1;
    @FXML
    private TextField roip_node_ip_2;
    @FXML
    private TextField roip_node_ip_3;
    @FXML
    private TextField roip_node_ip_4;
    @FXML
    private TextField roip_node_ip_5;
    @FXML
    private TextField roip_node_ip_6;
    @FXML
    private TextField roip_node_ip_7;
    @FXML
    private TextField roip_node_ip_8;
    @FXML
    private TextField roip_node_ip_9;

    
    
    /**
     * Port entry fields for nodes 0 to 9. Their text is stored as the string value node_port, not
     * converted to a number here.
     */
    @FXML
    private TextField roip_node_port_0;
    @FXML
    private TextField roip_node_port_1;
    @FXML
    private TextField roip_node_port_2;    
    @FXML
    private TextField roip_node_port_3;    
    @FXML
    private TextField roip_node_port_4;
    @FXML
    private TextField roip_node_port_5;
    @FXML
    private TextField roip_node_port_6;
    @FXML
    private TextField roip_node_port_7;
    @FXML
    private TextField roip_node_port_8;
    @FXML
    private TextField roip_node_port_9;


    /**
     * Mode selectors for nodes 0 to 9. The stored node_mode is the selected index, so the item
     * order set in initialize decides what each stored number means.
     */
    @FXML
    private ComboBox<String> roip_node_mode_0;
    @FXML
    private ComboBox<String> roip_node_mode_1;
    @FXML
    private ComboBox<String> roip_node_mode_2;
    @FXML
    private ComboBox<String> roip_node_mode_3;
    @FXML
    private ComboBox<String> roip_node_mode_4;
    @FXML
    private ComboBox<String> roip_node_mode_5;
    @FXML
    private ComboBox<String> roip_node_mode_6;
    @FXML
    private ComboBox<String> roip_node_mode_7;
    @FXML
    private ComboBox<String> roip_node_mode_8;
    @FXML
    private ComboBox<String> roip_node_mode_9;
    
    /**
     * Master selector whose selected index, 0 for "off" and 1 for "on", is stored as roip_master
     * in the "roip_setts" section.
     */
    @FXML
    private ComboBox<String> roip_master;
    
    
    /**
     * Configuration currently edited. While it is null, every write-back path returns early, which
     * setConfiguration relies on while it fills the controls.
     */
    private Configuration conf=null;

    /**
     * Get configuration for given node_id.
     * @param id node id
     * @return null if no RoIP section for node exists.
     */
    private CS_RoIP getRoIPSection(int id){        
        if(conf==null)
            return null;
        // The lookup is a linear scan over all node sections. With ten nodes that costs at most
        // ten comparisons per keystroke or selection.
        Set<ConfigurationSection>sections=conf.getConfigurationSections("roip_node_setts");
        CS_RoIP ret=null;
        for(ConfigurationSection sec:sections){
            // Each section of this type is cast to CS_RoIP before its id is checked, so the loop
            // expects every "roip_node_setts" section to be a CS_RoIP.
            CS_RoIP roip=(CS_RoIP)sec;
            // A section without node_id reads as -1 and matches no row, because callers ask only
            // for ids 0 to 9. The first match wins if two sections share an id.
            if(sec.getValueInt("node_id",-1)==id){
                ret=roip;
                break;
            }
        }
        return ret;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The IP formatter limits what can be typed. Each field also gets the same help key, which
        // HelpDisplay attaches to it.
        roip_node_ip_0.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_0,"help.roip_node_ip");
        roip_node_ip_1.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_1,"help.roip_node_ip");
        roip_node_ip_2.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_2,"help.roip_node_ip");
        roip_node_ip_3.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_3,"help.roip_node_ip");
        roip_node_ip_4.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_4,"help.roip_node_ip");
        roip_node_ip_5.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_5,"help.roip_node_ip");
        roip_node_ip_6.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_6,"help.roip_node_ip");
        roip_node_ip_7.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_7,"help.roip_node_ip");
        roip_node_ip_8.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_8,"help.roip_node_ip");
        roip_node_ip_9.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(roip_node_ip_9,"help.roip_node_ip");
        
        // 65535 is the highest port number that fits in 16 bits, so each port field is capped
        // there by the value-limit formatter.
        roip_node_port_0.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_0,"help.roip_node_port");
        roip_node_port_1.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_1,"help.roip_node_port");        
        roip_node_port_2.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_2,"help.roip_node_port");        
        roip_node_port_3.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_3,"help.roip_node_port");        
        roip_node_port_4.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_4,"help.roip_node_port");        
        roip_node_port_5.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_5,"help.roip_node_port");        
        roip_node_port_6.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_6,"help.roip_node_port");        
        roip_node_port_7.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_7,"help.roip_node_port");        
        roip_node_port_8.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_8,"help.roip_node_port");
        roip_node_port_9.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(roip_node_port_9,"help.roip_node_port");
 
        
        // Item order fixes the stored codes: "auto" is index 0, "fixed" 1 and "off" 2. Choosing
        // "fixed" stores "1", and a stored node_mode of 1 selects "fixed" again in
        // applySectionSettings. Reordering these items would change what saved configurations
        // mean.
        roip_node_mode_0.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_0,"help.roip_node_mode");
        roip_node_mode_1.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_1,"help.roip_node_mode");
        roip_node_mode_2.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_2,"help.roip_node_mode");
        roip_node_mode_3.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_3,"help.roip_node_mode");
        roip_node_mode_4.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_4,"help.roip_node_mode");
        roip_node_mode_5.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_5,"help.roip_node_mode");
        roip_node_mode_6.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_6,"help.roip_node_mode");
        roip_node_mode_7.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_7,"help.roip_node_mode");
        roip_node_mode_8.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_8,"help.roip_node_mode");
        roip_node_mode_9.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("auto"), resources.getString("fixed"), resources.getString("off")
        }));
        HelpDisplay.addHelp(roip_node_mode_9,"help.roip_node_mode");

        
        // Every change of the text, typed or set by code, is written at once into the node's
        // section. Before a configuration is attached, or when no section has this node_id,
        // getRoIPSection returns null and the change stays only in the field.
        roip_node_ip_0.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(0);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });
        roip_node_ip_1.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(1);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });  
        roip_node_ip_2.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(2);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });        
        roip_node_ip_3.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(3);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });        
        roip_node_ip_4.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(4);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });
        roip_node_ip_5.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(5);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });
        roip_node_ip_6.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(6);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });
        roip_node_ip_7.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(7);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });
        roip_node_ip_8.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(8);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        }); 
        roip_node_ip_9.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(9);
            if(null==cs)
                return;
            cs.setValue("node_ip", newValue);
        });
        
        
        // Port listeners work like the IP listeners, under the key node_port. An emptied field
        // stores an empty string, not a number.
        roip_node_port_0.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(0);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });
        roip_node_port_1.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(1);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });  
        roip_node_port_2.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(2);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });        
        roip_node_port_3.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(3);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });        
        roip_node_port_4.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(4);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });
        roip_node_port_5.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(5);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });
        roip_node_port_6.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(6);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });
        roip_node_port_7.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(7);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });
        roip_node_port_8.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(8);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        }); 
        roip_node_port_9.textProperty().addListener((observable, oldValue, newValue) -> {
            CS_RoIP cs = getRoIPSection(9);
            if(null==cs)
                return;
            cs.setValue("node_port", newValue);
        });        
 

        
        // Index 0 is "off" and 1 is "on"; these indices are what onChangeAction stores and what
        // setConfiguration selects.
        roip_master.setItems(FXCollections.observableArrayList(new String [] {
            resources.getString("off"), resources.getString("on")
        }));
        HelpDisplay.addHelp(roip_master,"help.roip_master");
    }

    /**
     * Copies one node section into the row chosen by its node_id. Setting the text and selection
     * fires the row's listeners and action handler, so it writes nothing back only while conf is
     * null, as in setConfiguration.
     */
    private void applySectionSettings(CS_RoIP cs) {

        if(null==cs)
            return;
        // A missing node_id gives -1, which matches no case, so that section is skipped silently.
        int id=cs.getValueInt("node_id", -1);

        // Ids outside 0 to 9 fall through the switch and change no control.
        switch(id){
            case 0:
                roip_node_ip_0.setText(cs.getValue("node_ip"));
                roip_node_port_0.setText(cs.getValue("node_port"));
                // node_mode is read as an int and selected by index. A missing value selects index
                // 0, "auto". An index past the three items selects nothing and keeps the earlier
                // selection.
                roip_node_mode_0.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 1:
                roip_node_ip_1.setText(cs.getValue("node_ip"));
                roip_node_port_1.setText(cs.getValue("node_port"));
                roip_node_mode_1.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 2:
                roip_node_ip_2.setText(cs.getValue("node_ip"));
                roip_node_port_2.setText(cs.getValue("node_port"));
                roip_node_mode_2.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 3:
                roip_node_ip_3.setText(cs.getValue("node_ip"));
                roip_node_port_3.setText(cs.getValue("node_port"));
                roip_node_mode_3.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 4:
                roip_node_ip_4.setText(cs.getValue("node_ip"));
                roip_node_port_4.setText(cs.getValue("node_port"));
                roip_node_mode_4.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 5:
                roip_node_ip_5.setText(cs.getValue("node_ip"));
                roip_node_port_5.setText(cs.getValue("node_port"));
                roip_node_mode_5.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 6:
                roip_node_ip_6.setText(cs.getValue("node_ip"));
                roip_node_port_6.setText(cs.getValue("node_port"));
                roip_node_mode_6.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 7:
                roip_node_ip_7.setText(cs.getValue("node_ip"));
                roip_node_port_7.setText(cs.getValue("node_port"));
                roip_node_mode_7.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 8:
                roip_node_ip_8.setText(cs.getValue("node_ip"));
                roip_node_port_8.setText(cs.getValue("node_port"));
                roip_node_mode_8.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
            case 9:
                roip_node_ip_9.setText(cs.getValue("node_ip"));
                roip_node_port_9.setText(cs.getValue("node_port"));
                roip_node_mode_9.getSelectionModel().select(cs.getValueInt("node_mode",0));
                break;
        }

    }
    
    /**
     * Loads a configuration into the pane and then binds the pane to it for write-back. Rows
     * without a matching section, and the master box when there is no "roip_setts" section, keep
     * whatever they showed before.
     */
    public void setConfiguration(Configuration configuration){
        // A null argument is ignored, and the pane stays bound to the configuration it had.
        if(null == configuration)
            return;
        // Cleared first so the listeners fired while filling the controls find no configuration
        // and write nothing.
        conf=null;
        
        Set<ConfigurationSection> sections=configuration.getConfigurationSections("roip_node_setts");
        // A configuration without node sections gets ten new ones, created with the indices 0 to 9
        // and saved before the controls are filled, so every row has a section to write to.
        if(sections.isEmpty()){
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 0, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 1, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 2, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 3, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 4, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 5, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 6, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 7, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 8, 0));
            configuration.saveConfigurationSection(CS_RoIP.newConfigurationSection(configuration, 9, 0));
        }
        // Read again so the sections just saved are included.
        sections=configuration.getConfigurationSections("roip_node_setts");
        for(ConfigurationSection section:sections){
            applySectionSettings((CS_RoIP)section);
        }
        // Each "roip_setts" section selects the master index in turn. If several exist, the one
        // visited last in the set's order decides the shown value.
        sections=configuration.getConfigurationSections("roip_setts");
        for(ConfigurationSection section:sections){
            // roip_master is read as an int selection index, and a missing value selects 0, "off".
            roip_master.getSelectionModel().select(section.getValueInt("roip_master", 0));
        }
        // The configuration is stored only after every field has been filled. Filling fields fires
        // the text listeners and the mode and master action handler, and these look up sections
        // through conf. conf is null meanwhile, so they return without writing the loaded values
        // back, neither into this configuration nor into the one shown before.
        conf=configuration;
    }
    
    /**
     * Gives the selected index as a decimal string, for example "2" for the third item, or "-1"
     * when nothing is selected.
     */
    private String getStringFromCB(ComboBox<String> cb){
        int idx=cb.getSelectionModel().getSelectedIndex();
        return Integer.toString(idx);
    }
    
    /**
     * Shared action handler for the ten mode boxes and the master box. It finds the sender by
     * comparing object identity and stores that box's selected index as a string.
     */
    @FXML
    public void onChangeAction(ActionEvent event){
        // The source is compared by reference, so only the injected combo boxes listed below are
        // handled. Events from any other source do nothing.
        Object src=event.getSource();
        if(src==roip_node_mode_0){
            CS_RoIP cs=getRoIPSection(0);
            if(null==cs)
                return;
            // The selected index is stored, not the localized text, so saved values do not depend
            // on the language. With nothing selected, "-1" is stored.
            String newValue=""+roip_node_mode_0.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_1){
            CS_RoIP cs=getRoIPSection(1);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_1.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_2){
            CS_RoIP cs=getRoIPSection(2);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_2.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_3){
            CS_RoIP cs=getRoIPSection(3);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_3.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_4){
            CS_RoIP cs=getRoIPSection(4);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_4.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_5){
            CS_RoIP cs=getRoIPSection(5);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_5.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_6){
            CS_RoIP cs=getRoIPSection(6);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_6.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_7){
            CS_RoIP cs=getRoIPSection(7);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_7.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_8){
            CS_RoIP cs=getRoIPSection(8);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_8.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_node_mode_9){
            CS_RoIP cs=getRoIPSection(9);
            if(null==cs)
                return;
            String newValue=""+roip_node_mode_9.getSelectionModel().getSelectedIndex();
            cs.setValue("node_mode", newValue);
        } else if(src==roip_master){
            // no configuration yet (e.g. while setConfiguration selects the stored value)
            if(conf==null)
                return;
            // Unlike the node boxes, the master box is not tied to a node_id. It uses any existing
            // "roip_setts" section.
            Set<ConfigurationSection>roip=conf.getConfigurationSections("roip_setts");
            if(!roip.isEmpty()){
                // With more than one section, the first element of the set's array is written.
                // That element need not be the one setConfiguration showed.
                ConfigurationSection sec=(ConfigurationSection)roip.toArray()[0];
                String newValue=""+roip_master.getSelectionModel().getSelectedIndex();
                sec.setValue("roip_master", newValue);                
            } else {
                // With no "roip_setts" section yet, the first master change creates one, typed
                // "roip_setts" so that later lookups of that type find it.
                ConfigurationSection sec=new CS_HashMap();
                sec.setType("roip_setts");
                String newValue=""+roip_master.getSelectionModel().getSelectedIndex();
                sec.setValue("roip_master", newValue);
                // The new section is saved into the configuration, so the next master change takes
                // the branch above and updates it in place.
                conf.saveConfigurationSection(sec);
            }
        }
    }
}
