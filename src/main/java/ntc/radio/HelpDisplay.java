/*
 * Shows context help in one shared TextArea: addHelp hooks a control's focus and mouse-enter
 * events so the text stored under its key in the help_ru bundle replaces the area's text. The
 * constants are those bundle keys, the bundle loads on the first addHelp, and setHelpArea chooses
 * the area; until it is set, showing help does nothing. All state is static, so one area serves
 * the whole program.
 */
package ntc.radio;

import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.TextArea;

import ntc.gui.utils.UTF8Control;

public class HelpDisplay {

    // Radio
    public static final String RADIO_NAME = "help.radio_name";
    /**
     * Each constant is a key read by rb.getString in show; a key missing from the bundle throws
     * MissingResourceException when its control gains focus or is hovered.
     */
    public static final String SILENCE_MODE = "help.silence_mode";
    public static final String START_SOUND = "help.start_sound";
    public static final String CALL_END_SOUND = "help.call_end_sound";
    public static final String CHAN_ALERT = "help.chan_alert";
    public static final String BATT_SAVE = "help.batt_save";
    public static final String BTN_SHORT_PRESS = "help.btn_short_press";
    public static final String BTN_LONG_PRESS = "help.btn_long_press";
    public static final String BTN_LONG_PRESS_DUR = "help.btn_long_press_dur";
    public static final String STATION_ID = "help.station_id";
    public static final String GRP_CALL_TMT = "help.grp_call_tmt";
    public static final String IND_CALL_TMT = "help.ind_call_tmt";
    public static final String BS_ACT_TMT = "help.bs_act_tmt";
    public static final String SYS_REG_TMT = "help.sys_reg_tmt";
    public static final String ENC_KEY = "help.enc_key";
    public static final String BS_ACCESS_KEY = "help.bs_access_key";

    // Channel
    public static final String CH_NAME = "help.ch_name";
    public static final String FRX = "help.frx";
    public static final String FTX = "help.ftx";
    public static final String SQL = "help.sql";
    public static final String POW = "help.pow";
    public static final String TOT = "help.tot";
    public static final String CH_MODE = "help.ch_mode";
    public static final String CH_MODE_DR25 = "help.ch_mode_dr25";
    public static final String CTCSS_DCS = "help.ctcss_dcs";

    public static final String BAND = "help.band";

    // DMR
    public static final String A_POLIT = "help.a_polit";
    public static final String CC = "help.cc";
    public static final String NAC = "help.nac";
    public static final String TS = "help.ts";
    public static final String D_POLIT = "help.d_polit";

    public static final String RX_LIST = "help.rx_list";
    public static final String TX_CONT = "help.tx_cont";
    public static final String VOCODER = "help.vocoder";
    public static final String VOCODER_KEY = "help.vocoder_key";

    // Contacts
    public static final String CONTACT_NAME = "help.contact_name";
    public static final String CONTACT_ID = "help.contact_id";
    public static final String CONTACT_TYPE = "help.contact_type";

    // Roaming
    public static final String ROAM_LIST = "help.roam_list";
    /**
     * The key string lacks the roam prefix of the constant name; lookups go by the string, so it
     * must match the bundle.
     */
    public static final String ROAM_BEACONS_TMT = "help.beacons_tmt";
    public static final String ROAM_RSSI_TH = "help.roam_rssi_th";
    public static final String ROAM_NOT_FOUND_TMT = "help.roam_not_found_tmt";
    public static final String ROAM_ACTIVE_EN = "help.roam_active";

    // Zones
    public static final String TS1_ZONE_ID = "help.ts1_zone_id";
    public static final String TS2_ZONE_ID = "help.ts2_zone_id";

    // Beacon
    public static final String BEACON_TMT = "help.beacon_tmt";
    public static final String BEACON_DUR = "help.beacon_dur";

    // IP
    public static final String IP_ADDRESS = "help.ip_address";
    public static final String GATEWAY = "help.gateway";
    public static final String MASK = "help.mask";
    public static final String MAC_ADDRESS = "help.mac";
    public static final String DHCP = "help.dhcp";
    public static final String LOGIN = "help.login";
    public static final String PASSWORD = "help.password";

    public static final String DEV_NAME = "help.dev_name";
    public static final String ROIP_NODE_ADDRESS = "help.roip_node_ip";
    public static final String ROIP_NODE_PORT = "help.roip_node_port";
    public static final String ROIP_NODE_MODE = "help.roip_node_mode";

    public static final String DMR_WDT_RADIO_ID = "help.dmr_wdt_radio_id";
    public static final String DMR_WDT_TIMEOUT = "help.dmr_wdt_timeout";

    public static final String CH_ON_OFF_DR25 = "help.ch_on_off_dr25";
    public static final String CH_RPTR_DR25 = "help.ch_rptr_dr25";
    public static final String ROIP_MASTER = "help.roip_master";
    public static final String CURRENT_CH_DR25 = "help.current_ch_dr25";
    public static final String SQL_LEVEL_DR25 = "help.sql_level_dr25";

    public static final String BTN_VOX_MODE = "help.btn_vox_mode";
    public static final String BTN_PTT_MODE = "help.btn_ptt_mode";

    public static final String INCREMENT_AFTER_WRITE = "help.increment_after_write";

    // Decoding options
    public static final String CALL_ALERT_DECODE = "help.call_alert_decode";
    public static final String RADIO_CHECK_DECODE = "help.radio_check_decode";
    public static final String BCAST_CALL_DECODE = "help.bcast_call_decode";
    public static final String RMON_ON_DECODE = "help.radio_mon_on_decode";

    public static final String RADIO_PASSWORD = "help.radio_password";
    public static final String DIGITAL_SITES = "help.digital_sites";
    public static final String ANALOG_SITES = "help.analog_sites";
    public static final String ZONE_ID = "help.zone_id";
    public static final String DIAG_SERVER_ADDR = "help.diag_server_addr";
    public static final String DIAG_SERVER_PORT = "help.diag_server_port";
    public static final String ENC_KEYS_TBL = "help.enc_keys_tbl";
    public static final String ENC_KEY_LEN = "help.enc_key_len";

    /**
     * Single target for all help text, null until setHelpArea; listeners read it when they fire,
     * so controls registered earlier still write to an area set later.
     */
    private static TextArea helpTextArea = null;
    /**
     * Loaded lazily by init, then reused for every key.
     */
    private static ResourceBundle rb = null;

    /**
     * Loads the Russian help bundle whatever the locale, with UTF8Control as the bundle control;
     * later calls keep the first bundle.
     */
    private static void init() {
        if (rb == null) {
            rb = ResourceBundle.getBundle("bundles.help_ru", new UTF8Control());
        }
    }

    /**
     * Only reached from listeners that addHelp installs after init, so rb is loaded by then.
     */
    private static void show(String key) {
        if (helpTextArea != null) {
            helpTextArea.setText(rb.getString(key));
        }
    }

    /**
     * The text stays until the next focus or hover on a registered control replaces it.
     */
    public static void setText(String t) {
        if (helpTextArea != null) {
            helpTextArea.setText(t);
        }
    }

    /**
     * Both triggers show the same key. The focus listener acts only on gaining focus and is added,
     * so repeat calls stack listeners, while setOnMouseEntered replaces any mouse-enter handler
     * the node already had.
     */
    public static void addHelp(Node n, String key) {
        init();

        n.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) show(key);
        });

        n.setOnMouseEntered(event -> {
            show(key);
        });
    }

    /**
     * Passing null turns help display off again, since show and setText skip a null area.
     */
    public static void setHelpArea(TextArea area) {
        helpTextArea = area;
    }
}
