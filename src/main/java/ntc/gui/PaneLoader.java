/*
 * Loads an FXML view and its controller lazily, once, on the first call to getView or
 * getController, using the given resource bundle. If an observer is supplied and the controller is
 * an Observable, the observer is registered with it.
 */
package ntc.gui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

public class PaneLoader<T>
{
    private final String path;

    private final ResourceBundle rb;

    private final Observer observer;

    private T ctrl = null;

    private Node pane = null;

    public PaneLoader(String path, ResourceBundle rb)
    {
        this(path, rb, null);
    }

    public PaneLoader(String path,
                      ResourceBundle rb,
                      Observer observer)
    {
        this.path = path;
        this.rb = rb;
        this.observer = observer;
    }

    private void load()
    {
        try{
            FXMLLoader loader = new FXMLLoader();

            loader.setResources(rb);
            // The path is resolved as a classpath resource relative to this class, so a leading
            // slash, as in "/ntc/gui/ReadPane.fxml", makes it absolute.
            URL url = getClass().getResource(path);
            try (InputStream in = url.openStream()) {
                pane = loader.load(in);
            }
            ctrl = loader.getController();
            if(null != observer && null != ctrl
               && ctrl instanceof Observable) {
                Observable o = (Observable) ctrl;
                o.addObserver(observer);
            }
        } catch (IOException e) {
            // On an IO failure both fields are reset, so isLoaded stays false and the next getter
            // call tries again.
            e.printStackTrace();
            pane = null;
            ctrl = null;
        }
    }

    public Node getView()
    {
        if (!isLoaded()) load();

        return pane;
    }

    public T getController()
    {
        if (!isLoaded()) load();

        return ctrl;
    }

    public boolean isLoaded()
    {
        return (null != pane);
    }
}
