/*
 * Binds two zone ID fields and two beacon combo boxes to the first "dmr_multisite_sets" section,
 * creating and saving one if none exists. Zone IDs and typed beacon periods are written by text
 * listeners. Picks from either combo box are written by onChangeAction, and beacon duration is
 * stored only through that handler. All writes are skipped while cs is null, which
 * setConfiguration controls.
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

public class DigitalSettingsPaneController extends Observable implements Initializable {
    @FXML
    private TextField ts1_zone_id;
    @FXML
    private TextField ts2_zone_id;
	@FXML
    private ComboBox<String> beacon_tmt;
	@FXML
	private ComboBox<String> beacon_dur;
	
	private ConfigurationSection cs = null;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		ts1_zone_id.setTextFormatter(new ValueLimitTextFormatter(128));
		HelpDisplay.addHelp(ts1_zone_id, "help.ts1_zone_id");
		ts2_zone_id.setTextFormatter(new ValueLimitTextFormatter(128));
		HelpDisplay.addHelp(ts2_zone_id, "help.ts2_zone_id");
		
		
		// Beacon period choices run from 0 to 600 in steps of 30, 21 items in all.
		beacon_tmt.setItems(FXCollections.observableArrayList("0", "30", "60", "90", "120", "150", "180", "210", "240", 
				"270", "300", "330", "360", "390", "420", "450", "480", "510", "540", "570", "600"));	
		
		HelpDisplay.addHelp(beacon_tmt, "help.beacon_tmt");
		
		// Durations run from 1 to 10; setConfiguration falls back to "5" when none is stored.
		beacon_dur.setItems(FXCollections.observableArrayList("1", "2", "3", "4", "5", 
				                                              "6", "7", "8", "9", "10"));
		
		HelpDisplay.addHelp(beacon_dur, "help.beacon_dur");
		
		ts1_zone_id.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("ts1_zone_id", newValue);
		});
		ts2_zone_id.textProperty().addListener((observable, oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("ts2_zone_id", newValue);
		});
		
		
		
		// the beacon period combo box is editable, so typed values are stored too
		beacon_tmt.getEditor().setTextFormatter(new ValueLimitTextFormatter(1200));
		// This listener and onChangeAction both write "beacon_tmt", so a typed value and a picked
		// item go under the same key and the later write wins.
		beacon_tmt.getEditor().textProperty().addListener((observable,  oldValue, newValue) -> {
			if(null == cs)
				return;
			cs.setValue("beacon_tmt", newValue);
			System.out.println(newValue);
		});
		
	}
	
	public void setConfiguration(Configuration c) {
		
		if(null == c) {
			this.cs = null;
			return;
		}
		
		// If several sections exist, the first in the set's iteration order is used.
		Set<ConfigurationSection> sections = c.getConfigurationSections("dmr_multisite_sets");
		
		if(sections.isEmpty()) {
			System.out.println("New DMR sections");
			this.cs = ConfigurationUtils.newDMRMultisiteSettingsConfigurationSection(c);
			c.saveConfigurationSection(this.cs);
		} else
			this.cs = (ConfigurationSection) sections.toArray()[0];
		
		// Selection is by item text, so a stored value such as "45", within the 1200 editor limit
		// but absent from the list, matches no list item.
		beacon_tmt.getSelectionModel().select(cs.getValueString("beacon_tmt", "0"));
		beacon_dur.getSelectionModel().select(cs.getValueString("beacon_dur", "5"));
		
		// cs is set first, so these setText calls fire the zone listeners and store the shown
		// values, with "0" for a missing key.
		ts1_zone_id.setText(cs.getValueString("ts1_zone_id", "0"));
		ts2_zone_id.setText(cs.getValueString("ts2_zone_id", "0"));
	}
	
	@FXML
	public void onChangeAction(ActionEvent event) {
		Object src;
		
		src = event.getSource();
		// Like the text listeners, this handler does nothing while no configuration is set.
		if(null == cs)
			return;
		
		if(src == beacon_tmt) {
			// Stores the selected item text as it is; beacon_tmt and beacon_dur are the only
			// sources handled.
			cs.setValue("beacon_tmt", beacon_tmt.getSelectionModel().getSelectedItem());
			System.out.println(beacon_tmt.getSelectionModel().getSelectedItem());
		} else if(src == beacon_dur) {
			
			cs.setValue("beacon_dur", beacon_dur.getSelectionModel().getSelectedItem());
		} 
	}

}
