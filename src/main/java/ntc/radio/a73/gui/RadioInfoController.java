package ntc.radio.a73.gui;

import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;

/**
 * Read-only view of the first "radio_info" section.
 */
public class RadioInfoController {

    @FXML
    private TextField model_name;

    @FXML
    private TextField uhwid;

    @FXML
    private TextField fw_version;

    @FXML
    private TextField hardware_id;

    @FXML
    private TextField last_write_time;

    private ConfigurationSection cs;

    public void setConfiguration(Configuration c) {
        // With null, the fields and cs keep their previous values.
        if (null == c) {
            return;
        }

        Set<ConfigurationSection> sections = c.getConfigurationSections("radio_info");
        // cs and the fields are cleared, so nothing of an earlier configuration is shown.
        if (sections.isEmpty()) {
            cs = null;
            model_name.clear();
            uhwid.clear();
            fw_version.clear();
            hardware_id.clear();
            last_write_time.clear();
            return;
        }

        // We can have many cs in one types, but use only first(main) for edit
        cs = (ConfigurationSection)sections.toArray()[0];

        model_name.setText(cs.getValue("model_id"));
        uhwid.setText(cs.getValue("uhwid"));
        fw_version.setText(cs.getValue("fw_ver"));
        hardware_id.setText(cs.getValue("hardware_id"));
        last_write_time.setText(cs.getValue("last_wr_time"));
    }
}
