package ntc.radio.rk361.gui;

/**
 * Controller of the roaming settings pane. The RK361 pane is the same as the A73 one.
 */
public class RoamingSettingsController extends ntc.radio.a73.gui.RoamingSettingsController {
}
