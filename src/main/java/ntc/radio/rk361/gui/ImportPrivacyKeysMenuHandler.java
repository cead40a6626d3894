/*
 * Menu action that asks for a *.keys file, reads it into a fresh configuration and then replaces
 * the current configuration's "enc_key" sections with the sections it read. Every section from the
 * file is saved, whatever its type. It returns true after a successful import, and false when
 * there is no configuration, the dialog is cancelled or an IOException or IllegalArgumentException
 * is caught; in that last case the remembered open folder is cleared.
 */
package ntc.radio.rk361.gui;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.mainmenu.MainMenuHandler;
import ntc.prefs.App;

public class ImportPrivacyKeysMenuHandler implements MainMenuHandler{

    private final Configuration configuration;
    private final ResourceBundle rb;
    
    public ImportPrivacyKeysMenuHandler(Configuration configuration, ResourceBundle rb) {
        this.configuration = configuration;
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event,Stage stage) {
        if(null == configuration) return false;
        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(rb.getString("key.open_file"));
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(rb.getString("key.config_file_descr"), "*.keys"));
            
            // Uses "last_open_path", which is kept apart from the export's "last_save_path", and
            // falls back to the home directory when the path is unset or no longer exists.
            String last_path = App.get("last_open_path", "");
            if(! last_path.isEmpty()){
                File lp = new File(last_path);
                if (lp.exists()) {
                    fileChooser.setInitialDirectory(lp);
                } else {
                    fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + File.separator));
                }
            } else {
                fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + File.separator));
            }
            
            File file = fileChooser.showOpenDialog(stage);
            if(file == null) return false;

            // The file is read first, so one that cannot be read leaves the keys in place
            Configuration imported = new ConfigurationLinkedHashSet();
            ConfigurationUtils.readFromDisk(imported, file.getAbsolutePath());

            // Delete all encryption keys before import
            Set<ConfigurationSection> keys_cs = configuration.getConfigurationSections("enc_key");
            for(ConfigurationSection cs : keys_cs){
                configuration.removeConfigurationSection(cs);
            }

            // Sections are added in the order the imported configuration returns them.
            for(ConfigurationSection cs : imported.getConfigurationSections()){
                configuration.saveConfigurationSection(cs);
            }

            // Only a successful import updates the remembered folder.
            App.put("last_open_path", file.getParentFile().getAbsolutePath());

            return true;
        }catch (IOException | java.lang.IllegalArgumentException e){
            App.put("last_open_path", "");
            e.printStackTrace();
        }
        return false;
    }
}
