/*
 * Both the initialization hook and the configuration hook have empty bodies, so this pane neither
 * reads nor changes the configuration and never notifies observers.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

import ntc.configurations.Configuration;

public class ScanSettingsController extends Observable implements Initializable
{
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {

    }

    public void setConfiguration(Configuration c)
    {

    }
}
