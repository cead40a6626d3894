/*
 * Binds a diagnostic server address field and port field to the first "net_access_sets"
 * configuration section, creating and saving one if none exists. initialize attaches formatters,
 * help and listeners. setConfiguration picks the section and fills both fields, after which each
 * edit is written into cs; nothing is written while cs is null.
 */
package ntc.radio.dr25.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.IPAddressTextFormatter;
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

public class DiagnosticSettingsPaneController extends Observable implements Initializable {
	@FXML
    private TextField diag_server_addr;
	@FXML
	private TextField diag_server_port;
	
	/**
	 * Target section for edits; while it is null the listeners write nothing.
	 */
	private ConfigurationSection cs = null;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		diag_server_addr.setTextFormatter(new IPAddressTextFormatter());
		HelpDisplay.addHelp(diag_server_addr, "help.diag_server_addr");
		// 65535 is the largest TCP/UDP port number.
		diag_server_port.setTextFormatter(new ValueLimitTextFormatter(65535));
		HelpDisplay.addHelp(diag_server_port, "help.diag_server_port");
		
		
		diag_server_addr.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("diag_server_address", newValue);
		});
		
		diag_server_port.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("diag_server_port", newValue);
		});
		
		
	}
	
	public void setConfiguration(Configuration c) {
		
		if(null == c) {
			this.cs = null;
			return;
		}
		
		Set<ConfigurationSection> sections = c.getConfigurationSections("net_access_sets");
		
		if(sections.isEmpty()) {
			System.out.println("New DMR WDT section");
			this.cs = ConfigurationUtils.newNetAccessSettingsConfigurationSection(c);
			c.saveConfigurationSection(this.cs);
		} else
			this.cs = (ConfigurationSection) sections.toArray()[0];
		
		// Because cs is already set, these setText calls fire the listeners and write the shown
		// text, including a "0" default, back into the section.
		diag_server_addr.setText(cs.getValueString("diag_server_address", "0"));
		diag_server_port.setText(cs.getValueString("diag_server_port", "0"));
		
	}
}
