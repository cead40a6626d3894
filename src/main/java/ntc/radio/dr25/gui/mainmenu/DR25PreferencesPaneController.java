/*
 * Binds the preferences form to stored settings. At initialization each field and selector is
 * filled from App with a default, and edits are written back under the same keys. Text fields are
 * saved from their action handlers and when they lose focus; on focus loss the IP address must
 * match the dotted-quad pattern, and login and password must fit the length limit. Theme and
 * language are stored as the selected index in string form and read back as integers, so the order
 * of the selector items gives each stored number its meaning.
 */
package ntc.radio.dr25.gui.mainmenu;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import ntc.gui.utils.IPAddressTextFormatter;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.prefs.App;

public class DR25PreferencesPaneController implements Initializable
{
    /**
     * Shared by the input formatters and the focus-loss checks so that both enforce the same
     * limit.
     */
    public  static final int USER_NAME_PWD_MAX_LENGTH = 32;
    @FXML
    private TextField ip_address;
    @FXML
    private TextField user_name;
    @FXML
    private TextField user_pwd;
    @FXML
    private ComboBox<String> themeSelector;
    @FXML
    private ComboBox<String> langSelector;
     
    @FXML
    private void onIpChanged(ActionEvent e)
    {
        App.put("con_address", ip_address.getText());
    }
    @FXML
    private void onLoginChanged(ActionEvent e)
    {
        App.put("con_login", user_name.getText());
    }

    @FXML
    private void onpasswordChanged(ActionEvent e)
    {
        App.put("con_password", user_pwd.getText());
    }
    
    @FXML
    private void onThemeSelected(ActionEvent e)
    {
        // Stores the index, so 0 means the white theme and 1 the dark one; the update window's
        // theme check compares against "1".
        App.put("theme", Integer.toString(themeSelector.getSelectionModel().getSelectedIndex()));
    }
    @FXML
    private void onLangSelected(ActionEvent e)
    {
        App.put("lang", Integer.toString(langSelector.getSelectionModel().getSelectedIndex()));
    }
    
    final private static String regex =
                    "\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b";
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        ip_address.setText(App.get("con_address", "10.100.100.100"));
        ip_address.setTextFormatter(new IPAddressTextFormatter());
        ip_address.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
                    Boolean newPropertyValue)
            {
                String str = ip_address.getText();
                // The listener fires on both focus gain and focus loss. Only a loss with a
                // well-formed address stores the text.
                if (!newPropertyValue && 
                        str.matches(regex))
                    App.put("con_address", str);
            }
        });
        user_name.setText(App.get("con_login", "admin"));
        user_name.setTextFormatter(new LengthLimitTextFormatter(USER_NAME_PWD_MAX_LENGTH));
        user_name.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
                    Boolean newPropertyValue)
            {
                String str = user_name.getText();
                // Saved on focus loss when at most 32 characters long.
                if (!newPropertyValue && 
                        str.length() <= USER_NAME_PWD_MAX_LENGTH)
                    App.put("con_login", str);
            }
        });
        user_pwd.setText(App.get("con_password", "admin"));
        user_pwd.setTextFormatter(new LengthLimitTextFormatter(USER_NAME_PWD_MAX_LENGTH));
        user_pwd.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
                    Boolean newPropertyValue)
            {
                String str = user_pwd.getText();
                if (!newPropertyValue && 
                        str.length() <= USER_NAME_PWD_MAX_LENGTH)
                    App.put("con_password", str);
            }
        });
        ObservableList<String> d_list = FXCollections.observableArrayList();      
        d_list.add(rb.getString("key.theme_white"));
        d_list.add(rb.getString("key.theme_dark"));
        
        themeSelector.setItems(d_list);
        // The items are set first so that the stored index refers to an entry; the default 0 picks
        // the white theme.
        themeSelector.getSelectionModel().select(App.getInt("theme", 0));

        // Builds a new list instead of clearing the old one, because the theme selector still
        // holds the old list as its items.
        d_list = FXCollections.observableArrayList();      
        d_list.add(rb.getString("key.lang_ru"));
        d_list.add(rb.getString("key.lang_eng"));

        langSelector.setItems(d_list);
        langSelector.getSelectionModel().select(App.getInt("lang", 0));
    }
}
