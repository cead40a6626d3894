/*
 * Controller of the usage statistics pane. A single button toggles a statistics read over the
 * radio's physical link. The protocol fills the shared m_stat map with counter values keyed by the
 * same names as the text fields. It reports back through new_progress and set_msg. On completion
 * the fields are filled, or an error alert is shown, through Platform.runLater, so controls are
 * touched only on the JavaFX thread. stop() lets the owning window end a read that is still
 * running.
 */
package ntc.radio.rk361.gui.mainmenu;

import bundles.ERRORS;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.StageStyle;

import ntc.radio.Radio;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;

import protocols.Protocol;
import protocols.ProtocolsFactory;
import protocols.RKProtocol;

public class RK361ReadStatPaneController implements Initializable, Protocol.ProgressListener {

    @FXML
    private Button button;

    @FXML
    private TextField s_power_on_counter;

    @FXML
    private TextField s_save_counter;

    @FXML
    private TextField d_rx_call_counter;

    @FXML
    private TextField d_rx_v_pkts_counter;

    @FXML
    private TextField d_rx_nfm_call_counter;


    @FXML
    private TextField d_tx_call_counter;

    @FXML
    private TextField d_tx_v_pkts_counter;


    @FXML
    private TextField d_rx_beacon_counter;

    @FXML
    private TextField d_roam_cycle_counter;

    @FXML
    private TextField d_idle_cycle_counter;

    @FXML
    private TextField d_bs_nfound_counter;


    @FXML
    private TextField a_rx_call_counter;

    @FXML
    private TextField a_tx_call_counter;

    /**
     * Null until the first button press, and replaced by a new protocol object whenever the
     * previous one reports it is stopped.
     */
    private RKProtocol m_proto = null;
    private ResourceBundle rb;
    /**
     * Stays null unless setStyleSheets is called, in which case error alerts use default styling.
     */
    private ObservableList<String> styleSheets = null;
    /**
     * Holds the last protocol message, which becomes the alert text on a failed read. It is
     * cleared when a new run reports progress 0.
     */
    private String alert_msg = null;
    /**
     * The same map is reused for every read, so values left from an earlier read stay until the
     * protocol overwrites them.
     */
    private Map<String, String> m_stat = new HashMap<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.rb = rb;
    }

    public void setStyleSheets(ObservableList<String> styleSheets) {
        this.styleSheets = styleSheets;
    }

    @FXML
    public void onReadPressed(ActionEvent event){
        // The link provider is looked up from the radio descriptor on every press.
        final PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
        // A finished or stopped protocol is never restarted. A new instance is taken from the
        // factory instead.
        if (null == m_proto || m_proto.isStopped())
            m_proto = (RKProtocol) ProtocolsFactory.getProtocol(Radio.getDescriptor());

        // The button acts as a toggle. An idle protocol starts reading and the label becomes
        // "stop". A running read is stopped, and the label returns to "start".
        if (m_proto.isStopped()) {
            button.setText(rb.getString("stop"));
            m_proto.read_statistics(link,m_stat, this);
        } else {
            button.setText(rb.getString("start"));
            m_proto.stop();
        }
    }

    public void stop() {
        // Does nothing if no read was ever started.
        if (null == m_proto) return;
        m_proto.stop();
    }

    private void showErrorAlert() {

        Alert alert = new Alert(Alert.AlertType.ERROR);

        alert.setTitle(rb.getString("progress.error"));
        alert.setHeaderText(rb.getString("progress.error_msg"));
        // The stored message is passed through ERRORS.getMsg to get the displayed text.
        alert.setContentText(ERRORS.getMsg(alert_msg));
        alert.initStyle(StageStyle.DECORATED);

        if (styleSheets != null) {
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.getStylesheets().addAll(styleSheets);
        }

        // show() does not block, so the progress callback returns without waiting for the user.
        alert.show();
    }

    @Override
    public void new_progress(double p) {
        // Progress 0.0 marks the start of a run. Clearing the message here keeps an error from an
        // earlier run out of the next alert.
        if (p == 0.0) {
            alert_msg = null;
        }

        // Only the COMPLETED value from the listener interface triggers UI work, and intermediate
        // progress values are ignored.
        if (p == COMPLETED) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // A last result of 0 means success and fills every field from the map. Any
                    // other value shows the error alert instead.
                    if (m_proto.getLastResult() == 0) {
                        s_power_on_counter.setText(m_stat.get("s_power_on_counter"));
                        s_save_counter.setText(m_stat.get("s_save_counter"));

                        d_rx_call_counter.setText(m_stat.get("d_rx_call_counter"));
                        d_rx_v_pkts_counter.setText(m_stat.get("d_rx_v_pkts_counter"));
                        d_rx_nfm_call_counter.setText(m_stat.get("d_rx_nfm_call_counter"));

                        d_tx_call_counter.setText(m_stat.get("d_tx_call_counter"));
                        d_tx_v_pkts_counter.setText(m_stat.get("d_tx_v_pkts_counter"));

                        d_rx_beacon_counter.setText(m_stat.get("d_rx_beacon_counter"));
                        d_roam_cycle_counter.setText(m_stat.get("d_roam_cycle_counter"));
                        d_idle_cycle_counter.setText(m_stat.get("d_idle_cycle_counter"));
                        d_bs_nfound_counter.setText(m_stat.get("d_bs_nfound_counter"));

                        a_rx_call_counter.setText(m_stat.get("a_rx_call_counter"));
                        a_tx_call_counter.setText(m_stat.get("a_tx_call_counter"));

                    } else {
                        showErrorAlert();
                    }
                    // The label is reset to "start" after both success and failure, ready for the
                    // next read.
                    button.setText(rb.getString("start"));
                }
            });
        }
    }

    @Override
    public void set_msg(String m) {
        // The message is only stored here. It is shown only if the run later completes with a
        // nonzero result.
        alert_msg = m;
    }
}
