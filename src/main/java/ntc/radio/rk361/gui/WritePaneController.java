/*
 * Writes the configuration to the radio and manages the station id used for the write.
 * setConfiguration finds or creates the digi_sets section, and the station id field edits that
 * section directly, so both initialize and setConfiguration must run before any text change. The
 * write button toggles: on a single worker thread it either applies the chosen station id policy
 * and starts a write, or stops the running protocol. The protocol reports progress and messages
 * back through this listener, and all UI work is posted to the FX thread. On completion a success
 * or error alert appears and the controls are re-enabled.
 */
package ntc.radio.rk361.gui;

import bundles.ERRORS;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.StageStyle;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.DmrIdTextFormatter;
import ntc.radio.Radio;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;

import protocols.Protocol;
import protocols.ProtocolsFactory;
import protocols.RKProtocol;

public class WritePaneController implements Initializable, Protocol.ProgressListener
{
    /**
     * Static, so every instance shares one worker thread; start and stop requests run one after
     * another and never overlap.
     */
    private static final ExecutorService service = Executors.newFixedThreadPool(1);
    @FXML
    private ProgressBar pBar;

    @FXML
    private Button button;

    @FXML
    private TextField station_id;

    @FXML
    private ChoiceBox<String> station_id_mode;

    private Configuration       configuration   = null;
    /**
     * Section edited by the station id field and the write policy; setConfiguration must set it
     * before any station id text change.
     */
    private ConfigurationSection    cs          = null;
    private ResourceBundle      rb;
    private ObservableList<String> styleSheets  = null;
    /**
     * Last message passed to set_msg; the alerts turn it into text through ERRORS.
     */
    private String              alert_msg       = null;
    /**
     * Kept between presses; whether it reports stopped decides if a press starts a write or stops
     * one.
     */
    private RKProtocol          m_proto         = null;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        this.rb = rb;

        station_id.setTextFormatter(new DmrIdTextFormatter());

        // Each edit stores the id. If the kill decoder is on and the kill password contains "*",
        // the decoder is also switched off.
        station_id.textProperty().addListener((observable, oldValue, newValue) ->
        {
            cs.setValue("station_id", newValue);

            String pwd = cs.getValue("radio_kill_pwd");

            if (1 == cs.getValueInt("radio_kill_decode", 0)
                    && pwd.contains("*"))
            {
                cs.setValue("radio_kill_decode", "0");
            }
        });

        // Item order fixes the indices used in onWritePressed: 0 overwrites, 1 increments, and 2
        // reads the id from the device before writing.
        ObservableList<String> d_list = FXCollections.observableArrayList();

        d_list.add(rb.getString("key.overwrite_id"));
        d_list.add(rb.getString("key.increment_id"));
        d_list.add(rb.getString("key.dont_change_id"));

        station_id_mode.setItems(d_list);
        station_id_mode.getSelectionModel().select(0);
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
        // With no digi_sets section, a new one is created and saved; otherwise the first section
        // in set iteration order is used.
        Set<ConfigurationSection> sections = configuration.getConfigurationSections("digi_sets");
        if (sections.isEmpty())
        {
            cs = ConfigurationUtils.newDigitalSettingsConfigurationSection(configuration);

            configuration.saveConfigurationSection(cs);
        } else
        {
            cs = (ConfigurationSection)sections.toArray()[0];
        }

        // Falls back to "000001"; the setText fires the listener, which writes the value back into
        // the section.
        station_id.setText(cs.getValueString("station_id", "000001"));

        String v = cs.getValue("station_id_increment");
        // Only the value "1" restores the increment choice; anything else selects overwrite, and
        // index 2 is never restored.
        if (v != null && v.equals("1"))
        {
            station_id_mode.getSelectionModel().select(1);
        } else
        {
            station_id_mode.getSelectionModel().select(0);
        }
    }

    private void killHashErrorAlert()
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(rb.getString("progress.error"));
        alert.setHeaderText(rb.getString("kill_hash.error_msg"));
        alert.setContentText(ERRORS.getMsg(alert_msg));
        alert.initStyle(StageStyle.DECORATED);

        if (styleSheets != null)
        {
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.getStylesheets().addAll(styleSheets);
        }

        alert.show();
    }

    @FXML
    public void onWritePressed(ActionEvent event)
    {
        if (null == configuration) return;

        // The body runs on the worker thread, so it changes UI controls only through
        // Platform.runLater.
        service.execute(() ->
        {
            PhyLinkProvider link    = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
            // A new protocol is requested only when none exists or the previous one has stopped,
            // so a press during a running write reaches the stop branch.
            if (null == m_proto || m_proto.isStopped())
                m_proto = (RKProtocol) ProtocolsFactory.getProtocol(Radio.getDescriptor());

            if (m_proto.isStopped())
            {
                Platform.runLater(() ->
                {
                    button.setText(rb.getString("stop"));
                    station_id.setDisable(true);
                    station_id_mode.setDisable(true);
                });

                // Read on the worker thread; 1 also triggers the kill hash check below.
                int station_id_policy = station_id_mode.getSelectionModel().getSelectedIndex();

                switch(station_id_mode.getSelectionModel().getSelectedIndex())
                {
                    /* increment */
                    case 1:
                        cs.setValue("station_id_increment", "1");
                    break;

                    /* read from device */
                    case 2:
                        // Reads the id over the link before writing. On success the id is stored
                        // and shown; on null the field keeps its value and increment is turned
                        // off.
                        String id = m_proto.read_station_id(link);
                        if (id != null)
                        {
                            Platform.runLater(()->station_id.setText(id));
                            cs.setValue("station_id", id);
                        } else
                        {
                            cs.setValue("station_id_increment", "0");
                        }
                    break;

                    /* overwrite */
                    default:
                        cs.setValue("station_id_increment", "0");
                }

                /* KILL HASH ERROR
                * The station ID is going to be incremented
                * and the kill hash was redacted */
                if (station_id_policy == 1)
                {
                    // Incrementing would change the station id, so a kill decoder whose password
                    // contains "*" is turned off and the user is shown why.
                    String pwd = cs.getValue("radio_kill_pwd");

                    /* turn off kill decoder */
                    if (1 == cs.getValueInt("radio_kill_decode", 0)
                            && pwd.contains("*"))
                    {
                        cs.setValue("radio_kill_decode", "0");
                        /* show error */
                        Platform.runLater(this::killHashErrorAlert);
                    }
                }

                // Passes this controller as the listener, so progress and messages arrive through
                // new_progress and set_msg.
                m_proto.start_write(link, configuration, this);
            } else
            {
                // Only the label is reset here; the station id controls are re-enabled in
                // new_progress when completion is reported.
                Platform.runLater(() -> button.setText(rb.getString("start")));
                m_proto.stop();
            }
        });
    }

    /**
     * Does nothing if no write was ever started.
     */
    public void stop()
    {
        if (null == m_proto) return;

        m_proto.stop();
    }

    /**
     * When non-null, these sheets are added to the dialog pane of every alert shown here.
     */
    public void setStyleSheets(ObservableList<String> styleSheets)
    {
        this.styleSheets = styleSheets;
    }

    /**
     * The content text is the last message from set_msg, looked up through ERRORS.
     */
    private void showErrorAlert()
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(rb.getString("progress.error"));
        alert.setHeaderText(rb.getString("progress.error_msg"));
        alert.setContentText(ERRORS.getMsg(alert_msg));
        alert.initStyle(StageStyle.DECORATED);

        if (styleSheets != null)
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

        if (styleSheets != null)
        {
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.getStylesheets().addAll(styleSheets);
        }

        alert.show();
    }

    /**
     * Every UI change is posted with Platform.runLater, so this callback can arrive on any thread.
     */
    @Override
    public void new_progress(double p)
    {
        Platform.runLater(() -> pBar.setProgress(p));
        // Exact comparison with COMPLETED; a last result of 0 is treated as success and any other
        // value as an error.
        if (p == COMPLETED)
        {
            Platform.runLater( ()->
            {
                if (m_proto.getLastResult() == 0)
                {
                    showSuccessAlert();
                } else
                {
                    showErrorAlert();
                }

                button.setText(rb.getString("start"));
                station_id.setDisable(false);
                station_id_mode.setDisable(false);
                // Reloads the field from the section, so a station id stored there during the
                // write is shown.
                station_id.setText(cs.getValueString("station_id", "000001"));
            });
        }
    }

    /**
     * Only records the message; it is shown later if an error alert is built.
     */
    @Override
    public void set_msg(String m)
    {
        alert_msg = m;
    }
}
