/*
 * Drives a JavaFX pane that pushes an update to a radio over the network. After initialization, a
 * daemon timer pings the configured connection address every second and shows a green or red
 * availability indicator. The upload button toggles between starting and stopping an upload.
 * Starting asks for confirmation, asks the radio through its protocol to begin the update, then
 * runs a local HTTP server with an update handler while a second one-second timer drives the
 * progress bar and aborts after a period with no progress. State shared between the FX thread, the
 * timer threads and the handler is held in volatile fields and cleared by a synchronized stop
 * method.
 */
package ntc.radio.dr25.updater.gui;

import bundles.ERRORS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import jfx.messagebox.MessageBox;

import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.dr25.updater.HttpServer;
import ntc.radio.dr25.updater.UpdateHttpHandler;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;

import protocols.DRProtocol;
import protocols.Protocol;
import protocols.ProtocolsFactory;

public class UpdaterPaneController implements Initializable {

    @FXML
    private Button jfx_upload_btn;
    @FXML
    private ProgressBar jfx_upload_progress;
    @FXML
    private Label jfx_version;
    @FXML
    private Circle jfx_avail_led;
    @FXML
    private Label jfx_avail_text;
    /**
     * Seconds without a progress change before an upload is aborted; also the denominator used to
     * fill the progress bar.
     */
    private final int UPDATE_TMT_SEC = 60;
    private ResourceBundle m_rb;
    /**
     * Non-null only while an upload is active, and the button handler uses it to choose between
     * start and stop.
     */
    private volatile HttpServer m_server = null;
    private volatile Timer m_timer = null;
    private Timer m_check_timer = null;
    /**
     * Seconds since the last progress change: the upload timer increments it and the handler's
     * progress listener resets it.
     */
    private volatile int m_tmt = 0;

    @Override

    public void initialize(URL url, ResourceBundle rb) {
        m_rb = rb;
        jfx_version.setText("2.2.b255");

        // A daemon timer, so it does not keep the JVM alive; the reachability check runs at once
        // and then every 1000 ms.
        m_check_timer = new Timer(true);
        m_check_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    System.out.println("PING: " + App.get("con_address", "10.100.100.100"));

                    // isReachable can block for up to 5000 ms, and with fixed-rate scheduling any
                    // late runs are executed back to back to catch up.
                    if (InetAddress.getByName(App.get("con_address", "10.100.100.100")).isReachable(5000)) {
                        Platform.runLater(() -> {
                            jfx_avail_led.setFill(Color.GREEN);
                            jfx_avail_text.setText(m_rb.getString("key.avail"));
                        });
                        // Returning here skips the red update below, which covers both an
                        // unreachable host and any exception thrown by the lookup or ping.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                Platform.runLater(() -> {
                    jfx_avail_led.setFill(Color.RED);
                    jfx_avail_text.setText(m_rb.getString("key.not_avail"));
                });               
            }
        }, 0, 1000);
    }

    /**
     * Must be called with the hosting stage so that closing the window stops any upload and
     * cancels the reachability timer.
     */
    public void setStage(Stage stage) {
        stage.setOnCloseRequest((WindowEvent event) -> {
            stopUploading();
            if (m_check_timer != null) {
                m_check_timer.cancel();
                m_check_timer = null;
            }
        });
    }

    private void showSuccessAlert() {
        // Posted to the FX thread because it is called from the progress listener, which is not
        // bound to the FX thread.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(m_rb.getString("progress.succ"));
            alert.setHeaderText(m_rb.getString("progress.succ_msg"));
            alert.setContentText(null);
            alert.initStyle(StageStyle.DECORATED);
            alert.show();
        });
    }

    /**
     * Synchronized because it can be reached from the FX thread, the upload timer and the progress
     * listener. Nulling both fields lets a later button press start a fresh upload. The UI reset
     * is posted to the FX thread, fills the bar to 1.0 and restores the button label.
     */
    private synchronized void stopUploading() {
        if (m_server != null) {
            m_server.stop();
            m_server = null;
        }
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                jfx_upload_progress.setProgress(1.0);
                jfx_upload_btn.setText(m_rb.getString("key.update_btn"));
            }
        });
    }

    private void m_sec_timer() {
        // The pre-increment means the abort fires on the 61st tick without a progress change.
        if (++m_tmt > UPDATE_TMT_SEC) {
            stopUploading();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(m_rb.getString("progress.error"));
                    alert.setHeaderText(m_rb.getString("progress.error_msg"));
                    alert.setContentText(ERRORS.getMsg("err_code.1005"));
                    alert.initStyle(StageStyle.DECORATED);
                    alert.show();
                }
            });
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Progress is the fraction of the timeout already used: with m_tmt at 30, p is 1.0
                // / 60 * 30 = 0.5.
                double p = 1.0;
                p /= UPDATE_TMT_SEC;
                p *= m_tmt;
                jfx_upload_progress.setProgress(p);
            }
        });
    }

    private void startUploading() throws IOException {
        jfx_upload_progress.setProgress(0);
        // The question ends with the configured connection address, so the user confirms which
        // device will be updated.
        String question = m_rb.getString("key.update_confirm") + " " + App.get("con_address", "10.100.100.100") + "?";
        // Yes/No confirmation; continue only when confirmed
        if (MessageBox.show(null, question, m_rb.getString("key.update_confirm_title"),
                MessageBox.YES | MessageBox.NO) != MessageBox.YES) {
            return;
        }
        // Stays false unless the radio's protocol accepts the update request. A protocol that is
        // not a DRProtocol returns silently, with no alert.
        boolean update_requested = false;
        try {
            PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
            Protocol proto = ProtocolsFactory.getProtocol(Radio.getDescriptor());
            if (!(proto instanceof DRProtocol)) {
                return;
            }
            DRProtocol drProto = (DRProtocol) proto;
            update_requested = drProto.update(link);
        } catch (Exception e) {
            e.printStackTrace();
            update_requested = false;
        }

        // A refused or failed request shows error code 101 and returns before any HTTP server is
        // created.
        if (!update_requested) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(m_rb.getString("progress.error"));
                    alert.setHeaderText(m_rb.getString("progress.error_msg"));
                    alert.setContentText(ERRORS.getMsg("err_code.101"));
                    alert.initStyle(StageStyle.DECORATED);
                    alert.show();
                }
            });
            return;
        }

        try {
            // Listens on port 8081, with the update handler bound to the root path below.
            m_server = new HttpServer(8081);

            UpdateHttpHandler h = new UpdateHttpHandler();
            // Any progress change resets the inactivity counter, so the 60-second limit counts
            // from the last change rather than from the start. A value of exactly 1.0 ends the
            // upload and shows the success alert.
            h.getProgressProperty().addListener((n) -> {
                if (((DoubleProperty) n).get() == 1.0) {
                    stopUploading();
                    showSuccessAlert();
                }
                m_tmt = 0;
            });

            m_server.createContext("/", h);
            m_server.start();

            jfx_upload_btn.setText(m_rb.getString("key.cancel"));
            // Reset before the timer starts so that a count left over from an earlier upload does
            // not shorten this one.
            m_tmt = 0;
            m_timer = new Timer(true);
            m_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    m_sec_timer();
                }
            }, 0, 1000);
        } catch (IOException ex) {
            // A server that fails to be created or started is reported with error code 1005, the
            // same code used for a timeout.
            ex.printStackTrace();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(m_rb.getString("progress.error"));
                    alert.setHeaderText(m_rb.getString("progress.error_msg"));
                    alert.setContentText(ERRORS.getMsg("err_code.1005"));
                    alert.initStyle(StageStyle.DECORATED);
                    alert.show();
                }
            });
        }
    }

    @FXML
    public void onUploadBtnPressed(ActionEvent event) {
        try {
            // An active server means the button currently reads as cancel, so this press stops the
            // upload.
            if (m_server != null) {
                stopUploading();
            } else {
                startUploading();
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

}
