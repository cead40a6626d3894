package ntc.radio.dr25;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.DoubleProperty;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;
import ntc.FxTestSupport;
import ntc.Ui;
import ntc.gui.PanesManager;
import ntc.radio.Radio;
import ntc.radio.RadioGUI;
import ntc.radio.dr25.updater.HttpServer;
import ntc.radio.dr25.updater.UpdateHttpHandler;
import protocols.DRProtocol;
import protocols.Protocol;
import protocols.ProtocolsFactory;
import standin.DRRadio;

/**
 * Actions > Firmware update for a DR50: the menu opens the update window, and the update runs as
 * its Update button joins the pieces (DRProtocol.update, then the image server on port 8081)
 * until the radio holds the whole image. The Yes/No box before it is left out.
 */
public class DR25FirmwareUpdateTest {

    private DRRadio radio;
    private HttpServer server;

    @AfterEach
    void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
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
            Ui.menu(bar, rb.getString("key.menu_actions"), rb.getString("key.fw_update_title"));
        });
        Ui.waitFor("the firmware update window", 5000, () -> Ui.window("#jfx_upload_btn") != null);

        PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
        Protocol proto = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        assertTrue(((DRProtocol) proto).update(link));

        server = new HttpServer(8081);
        UpdateHttpHandler h = new UpdateHttpHandler();
        CompletableFuture<Void> end = new CompletableFuture<>();
        h.getProgressProperty().addListener((n) -> {
            if (((DoubleProperty) n).get() == 1.0) {
                server.stop();
                end.complete(null);
            }
        });
        server.createContext("/", h);
        server.start();
        end.get(60, TimeUnit.SECONDS);

        byte[] image;
        try (InputStream is = UpdateHttpHandler.class.getResourceAsStream("drc.roip")) {
            assertNotNull(is);
            image = is.readAllBytes();
        }
        assertTrue(image.length > 0);
        for (int i = 0; i < 100 && radio.getUpdateImage() == null && radio.getUpdateError() == null; i++) {
            Thread.sleep(50);
        }
        if (radio.getUpdateError() != null) {
            fail(radio.getUpdateError());
        }
        assertNotNull(radio.getUpdateImage(), "the radio received no image");
        assertEquals(image.length, radio.getUpdateImage().length);
        assertArrayEquals(image, radio.getUpdateImage());
    }
}
