/*
 * Edits one scan list by showing channels whose mode is "0" in two tables: channels available to
 * add, and channels referenced by the list's member slots, shown in slot order. setConfiguration
 * finds the CS_Scanlist with the requested scanlist_id or creates one. It then runs the list's
 * consistency check and builds both tables. The add and remove buttons update a slot in the
 * section before moving the row. Name edits are written into the section and reported to
 * observers. Slots hold bare channel ids, which are compared directly with chan_id.
 */
package ntc.radio.rk361.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import ntc.configurations.CS_Channel;
import ntc.configurations.CS_Scanlist;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.gui.utils.LengthLimitTextFormatter;

public class ScanlistEditorPaneController extends Observable implements Initializable
{
    /**
     * Passed to the length-limiting formatter, so the name field holds at most 16 characters.
     */
    private static final int LIST_NAME_MAX_LEN = 16;

    @FXML
    private TableView<Channel>              all_channels_tbl_view;

    @FXML
    private TableColumn<Channel, String>    all_channels_tbl_col;

    @FXML
    private TableView<Channel>              added_channels_tbl_view;

    @FXML
    private TableColumn<Channel, String>    added_channels_tbl_col;

    @FXML
    private TextField                       list_name;

    @FXML
    private TextField                       list_id_field;

    /**
     * Row wrapper around a channel section. Each getter re-reads the section and refreshes the
     * same property object, so a cell shows the current name even if the section changed after the
     * row was built.
     */
    private static class Channel
    {
        private final CS_Channel sec;
        private final StringProperty    name;
        private final StringProperty    id;

        public Channel(CS_Channel sec)
      {
          this.sec  = sec;
          name      = new SimpleStringProperty(sec.getValue("chan_name"));
          id        = new SimpleStringProperty(sec.getValue("chan_id"));
      }

      public StringProperty getName()
      {
          // Refreshes the stored property in place instead of creating a new one, so bindings made
          // by the table keep working.
          name.set(sec.getValue("chan_name"));

          return name;
      }

      public StringProperty getID()
      {
          id.set(sec.getValue("chan_id"));

          return id;
      }
    }

    private Configuration                   configuration   = null;
    /**
     * Null until setConfiguration finds or creates the list; the slot helpers dereference it
     * without checking.
     */
    private CS_Scanlist                     selected_list;
    private int                             list_id         = 0;

    /**
     * A channel row lives in only one of these lists at a time; the add and delete handlers move
     * rows between them.
     */
    private final ObservableList<Channel> 	all_channels_data   = FXCollections.observableArrayList();
    private final ObservableList<Channel> 	added_channels_data = FXCollections.observableArrayList();

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        /* List name text field length boundary*/
        list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));

        // Also fires for the setText in setConfiguration, so loading a list writes its name back
        // and notifies observers.
        list_name.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (selected_list != null)
            {
                selected_list.setValue("scanlist_name", list_name.getText());
            }

            // notifyObservers does nothing unless setChanged was called first.
            setChanged();

            notifyObservers();
        });

        all_channels_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        added_channels_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());

        all_channels_tbl_view.setItems(all_channels_data);
        added_channels_tbl_view.setItems(added_channels_data);
    }

    /**
     * Compares every member slot with the id exactly; null slots never match.
     */
    private boolean isAdded(String id)
    {
        for (int i=0; i < CS_Scanlist.MAX_NOF_MEMBERS; i++)
        {
            String key      = CS_Scanlist.memberKey(i);
            String id_str   = selected_list.getValue(key);

            if (id_str != null && id_str.equals(id))
            {
                return true;
            }
        }

        return false;
    }

    public void setConfiguration(Configuration c, int list_id)
    {
        configuration   = c;
        // A null configuration leaves the previous tables and list untouched.
        if (null == c) return;

        selected_list = null;

        Set<ConfigurationSection> lists = configuration.getConfigurationSections("scanlist");
        for (ConfigurationSection lst: lists)
        {
            try {
                // A missing or non-numeric id throws NumberFormatException, which skips that
                // section.
                int id = Integer.parseInt(lst.getValue("scanlist_id"));
                if (id != list_id)
                {
                    continue;
                }

                /* Check that the list with given id is a CS_Scanlist */
                if (!(lst instanceof CS_Scanlist)) continue;

                // A section with the matching id that is not a CS_Scanlist is skipped, and the
                // search goes on.
                selected_list = (CS_Scanlist)lst;
                break;
            } catch (NumberFormatException e)
            {
                /* Skip lists with a malformed id */
            }
        }

        if (null == selected_list)
        {
            // No usable list was found, so a new one is created and saved; if creation fails, the
            // method returns with the old tables intact.
            selected_list = CS_Scanlist.newConfigurationSection(configuration);
            if (null == selected_list) return;

            configuration.saveConfigurationSection(selected_list);
        }

        // Runs on both a found list and a new one, before the slots are read to build the tables.
        selected_list.checkConsistency(c);

        Set<ConfigurationSection> channels = configuration.getConfigurationSections("chan_setts");

        all_channels_data.clear();
        added_channels_data.clear();

        // Maps chan_id to section for each accepted channel, so the second loop can resolve slots
        // in slot order; if two channels share an id, the later one wins.
        Map<String, CS_Channel> lookup = new HashMap<>();

        /* Generate available channels observable list */
        for (ConfigurationSection cs: channels)
        {
            if (!(cs instanceof CS_Channel))
            {
                continue;
            }

            /* Accept channels with mode "0" only */
            String analog = cs.getValue("mode");
            // equalsIgnoreCase on a null mode returns false, so channels without a mode are
            // skipped, as are all modes other than "0".
            if (!"0".equalsIgnoreCase(analog))
            {
                continue;
            }

            String ch_id = cs.getValue("chan_id");

            lookup.put(ch_id, (CS_Channel) cs);

            // Only unreferenced channels go to the available table; referenced ones are added in
            // slot order below.
            if (!isAdded(ch_id))
            {
                Channel channel = new Channel((CS_Channel) cs);
                all_channels_data.add(channel);
            }
        }

        /* Generate selected channels observable list */
        for (int i=0; i < CS_Scanlist.MAX_NOF_MEMBERS; i++)
        {
            String key      = CS_Scanlist.memberKey(i);
            String id_str   = selected_list.getValue(key);

            // Any slot value ending in "-1" counts as empty. Example: "-1" is skipped, while "7"
            // is looked up.
            if ((null != id_str) && (!id_str.endsWith("-1")))
            {
                CS_Channel cs = lookup.get(id_str);
                // A slot whose id has no accepted channel produces no row in either table.
                if (null != cs)
                {
                    Channel channel = new Channel(cs);
                    added_channels_data.add(channel);
                }
            }
        }

        this.list_id=list_id;
        list_name.setText(selected_list.getValue("scanlist_name"));
        // Shows the requested id, not a value read back from the section.
        list_id_field.setText(Integer.toString(list_id));
    }

    public String getListName()
    {
        return list_name.getText();
    }

    public int getListID()
    {
        return list_id;
    }

    /**
     * Works in two passes: the first returns false if any slot already holds the id, and the
     * second writes the id into the first slot that is missing or equal to "-1". It returns false
     * when every slot is occupied.
     */
    private boolean addIDToSelectedList(String id)
    {
        for (int i=0; i< CS_Scanlist.MAX_NOF_MEMBERS; i++)
        {
            String id_str   = selected_list.getValue(CS_Scanlist.memberKey(i));

            /* Already added */
            if (id_str != null && id_str.equals(id))
            {
                return false;
            }
        }

        for (int i=0; i< CS_Scanlist.MAX_NOF_MEMBERS; i++)
        {
            String  key     = CS_Scanlist.memberKey(i);
            String  id_str  = selected_list.getValue(key);

            if (id_str == null || id_str.equals("-1"))
            {
                selected_list.setValue(key, id);

                return true;
            }
        }

        return false;
    }

    /**
     * Resets the first matching slot to "-1" and then re-runs the consistency check against the
     * stored configuration.
     */
    private boolean removeIDFromSelectedList(String id)
    {
        for (int i=0; i< CS_Scanlist.MAX_NOF_MEMBERS; i++)
        {
            String id_str   = selected_list.getValue(CS_Scanlist.memberKey(i));

            if (id_str != null && id_str.equals(id))
            {
                String  key     = CS_Scanlist.memberKey(i);
                selected_list.setValue(key, "-1");

                selected_list.checkConsistency(configuration);

                return true;
            }
        }

        return false;
    }

    @FXML
    public void addToList(ActionEvent event)
    {
        Channel selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected)
        {
            // getID re-reads chan_id from the section, so the current id is the one stored.
            if (addIDToSelectedList(selected.getID().get()))
            {
                all_channels_data.remove(selected);
                added_channels_data.add(selected);
            }
        }
    }

    @FXML
    public void delFromList(ActionEvent event)
    {
        Channel selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
        if (null != selected)
        {
            // The row returns to the available table only when a slot was actually cleared.
            if (removeIDFromSelectedList(selected.getID().get()))
            {
                all_channels_data.add(selected);
                added_channels_data.remove(selected);
            }
        }
    }
}
