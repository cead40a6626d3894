package ntc.radio.dr25.updater;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import ntc.Main;

/**
 * Shows upload progress for one host and closes itself when the progress reaches exactly 1.0.
 */
public class ProgressWindow extends Stage
{

    private final ProgressBar pb;

    public ProgressWindow(String host, DoubleProperty progress)
    {
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(5);
        grid.setHgap(5);

        Label hostLabel = new Label(host);
        GridPane.setConstraints(hostLabel, 1, 0);
        GridPane.setColumnSpan(hostLabel, 2);
        grid.getChildren().add(hostLabel);

        pb = new ProgressBar(progress.get());
        pb.setMinWidth(330);
        GridPane.setColumnSpan(pb, 2);
        GridPane.setConstraints(pb, 1, 1);
        grid.getChildren().add(pb);

        Scene scene = new Scene(grid, 360, 50);
        setResizable(false);
        setTitle(Main.rb.getString("key.update_in_progress"));
        setScene(scene);
        // The listener runs on whichever thread sets the property, which is the HTTP worker during
        // a transfer, so the bar is set on the JavaFX thread.
        InvalidationListener listener = new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                double value = ((DoubleProperty) observable).get();
                Platform.runLater(() -> pb.setProgress(value));
                // Exact comparison. The handler sets 1.0 in a finally block, so the window also
                // closes after a failed transfer. The listener goes with the window.
                if (value == 1.0)
                {
                    observable.removeListener(this);
                    doClose();
                }
            }
        };
        progress.addListener(listener);
        // A small transfer can end before this window is built.
        if (progress.get() == 1.0)
        {
            progress.removeListener(listener);
            doClose();
        }
    }

    private void doClose()
    {
        // Stage.close() must run on the JavaFX application thread.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                close();
            }
        });
    }
}
