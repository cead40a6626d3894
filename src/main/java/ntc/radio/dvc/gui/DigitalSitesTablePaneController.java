/*
 * Shows the configuration's digital_site_setts sections as table rows and lets the user add, edit
 * and remove them. setConfiguration loads one DigitalSite per section into the table's list. Each
 * DigitalSite holds the section's values in string properties that the columns display. Edits to
 * name, address, port and local port go through the DigitalSite setters, which update both the
 * property and the section, while the ID column is shown only. Removing a row through its context
 * menu takes the section out of the configuration and reports it to observers; additions and edits
 * are not reported.
 */
package ntc.radio.dvc.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;

import ntc.configurations.CS_DigitalSite;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.radio.HelpDisplay;

/**
 * Observable so a listener hears of removed sites, getting the removed section as the argument.
 */
public class DigitalSitesTablePaneController extends Observable implements Initializable {

    @FXML
    private TableView<DigitalSite> tblView;

    @FXML
    private TableColumn<DigitalSite, String> tbl_col_name;

    @FXML
    private TableColumn<DigitalSite, String> tbl_col_id;

    @FXML
    private TableColumn<DigitalSite, String> tbl_col_addr;

    @FXML
    private TableColumn<DigitalSite, String> tbl_col_port;

    @FXML
    private TableColumn<DigitalSite, String> tbl_col_local_port;

    /**
     * Set from the bundle given to initialize. Because the field is static, every instance shares
     * the bundle from the last initialize call.
     */
    private static ResourceBundle m_rb = null;

    /**
     * Backing list of the table, created in the constructor. setConfiguration replaces its
     * contents, and addSiteAction appends to it.
     */
    private final ObservableList<DigitalSite> data;
    /**
     * Configuration the rows come from. Additions and removals go to it, so it must be set before
     * either.
     */
    private Configuration configuration = null;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle rb) {
        m_rb = rb;

        HelpDisplay.addHelp(tblView, "help.digital_sites");

        tbl_col_name
                .setCellValueFactory((TableColumn.CellDataFeatures<DigitalSite, String> cellData)
                        -> cellData.getValue().getName());

        tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
        // Each commit writes the new name into the row's section at once. The address, port and
        // local port columns below work the same way.
        tbl_col_name.setOnEditCommit((TableColumn.CellEditEvent<DigitalSite, String> evt) -> {
            DigitalSite ch = evt.getTableView()
                    .getItems()
                    .get(evt.getTablePosition()
                            .getRow());
            ch.setName( evt.getNewValue());
        });

        // The ID column gets no editing cell factory, so site IDs are shown here but never edited.
        tbl_col_id
                .setCellValueFactory((TableColumn.CellDataFeatures<DigitalSite, String> cellData)
                        -> cellData.getValue().getID());

        
        tbl_col_addr
                .setCellValueFactory((TableColumn.CellDataFeatures<DigitalSite, String> cellData)
                        -> cellData.getValue().getAddr());
        tbl_col_addr.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_addr.setOnEditCommit((TableColumn.CellEditEvent<DigitalSite, String> evt) -> {
            DigitalSite ch = evt.getTableView()
                    .getItems()
                    .get(evt.getTablePosition()
                            .getRow());
            ch.setAddr(evt.getNewValue());
        });

        tbl_col_port
                .setCellValueFactory((TableColumn.CellDataFeatures<DigitalSite, String> cellData)
                        -> cellData.getValue().getPort());
        tbl_col_port.setCellFactory(TextFieldTableCell.forTableColumn());
        // Port text is passed on as typed, with no conversion to a number.
        tbl_col_port.setOnEditCommit((TableColumn.CellEditEvent<DigitalSite, String> evt) -> {
            DigitalSite ch = evt.getTableView()
                    .getItems()
                    .get(evt.getTablePosition()
                            .getRow());
            ch.setPort(evt.getNewValue());
        });

        tbl_col_local_port
                .setCellValueFactory((TableColumn.CellDataFeatures<DigitalSite, String> cellData)
                        -> cellData.getValue().getLocalPort());
        tbl_col_local_port.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_local_port.setOnEditCommit((TableColumn.CellEditEvent<DigitalSite, String> evt) -> {
            DigitalSite ch = evt.getTableView()
                    .getItems()
                    .get(evt.getTablePosition()
                            .getRow());
            ch.setLocalPort(evt.getNewValue());
        });

        tblView.setRowFactory(
                new Callback<TableView<DigitalSite>, TableRow<DigitalSite>>() {
            @Override
            public TableRow<DigitalSite> call(TableView<DigitalSite> tableView) {

                final TableRow<DigitalSite> row = new TableRow<>();
                final ContextMenu contextMenu = new ContextMenu();
                final MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_site"));
                removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // The section leaves the configuration before the row leaves the table.
                        // Observers then get that section.
                        DigitalSite ch = row.getItem();
                        configuration.removeConfigurationSection(ch.getConfigurationSection());
                        tblView.getItems().remove(ch);
                        setChanged();
                        notifyObservers(ch.getConfigurationSection());
                    }
                });
                contextMenu.getItems().add(removeMenuItem);

                // The context menu is only shown on non-empty rows.
                row.contextMenuProperty().bind(
                        Bindings.when(row.emptyProperty())
                                .then((ContextMenu) null)
                                .otherwise(contextMenu));

                return row;
            }
        });

        tblView.setItems(data);
    }

    public DigitalSitesTablePaneController() {
        data = FXCollections.observableArrayList();
    }

    /**
     * The configuration is kept even when null; a null one leaves the table's rows as they were.
     */
    public void setConfiguration(Configuration c) {
        configuration = c;
        if (null == c) {
            return;
        }
        
        // Rows are rebuilt from scratch, one per section, in the order the set yields them.
        Set<ConfigurationSection> channs = configuration.getConfigurationSections("digital_site_setts");
        data.clear();
        for (ConfigurationSection cs : channs) {
            data.add(new DigitalSite(cs));
        }

    }

    @FXML
    private void addSiteAction(ActionEvent event) {
        CS_DigitalSite cs = CS_DigitalSite.newConfigurationSection(configuration);
        // With every site id taken there is no new site, and nothing is added.
        if (null == cs) return;
        configuration.saveConfigurationSection(cs);
        data.add(new DigitalSite(cs));
    }
    
    
    /**
     * Row model mirroring one site section. Each property starts from the section's value, and
     * each setter writes the property and the section together, so a table edit reaches the
     * configuration at once.
     */
    public static class DigitalSite {

        private final StringProperty id;
        private final StringProperty name;
        private final StringProperty addr;
        private final StringProperty port;
        private final StringProperty lport;
        private final ConfigurationSection sec;

        public DigitalSite(ConfigurationSection sec) {
            this.sec = sec;
            this.id = new SimpleStringProperty(sec.getValue("site_id") );
            this.name = new SimpleStringProperty(sec.getValue("site_name") );
            this.addr = new SimpleStringProperty(sec.getValue("site_addr") );
            this.port = new SimpleStringProperty(sec.getValue("site_port") );
            this.lport = new SimpleStringProperty(sec.getValue("local_port")  );
        }

        /**
         * Getters return the live properties that the cell value factories show. Setting one of
         * these directly would change the table but not the section; only the setters below write
         * both.
         */
        public StringProperty getName() {
            return name;
        }
        
        public StringProperty getID() {
            return id;
        }
        
        public ConfigurationSection getConfigurationSection() {
            return sec;
        }

        public void setName(String n) {
            name.setValue(n);
            sec.setValue("site_name", n);
        }
        
        public void setAddr(String f) {
            addr.setValue(f);
            sec.setValue("site_addr", f);
        }

        public void setPort(String f) {
            port.setValue(f);
            sec.setValue("site_port", f);
        }

        public void setLocalPort(String f) {
            lport.setValue(f);
            sec.setValue("local_port", f);
        }
        
        public StringProperty getAddr() {
            return addr;
        }

        public StringProperty getPort() {
            return port;
        }

        public StringProperty getLocalPort() {
            return lport;
        }
    }
    
}
