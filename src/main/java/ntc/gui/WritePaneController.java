/*
 * Controller of the modal write window: its button starts or stops a protocol that sends the
 * current configuration to the radio over a physical link, resetting the stored error message
 * before each start. The protocol reports progress and messages back through the listener methods.
 * These update the progress bar and, on completion, show a success or error alert and restore the
 * button label. Unlike the read window, it never changes the main window's configuration.
 */
package ntc.gui;

import bundles.ERRORS;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ProgressBar;
import javafx.stage.StageStyle;

import ntc.configurations.Configuration;
import ntc.radio.Radio;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;

import protocols.Protocol;
import protocols.ProtocolsFactory;

public class WritePaneController implements Initializable,
                                            Protocol.ProgressListener
{
    @FXML
    private ProgressBar pBar;

    @FXML
    private Button button;

    /**
     * Set by the main window before this window is shown; while null, pressing the button does
     * nothing.
     */
    private Configuration configuration = null;

    private  ResourceBundle rb;

    private ObservableList<String> styleSheets = null;

    private String alert_msg = null;

    /**
     * Null until the first press; stop() relies on that to do nothing when no write was started.
     */
    private Protocol m_proto = null;


    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        this.rb = rb;
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    @FXML
    public void onWritePressed(ActionEvent event)
    {
        if(null == configuration) return;

        PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
        // The link is fetched on each press; the protocol is kept until it has stopped, so a press
        // while it runs stops it. The button toggles between start and stop.
        if(null == m_proto || m_proto.isStopped())
            m_proto = ProtocolsFactory.getProtocol(Radio.getDescriptor());

        if(m_proto.isStopped())
        {
            button.setText(rb.getString("stop"));
            alert_msg = null;
            m_proto.start_write(link, configuration, this);
        }
        else
        {
            button.setText(rb.getString("start"));
            m_proto.stop();
        }
    }

    /**
     * Called when the write window is closed, so a running write is stopped with it.
     */
    public void stop()
    {
        if(null == m_proto) return;

        m_proto.stop();
    }

    public void setStyleSheets(ObservableList<String> styleSheets)
    {
        this.styleSheets = styleSheets;
    }

    private void showErrorAlert()
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(rb.getString("progress.error"));
        alert.setHeaderText(rb.getString("progress.error_msg"));
        // Shows the last message given to set_msg; it is cleared when a new write starts.
        alert.setContentText(ERRORS.getMsg(alert_msg));
        alert.initStyle(StageStyle.DECORATED);

        // Stylesheets are optional; without them the dialog uses the default look.
        if(styleSheets != null)
        {
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.getStylesheets().addAll(styleSheets);
        }

        alert.show();
    }

    private void showSuccessAlert()
    {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(rb.getString("progress.succ"));
        alert.setHeaderText(rb.getString("progress.succ_msg"));
        alert.setContentText(null);
        alert.initStyle(StageStyle.DECORATED);

        if(styleSheets != null)
        {
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.getStylesheets().addAll(styleSheets);
        }

        alert.show();
    }

    @Override
    public void new_progress(double p)
    {
        // Progress may arrive off the FX thread.
        Platform.runLater(() -> pBar.setProgress(p));

        // The result check is queued after the progress update just posted, and runLater runs
        // tasks in order, so the bar is updated before the alert appears.
        if(p == COMPLETED)
            Platform.runLater(
                new Runnable(){
                    @Override
                    public void run(){
                        // A last result of zero means success; anything else shows the error alert
                        // with the stored message.
                        if(m_proto.getLastResult() == 0)
                            showSuccessAlert();
                        else
                            showErrorAlert();

                        button.setText(rb.getString("start"));
                    }
                }
        );

    }

    @Override
    public void set_msg(String m) {
        // May be called from the protocol's thread; the value is read later when the error alert
        // is built.
        alert_msg = m;
    }
}
