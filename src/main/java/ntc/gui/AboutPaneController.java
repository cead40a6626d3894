/*
 * Controller for a second about pane that stores the resource bundle and wires its hyperlink to
 * open a fixed address in the default browser via host services.
 */
package ntc.gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;

import ntc.Main;

public class AboutPaneController implements Initializable {
	
	 private ResourceBundle rb;

	  
     @FXML
    private Hyperlink hyperlink;


    public void initialize(URL url, ResourceBundle rb) {
        this.rb = rb;
        hyperlink.setOnAction(event -> Main.getApplication().getHostServices().showDocument("https://vendor.example") );
    }
}
