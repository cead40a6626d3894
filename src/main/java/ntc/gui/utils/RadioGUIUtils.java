package ntc.gui.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;

/**
 * Item lists shared by the channel panes and tables of every radio, and the converters between
 * what a configuration stores and what a combo box shows.
 *
 * Fixed lists: the configuration stores the index of the chosen item, and the protocols send that
 * index unchanged, so the order of each list is what counts; the texts are for display only.
 *
 * Lists built from the configuration (contacts, rx lists, key ids): each names list has a
 * parallel id list. Both are swapped together, so an index taken from the ids always points at
 * the matching name.
 *
 * Every getter returns the same list instance on every call; the lists are only ever refilled in
 * place, so combo boxes that got a list once see every later change.
 */
public class RadioGUIUtils {

    private static ResourceBundle rb = null;

    // Fixed lists
    private static final ObservableList<String> pow_list = FXCollections.observableArrayList();
    private static final ObservableList<String> bands_list = FXCollections.observableArrayList();
    private static final ObservableList<String> sub_tones_list = FXCollections.observableArrayList();
    private static final ObservableList<String> sub_tones_list_dr25 = FXCollections.observableArrayList();
    private static final ObservableList<String> mode_list = FXCollections.observableArrayList();
    private static final ObservableList<String> sql_list = FXCollections.observableArrayList();
    private static final ObservableList<String> tot_list = FXCollections.observableArrayList();
    private static final ObservableList<String> ts_list = FXCollections.observableArrayList("1", "2");
    private static final ObservableList<String> analog_polit_list = FXCollections.observableArrayList();
    private static final ObservableList<String> digital_polit_list = FXCollections.observableArrayList();
    private static final ObservableList<String> cc_list = FXCollections.observableArrayList();

    // Lists built from the configuration, each with its parallel id list
    private static final ObservableList<String> contact_names = FXCollections.observableArrayList();
    private static volatile List<String> contact_ids = new ArrayList<>();
    private static final ObservableList<String> rx_lists_names = FXCollections.observableArrayList();
    private static volatile List<String> rx_lists_ids = new ArrayList<>();
    private static final ObservableList<String> key_id_list = FXCollections.observableArrayList();

    /**
     * Stored rx_list value of a channel with no rx list. It maps to the first item of
     * getRxListsNames.
     */
    private static final String RX_LIST_NONE_ID = "-1";

    /**
     * Stored tx_contact value when no contact matches. No contact can have id 0.
     */
    private static final String CONTACT_NONE_ID = "0";

    /**
     * Standard CTCSS tones, Hz.
     */
    private static final String[] CTCSS = {
        "67.0", "69.3", "71.9", "74.4", "77.0", "79.7", "82.5", "85.4", "88.5", "91.5",
        "94.8", "97.4", "100.0", "103.5", "107.2", "110.9", "114.8", "118.8", "123.0", "127.3",
        "131.8", "136.5", "141.3", "146.2", "151.4", "156.7", "159.8", "162.2", "165.5", "167.9",
        "171.3", "173.8", "177.3", "179.9", "183.5", "186.2", "189.9", "192.8", "196.6", "199.5",
        "203.5", "206.5", "210.7", "218.1", "225.7", "229.1", "233.6", "241.8", "250.3", "254.1"
    };

    /**
     * Standard DCS codes, octal.
     */
    private static final String[] DCS = {
        "023", "025", "026", "031", "032", "036", "043", "047", "051", "053",
        "054", "065", "071", "072", "073", "074", "114", "115", "116", "122",
        "125", "131", "132", "134", "143", "145", "152", "155", "156", "162",
        "165", "172", "174", "205", "212", "223", "225", "226", "243", "244",
        "245", "246", "251", "252", "255", "261", "263", "265", "266", "271",
        "274", "306", "311", "315", "325", "331", "332", "343", "346", "351",
        "356", "364", "365", "371", "411", "412", "413", "423", "431", "432",
        "445", "446", "452", "454", "455", "462", "464", "465", "466", "503",
        "506", "516", "523", "526", "532", "546", "565", "606", "612", "624",
        "627", "631", "632", "654", "662", "664", "703", "712", "723", "731",
        "732", "734", "743", "754"
    };

    static {
        // Squelch levels: the text equals the stored index.
        for (int i = 0; i < 10; i++) {
            sql_list.add(Integer.toString(i));
        }
        // Colour codes: the tables store the text itself.
        for (int i = 0; i < 16; i++) {
            cc_list.add(Integer.toString(i));
        }
    }

    /**
     * Called once at start-up, before any pane is loaded. Fills the fixed lists whose texts come
     * from the bundle; the lists keep their identity.
     */
    public static void setResourceBundle(ResourceBundle rb) {
        RadioGUIUtils.rb = rb;

        pow_list.setAll(rb.getString("key.pow_low"), rb.getString("key.pow_high"));
        // Index 1 is the narrow band: DRProtocol sends band "1" as the narrow-band command.
        bands_list.setAll(rb.getString("key.band_wide"), rb.getString("key.band_narrow"));

        // Index 0 is no tone, then CTCSS, then DCS normal and DCS inverted.
        List<String> tones = new ArrayList<>();
        tones.add(rb.getString("off"));
        for (String t : CTCSS) {
            tones.add(t);
        }
        for (String d : DCS) {
            tones.add("D" + d + "N");
        }
        for (String d : DCS) {
            tones.add("D" + d + "I");
        }
        sub_tones_list.setAll(tones);
        sub_tones_list_dr25.setAll(tones);

        // Mode 2 marks hidden roam meta channels and is not offered.
        mode_list.setAll(rb.getString("key.ch_analog"), rb.getString("key.ch_digital"));

        // Index 0 is off, then seconds in steps of 15.
        List<String> tot = new ArrayList<>();
        tot.add(rb.getString("off"));
        for (int s = 15; s <= 300; s += 15) {
            tot.add(Integer.toString(s));
        }
        tot_list.setAll(tot);

        analog_polit_list.setAll(rb.getString("off"), rb.getString("on"));
        digital_polit_list.setAll(rb.getString("off"), rb.getString("on"));

        key_id_list.setAll(keyIDFixedItems());
    }

    /**
     * Stored privacy values 0 and 1 are these two items; key_id + 2 is a key.
     */
    private static List<String> keyIDFixedItems() {
        List<String> ret = new ArrayList<>();
        ret.add(rb.getString("off"));
        ret.add(rb.getString("default"));
        return ret;
    }

    /**
     * Makes list equal to items, changing only the part after their common start, so a combo box
     * keeps its chosen item when that item stays in place (setAll would clear the choice and
     * make the pane store its first item).
     */
    private static void refill(ObservableList<String> list, List<String> items) {
        int same = 0;
        while (same < list.size() && same < items.size() && list.get(same).equals(items.get(same))) {
            same++;
        }
        list.remove(same, list.size());
        list.addAll(items.subList(same, items.size()));
    }

    /**
     * Runs the swap at once on the FX thread; from any other thread it is handed to the FX thread,
     * names and ids in the same runnable, so they are never seen out of step.
     */
    private static void swap(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    /**
     * Text of the item at the stored index, or "" when idx is null, not a number or out of range.
     */
    public static String idx2Value(List<String> list, String idx) {
        try {
            int i = Integer.parseInt(idx);
            if (i >= 0 && i < list.size()) {
                return list.get(i);
            }
        } catch (NumberFormatException ex) {
            // Falls through to ""
        }
        return "";
    }

    /**
     * Stored index of an item, "-1" for a text not in the list.
     */
    private static String value2Idx(List<String> list, String value) {
        return Integer.toString(list.indexOf(value));
    }

    /**
     * Position as a number, -1 for null or non-numeric text.
     */
    private static int parseIdx(String idx) {
        try {
            return Integer.parseInt(idx);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Fixed lists

    public static ObservableList<String> getPowList() {
        return pow_list;
    }

    public static ObservableList<String> getBandsList() {
        return bands_list;
    }

    public static ObservableList<String> getSubTonesList() {
        return sub_tones_list;
    }

    public static ObservableList<String> getSubTonesListDR25() {
        return sub_tones_list_dr25;
    }

    public static ObservableList<String> getModeList() {
        return mode_list;
    }

    public static ObservableList<String> getSqlList() {
        return sql_list;
    }

    public static ObservableList<String> getTotList() {
        return tot_list;
    }

    public static ObservableList<String> getTsList() {
        return ts_list;
    }

    public static ObservableList<String> getAnalogPolitList() {
        return analog_polit_list;
    }

    public static ObservableList<String> getDigitalPolitList() {
        return digital_polit_list;
    }

    public static ObservableList<String> getCCList() {
        return cc_list;
    }

    // ---------------------------------------------------------------------------------------
    // Stored index <-> shown text

    public static String powIdx2Value(String idx) {
        return idx2Value(pow_list, idx);
    }

    public static String powValue2Idx(String value) {
        return value2Idx(pow_list, value);
    }

    public static String bandsIdx2Value(String idx) {
        return idx2Value(bands_list, idx);
    }

    public static String bandsValue2Idx(String value) {
        return value2Idx(bands_list, value);
    }

    public static String subTonesIdx2Value(String idx) {
        return idx2Value(sub_tones_list, idx);
    }

    public static String subTonesValue2Idx(String value) {
        return value2Idx(sub_tones_list, value);
    }

    public static String sqlIdx2Value(String idx) {
        return idx2Value(sql_list, idx);
    }

    public static String sqlValue2Idx(String value) {
        return value2Idx(sql_list, value);
    }

    public static String modeIdx2Value(String idx) {
        return idx2Value(mode_list, idx);
    }

    public static String modeValue2Idx(String value) {
        return value2Idx(mode_list, value);
    }

    public static String totIdx2Value(String idx) {
        return idx2Value(tot_list, idx);
    }

    public static String totValue2Idx(String value) {
        return value2Idx(tot_list, value);
    }

    public static String tsIdx2Value(String idx) {
        return idx2Value(ts_list, idx);
    }

    public static String tsValue2Idx(String value) {
        return value2Idx(ts_list, value);
    }

    public static String analogPolitIdx2Value(String idx) {
        return idx2Value(analog_polit_list, idx);
    }

    public static String analogPolitValue2Idx(String value) {
        return value2Idx(analog_polit_list, value);
    }

    public static String digitalPolitIdx2Value(String idx) {
        return idx2Value(digital_polit_list, idx);
    }

    public static String digitalPolitValue2Idx(String value) {
        return value2Idx(digital_polit_list, value);
    }

    // ---------------------------------------------------------------------------------------
    // Contacts: tx_contact holds the contact's cont_id

    public static ObservableList<String> getContactNameList() {
        return contact_names;
    }

    /**
     * Position of the contact with this id, -1 for null or an unknown id.
     */
    public static int contactID2Idx(String id) {
        return contact_ids.indexOf(id);
    }

    /**
     * Id of the contact at this position, "0" when there is none.
     */
    public static String contactIdx2ID(String idx) {
        List<String> ids = contact_ids;
        int i = parseIdx(idx);
        if (i >= 0 && i < ids.size()) {
            return ids.get(i);
        }
        return CONTACT_NONE_ID;
    }

    /**
     * Name of the contact with this id, "" for an unknown id.
     */
    public static String contactID2Name(String id) {
        return idx2Value(contact_names, Integer.toString(contactID2Idx(id)));
    }

    /**
     * Id of the first contact with this name, "0" for an unknown name.
     */
    public static String contactName2ID(String name) {
        return contactIdx2ID(Integer.toString(contact_names.indexOf(name)));
    }

    public static void updateContactList(Configuration c) {
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (null != c) {
            for (ConfigurationSection s : c.getConfigurationSections("cont_setts")) {
                names.add(s.getValueString("cont_name", ""));
                ids.add(s.getValueString("cont_id", ""));
            }
        }
        swap(() -> {
            contact_ids = ids;
            refill(contact_names, names);
        });
    }

    // ---------------------------------------------------------------------------------------
    // RX lists: rx_list holds the list's list_id, "-1" for none (the first item)

    public static ObservableList<String> getRxListsNames() {
        return rx_lists_names;
    }

    /**
     * Position of the list with this id, 0 for "-1" (none), -1 for null or an unknown id.
     */
    public static int rxListId2Idx(String id) {
        return rx_lists_ids.indexOf(id);
    }

    /**
     * Id of the list at this position, "-1" for none or out of range.
     */
    public static String rxListIdx2ID(String idx) {
        List<String> ids = rx_lists_ids;
        int i = parseIdx(idx);
        if (i >= 0 && i < ids.size()) {
            return ids.get(i);
        }
        return RX_LIST_NONE_ID;
    }

    /**
     * Name of the list with this id, "" for an unknown id.
     */
    public static String rxListID2Name(String id) {
        return idx2Value(rx_lists_names, Integer.toString(rxListId2Idx(id)));
    }

    /**
     * Id of the first list with this name, "-1" for none or an unknown name.
     */
    public static String rxListName2ID(String name) {
        return rxListIdx2ID(Integer.toString(rx_lists_names.indexOf(name)));
    }

    public static void updateRxLists(Configuration c) {
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        names.add(rb.getString("off"));
        ids.add(RX_LIST_NONE_ID);
        if (null != c) {
            for (ConfigurationSection s : c.getConfigurationSections("rx_list")) {
                names.add(s.getValueString("list_name", ""));
                ids.add(s.getValueString("list_id", ""));
            }
        }
        swap(() -> {
            rx_lists_ids = ids;
            refill(rx_lists_names, names);
        });
    }

    // ---------------------------------------------------------------------------------------
    // Roam lists and scan lists: the panes call these when the lists change, but no pane offers
    // them from a shared list, so there is nothing to refill.

    public static void updateRoamLists(Configuration c) {
    }

    public static void updateScanLists(Configuration c) {
    }

    // ---------------------------------------------------------------------------------------
    // Privacy keys: off, the second fixed mode, then each key's key_id

    public static ObservableList<String> getKeyIDList() {
        return key_id_list;
    }

    public static void updateKeyIDList(Configuration c) {
        List<String> items = keyIDFixedItems();
        if (null != c) {
            for (ConfigurationSection s : c.getConfigurationSections("enc_key")) {
                items.add(s.getValueString("key_id", ""));
            }
        }
        swap(() -> refill(key_id_list, items));
    }
}
