/*
 * Fills the radio information fields from the first "radio_info" section of a configuration, and
 * on the reboot button asks for confirmation, sends a reboot through the radio's DRProtocol and
 * reports the protocol's last result. The protocol reports back through new_progress, which sets
 * the progress field that the click handler polls.
 */
package ntc.radio.dr25.gui;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import jfx.messagebox.MessageBox;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.prefs.App;
import ntc.radio.Radio;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;

import protocols.DRProtocol;
import protocols.Protocol;
import protocols.ProtocolsFactory;

/**
 * Панель "Информация о радиостанции"
 */
public class RadioInfoController implements Initializable, Protocol.ProgressListener {

        private ResourceBundle          rb;
    
        @FXML
        private TextField               model_name;
        @FXML
	    private TextField				uhwid;
        @FXML
        private TextField               fw_version;
        @FXML
	    private TextField				hardware_id;
        @FXML
	    private TextField				last_write_time;
        @FXML
        private Button					reboot_btn;

        private ConfigurationSection    cs;
        /**
         * Written by new_progress and polled by onAction, which resets it to 0 before each reboot.
         */
        private double					progress = 0.0;

        @Override
        public void initialize(URL url, ResourceBundle rb) {
                this.rb = rb;
        }

        public void setConfiguration (Configuration c) {
                if (null == c) return;
                Set<ConfigurationSection> sections = c.getConfigurationSections("radio_info");
                // With no section, cs is cleared but the text fields keep their earlier values.
                if (sections.isEmpty()) {
                        cs = null;
                        return;
                }
                // The first element of the set is taken, so with several sections the set's
                // iteration order decides which one is shown.
                cs = (ConfigurationSection)sections.toArray()[0];
                model_name.setText(cs.getValue("model_id"));
                uhwid.setText(cs.getValue("uhwid"));
                fw_version.setText(cs.getValue("fw_ver"));
                hardware_id.setText(cs.getValue("hardware_id"));
                last_write_time.setText(cs.getValue("last_wr_time"));
        }

		@FXML
	    public void onAction(ActionEvent event) {
	        // если нажата reboot
	        if (event.getSource()==reboot_btn) {
	        		Stage stage = (Stage) uhwid.getScene().getWindow();
	    			String title = rb.getString("reboot.alert_title");
	    			// The address shown comes from the con_address preference, with the given
	    			// default when it is unset.
	    			String msg = rb.getString("reboot.alert_msg") + " (" + App.get("con_address", "10.100.100.100") + ")";
	    			// кнопки OK и Cancel; YES - нажата OK
	    			int res = MessageBox.show(stage, msg, title, MessageBox.YES | MessageBox.NO);
	    			if(res != MessageBox.YES) return;
	    			
	    			PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
	    			Protocol proto = ProtocolsFactory.getProtocol(Radio.getDescriptor());
	    			// Protocols other than DRProtocol return silently, with no message.
	    			if (!(proto instanceof DRProtocol))
	    				return;
	    			progress = 0;
	    			((DRProtocol) proto).reboot(link, this);
	    			// Waits up to 49 sleeps of 100 ms, about 4.9 s, on the thread that handled the
	    			// click; the pre-decrement stops at 0, and COMPLETED ends the wait earlier.
	    			int waitTmt = 50;
	    			try {
	    				while (progress != COMPLETED && --waitTmt != 0) {
	    					Thread.sleep(100);
	    				}
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	    			// Success is decided by getLastResult being 0, not by whether progress reached
	    			// COMPLETED before the wait ended.
	    			if (proto.getLastResult() == 0)
	    				MessageBox.show(stage, rb.getString("reboot.ok_msg"), rb.getString("reboot.ok"),
	    						MessageBox.ICON_INFORMATION);
	    			else
	    				MessageBox.show(stage, rb.getString("progress.error_msg"), rb.getString("progress.error"),
	    						MessageBox.ICON_ERROR);
	    		}
		}

		@Override
		public void new_progress(double p) {
			progress = p;
		}

		@Override
		public void set_msg(String m) {
		}
	

}
