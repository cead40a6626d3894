/*
 * Stores a Configuration as text, one JSON object per line, each the key/value map of one section,
 * and rebuilds sections from such files. saveToDisk and exportKeysToDisk serialize maps with
 * Genson through a Cp1251 writer; readFromDisk reads the same encoding, picks a section class from
 * the section_type entry and adds each result to the given Configuration. The
 * new...ConfigurationSection factories return a fresh section of one type filled with default
 * values, without adding it to the Configuration passed in.
 */
package ntc.configurations;

import com.owlike.genson.GenericType;
import com.owlike.genson.Genson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import ntc.Vendor;

public class ConfigurationUtils {

    /**
     * Named like java.io.FileReader but pins the charset to Cp1251, the Windows Cyrillic code
     * page, instead of the platform default, so a file reads back with the encoding FileWriter
     * below used; non-ASCII values such as the non-V_ARG device name would otherwise depend on the
     * host.
     */
    private static class FileReader extends InputStreamReader {

        public FileReader(String fileName) throws FileNotFoundException, UnsupportedEncodingException {
            super(new FileInputStream(fileName), "Cp1251");
        }
    }

    /**
     * Writes Cp1251 to match FileReader; FileOutputStream truncates an existing file, so a save
     * replaces its whole content.
     */
    private static class FileWriter extends OutputStreamWriter{
        public FileWriter(String fileName) throws IOException {
            super(new FileOutputStream(fileName), "Cp1251");
        }        
    }

    
    /**
     * Sections are written in the order the set iterates, which for ConfigurationLinkedHashSet is
     * insertion order; null sections and null maps are reported on standard output and skipped, so
     * the file may hold fewer lines than the set has sections. The try-with-resources closes and
     * flushes the writer even when serialization throws, keeping the lines written so far.
     */
    public static void saveToDisk(Configuration c, String path) throws IOException{
        final Genson genson = new Genson();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
        
            Set<ConfigurationSection> all_cs = c.getConfigurationSections();
            for (ConfigurationSection cs : all_cs)
            {
                if (null == cs){
                    System.out.println("ConfigurationSection is null");
                    continue;
                }
                Map<String, String> m = cs.getMap();
                if (null == m){
                    System.out.println("Can't convert ConfigurationSection to Map");
                    continue;
                }

                // readFromDisk needs each map to carry the section type under section_type, since
                // that entry alone selects the class on reload.
                String json = genson.serialize(cs.getMap());
                writer.write(json);
                writer.newLine();
            }
        }
    }

    /**
     * Same line format as saveToDisk but limited to sections of type enc_key, so the output can be
     * loaded with readFromDisk, where enc_key maps back to CS_EncKey.
     */
    public static void exportKeysToDisk(Configuration c, String path) throws IOException{
        final Genson genson = new Genson();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
        
            Set<ConfigurationSection> all_cs = c.getConfigurationSections();
            for (ConfigurationSection cs : all_cs)
            {
                if (null == cs){
                    System.out.println("ConfigurationSection is null");
                    continue;
                }
                if (!cs.getType().contentEquals("enc_key")){
                    System.out.println("ConfigurationSection is not CS_EncKey");
                    continue;                
                }
                Map<String, String> m = cs.getMap();
                if (null == m){
                    System.out.println("Can't convert ConfigurationSection to Map");
                    continue;
                }

                String json = genson.serialize(cs.getMap());
                writer.write(json);
                writer.newLine();
            }
        }
    }
    
    /**
     * Maps the section_type entry to a section class; unknown types become a plain CS_HashMap so
     * they still load, and a map without section_type makes the switch throw NullPointerException
     * on the null string.
     */
    private static ConfigurationSection buildConfigurationSection(Map<String, String> map){
        String type = map.get("section_type");
        ConfigurationSection ret;
        switch (type){
            case "chan_setts":
                ret = new CS_Channel();
                break;
            case "cont_setts":
                ret = new CS_Contact();
                break;
            case "rx_list":
                ret = new CS_RxList();
                break;
            case CS_Zone.TYPE_ZONE:
                ret = new CS_Zone();
                break;
            case "roamlist":
                ret = new CS_Roamlist();
                break;
            case CS_Scanlist.TYPE_SCANLIST:
                ret = new CS_Scanlist();
                break;
            case "roip_node_setts":
                ret = new CS_RoIP();
                break;
                
            case "enc_key":
                ret = new CS_EncKey();
                break;
            default:
                ret = new CS_HashMap();
        }
        
        ret.copy(map);
        return ret;
    }
    
    public static void readFromDisk(Configuration c, String path) throws IOException{
        final Genson genson = new Genson();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            String line;
            // Each line is parsed on its own, so files from saveToDisk and exportKeysToDisk load
            // the same way; sections are added to c without clearing it, so loading into a
            // non-empty Configuration merges with what is there, and an IOException or parse
            // failure leaves the sections read before it in c.
            while ((line = in.readLine()) != null){
                Map<String, String> map = 
                        genson.deserialize(line, new GenericType<Map<String, String>>(){});
                ConfigurationSection cs = buildConfigurationSection(map);
                if (null != cs){
                    c.saveConfigurationSection(cs);
                }
            }
        }
        
    }
    
    /**
     * Sets five of the Digital keys; STATION_ID is 73 when Vendor.V() returns V_ARG and 361
     * otherwise, and the remaining Digital keys stay unset.
     */
    public static ConfigurationSection newDigitalSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_DIGI_SETTS);
        ret.setValue(ConfigurationKeys.Digital.BS_ACT_TMT, "400");
        ret.setValue(ConfigurationKeys.Digital.GRP_CALL_TMT, "4000");
        ret.setValue(ConfigurationKeys.Digital.IND_CALL_TMT, "4000");
        if ("V_ARG".contentEquals(Vendor.V())) {
            ret.setValue(ConfigurationKeys.Digital.STATION_ID, "73");
        } else {
            ret.setValue(ConfigurationKeys.Digital.STATION_ID, "361");
        }
        ret.setValue(ConfigurationKeys.Digital.VOCODER, "0");
        return ret;
    }

    /**
     * Every value is stored as a string; STATION_NAME gets a literal default, and the two password
     * keys are left unset.
     */
    public static ConfigurationSection newMainSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_MAIN_SETTS);
        ret.setValue(ConfigurationKeys.MainSettings.BATT_SAVE, "0");
        ret.setValue(ConfigurationKeys.MainSettings.SILENCE_MODE, "0");
        ret.setValue(ConfigurationKeys.MainSettings.START_SOUND, "1");
        ret.setValue(ConfigurationKeys.MainSettings.CALL_END_SOUND, "1");
        ret.setValue(ConfigurationKeys.MainSettings.CHAN_ALERT, "1");
        ret.setValue(ConfigurationKeys.MainSettings.STATION_NAME, "Radio");
        ret.setValue(ConfigurationKeys.MainSettings.CURRENT_CHANNEL, "0");
        ret.setValue(ConfigurationKeys.MainSettings.SQL_LEVEL, "5");
        return ret;
    }

    /**
     * Each button action defaults to 0 and the long-press duration to 600.
     */
    public static ConfigurationSection newButtonsSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_BTNS_SETTS);
        ret.setValue(ConfigurationKeys.Buttons.BTN1_SHORT, "0");
        ret.setValue(ConfigurationKeys.Buttons.BTN1_LONG, "0");
        ret.setValue(ConfigurationKeys.Buttons.BTN2_SHORT, "0");
        ret.setValue(ConfigurationKeys.Buttons.BTN2_LONG, "0");
        ret.setValue(ConfigurationKeys.Buttons.LONG_PRESS_DURATION,"600");
        return ret;
    }
    
    /**
     * Sets three of the four Roaming keys; ACTIVE_ROAMING gets no default.
     */
    public static ConfigurationSection newRoamingSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_ROAM_SETTS);
        ret.setValue(ConfigurationKeys.Roaming.BEACON_TMT, "585");
        ret.setValue(ConfigurationKeys.Roaming.RSSI_THRESHOLD, "23");
        ret.setValue(ConfigurationKeys.Roaming.NOT_FOUND_TMT,"1");
        return ret;
    }
    
    /**
     * The DEV_NAME default depends on whether Vendor.V() returns V_ARG; the diagnostic server key
     * pair is set here but not in the DVC variant.
     */
    public static ConfigurationSection newNetAccessSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_NET_ACCESS_SETTS);
        ret.setValue(ConfigurationKeys.NetAccess.IP_ADDR, "10.100.100.100");
        ret.setValue(ConfigurationKeys.NetAccess.GW_ADDR, "10.100.100.1");
        ret.setValue(ConfigurationKeys.NetAccess.NET_MASK,"255.255.255.0");
        ret.setValue(ConfigurationKeys.NetAccess.DHCP,"0");
        ret.setValue(ConfigurationKeys.NetAccess.LOGIN,"admin");
        ret.setValue(ConfigurationKeys.NetAccess.PASSWORD,"admin");
        
        if ("V_ARG".contentEquals(Vendor.V())){
            ret.setValue(ConfigurationKeys.NetAccess.DEV_NAME,"DR50");
        }
        else{
            ret.setValue(ConfigurationKeys.NetAccess.DEV_NAME,"ЦРР-25");
        }
        ret.setValue(ConfigurationKeys.NetAccess.DIAG_SERVER_ADDR, "0.0.0.0");
        ret.setValue(ConfigurationKeys.NetAccess.DIAG_SERVER_PORT, "1221");
        
        return ret;
    }
    
    
    /**
     * Channel 0 defaults to timeslot 1 and channels 1 and 2 to timeslot 2, each with zone id 0 and
     * privacy 0.
     */
    public static ConfigurationSection newDMRDVCSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_DMR_DVC_SETTS);        
        
        ret.setValue(ConfigurationKeys.DMR_DVC.CH0_DMR_PRIVACY, "0");
        ret.setValue(ConfigurationKeys.DMR_DVC.CH0_DMR_TIMESLOT, "1");
        ret.setValue(ConfigurationKeys.DMR_DVC.CH0_DMR_ZONE_ID, "0");

        ret.setValue(ConfigurationKeys.DMR_DVC.CH1_DMR_PRIVACY, "0");
        ret.setValue(ConfigurationKeys.DMR_DVC.CH1_DMR_TIMESLOT, "2");
        ret.setValue(ConfigurationKeys.DMR_DVC.CH1_DMR_ZONE_ID, "0");

        ret.setValue(ConfigurationKeys.DMR_DVC.CH2_DMR_PRIVACY, "0");
        ret.setValue(ConfigurationKeys.DMR_DVC.CH2_DMR_TIMESLOT, "2");
        ret.setValue(ConfigurationKeys.DMR_DVC.CH2_DMR_ZONE_ID, "0");
        return ret;
    }
    /**
     * Produces the same net_access_sets type as newNetAccessSettingsConfigurationSection but with
     * a different login and without DEV_NAME and the diagnostic server keys, so the caller's
     * choice of factory decides which keys exist.
     */
    public static ConfigurationSection newDVCNetAccessSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_NET_ACCESS_SETTS);
        ret.setValue(ConfigurationKeys.NetAccess.IP_ADDR, "10.100.100.100");
        ret.setValue(ConfigurationKeys.NetAccess.GW_ADDR, "10.100.100.1");
        ret.setValue(ConfigurationKeys.NetAccess.NET_MASK,"255.255.255.0");
        ret.setValue(ConfigurationKeys.NetAccess.DHCP,"0");
        ret.setValue(ConfigurationKeys.NetAccess.LOGIN,"roip");
        ret.setValue(ConfigurationKeys.NetAccess.PASSWORD,"admin");
        return ret;
    }
    
    
    /**
     * All four multisite keys start at 0.
     */
    public static ConfigurationSection newDMRMultisiteSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_DMR_MULTISITE_SETTS);        
        ret.setValue(ConfigurationKeys.DMR_Multisite.TS1_ZONE_ID, "0");
        ret.setValue(ConfigurationKeys.DMR_Multisite.TS2_ZONE_ID, "0");
        ret.setValue(ConfigurationKeys.DMR_Multisite.BEACON_TMT, "0");
        ret.setValue(ConfigurationKeys.DMR_Multisite.BEACON_DUR, "0");
        
        return ret;
    }
    
    /**
     * Each of the five radio ids, 0 to 4, starts at 0 with slot 1, and the single timeout at 600;
     * WDT_RADIO_ID + i and WDT_RADIO_ID_SLOT + i address the same keys.
     */
    public static ConfigurationSection newDMRWDTSettingsConfigurationSection(Configuration c) {
        ConfigurationSection ret = new CS_HashMap();
        ret.setType(ConfigurationKeys.TYPE_DMR_WDT_SETTS);        
        
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_0, "0");
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_1, "0");
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_2, "0");
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_3, "0");
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_4, "0");

        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_SLOT_0, "1");
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_SLOT_1, "1");
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_SLOT_2, "1");
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_SLOT_3, "1");
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_RADIO_ID_SLOT_4, "1");
        
        ret.setValue(ConfigurationKeys.DMR_WDT_Settings.WDT_TIMEOUT_SEC, "600");

        return ret;
    }
    
}
