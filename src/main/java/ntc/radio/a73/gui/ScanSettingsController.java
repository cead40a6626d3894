/*
 * A JavaFX controller that is also Observable, but its initialize and setConfiguration hooks do
 * nothing and it never notifies observers.
 */
package ntc.radio.a73.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

import ntc.configurations.Configuration;

public class ScanSettingsController extends Observable implements Initializable {

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public void setConfiguration(Configuration c) {

    }

}
