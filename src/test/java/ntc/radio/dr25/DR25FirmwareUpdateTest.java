/*
 * Opens the firmware update window from the Actions menu of a JavaFX window built around a
 * PanesManager, fires Update and then the first button of the confirmation box, and checks that
 * the DRRadio received bytes equal to the drc.roip resource. The order of setup matters: the
 * descriptor is set before RadioGUI.loadPanesManager reads it back, and the centre, bundle and
 * tree are handed to RadioGUI before that call. tearDown closes the radio and all windows and puts
 * back the preferences that usePrefs changed.
 */
package ntc.radio.dr25;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ntc.FxTestSupport;
import ntc.Ui;
import ntc.gui.PanesManager;
import ntc.radio.Radio;
import ntc.radio.RadioGUI;
import ntc.radio.dr25.updater.UpdateHttpHandler;
import standin.DRRadio;

/**
 * Actions > Firmware update for a DR50: the menu opens the update window, its Update button (after
 * Yes in the box that asks) has the radio fetch the image from the program's port 8081, and the
 * radio then holds the whole image.
 */
public class DR25FirmwareUpdateTest {

    /**
     * Kept as a field so tearDown can close the radio even when the test fails midway.
     */
    private DRRadio radio;

    @AfterEach
    void tearDown() throws Exception {
        // Null when the test failed before the radio was built.
        if (radio != null) {
            radio.close();
        }
        FxTestSupport.onFx(() -> Ui.requestCloseAll());
        DRTestSupport.restorePrefs();
    }

    @Test
    void firmwareUpdateReachesTheEndWithTheWholeImage() throws Exception {
        ResourceBundle rb = FxTestSupport.start();
        DRTestSupport.usePrefs();
        // Must come before loadPanesManager, which is passed Radio.getDescriptor().
        Radio.setDescriptor(new DR50P45RadioDescriptor());
        radio = new DRRadio(DRTestSupport.ADDRESS, "DMR");
        radio.start();

        FxTestSupport.onFx(() -> {
            TreeView<String> tree = new TreeView<>();
            ScrollPane center = new ScrollPane();
            RadioGUI.setCenterPanel(center);
            RadioGUI.setResourceBundle(rb);
            RadioGUI.setSettingsTree(tree);
            PanesManager pm = RadioGUI.loadPanesManager(Radio.getDescriptor());
            MenuBar bar = new MenuBar(new Menu(rb.getString("key.menu_actions")));
            pm.setMenuBar(bar);
            Stage stage = new Stage();
            stage.setScene(new Scene(new HBox(bar, tree, center), 800, 600));
            stage.show();
            pm.setStage(stage);
            // Ui.menu finds the Actions menu by the same bundle text it was created with, then the
            // item titled by key.fw_update_title.
            Ui.menu(bar, rb.getString("key.menu_actions"), rb.getString("key.fw_update_title"));
        });
        // The update window is recognised by its upload button id, polled for up to 5 seconds.
        Ui.waitFor("the firmware update window", 5000, () -> Ui.window("#jfx_upload_btn") != null);

        // Update, then Yes in the box that asks first (it waits in a nested event loop)
        Platform.runLater(() -> ((Button) Ui.window("#jfx_upload_btn").lookup("#jfx_upload_btn")).fire());
        // The Yes/No box counts as the first entry in Ui.alerts().
        Ui.waitFor("the Yes/No box", 5000, () -> !Ui.alerts().isEmpty());
        FxTestSupport.onFx(() -> {
            DialogPane box = Ui.alerts().get(0);
            ((Button) box.lookupButton(box.getButtonTypes().get(0))).fire();
        });
        // Up to 60 seconds for the result box; closeAlerts must return exactly the success message
        // and nothing else.
        Ui.waitFor("end of update", 60000, () -> !Ui.alerts().isEmpty());
        assertEquals(List.of(rb.getString("progress.succ_msg")), Ui.closeAlerts());

        byte[] image;
        // The expected image is the drc.roip resource looked up relative to UpdateHttpHandler's
        // package.
        try (InputStream is = UpdateHttpHandler.class.getResourceAsStream("drc.roip")) {
            assertNotNull(is);
            image = is.readAllBytes();
        }
        assertTrue(image.length > 0);
        // Polls up to 100 times 50 ms, about 5 seconds, stopping as soon as the radio records
        // either an image or an error.
        for (int i = 0; i < 100 && radio.getUpdateImage() == null && radio.getUpdateError() == null; i++) {
            Thread.sleep(50);
        }
        if (radio.getUpdateError() != null) {
            fail(radio.getUpdateError());
        }
        assertNotNull(radio.getUpdateImage(), "the radio received no image");
        // The lengths are compared first, so a short transfer reports both sizes before the
        // byte-by-byte comparison.
        assertEquals(image.length, radio.getUpdateImage().length);
        assertArrayEquals(image, radio.getUpdateImage());
    }
}
