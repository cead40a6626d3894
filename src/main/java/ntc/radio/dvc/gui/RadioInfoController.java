/*
 * Controls the radio info pane. setConfiguration fills the model and firmware fields from the
 * configuration's radio_info section. The reboot button asks for confirmation, starts a reboot
 * through the protocol for the current radio, and then waits on a background thread for progress
 * updates before reporting the result. The controller registers itself as the progress listener,
 * so new_progress is the only writer of the progress field that the waiting thread polls.
 */
package ntc.radio.dvc.gui;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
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

import protocols.DVCProtocol;
import protocols.Protocol;
import protocols.ProtocolsFactory;

/**
 * FXML Controller class
 *
 */
public class RadioInfoController implements Initializable, Protocol.ProgressListener {

    private ResourceBundle rb;

    @FXML
    private TextField model_name;
    @FXML
    private TextField fw_version;
    @FXML
    private Button reboot_btn;

    private ConfigurationSection cs;
    /**
     * Volatile because new_progress writes it from the protocol's callback while the waiting
     * thread reads it and compares it with COMPLETED to end the wait.
     */
    private volatile double progress = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.rb = rb;
    }

    public void setConfiguration(Configuration c) {
        // A null configuration leaves the previous section and field text untouched. A
        // configuration with no radio_info section clears cs but keeps the old text.
        if (null == c) {
            return;
        }

        Set<ConfigurationSection> sections = c.getConfigurationSections("radio_info");
        if (sections.isEmpty()) {
            cs = null;
            return;
        }
        // When there are several radio_info sections, which one is taken depends on the set's
        // iteration order. The model field always shows the localized DVC60 label, not the
        // section's model_id.
        cs = (ConfigurationSection) sections.toArray()[0];
        model_name.setText(rb.getString("key.DVC60"));
        fw_version.setText(cs.getValue("fw_ver"));
    }

    @FXML
    public void onAction(ActionEvent event) {
        // Handles only the reboot button; other sources sharing this handler are ignored.
        if (event.getSource() != reboot_btn) {
            return;
        }
        Stage stage = (Stage) model_name.getScene().getWindow();

        String title = rb.getString("reboot.alert_title");
        // The message ends with the connection address from the app preferences, or a built-in
        // default when none is set.
        String msg = rb.getString("reboot.alert_msg") + " (" + App.get("con_address", "10.100.100.100") + ")";

        int res = MessageBox.show(stage, msg, title, MessageBox.YES | MessageBox.NO);
        if (res != MessageBox.YES) {
            return;
        }

        PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
        Protocol proto = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        // Only a DVC protocol offers reboot; for any other protocol the click ends silently after
        // the confirmation.
        if (!(proto instanceof DVCProtocol)) {
            return;
        }

        // Reset before starting, so a COMPLETED value left by an earlier reboot does not end the
        // new wait at once.
        progress = 0;
        ((DVCProtocol) proto).reboot(link, this);
        reboot_btn.setDisable(true);

        // The wait runs on a thread of its own so the window stays live; the result box is shown
        // on the FX thread. Pre-decrement makes this at most 49 sleeps of 100 ms, about 4.9 s,
        // unless progress reaches exactly COMPLETED first.
        new Thread(() -> {
            int waitTmt = 50; // 5 sec
            try {
                while (progress != COMPLETED && --waitTmt != 0) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the result box is still shown.
                e.printStackTrace();
            }

            Platform.runLater(() -> {
                reboot_btn.setDisable(false);
                // Zero from getLastResult counts as success and any other value as an error; after
                // a timeout, the box reflects whatever result the protocol holds at that moment.
                if (proto.getLastResult() == 0) {
                    MessageBox.show(stage,
                            rb.getString("reboot.ok_msg"),
                            rb.getString("reboot.ok"),
                            MessageBox.ICON_INFORMATION);
                } else {
                    MessageBox.show(stage,
                            rb.getString("progress.error_msg"),
                            rb.getString("progress.error"),
                            MessageBox.ICON_ERROR);
                }
            });
        }).start();
    }

    @Override
    public void new_progress(double p) {
        progress = p;
    }

    @Override
    public void set_msg(String m) {
    }
}
