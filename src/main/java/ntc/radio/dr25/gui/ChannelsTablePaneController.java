/*
 * Shows the radio's channel list in an editable JavaFX table and keeps every edit in step with the
 * backing Configuration. setConfiguration builds one Channel row per "chan_setts" section and
 * loads the squelch level and current channel from the "main_sets" section. initialize binds each
 * column to a Channel property getter and each edit commit to a Channel setter, which writes both
 * the property and the section; the handler then sets LAST_ACTION_CHAN_UPDATED and passes the
 * edited section to Observers. The mode and repeater conversions read lists built from the bundle
 * stored by initialize, so they give real strings only after initialize has run.
 */
package ntc.radio.dr25.gui;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.gui.utils.FrequencyParser;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.HelpDisplay;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;

public class ChannelsTablePaneController
    extends Observable
    implements Initializable
{
  /**
   * Values returned by getLastAction; edit handlers set last_action to LAST_ACTION_CHAN_UPDATED
   * before notifying observers, so an observer can read it during notification.
   */
  public static final int LAST_ACTION_NO_ACTION     = 0;
  public static final int LAST_ACTION_CHAN_UPDATED  = 1;
  public static final int LAST_ACTION_CHAN_DELETED  = 2;
  // ------------------------------------------------------------------------------
  @FXML
  private TableView<Channel> tblView;
  @FXML
  private TableColumn<Channel, String> tbl_col_name;
  @FXML
  private TableColumn<Channel, String> tbl_col_frx;
  @FXML
  private TableColumn<Channel, String> tbl_col_ftx;
  @FXML
  private TableColumn<Channel, String> tbl_col_pl_rx;
  @FXML
  private TableColumn<Channel, String> tbl_col_pl_tx;
  @FXML
  private TableColumn<Channel, String> tbl_col_pow;
  @FXML
  private TableColumn<Channel, String> tbl_col_mode;
  @FXML
  private TableColumn<Channel, String> tbl_col_band;
  @FXML
  private TableColumn<Channel, String> tbl_col_rx_cc;
  @FXML
  private TableColumn<Channel, String> tbl_col_tx_cc;
  @FXML
  private TableColumn<Channel, String> tbl_col_rptr;
  @FXML
  private TableColumn<Channel, String> tbl_col_on;
  /**
   * Squelch level selector; its items "0" to "9" are set in initialize, and onChangeAction stores
   * the selected index.
   */
  @FXML
  public ComboBox<String> sql_level;
  /**
   * Current channel selector showing "1" to "8"; the section keeps the zero-based index, so stored
   * "0" selects "1".
   */
  @FXML
  public ComboBox<String> c_channel;
  // ------------------------------------------------------------------------------
  private static ResourceBundle rb = null;
  /**
   * One Channel per "chan_setts" section, created in the constructor and refilled by
   * setConfiguration; the same list instance is given to tblView in initialize.
   */
  private final ObservableList<Channel> data;
  // ------------------------------------------------------------------------------
  private Configuration configuration = null;
  // ------------------------------------------------------------------------------
  private int last_action = LAST_ACTION_NO_ACTION;
  /**
   * Lazily built caches shared by all instances and by Channel's conversions; see getModeList and
   * getRptrList.
   */
  private static ObservableList<String> mode_list = null;
  private static ObservableList<String> rptr_list = null;
  // ------------------------------------------------------------------------------
  private static String subTonesValue2Idx(String value)
  {
    return Integer.toString( RadioGUIUtils.getSubTonesListDR25().indexOf(value) );
  }
  private static String subTonesIdx2Value(String idx)
  {
    return RadioGUIUtils.idx2Value(RadioGUIUtils.getSubTonesListDR25(), idx);
  }
  // ------------------------------------------------------------------------------
  public int getLastAction()
  {
    return last_action;
  }
  // ------------------------------------------------------------------------------
  public static ObservableList<String> getModeList()
  {
    if (null != mode_list)
      return mode_list;

    if (null == rb)
    {
      mode_list = FXCollections.observableArrayList();
      return mode_list;
    }
    mode_list = FXCollections.observableArrayList(
      rb.getString("key.ch_mixed"),
      rb.getString("key.ch_analog"),
      rb.getString("key.ch_digital") );
    return mode_list;
  }
  // ------------------------------------------------------------------------------
  public static ObservableList<String> getRptrList()
  {
    if (null != rptr_list)
      return rptr_list;

    if (null == rb)
    {
      rptr_list = FXCollections.observableArrayList();
      return rptr_list;
    }
    rptr_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"), rb.getString("auto"));
    return rptr_list;
  }
  // ------------------------------------------------------------------------------
  @Override
  public void initialize(URL location, ResourceBundle rb)
  {
    // Stored in the static field so that getModeList and getRptrList can read labels later.
    ChannelsTablePaneController.rb = rb;

    RadioDescriptor desc = Radio.getDescriptor();
    final int f_min = desc.getFreqLow();
    final int f_max = desc.getFreqHigh();
    // Used by both frequency columns to accept an entry only within the radio's low and high
    // limits.
    final RadioDescriptor.FrequencyChecker f_checker = desc.getFrequencyChecker();

    // Column "Channel name"
    tbl_col_name.setCellValueFactory(cellData -> cellData.getValue().getName());
    tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
    tbl_col_name.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        // The row index of the edit position selects the Channel in the table's items. Every edit
        // handler below finds the edited row the same way.
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setName(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );
    // Column "Rx Freq"
    tbl_col_frx.setCellValueFactory(cellData -> cellData.getValue().getFrx());
    tbl_col_frx.setCellFactory(TextFieldTableCell.forTableColumn());
    tbl_col_frx.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        // If parsing or checking throws IllegalArgumentException, the channel keeps its old
        // frequency.
        String f = evt.getOldValue();
        try
        {
          // The parsed value is passed through the radio's checker, which may change it. The int
          // cast then drops any fractional hertz before the value is formatted in HZ units.
          double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
          hz = f_checker.check(hz);
          f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
        } catch (IllegalArgumentException ex) {}
        // A property fires a change only when its value differs. After a rejected entry f equals
        // the old value, so without this step the cell could keep the rejected text. The section
        // briefly holds "0" before the final value is written.
        ch.setFrx("0"); // dirty hack
        ch.setFrx(f);
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );
    // Column "Tx Freq"
    tbl_col_ftx.setCellValueFactory(cellData -> cellData.getValue().getFtx());
    tbl_col_ftx.setCellFactory(TextFieldTableCell.forTableColumn());
    tbl_col_ftx.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        // Same flow as the Rx column: a value that fails parsing or checking leaves the old Tx
        // frequency.
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        String f = evt.getOldValue();
        try
        {
          double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
          hz = f_checker.check(hz);
          f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
        } catch (IllegalArgumentException ex) {}
        ch.setFtx("0"); // dirty hack
        ch.setFtx(f);
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );

    // The Rx and Tx sub-tone columns share one choice list; d_list is then reused for each later
    // column's choices.
    ObservableList<String> d_list;
    d_list = RadioGUIUtils.getSubTonesListDR25();

    // Column "Rx PL/DPL"
    tbl_col_pl_rx.setCellValueFactory(cellData -> cellData.getValue().getRxPlDpl());
    tbl_col_pl_rx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_pl_rx.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        // The setter keeps the displayed string in the property and writes its list index to the
        // section.
        ch.setRxPlDpl(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );
    // Column "Tx PL/DPL"
    tbl_col_pl_tx.setCellValueFactory(cellData -> cellData.getValue().getTxPlDpl());
    tbl_col_pl_tx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_pl_tx.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setTxPlDpl(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );

    // Column "Tx Power"
    tbl_col_pow.setCellValueFactory(cellData -> cellData.getValue().getPower());
    tbl_col_pow.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getPowList()));
    tbl_col_pow.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setPower(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );
    // Column "Mode"
    tbl_col_mode.setCellValueFactory(cellData -> cellData.getValue().getMode());
    // Holds the same labels in the same order as getModeList, so the index that setMode stores
    // matches the position chosen here.
    d_list = FXCollections.observableArrayList(
      rb.getString("key.ch_mixed"),
      rb.getString("key.ch_analog"),
      rb.getString("key.ch_digital") );
    tbl_col_mode.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_mode.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setMode(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );
    // Column "Rptr"
    tbl_col_rptr.setCellValueFactory(cellData -> cellData.getValue().getRptr());
    // Holds the same order as getRptrList, so "on" stores "1" and "auto" stores "2".
    d_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"), rb.getString("auto"));
    tbl_col_rptr.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_rptr.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setRptr(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );

    // Column "On"
    tbl_col_on.setCellValueFactory(cellData -> cellData.getValue().getOn());
    // Offers only the first two repeater labels. Because setOn converts through getRptrList, "off"
    // stores "0" and "on" stores "1".
    d_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"));
    tbl_col_on.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_on.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setOn(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );

    // Column "Band"
    tbl_col_band.setCellValueFactory(cellData -> cellData.getValue().getBand());
    // Band choices and their index conversion both come from RadioGUIUtils, so they must keep the
    // same order there.
    tbl_col_band.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getBandsList()));
    tbl_col_band.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setBand(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );

    // Col "rx_cc"
    d_list = RadioGUIUtils.getCCList();
    // Colour code cells show and store the raw section value, with no index conversion.
    tbl_col_rx_cc.setCellValueFactory(cellData -> cellData.getValue().getRxCC());
    tbl_col_rx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_rx_cc.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setRxCC(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );

    // Col "tx_cc"
    tbl_col_tx_cc.setCellValueFactory(cellData -> cellData.getValue().getTxCC());
    tbl_col_tx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_tx_cc.setOnEditCommit(
      (TableColumn.CellEditEvent<Channel, String> evt) ->
      {
        Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
        ch.setTxCC(evt.getNewValue());
        last_action = LAST_ACTION_CHAN_UPDATED;
        setChanged();
        notifyObservers(ch.getConfigurationSection());
      }
    );

    // Fill table with data
    tblView.setItems(data);

    d_list =
      FXCollections.observableArrayList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
    // For this list each item's index equals its text, so the index stored by onChangeAction can
    // be selected again by value in setConfiguration.
    sql_level.setItems(d_list);
    HelpDisplay.addHelp(sql_level, "help.sql_level_dr25");

    d_list =
      FXCollections.observableArrayList("1", "2", "3", "4", "5", "6", "7", "8");
    c_channel.setItems(d_list);
    HelpDisplay.addHelp(c_channel, "help.current_ch_dr25");
  }

  public ChannelsTablePaneController()
  {
    // The list is created here so that initialize can hand it to tblView before any configuration
    // is set.
    data = FXCollections.observableArrayList();
  }

  /**
   * Requires the FXML fields to be injected, because it selects values in sql_level and c_channel.
   */
  public void setConfiguration(Configuration c)
  {
    configuration = c;
    // With null the field is cleared but the table keeps its previous rows.
    if (null == c)
      return;
    Set<ConfigurationSection> channs = configuration.getConfigurationSections("chan_setts");
    // Rows are rebuilt from scratch, in the set's iteration order.
    data.clear();
    for (ConfigurationSection cs : channs)
    {
      data.add(new Channel(cs));
    }

    ConfigurationSection cs;
    Set<ConfigurationSection> main_setts = configuration.getConfigurationSections("main_sets");

        // If there is no main settings section, a new one is created and saved first, so both
        // selectors always have a section to read.
        if (main_setts.isEmpty())
        {
          cs = ConfigurationUtils.newMainSettingsConfigurationSection(configuration);
          configuration.saveConfigurationSection(cs);
        }
        else
          cs = (ConfigurationSection)main_setts.toArray()[0];

        // Selects by item text; for example a stored "3" matches item "3".
        sql_level.getSelectionModel().select(cs.getValue("sql_level"));
        // Selects by index. A value that is not an integer makes parseInt throw
        // NumberFormatException.
        c_channel.getSelectionModel().select(Integer.parseInt(cs.getValue("current_channel")));
  }

  /**
   * Handles selection changes from the two selectors and writes them to the main settings section.
   * It needs a non-null configuration, set through setConfiguration.
   */
  @FXML
  public void onChangeAction(ActionEvent event)
  {
    Object src = event.getSource();
    String newValue;

    ConfigurationSection cs;
    // Looked up again on each event, and created and saved if absent, using the same rule as
    // setConfiguration.
    Set<ConfigurationSection> main_setts = configuration.getConfigurationSections("main_sets");

        if (main_setts.isEmpty())
        {
          cs = ConfigurationUtils.newMainSettingsConfigurationSection(configuration);
          configuration.saveConfigurationSection(cs);
        }
        else
          cs = (ConfigurationSection)main_setts.toArray()[0];

    if (src == sql_level)
    {
      // Stores the index, not the item text; with nothing selected the index is -1, so "-1" is
      // stored.
      newValue = "" + sql_level.getSelectionModel().getSelectedIndex();
      cs.setValue("sql_level", newValue);
    }
    else if (src == c_channel)
    {
      newValue = "" + c_channel.getSelectionModel().getSelectedIndex();
      cs.setValue("current_channel", newValue);
    }
  }

  /**
   * One table row, backed by its own configuration section. Each setter writes the display string
   * to the property and the stored form to the section. Getters for columns that use index lists
   * re-read the section and convert the stored index on every call.
   */
  public static class Channel
  {
    private final StringProperty id;
    private final StringProperty on_off;
    private final StringProperty name;
    private final StringProperty frx;
    private final StringProperty ftx;
    private final StringProperty power;
    private final StringProperty mode;
    private final StringProperty rx_pl_dpl;
    private final StringProperty tx_pl_dpl;
    private final StringProperty band;
    private final StringProperty rx_cc;
    private final StringProperty tx_cc;
    private final StringProperty rptr;
    // ----------------------------------------------------------
    private final ConfigurationSection sec;
    // ----------------------------------------------------------
    public Channel(ConfigurationSection sec)
    {
      this.sec = sec;
      // These fields start from the raw section strings. on_off and rptr start as stored indexes
      // but are replaced by labels as soon as getOn and getRptr run.
      this.id = new SimpleStringProperty( sec.getValue("chan_id") );
      this.name = new SimpleStringProperty( sec.getValue("chan_name") );
      this.frx = new SimpleStringProperty( sec.getValue("rx_freq") );
      this.ftx = new SimpleStringProperty( sec.getValue("tx_freq") );
      // Left empty here; each is filled when its getter runs.
      this.power = new SimpleStringProperty();
      this.mode = new SimpleStringProperty();
      this.rx_pl_dpl = new SimpleStringProperty();
      this.tx_pl_dpl = new SimpleStringProperty();
      this.band = new SimpleStringProperty();

      this.rx_cc = new SimpleStringProperty( sec.getValue("rx_cc") );
      this.tx_cc = new SimpleStringProperty( sec.getValue("tx_cc") );

      this.on_off = new SimpleStringProperty( sec.getValue("chan_on") );
      this.rptr = new SimpleStringProperty( sec.getValue("chan_rptr") );
    }
    public StringProperty getName()
    {
      return name;
    }
    public StringProperty getID()
    {
      return id;
    }
    public ConfigurationSection getConfigurationSection()
    {
      return sec;
    }
    public void setName(String n)
    {
      name.setValue(n);
      sec.setValue("chan_name", n);
    }
    public void setFrx(String f)
    {
      frx.setValue(f);
      sec.setValue("rx_freq", f);
    }
    public void setFtx(String f)
    {
      ftx.setValue(f);
      sec.setValue("tx_freq", f);
    }

    public StringProperty getFrx()
    {
      return frx;
    }
    public StringProperty getFtx()
    {
      return ftx;
    }
    // ------------------------------------------------------------
    public StringProperty getPower()
    {
      power.set( RadioGUIUtils.powIdx2Value(sec.getValue("power")) );
      return power;
    }

    public void setPower(String v)
    {
      power.set(v);
      sec.setValue("power", RadioGUIUtils.powValue2Idx(v));
    }
    // ------------------------------------------------------------
    public static String rptrIdx2Value(String idx)
    {
      return RadioGUIUtils.idx2Value(
        ChannelsTablePaneController.getRptrList(), idx);
    }
    // ------------------------------------------------------------
    public static String rptrValue2Idx(String value)
    {
      return Integer.toString
      (
        ChannelsTablePaneController.getRptrList().indexOf(value)
      );
    }
    // ------------------------------------------------------------
    public StringProperty getOn()
    {
      on_off.set( rptrIdx2Value( sec.getValue("chan_on") ) );
      return on_off;
    }
    public void setOn(String on)
    {
      on_off.setValue(on);
      sec.setValue("chan_on", rptrValue2Idx(on));
    }
    // ------------------------------------------------------------
    public StringProperty getRptr()
    {
      rptr.set( rptrIdx2Value( sec.getValue("chan_rptr") ) );
      return rptr;
    }
    public void setRptr(String r)
    {
      rptr.setValue(r);
      sec.setValue("chan_rptr", rptrValue2Idx(r));
    }
    // ------------------------------------------------------------
    public static String modeIdx2Value(String idx)
    {
      return RadioGUIUtils.idx2Value(ChannelsTablePaneController.getModeList(), idx);
    }
    // ------------------------------------------------------------
    public static String modeValue2Idx(String value)
    {
      return Integer.toString
      (
        ChannelsTablePaneController.getModeList().indexOf(value)
      );
    }
    // ------------------------------------------------------------
    public StringProperty getMode()
    {
      mode.set( modeIdx2Value( sec.getValue("mode") ) );
      return mode;
    }
    public void setMode(String v)
    {
      mode.set(v);
      sec.setValue("mode", modeValue2Idx(v));
    }
    // ------------------------------------------------------------
    public StringProperty getRxPlDpl()
    {
      rx_pl_dpl.set( ChannelsTablePaneController.subTonesIdx2Value(
        sec.getValue("rx_pl_dpl") ) );
      return rx_pl_dpl;
    }
    public void setRxPlDpl(String v)
    {
      rx_pl_dpl.setValue(v);
      sec.setValue("rx_pl_dpl",
        ChannelsTablePaneController.subTonesValue2Idx(v));
    }
    // ------------------------------------------------------------
    public StringProperty getTxPlDpl()
    {
      tx_pl_dpl.set( ChannelsTablePaneController.subTonesIdx2Value(
        sec.getValue("tx_pl_dpl") ) );
      return tx_pl_dpl;
    }
    public void setTxPlDpl(String v)
    {
      tx_pl_dpl.setValue(v);
      sec.setValue("tx_pl_dpl",
        ChannelsTablePaneController.subTonesValue2Idx(v));
    }

    public StringProperty getBand()
    {
      // Band conversion uses RadioGUIUtils helpers, not the sub-tone or mode lists.
      band.set( RadioGUIUtils.bandsIdx2Value( sec.getValue("band") ) );
      return band;
    }
    public void setBand(String v)
    {
      band.set(v);
      sec.setValue("band", RadioGUIUtils.bandsValue2Idx(v));
    }

    // rx_cc
    // ------------------------------------------------------------
    public void setRxCC(String v)
    {
      rx_cc.setValue(v);
      sec.setValue("rx_cc", v);
    }
    public StringProperty getRxCC()
    {
      return rx_cc;
    }
    // tx_cc
    // ------------------------------------------------------------
    public void setTxCC(String v)
    {
      tx_cc.setValue(v);
      sec.setValue("tx_cc", v);
    }
    public StringProperty getTxCC()
    {
      return tx_cc;
    }
    // tx_contact
    // ------------------------------------------------------------
    public StringProperty getTxContact()
    {
      String id = sec.getValue("tx_contact");
      return new SimpleStringProperty(RadioGUIUtils.contactID2Name(id));
    }
    /**
     * Writes only the section; no property field backs the contact.
     */
    public void setTxContact(String name)
    {
      sec.setValue("tx_contact", RadioGUIUtils.contactName2ID(name));
    }
    // rx_list
    // ------------------------------------------------------------
    public StringProperty getRxList()
    {
      String id = sec.getValue("rx_list");
      return new SimpleStringProperty(RadioGUIUtils.rxListID2Name(id));
    }
    /**
     * The name is converted back to its ID before it is stored.
     */
    public void setRxList(String name)
    {
      sec.setValue("rx_list", RadioGUIUtils.rxListName2ID(name));
    }
  }

}
