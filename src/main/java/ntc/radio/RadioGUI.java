/*
 * Builds the settings GUI for a radio model: loadPanesManager picks the PanesManager subclass
 * matching the descriptor's class, constructs it with the shared settings tree, center panel and
 * resource bundle, calls load and returns it. The three setters must run before loadPanesManager,
 * because the fields are read only when a manager is built and stay null until set. Ten descriptor
 * classes map onto five manager classes.
 */
package ntc.radio;

import java.util.ResourceBundle;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeView;

import ntc.gui.PanesManager;
import ntc.radio.a73.A73UHFRadioDescriptor;
import ntc.radio.a73.A73VHFRadioDescriptor;
import ntc.radio.a73.gui.PanesManagerA73;
import ntc.radio.dr25.DR25P23RadioDescriptor;
import ntc.radio.dr25.DR25P45APCORadioDescriptor;
import ntc.radio.dr25.DR25P45RadioDescriptor;
import ntc.radio.dr25.DR50P23RadioDescriptor;
import ntc.radio.dr25.DR50P45RadioDescriptor;
import ntc.radio.dr25.gui.PanesManagerDR25;
import ntc.radio.dr25.gui.PanesManagerDR25APCO;
import ntc.radio.dvc.DVC60ServerDescriptor;
import ntc.radio.dvc.gui.PanesManagerDVC60;
import ntc.radio.rk361.RK361P23RadioDescriptor;
import ntc.radio.rk361.RK361P45RadioDescriptor;
import ntc.radio.rk361.gui.PanesManagerRK361;

public class RadioGUI {

    private static ResourceBundle rb;
    /**
     * Passed to each manager built afterwards; calling a setter again affects only managers built
     * after that call.
     */
    private static ScrollPane center_panel;
    private static TreeView<String> settings_tree;

    public static void setResourceBundle(ResourceBundle rb) {
        RadioGUI.rb = rb;
    }

    public static void setCenterPanel(ScrollPane cp) {
        RadioGUI.center_panel = cp;
    }

    public static void setSettingsTree(TreeView<String> st) {
        RadioGUI.settings_tree = st;
    }

    /**
     * Tests run top to bottom and instanceof also matches subclasses, so a descriptor extending a
     * class tested earlier takes that earlier branch. Both RK361 models share one manager, the
     * four DR25 and DR50 ones another, and the two A73 ones a third.
     */
    public static PanesManager loadPanesManager(RadioDescriptor d) {
        if (d instanceof RK361P45RadioDescriptor) {
            PanesManager m = new PanesManagerRK361(settings_tree, center_panel, rb);
            // load runs here, before the caller gets the manager.
            m.load();
            return m;
        } else if (d instanceof RK361P23RadioDescriptor) {
            PanesManager m = new PanesManagerRK361(settings_tree, center_panel, rb);
            m.load();
            return m;
        } else if (d instanceof DR25P45RadioDescriptor) {
            PanesManager m = new PanesManagerDR25(settings_tree, center_panel, rb);
            m.load();
            return m;
        } else if (d instanceof DR25P23RadioDescriptor) {
            PanesManager m = new PanesManagerDR25(settings_tree, center_panel, rb);
            m.load();
            return m;
        } else if (d instanceof DR50P45RadioDescriptor) {
            PanesManager m = new PanesManagerDR25(settings_tree, center_panel, rb);
            m.load();
            return m;
        } else if (d instanceof DR50P23RadioDescriptor) {
            PanesManager m = new PanesManagerDR25(settings_tree, center_panel, rb);
            m.load();
            return m;
        } else if (d instanceof DR25P45APCORadioDescriptor) {
            PanesManager m = new PanesManagerDR25APCO(settings_tree, center_panel, rb);
            m.load();
            return m;
        } else if (d instanceof DVC60ServerDescriptor) {
            PanesManager m = new PanesManagerDVC60(settings_tree, center_panel, rb);
            m.load();
            return m;
        } else if (d instanceof A73UHFRadioDescriptor) {
            PanesManager m = new PanesManagerA73(settings_tree, center_panel, rb);
            m.load();
            return m;
        } else if (d instanceof A73VHFRadioDescriptor) {
            PanesManager m = new PanesManagerA73(settings_tree, center_panel, rb);
            m.load();
            return m;
        }
        // Reached for any unlisted descriptor class and for null, since instanceof is false for
        // null.
        throw new IllegalStateException("NO GUI for selected radio model");
    }

}
