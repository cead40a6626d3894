/*
 * Binds five watchdog radio ID fields, five matching time-slot combo boxes and a timeout field to
 * one configuration section named "dmr_wdt_sets". initialize sets up input limits, help and
 * listeners once. setConfiguration then finds or creates the section, keeps it in cs and fills the
 * controls from it. After that, each text edit is written straight into cs under its key, and slot
 * choices are written by onChangeAction. While cs is null, every listener and the handler return
 * without writing, so edits are not stored.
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
import ntc.gui.utils.ValueLimitTextFormatter;
import ntc.radio.HelpDisplay;

public class DMRWdtSettingsPaneController extends Observable implements Initializable {
	@FXML
    private TextField wdt_id_0;
	@FXML
    private TextField wdt_id_1;
	@FXML
    private TextField wdt_id_2;
	@FXML
    private TextField wdt_id_3;
	@FXML
    private TextField wdt_id_4;
	@FXML
    private ComboBox<String> wdt_id_slot_0;
	@FXML
    private ComboBox<String> wdt_id_slot_1;
	@FXML
    private ComboBox<String> wdt_id_slot_2;
	@FXML
    private ComboBox<String> wdt_id_slot_3;
	@FXML
    private ComboBox<String> wdt_id_slot_4;
	@FXML
    private TextField wdt_timeout;
	
	
	/**
	 * Section that all edits go to. It is null until setConfiguration gets a non-null
	 * configuration, and it is reset to null when it gets null.
	 */
	private ConfigurationSection cs = null;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// 0x00FFFFFF is 16777215, the largest 24-bit value, and is given as the limit for each
		// radio ID field.
		wdt_id_0.setTextFormatter(new ValueLimitTextFormatter(0x00FFFFFF));
		HelpDisplay.addHelp(wdt_id_0, "help.dmr_wdt_radio_id");
		wdt_id_1.setTextFormatter(new ValueLimitTextFormatter(0x00FFFFFF));
		HelpDisplay.addHelp(wdt_id_1, "help.dmr_wdt_radio_id");
		wdt_id_2.setTextFormatter(new ValueLimitTextFormatter(0x00FFFFFF));
		HelpDisplay.addHelp(wdt_id_2, "help.dmr_wdt_radio_id");
		wdt_id_3.setTextFormatter(new ValueLimitTextFormatter(0x00FFFFFF));
		HelpDisplay.addHelp(wdt_id_3, "help.dmr_wdt_radio_id");
		wdt_id_4.setTextFormatter(new ValueLimitTextFormatter(0x00FFFFFF));
		HelpDisplay.addHelp(wdt_id_4, "help.dmr_wdt_radio_id");
		
		wdt_timeout.setTextFormatter(new ValueLimitTextFormatter(3600));
		HelpDisplay.addHelp(wdt_timeout, "help.dmr_wdt_timeout");
		
		// Each listener copies the raw field text into cs under that field's key, as a string
		// without parsing.
		wdt_id_0.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("wdt_id_0", newValue);
		});
		wdt_id_1.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("wdt_id_1", newValue);
		});
		wdt_id_2.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("wdt_id_2", newValue);
		});
		wdt_id_3.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("wdt_id_3", newValue);
		});
		wdt_id_4.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("wdt_id_4", newValue);
		});
		
		wdt_timeout.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("wdt_timeout_sec", newValue);
		});
		
		// Every slot box gets the same two items in the same order, so index 0 means slot 1 and
		// index 1 means slot 2. onChangeAction and setConfiguration both rely on this order.
		wdt_id_slot_0.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"), resources.getString("wdt_slot_s2")));
		wdt_id_slot_1.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"), resources.getString("wdt_slot_s2")));
		wdt_id_slot_2.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"), resources.getString("wdt_slot_s2")));
		wdt_id_slot_3.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"), resources.getString("wdt_slot_s2")));
		wdt_id_slot_4.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"), resources.getString("wdt_slot_s2")));
		
		
	}
	
	public void setConfiguration(Configuration c) {
		
		if(null == c) {
			this.cs = null;
			return;
		}
		
		// Only one section is used; if several exist, the choice depends on the set's iteration
		// order.
		Set<ConfigurationSection> sections = c.getConfigurationSections("dmr_wdt_sets");
		
		if(sections.isEmpty()) {
			System.out.println("New DMR WDT section");
			// With no section yet, a new one is built and saved at once, so later edits go into a
			// section the configuration already holds.
			this.cs = ConfigurationUtils.newDMRWDTSettingsConfigurationSection(c);
			c.saveConfigurationSection(this.cs);
		} else
			this.cs = (ConfigurationSection) sections.toArray()[0];
		
		// cs is assigned before these setText calls, so the text listeners fire and write each
		// shown value back; a missing key thus gets its default "0" stored.
		wdt_id_0.setText(cs.getValueString("wdt_id_0", "0"));
		wdt_id_1.setText(cs.getValueString("wdt_id_1", "0"));
		wdt_id_2.setText(cs.getValueString("wdt_id_2", "0"));
		wdt_id_3.setText(cs.getValueString("wdt_id_3", "0"));
		wdt_id_4.setText(cs.getValueString("wdt_id_4", "0"));
		
		// slots are stored 1-based, combo box indices are 0-based
		wdt_id_slot_0.getSelectionModel().select(cs.getValueInt("wdt_id_slot_0", 0x01) - 1);
		// A stored slot of 2 selects index 1, the second item; a stored value outside 1..2 gives
		// an index with no matching item.
		wdt_id_slot_1.getSelectionModel().select(cs.getValueInt("wdt_id_slot_1", 0x01) - 1);
		wdt_id_slot_2.getSelectionModel().select(cs.getValueInt("wdt_id_slot_2", 0x01) - 1);
		wdt_id_slot_3.getSelectionModel().select(cs.getValueInt("wdt_id_slot_3", 0x01) - 1);
		wdt_id_slot_4.getSelectionModel().select(cs.getValueInt("wdt_id_slot_4", 0x01) - 1);
		
		wdt_timeout.setText(cs.getValueString("wdt_timeout_sec", "60"));
		
		
	}
	
	
	/**
	 * Picks the key by comparing the event source by identity with each slot box; any other source
	 * is ignored.
	 */
	@FXML
	public void onChangeAction(ActionEvent event) {
		Object src;
		
		src = event.getSource();
		if(null == cs)
			return;
		
		if(src == wdt_id_slot_0) {
			// Turns the 0-based index back into the 1-based stored form, so index 0 is stored as
			// "1"; with nothing selected the index is -1 and "0" is stored.
			String newValue = "" + (wdt_id_slot_0.getSelectionModel().getSelectedIndex() + 1);
			cs.setValue("wdt_id_slot_0", newValue);
		} else if (src == wdt_id_slot_1) {
			String newValue = "" + (wdt_id_slot_1.getSelectionModel().getSelectedIndex() + 1);
			cs.setValue("wdt_id_slot_1", newValue);
		} else if (src == wdt_id_slot_2) {
			String newValue = "" + (wdt_id_slot_2.getSelectionModel().getSelectedIndex() + 1);
			cs.setValue("wdt_id_slot_2", newValue);
		} else if (src == wdt_id_slot_3) {
			String newValue = "" + (wdt_id_slot_3.getSelectionModel().getSelectedIndex() + 1);
			cs.setValue("wdt_id_slot_3", newValue);
		} else if (src == wdt_id_slot_4) {
			String newValue = "" + (wdt_id_slot_4.getSelectionModel().getSelectedIndex() + 1);
			cs.setValue("wdt_id_slot_4", newValue);
		}
	}
}
