package ntc.radio.dr25.updater;

import javafx.application.Platform;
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

        pb = new ProgressBar(0.0);
        pb.setMinWidth(330);
        GridPane.setColumnSpan(pb, 2);
        GridPane.setConstraints(pb, 1, 1);
        grid.getChildren().add(pb);

        Scene scene = new Scene(grid, 360, 50);
        setResizable(false);
        setTitle(Main.rb.getString("key.update_in_progress"));
        setScene(scene);
        // Once bound, the bar follows the property and cannot be set directly.
        pb.progressProperty().bind(progress);
        // The listener runs on whichever thread sets the property, which is the HTTP worker during
        // a transfer.
        progress.addListener((observable)
                ->
        {
            // Exact comparison. The handler sets 1.0 in a finally block, so the window also closes
            // after a failed transfer.
            if (((DoubleProperty) observable).get() == 1.0)
            {
                doClose();
            }
        });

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
