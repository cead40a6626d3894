/*
 * Collects the string keys under which sections store their values and the type strings that name
 * each section kind. Nested classes group the keys per section kind, and each TYPE_ constant is
 * what setType is given and getConfigurationSections(type) matches. These strings are written
 * verbatim into saved files, so renaming one means values in existing files are no longer found
 * under the new name.
 */
package ntc.configurations;

public class ConfigurationKeys {
    
    /**
     * Keys for a radio_info section; no factory in ConfigurationUtils fills them with defaults.
     */
    public static class RadioInfo{
        public static final String MODEL_ID = "model_id";
        public static final String FW_VERSION = "fw_ver";
        public static final String UNIQ_HW_ID = "uhwid";
        public static final String HARD_ID = "hardware_id";
        public static final String LAST_WRITE_TIME = "last_wr_time";
    }

    /**
     * Keys of main_sets; newMainSettingsConfigurationSection sets defaults for all but the two
     * password keys.
     */
    public static class MainSettings{
        public static final String STATION_NAME = "station_name";
        public static final String SILENCE_MODE = "silence_mode";
        public static final String START_SOUND = "start_sound";
        public static final String CALL_END_SOUND = "call_end_sound";
        public static final String CHAN_ALERT = "chan_alert";
        public static final String BATT_SAVE = "batt_save";
        public static final String CURRENT_CHANNEL = "current_channel";
        public static final String SQL_LEVEL = "sql_level";
        public static final String RADIO_PASSWORD = "radio_password";
        public static final String RADIO_PASSWORD_SET = "radio_password_set";
    }

    /**
     * Keys of btns_sets; the defaults cover the four button actions and the long-press duration,
     * leaving the vox threshold and PTT settings unset.
     */
    public static class Buttons{
        public static final String BTN1_SHORT = "btn1_short";
        public static final String BTN1_LONG = "btn1_long";
        public static final String BTN2_SHORT = "btn2_short";
        public static final String BTN2_LONG = "btn2_long";
        public static final String LONG_PRESS_DURATION = "long_press_duration";
        public static final String MIC_VOX_THRESHOLD = "mic_vox_threshold";
        public static final String PTT_BTN_SETTINGS = "ptt_btn_settings";
    }

    /**
     * Keys of digi_sets; several stored strings differ from the constant names (BS_ACT_TMT is
     * bs_act_timeout, CALL_ALERT_DECODE is c_alert_dec), so saved files must be searched by the
     * string, not the name.
     */
    public static class Digital{
        public static final String STATION_ID = "station_id";
        public static final String STATION_ID_INC = "station_id_increment";
        public static final String GRP_CALL_TMT		= "grp_call_tmt";
        public static final String IND_CALL_TMT	    	= "ind_call_tmt";
        public static final String BS_ACT_TMT		= "bs_act_timeout";
        public static final String RADIO_KILL_PWD	= "radio_kill_pwd";
        public static final String RADIO_KILL_DECODE = "radio_kill_decode";
        public static final String VOCODER              = "vocoder";
        public static final String CALL_ALERT_DECODE    = "c_alert_dec";
        public static final String RADIO_CHECK_DECODE   = "r_check_dec";
        public static final String BCAST_CALL_DECODE    = "bcast_dec";
        public static final String RADIO_MON_ON_DECODE  = "radio_mon_dec";
    }


    /**
     * Type strings for the sections keyed by RadioInfo, MainSettings, Buttons and Digital.
     */
    public static final String TYPE_RADIO_INFO = "radio_info";
    public static final String TYPE_MAIN_SETTS = "main_sets";
    public static final String TYPE_BTNS_SETTS = "btns_sets";
    public static final String TYPE_DIGI_SETTS = "digi_sets";
        
    
    
    /**
     * WDT_RADIO_ID and WDT_RADIO_ID_SLOT are prefixes that, joined with 0 to 4, give the numbered
     * constants, e.g. "wdt_id_" + 3 equals WDT_RADIO_ID_3; every slot key also begins with the
     * wdt_id_ prefix.
     */
    public static class DMR_WDT_Settings{
        public static final String WDT_RADIO_ID = "wdt_id_";
        public static final String WDT_RADIO_ID_SLOT = "wdt_id_slot_";

        public static final String WDT_RADIO_ID_0 = "wdt_id_0";
        public static final String WDT_RADIO_ID_1 = "wdt_id_1";
        public static final String WDT_RADIO_ID_2 = "wdt_id_2";
        public static final String WDT_RADIO_ID_3 = "wdt_id_3";
        public static final String WDT_RADIO_ID_4 = "wdt_id_4";
        
        public static final String WDT_RADIO_ID_SLOT_0 = "wdt_id_slot_0";
        public static final String WDT_RADIO_ID_SLOT_1 = "wdt_id_slot_1";
        public static final String WDT_RADIO_ID_SLOT_2 = "wdt_id_slot_2";
        public static final String WDT_RADIO_ID_SLOT_3 = "wdt_id_slot_3";
        public static final String WDT_RADIO_ID_SLOT_4 = "wdt_id_slot_4";
        
        public static final String WDT_TIMEOUT_SEC = "wdt_timeout_sec";
    }
    public static final String TYPE_DMR_WDT_SETTS = "dmr_wdt_sets";
    
    
    /**
     * Keys of roam_sets; BEACON_TMT here is roam_beacon_tmt, distinct from the beacon_tmt key of
     * DMR_Multisite.
     */
    public static class Roaming{
        
        public static final String BEACON_TMT		= "roam_beacon_tmt";
        public static final String NOT_FOUND_TMT	= "roam_not_found_tmt";
        public static final String RSSI_THRESHOLD	= "roam_rssi_thresd";
        public static final String ACTIVE_ROAMING	= "active_roaming";
    }
    public static final String TYPE_ROAM_SETTS = "roam_sets";
    
    
    /**
     * Keys of net_access_sets, used by both net-access factories; the mask is stored under
     * new_mask, and saved files carry that string.
     */
    public static class NetAccess {
        //<editor-fold defaultstate="collapsed" desc="Define net access keys">
        public static final String IP_ADDR = "ip_address";
        public static final String GW_ADDR = "gw_address";
        public static final String NET_MASK = "new_mask";
        public static final String LOGIN = "login";
        public static final String PASSWORD = "password";
        public static final String DHCP = "dhcp";
        public static final String DEV_NAME = "dev_name";
        public static final String MAC_ADDR = "mac_addr";

        public static final String DIAG_SERVER_ADDR = "diag_server_address";
        public static final String DIAG_SERVER_PORT = "diag_server_port";
        //</editor-fold>
    }
    public static final String TYPE_NET_ACCESS_SETTS = "net_access_sets";
    
    
    /**
     * Keys of dmr_multisite_sets: a zone id for TS1 and TS2 plus two beacon values.
     */
    public static class DMR_Multisite{
        public static final String TS1_ZONE_ID = "ts1_zone_id";
        public static final String TS2_ZONE_ID = "ts2_zone_id";
        public static final String BEACON_TMT = "beacon_tmt";
        public static final String BEACON_DUR = "beacon_dur";
        
    }
    
    public static final String TYPE_DMR_MULTISITE_SETTS = "dmr_multisite_sets";
       
    
    /**
     * RoIP reuses the same ch0 key strings as DMR_DVC; they do not clash because each lives in its
     * own section type, roip_setts or dmr_dvc_setts.
     */
    public static class RoIP{
        public static final String ROIP_MASTER = "roip_master";
        public static final String CH0_DMR_TIMESLOT = "ch0_dmr_timeslot";
        public static final String CH0_DMR_ZONE_ID = "ch0_dmr_zone_id";
    }
    
    public static final String TYPE_ROIP_SETTS = "roip_setts";
    public static final String TYPE_DMR_DVC_SETTS = "dmr_dvc_setts";

    
    /**
     * Three channels, 0 to 2, each with timeslot, zone id and privacy keys;
     * newDMRDVCSettingsConfigurationSection sets all nine.
     */
    public static class DMR_DVC{
        public static final String CH0_DMR_TIMESLOT = "ch0_dmr_timeslot";
        public static final String CH0_DMR_ZONE_ID = "ch0_dmr_zone_id";

        public static final String CH1_DMR_TIMESLOT = "ch1_dmr_timeslot";
        public static final String CH1_DMR_ZONE_ID = "ch1_dmr_zone_id";

        public static final String CH2_DMR_TIMESLOT = "ch2_dmr_timeslot";
        public static final String CH2_DMR_ZONE_ID = "ch2_dmr_zone_id";

        public static final String CH0_DMR_PRIVACY = "ch0_dmr_privacy";
        public static final String CH1_DMR_PRIVACY = "ch1_dmr_privacy";
        public static final String CH2_DMR_PRIVACY = "ch2_dmr_privacy";
    }
}
