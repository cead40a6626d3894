/*
 * JavaFX controller for a firmware upload pane whose single button toggles between starting and
 * cancelling. Starting builds an FWLoader on the serial port named in preferences, with COM0 as
 * the default, and feeds its log and progress to the text area and progress bar through
 * Platform.runLater. Stopping, by the button or by a progress of 0 or 1 from the running loader,
 * calls setStopped, clears the loader and restores the label. Synchronizing on the controller
 * keeps the loader field consistent between the FX thread and the loader's thread.
 */
package ntc.radio.rk361.updater.gui;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;

import ntc.prefs.App;
import ntc.radio.rk361.updater.FWLoader;

public class UpdaterPaneController implements Initializable {

    @FXML
    private Button upload_btn;

    @FXML
    private TextArea log;

    @FXML
    private ProgressBar upload_progress;
    
    @FXML
    private Label version;
   
    private FWLoader loader = null;
    private ResourceBundle rb;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.rb = rb;
        version.setText("H0/0 S0.9.b610");
    }
    
    private void appendLog(String txt){
        Platform.runLater(() -> {        
            // Runs on the FX thread; each message rewrites the whole text as the old text plus the
            // new part.
            synchronized (log) {
                String t = log.getText();
                t+=txt;
                log.setText(t);
            }
        });
    }
    
    private synchronized void stopUploading() throws InterruptedException{
        if(loader != null){
            // setStopped reaches the old loader before the field is cleared. The label change is
            // posted because this method can run on the loader's thread.
            loader.setStopped();
            loader = null;
        }
        Platform.runLater(() -> {
            upload_btn.setText(rb.getString("key.update_btn"));
        });
    }
    
    private void startUploading() throws IOException{
        // Called only from onUploadBtnPressed on the FX thread while the controller lock is held,
        // so these controls can be changed directly.
        upload_btn.setText(rb.getString("key.cancel"));
        log.clear();
        loader = new FWLoader(
                    App.get("com_port_name","COM0"));
        loader.setLogger(s -> { appendLog(s); });
        loader.setProgressCallback( f -> {
            Platform.runLater(() ->{
                upload_progress.setProgress(f);
            });
            try {
                // A progress of 0 or 1 ends the upload and resets the loader and the button, just
                // as a manual cancel does. The callback runs on the loader's own thread, so a late
                // report from an upload already cancelled does not end the next one.
                synchronized (this) {
                    if((f == 0 || f ==1) && Thread.currentThread() == loader)
                    stopUploading();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        upload_progress.setProgress(0);
        loader.start();
    }
    
    @FXML
    public synchronized void onUploadBtnPressed(ActionEvent event) {
        try {
            if(loader!=null){
                stopUploading();
                return;
            }
            startUploading();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } catch (InterruptedException e) {                
            e.printStackTrace();
        }
    }
}
