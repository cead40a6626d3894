/*
 * Shows the configuration's analog site sections in an editable JavaFX table. Each row is an
 * AnalogSite that wraps one ConfigurationSection, and every committed cell edit is written both to
 * the row's property and to that section. FXMLLoader calls initialize, which binds the columns and
 * then attaches the shared data list to the table. setConfiguration must be called after that and
 * before any add or remove, because both dereference the configuration field. Only a row removal
 * notifies observers, and the argument passed is the removed section.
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

import ntc.configurations.CS_AnalogSite;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.radio.HelpDisplay;

public class AnalogSitesTablePaneController extends Observable implements Initializable {

    @FXML
    private TableView<AnalogSite> tblView; // Value injected by FXMLLoader
    @FXML
    private TableColumn<AnalogSite, String> tbl_col_name,
            tbl_col_id, tbl_col_addr, tbl_col_port, tbl_col_local_port,
            tbl_col_src_id, tbl_col_dst_id;

    /**
     * Static, so every controller instance shares it, and each call to initialize overwrites it.
     */
    private static ResourceBundle m_rb = null;

    /**
     * Created in the constructor, so it exists before FXML injection; because the table is bound
     * to this same list, later clear and add calls show up in the table directly.
     */
    private final ObservableList<AnalogSite> data;

    /**
     * Stays null until setConfiguration runs; the add action and the remove menu item both call
     * methods on it without a null check.
     */
    private Configuration configuration = null;

    @Override
    public void initialize(URL location, ResourceBundle rb) {
        m_rb = rb;

        HelpDisplay.addHelp(tblView, "help.analog_sites");

        // The value factory returns the row's own property rather than a copy, so the cell tracks
        // it live; the commit handler finds the row by its index and calls the setter, which
        // updates both the property and the section.
        tbl_col_name.setCellValueFactory((cellData) -> cellData.getValue().getName());
        tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_name.setOnEditCommit((evt) -> {
            AnalogSite ch = evt.getTableView().getItems().
                    get(evt.getTablePosition().getRow());
            ch.setName(evt.getNewValue());
        }
        );

        // This column has no text-field cell factory and no commit handler, so nothing here writes
        // back to the site_id key.
        tbl_col_id.setCellValueFactory((cellData) -> cellData.getValue().getID());

        tbl_col_addr.setCellValueFactory((cellData) -> cellData.getValue().getAddr());
        tbl_col_addr.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_addr.setOnEditCommit((evt) -> {
            AnalogSite ch = evt.getTableView().getItems().
                    get(evt.getTablePosition().getRow());
            ch.setAddr(evt.getNewValue());
        }
        );

        tbl_col_port.setCellValueFactory((cellData) -> cellData.getValue().getPort());
        tbl_col_port.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_port.setOnEditCommit((evt) -> {
            AnalogSite ch = evt.getTableView().getItems().
                    get(evt.getTablePosition().getRow());
            ch.setPort(evt.getNewValue());
        }
        );

        tbl_col_local_port.setCellValueFactory((cellData) -> cellData.getValue().getLocalPort());
        tbl_col_local_port.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_local_port.setOnEditCommit((evt) -> {
            AnalogSite ch = evt.getTableView().getItems().
                    get(evt.getTablePosition().getRow());
            ch.setLocalPort(evt.getNewValue());
        }
        );

        tbl_col_src_id.setCellValueFactory((cellData) -> cellData.getValue().getSrcID());
        tbl_col_src_id.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_src_id.setOnEditCommit((evt) -> {
            AnalogSite ch = evt.getTableView().getItems().
                    get(evt.getTablePosition().getRow());
            ch.setSrcID(evt.getNewValue());
        }
        );

        tbl_col_dst_id.setCellValueFactory((cellData) -> cellData.getValue().getDstID());
        tbl_col_dst_id.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_dst_id.setOnEditCommit((evt) -> {
            AnalogSite ch = evt.getTableView().getItems().
                    get(evt.getTablePosition().getRow());
            ch.setDstID(evt.getNewValue());
        }
        );

        // Each row gets its own context menu; the handler calls row.getItem() at click time, so it
        // acts on whatever site the reused row is showing at that moment.
        tblView.setRowFactory(new Callback<TableView<AnalogSite>, TableRow<AnalogSite>>() {
            @Override
            public TableRow<AnalogSite> call(TableView<AnalogSite> tableView) {
                final TableRow<AnalogSite> row = new TableRow<>();
                final ContextMenu contextMenu = new ContextMenu();
                final MenuItem removeMenuItem
                        = new MenuItem(rb.getString("key.remove_site"));
                removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        AnalogSite ch = row.getItem();
                        // The section is removed from the configuration before the row is dropped.
                        // setChanged must come before notifyObservers, because Observable skips
                        // notification while the changed flag is clear.
                        configuration.removeConfigurationSection(ch.getConfigurationSection());
                        tblView.getItems().remove(ch);
                        AnalogSitesTablePaneController.this.setChanged();
                        AnalogSitesTablePaneController.this.notifyObservers(ch.getConfigurationSection());
                    }
                });
                contextMenu.getItems().add(removeMenuItem);
                // Set context menu on row, but use a binding to make it only show for non-empty rows:
                row.contextMenuProperty().bind(
                        Bindings.when(row.emptyProperty())
                                .then((ContextMenu) null)
                                .otherwise(contextMenu));
                return row;
            }
        });

        // Attached last, after every column and the row factory are set up.
        tblView.setItems(data);
    }

    public AnalogSitesTablePaneController() {
        data = FXCollections.observableArrayList();
    }

    /**
     * With null, the field is cleared but the current rows stay in the table. Otherwise the rows
     * are rebuilt from the analog_site_setts sections, one row per section, in the set's iteration
     * order.
     */
    public void setConfiguration(Configuration c) {
        configuration = c;
        if (null == c) {
            return;
        }
        Set<ConfigurationSection> channs = configuration.getConfigurationSections("analog_site_setts");
        data.clear();
        for (ConfigurationSection cs : channs) {
            data.add(new AnalogSite(cs));
        }
    }

    @FXML
    private void addSiteAction(ActionEvent event) {
        CS_AnalogSite cs = CS_AnalogSite.newConfigurationSection(configuration);
        // With every site id taken there is no new site, and nothing is added.
        if (null == cs) return;
        // The section is saved to the configuration before its row is added. Unlike a removal, an
        // add does not notify observers.
        configuration.saveConfigurationSection(cs);
        data.add(new AnalogSite(cs));
    }

    /**
     * Row model for the table. Values are read from the section once, in the constructor, and each
     * setter then keeps its property and its section key in step; the id has no setter.
     */
    public static class AnalogSite {

        private final StringProperty id;
        private final StringProperty name;
        private final StringProperty addr;
        private final StringProperty port;
        private final StringProperty lport;
        private final StringProperty src_id;
        private final StringProperty dst_id;

        private final ConfigurationSection sec;

        /**
         * Reads seven keys into separate properties; the table does not see later changes made to
         * the section by other code.
         */
        public AnalogSite(ConfigurationSection sec) {
            this.sec = sec;
            this.id = new SimpleStringProperty(sec.getValue("site_id"));
            this.name = new SimpleStringProperty(sec.getValue("site_name"));
            this.addr = new SimpleStringProperty(sec.getValue("site_addr"));
            this.port = new SimpleStringProperty(sec.getValue("site_port"));
            this.lport = new SimpleStringProperty(sec.getValue("local_port"));
            this.src_id = new SimpleStringProperty(sec.getValue("src_id"));
            this.dst_id = new SimpleStringProperty(sec.getValue("dst_id"));
        }

        public ConfigurationSection getConfigurationSection() {
            return sec;
        }

        /**
         * If an edit commits "North", the property changes first, refreshing the cell, and then
         * site_name in the section becomes "North".
         */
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

        public void setSrcID(String f) {
            src_id.setValue(f);
            sec.setValue("src_id", f);
        }

        public void setDstID(String f) {
            dst_id.setValue(f);
            sec.setValue("dst_id", f);
        }

        /**
         * Returning the property itself instead of its String is what lets the cell value
         * factories hand it straight to the column as an observable value.
         */
        public StringProperty getName() {
            return name;
        }

        public StringProperty getID() {
            return id;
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

        public StringProperty getSrcID() {
            return src_id;
        }

        public StringProperty getDstID() {
            return dst_id;
        }

    }
}
