package ntc;

import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import ntc.gui.utils.RadioGUIUtils;
import ntc.gui.utils.UTF8Control;

/**
 * Starts the JavaFX platform once for the tests and runs code on its thread. The bundle is
 * loaded the way Main.start loads it and handed to the same places. The platform needs a display:
 * run the tests under xvfb-run, as the README says.
 */
public final class FxTestSupport {

    private static boolean started = false;

    private FxTestSupport() {
    }

    public static synchronized ResourceBundle start() {
        if (!started) {
            Platform.setImplicitExit(false);
            Platform.startup(() -> { });
            started = true;
        }
        ResourceBundle rb = ResourceBundle.getBundle("bundles.lang_ru", new UTF8Control());
        Main.rb = rb;
        RadioGUIUtils.setResourceBundle(rb);
        return rb;
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(task.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public static void onFx(Runnable task) throws Exception {
        onFx(() -> {
            task.run();
            return null;
        });
    }
}
