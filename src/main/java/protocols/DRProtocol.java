/*
 * Reads and writes a radio's configuration over a text command link, one line per command and
 * reply. start_read, start_write and reboot queue a job on a single background thread; each job
 * opens the link with the address, login and password from App preferences, checks that the device
 * answers, runs its commands in a fixed order and then closes the link and reports COMPLETED to
 * the ProgressListener. Reading fills a Configuration with typed sections parsed from the dump
 * replies, and writing turns the same section types back into commands that are each checked for
 * an "Ok" reply. The volatile is_started flag marks a running job, lets stop() end it between
 * records, and last_result holds 0 after a job succeeds.
 */
package protocols;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ntc.configurations.CS_Channel;
import ntc.configurations.CS_HashMap;
import ntc.configurations.CS_RoIP;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.prefs.App;
import ntc.radio.Radio;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderNET;

public class DRProtocol implements Protocol {

    /**
     * One worker thread shared by every instance, so queued jobs run one after another and never
     * overlap on the link.
     */
    private final static ExecutorService service = Executors.newFixedThreadPool(1);
    /**
     * Set by the start methods before a job is queued and cleared when the job ends; loops test it
     * after each record so that stop() takes effect between records.
     */
    private volatile boolean is_started = false;
    /**
     * -1 while a job runs or after it fails; 0 only when the job reached its last step without an
     * exception.
     */
    private volatile int last_result = -1;

    /**
     * Maps configuration keys to the short field names in channel dump lines, e.g. the "rx_freq"
     * key is filled from the "RXF: ..." field; readChannels walks every key here for each channel
     * line.
     */
    private static final Map<String, String> dicti = new HashMap<String, String>();
    static {
        dicti.put("chan_id",   "CH");
        dicti.put("mode",      "MODE");
        dicti.put("rx_freq",   "RXF");
        dicti.put("tx_freq",   "TXF");
        dicti.put("power",     "PW");
        dicti.put("rx_pl_dpl", "RPL");
        dicti.put("tx_pl_dpl", "TPL");
        dicti.put("rx_cc",     "RCC");
        dicti.put("tx_cc",     "TCC");
        dicti.put("rnac",      "RNAC");
        dicti.put("tnac",      "TNAC");
        dicti.put("band",      "NW");
        dicti.put("chan_on",   "ON");
        dicti.put("chan_rptr", "RPTR");
    }


    /**
     * Reads one reply line; a null read means the device gave no answer and becomes err_code.101,
     * which doRead and doWrite pass to the listener.
     */
    private String get_answer(PhyLinkProvider phy_link) throws IOException {
        String answ = phy_link.read();
        if (null == answ)
            throw new IOException("err_code.101");
        // the password value is masked in the log
        System.out.println(answ.replaceAll("PWD: [^,\\t]*", "PWD: ***"));
        // The unmasked line is returned, so parsers still see the real password.
        return answ;
    }


    /**
     * Waits for the acknowledgment of cmd, skipping any lines that do not contain cmd. A line that
     * contains cmd but not "Ok" is a rejection and gives err_code.102.
     */
    private void check_answer(PhyLinkProvider phy_link, String cmd) throws IOException {
        // The counter is decremented before it is tested, so four empty reads are retried 200 ms
        // apart and the fifth throws.
        int no_answer_retry = 5;
        while (true) {
            String answ = phy_link.read();
            if (null == answ) {
                if (0 == --no_answer_retry)
                    throw new IOException("err_code.101");
                // An interrupt during the wait ends the method normally, without an acknowledgment
                // having been seen.
                try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); break; }
                continue;
            }
            System.out.println(answ);
            if (!answ.contains(cmd)) continue;
            if (!answ.contains("Ok"))
                throw new IOException("err_code.102");
            break;
        }
    }


    /**
     * Every command ends with CR LF; the empty string sends a bare line ending, which syncExchange
     * uses.
     */
    public void writeln(PhyLinkProvider phy_link, String s) throws IOException {
        phy_link.write(s+"\r\n");
    }

    /**
     * Only the first line read after the input is cleared is checked, so the acknowledgment has to
     * be the very next line.
     */
    public void writeln_with_ack(PhyLinkProvider phy_link, String s) throws IOException {
        phy_link.clear();
        writeln(phy_link, s);
        String answ = phy_link.read();
        if (!answ.contains("Ok"))
            throw new IOException("err_code.102");
    }

    public String writeln_and_read(PhyLinkProvider phy_link, String s) throws IOException {
        writeln(phy_link, s);
        return phy_link.read();
    }

    /**
     * Clears stale input and then sends empty lines, up to five times; the link counts as live as
     * soon as any reply contains "Syntax error", the device's answer to an empty command. All
     * three job methods and update turn a false result into err_code.103.
     */
    private boolean syncExchange(PhyLinkProvider phy_link)  throws IOException {
        phy_link.clear();
        for (int i = 0; i < 5; i++) {
            String answer = writeln_and_read(phy_link, "");
            if ((null != answer) && (answer.contains("Syntax error"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Parses "KEY: value" pairs separated by commas, e.g. "CH: 2,MODE: 1,RXF: 145.500" gives CH=2,
     * MODE=1 and RXF=145.500. A pair without exactly one ": " separator is dropped, and callers
     * remove tabs first.
     */
    private Map<String, String> answ2Map(String answ) {
        String key_value[] = answ.split(",");
        Map<String, String> map = new HashMap<>();
        // split drops trailing empty strings, so a reply made only of commas gives no items and an
        // empty map.
        if (key_value.length == 0) return map;
        for (String item : key_value) {
            String kv[] = item.split(": ");
            if (kv.length == 2)
                map.put(kv[0], kv[1]);
        }
        return map;
    }

    /**
     * Copies one field from a parsed reply into the section under its long key. A reply without
     * that short field leaves the key unset; a key with no short name gets "0".
     */
    private void pShortTransfer(String key, Map<String, String> from, ConfigurationSection to) {
        String shortKey = dicti.get(key);
        if (shortKey == null) {
            to.setValue(key, "0");
            return;
        }
        String v = from.get(shortKey);
        if (null != v)
            to.setValue(key, v);
    }


    /**
     * Sends "channels dump", checks the header line, then reads lines until "not_answered" or
     * "channels:Ok.". A "WORK_CH: " line sets the current channel, and each other line becomes a
     * new chan_setts section.
     */
    private void readChannels(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) throws IOException  {
        writeln(phy_link, "channels dump");
        String answ = get_answer(phy_link);
        if (!answ.contains("Channels dump")) throw new IOException("err_code.102");
        while (true) {
            answ = get_answer(phy_link);
            if (answ.contains("not_answered")) break;
            if (answ.contains("channels:Ok.")) break;

            if (answ.contains("WORK_CH: ")) {
                answ = answ.replace("WORK_CH: ", "");
                // The working channel goes into the first main_sets section, which is created when
                // none exists.
                Set<ConfigurationSection> main_setts = conf.getConfigurationSections("main_sets");
                ConfigurationSection cs;
                if (!main_setts.isEmpty())
                    cs = (ConfigurationSection)main_setts.toArray()[0];
                else
                    cs = ConfigurationUtils.newMainSettingsConfigurationSection(conf);
                cs.setValue("current_channel", answ);
                conf.saveConfigurationSection(cs);
                // After stop() the method returns, but doRead still calls the remaining readers.
                if (!is_started) return;
                continue;
            }

            // Tabs are removed before parsing so that field names and values carry no padding.
            answ = answ.replaceAll("\\t", "");
            Map<String, String> answ_map = answ2Map(answ);
            Set<String> keys = dicti.keySet();
            CS_Channel cs = new CS_Channel();
            cs.setType("chan_setts");
            for (String key : keys) {
                pShortTransfer(key, answ_map, cs);
            }
            // On DMR models the device's colour codes are one higher than the stored ones, e.g.
            // "RCC: 1" is stored as rx_cc 0; writeChannel adds the 1 back.
            if (Radio.getDescriptor().getName().contains("DMR")) {
                if (answ_map.containsKey("RCC")) {
                    int rcc = Integer.parseInt(answ_map.get("RCC")) - 1;
                    cs.setValue("rx_cc", Integer.toString(rcc));
                }
                if (answ_map.containsKey("TCC")) {
                    int tcc = Integer.parseInt(answ_map.get("TCC")) - 1;
                    cs.setValue("tx_cc", Integer.toString(tcc));
                }
            }

            // The channel name is numbered from one, so "CH: 0" gives "CH 1".
            int ch_id = Integer.parseInt(answ_map.get("CH")) + 1;
            cs.setValue("chan_name", "CH " + Integer.toString(ch_id));

            conf.saveConfigurationSection(cs);
            if (!is_started) return;
        }
    }


    /**
     * Same dump pattern as readChannels, with "roip dump:" and "roip:Ok."; each reply line gives
     * one roip_node_setts section, and a field the line lacks is passed to setValue as null.
     */
    private void readRoIPs(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) throws IOException {
        writeln(phy_link, "roip dump");
        String answ = get_answer(phy_link);
        if (!answ.contains("roip dump:")) throw new IOException("err_code.102");
        while (true) {
            answ = get_answer(phy_link);
            if (answ.contains("not_answered")) break;
            if (answ.contains("roip:Ok.")) break;
            answ = answ.replaceAll("\\t", "");
            Map<String, String> answ_map = answ2Map(answ);

            ConfigurationSection cs = new CS_RoIP();
            cs.setType("roip_node_setts");
            cs.setValue("node_ip", answ_map.get("ADDR"));
            cs.setValue("node_port", answ_map.get("PORT"));
            cs.setValue("node_mode", answ_map.get("MODE"));
            cs.setValue("node_id", answ_map.get("ROIP"));
            conf.saveConfigurationSection(cs);

            if (!is_started) return;
        }
    }

    /**
     * Gives def when the map is null or lacks the key, so a field that is present keeps its value
     * even if it is empty.
     */
    private String getFromMap (Map<String, String> map, String key, String def) {
        if (null == map) return def;
        if (!map.containsKey(key)) return def;
        return map.get(key);
    }

    /**
     * Fields missing from the reply get the defaults written here. The squelch level goes into
     * the first main_sets section, which is created when readChannels made none.
     */
    private void readAccess(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) throws IOException {
        // Each reply line writes three things: a new net_access_sets section, a new roip_setts
        // section and the sql_level of the first main_sets section.
        writeln(phy_link, "gensets dump");
        String answ = get_answer(phy_link);
        if (!answ.contains("gensets dump:")) throw new IOException("err_code.102");
        while (true) {
            answ = get_answer(phy_link);
            if (answ.contains("not_answered")) break;
            if (answ.contains("gensets:Ok.")) break;
            answ = answ.replaceAll("\\t", "");
            Map<String, String> answ_map = answ2Map(answ);

            ConfigurationSection cs = new CS_HashMap();
            cs.setType("net_access_sets");
            cs.setValue("ip_address",       getFromMap(answ_map,"ADDR","10.100.100.100"));
            cs.setValue("gw_address",       getFromMap(answ_map,"GW","10.100.100.1"));
            cs.setValue("new_mask",         getFromMap(answ_map,"MASK", "255.255.255.0"));
            cs.setValue("dhcp",             getFromMap(answ_map,"DHCP","0"));
            cs.setValue("login",            getFromMap(answ_map,"LOGIN","admin"));
            cs.setValue("password",         getFromMap(answ_map,"PWD","admin"));
            cs.setValue("dev_name",         getFromMap(answ_map,"DEVICE_NAME","-"));
            cs.setValue("diag_server_address", getFromMap(answ_map,"DIAG_SERVER_ADDR", "0.0.0.0"));
            cs.setValue("diag_server_port", getFromMap(answ_map,"DIAG_SERVER_PORT","0"));
            conf.saveConfigurationSection(cs);

            cs = new CS_HashMap();
            cs.setType("roip_setts");
            cs.setValue("roip_master",answ_map.get("VOIP_RETR"));
            conf.saveConfigurationSection(cs);

            Set<ConfigurationSection> main_setts = conf.getConfigurationSections("main_sets");
            if (!main_setts.isEmpty())
                cs = (ConfigurationSection)main_setts.toArray()[0];
            else
                cs = ConfigurationUtils.newMainSettingsConfigurationSection(conf);
            cs.setValue("sql_level",       answ_map.get("SQL"));
            conf.saveConfigurationSection(cs);

            if (!is_started) return;
        }
    }

    /**
     * Reads firmware and hardware versions, the serial and the license list into one radio_info
     * section. Replies are consumed by position, so a version line with an unexpected prefix still
     * uses up its slot and only the value is left unset.
     */
    private void readVersion(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) throws IOException  {
        ConfigurationSection sec = new CS_HashMap();
        sec.setType("radio_info");

        writeln(phy_link, "version");
        String answ = get_answer(phy_link);
        if (answ.contains("SW ver: ")) {
            answ = answ.replaceAll("SW ver: ", "");
            sec.setValue("fw_ver", answ);
        }
        answ = get_answer(phy_link);
        if (answ.contains("HW ver: ")) {
            answ = answ.replaceAll("HW ver: ", "");
            sec.setValue("hardware_id", answ);
        }
        // The third version line is read only to consume it.
        answ = get_answer(phy_link); // "Last write time: "

        writeln(phy_link, "lic serial");
        answ = get_answer(phy_link);
        sec.setValue("uhwid", answ);
        // The line after the serial is read and dropped, so the next command starts from a clean
        // reply.
        answ = get_answer(phy_link);

        // Each licensed protocol that is on must match the selected model: "DMR: on" is accepted
        // only on a model whose name contains DMR and "APCO: on" only on one containing P25,
        // otherwise err_code.1001 or 1002 is thrown; "DPMR: on" always throws 1003. Other lines
        // are skipped until "lic:Ok".
        writeln(phy_link, "lic status");
        while (true) {
            answ = get_answer(phy_link);
            if (answ.contains("DMR: on")) {
                if (Radio.getDescriptor().getName().contains("DMR")) continue;
                throw new IOException("err_code.1001");
            }
            if (answ.contains("DPMR: on")) throw new IOException("err_code.1003");
            if (answ.contains("APCO: on")) {
                if (Radio.getDescriptor().getName().contains("P25")) continue;
                throw new IOException("err_code.1002");
            }
            if (answ.contains("lic:Ok")) break;
        }

        // Any lines still pending from the license list are discarded before the channel dump
        // starts.
        phy_link.clear();

        // The model id is the radio name without the "DR25." prefix, e.g. "DR25.X" gives "X".
        sec.setValue("model_id", Radio.getDescriptor().getName().replace("DR25.", ""));
        sec.setValue("last_wr_time", "-");
        conf.saveConfigurationSection(sec);
    }


    /**
     * Same dump pattern with "dmr read:" and "dmr:Ok."; each line becomes a dmr_multisite_sets
     * section, and the whole configuration is printed after each one.
     */
    private void readDigital(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) throws IOException {
        writeln(phy_link, "dmr read");
        String answ = get_answer(phy_link);
        if (!answ.contains("dmr read:")) throw new IOException("err_code.102");
        while (true) {
            answ = get_answer(phy_link);
            if (answ.contains("not_answered")) break;
            if (answ.contains("dmr:Ok.")) break;
            answ = answ.replaceAll("\\t", "");
            Map<String, String> answ_map = answ2Map(answ);

            ConfigurationSection cs = new CS_HashMap();
            cs.setType("dmr_multisite_sets");
            cs.setValue("ts1_zone_id", answ_map.get("TS1_ZONE_ID"));
            cs.setValue("ts2_zone_id", answ_map.get("TS2_ZONE_ID"));
            cs.setValue("beacon_tmt",  answ_map.get("ROAM_BEAC_TMT"));
            cs.setValue("beacon_dur",  answ_map.get("ROAM_BEAC_DUR"));
            conf.saveConfigurationSection(cs);

            System.out.println("READ");
            System.out.println(conf.toString());
            System.out.println("************");

            if (!is_started) return;
        }
    }

    /**
     * Gives defaultVal for any text parseInt rejects, including null and text with spaces, e.g.
     * "abc" gives -1 at the call sites.
     */
    private int tryParse(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * The text form gives the canonical number back, e.g. "0600" gives "600", and defaultVal
     * otherwise.
     */
    private String tryParse(String value, String defaultVal) {
        try {
            return ""+Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * A header without "DMR WDT:" means the firmware lacks this command; the method returns
     * without error and without a dmr_wdt_sets section.
     */
    private void readDMRWdt(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) throws IOException {
        writeln(phy_link, "dmr wdt_read");
        String answ = get_answer(phy_link);
        if (!answ.contains("DMR WDT:")) {
            System.out.println("dmr wdt_read NOT suppurted!");
            return;
        }
        ConfigurationSection cs = new CS_HashMap();
        cs.setType("dmr_wdt_sets");

        // "ID: <id>\tSLOT: <slot>" lines give the nodes, "TIMEOUT: <sec>" the timeout
        int i = 0;
        while (true) {
            answ = get_answer(phy_link);
            if (answ.contains("n/a")) break;
            if (answ.contains("dmr:Ok.")) break;

            if (answ.contains("ID: ")){
                // A valid node line has exactly two tab-separated parts, e.g. "ID: 1234\tSLOT: 2"
                // stores wdt_id_0=1234 and wdt_id_slot_0=2. A negative or unparsable id or slot
                // drops the pair.
                String[] id_slot = answ.split("\\t");
                if (id_slot.length == 2) {
                    int id = tryParse(id_slot[0].replace("ID: ","") , -1);
                    int slot = tryParse(id_slot[1].replace("SLOT: ","") , -1);
                    if ((id >= 0) && (slot >= 0)) {
                        cs.setValue("wdt_id_" + i, "" + id);
                        cs.setValue("wdt_id_slot_" + i, "" + slot);
                        i++;
                    }
                } else
                    System.out.println("dmr wdt_read illegal answer! " + answ);
            } else if (answ.contains("TIMEOUT: ")){
                // An unparsable timeout is stored as 600 seconds.
                cs.setValue("wdt_timeout_sec", tryParse(answ.replaceAll("TIMEOUT: ", "") , "600"));
            }

            // Unlike the other readers, stopping here still saves the nodes collected so far.
            if (!is_started) break;
        }
        // Saved after the loop, so one section holds every node and the timeout.
        conf.saveConfigurationSection(cs);
    }


    /**
     * Runs a full read on the worker thread. Progress goes 0, then 0.25 after all readers, then
     * COMPLETED, and the listener gets the err_code text of any failure.
     */
    private void doRead(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) {
        double step = 0.25;
        double progress = 0.;

        try {
            // The link receives address, login and password as one string joined by newlines; the
            // defaults apply when the preferences are unset.
            String path = App.get("con_address", "10.100.100.100");
            path += "\n"+App.get("con_login", "admin");
            path += "\n"+App.get("con_password", "admin");
            phy_link.open(path);
            if (!syncExchange(phy_link))
                throw new IOException("err_code.103");

            l.new_progress(progress);

            // The configuration is emptied only after the device has answered, so a failed
            // connection leaves the old contents in place.
            conf.clear();
            Thread.sleep(100);

            // Order matters. The license check in readVersion fails before anything else is read.
            readVersion(phy_link, conf, l);
            readChannels(phy_link, conf, l);
            readRoIPs(phy_link, conf, l);
            readAccess(phy_link, conf, l);
            readDigital(phy_link, conf, l);
            readDMRWdt(phy_link, conf, l);

            progress += step;
            l.new_progress(progress);

            last_result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            l.set_msg(e.getMessage());
        } catch (RuntimeException e) {
            // A reply line that does not parse, e.g. a channel line without CH, is a wrong answer.
            e.printStackTrace();
            l.set_msg("err_code.102");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The link is closed on every outcome, and the steps below always report COMPLETED and
            // free the protocol for the next job.
            phy_link.close();
        }

        l.new_progress(ProgressListener.COMPLETED);
        is_started = false;
    }


    /**
     * Builds one "channels" command from a chan_setts section. Frequencies lose their dots, e.g.
     * "145.500" is sent as 145500, and band "1" sends the receive frequency as rxfn instead of
     * rxf.
     */
    private void writeChannel(PhyLinkProvider phy_link, ConfigurationSection sec) throws IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        sb.append("channels ");
        sb.append("ch=");
        sb.append(sec.getValue("chan_id"));
        sb.append(" ");
        switch (sec.getValue("band")) {
            case "1": sb.append("rxfn="); break;
            default: sb.append("rxf="); break;
        }
        sb.append((sec.getValue("rx_freq")).replace(".", ""));
        sb.append(" ");
        sb.append("txf=");
        sb.append((sec.getValue("tx_freq")).replace(".", ""));
        sb.append(" ");

        sb.append("rptr=");
        sb.append((sec.getValue("chan_rptr")));
        sb.append(" ");

        sb.append("mode=");
        sb.append(sec.getValue("mode"));
        sb.append(" ");

        sb.append("pwr=");
        sb.append(sec.getValue("power"));
        sb.append(" ");

        sb.append("rpl=");
        sb.append(sec.getValue("rx_pl_dpl"));
        sb.append(" ");

        // DMR models add 1-based colour codes, e.g. rx_cc 0 is sent as rcc=1; P25 models add rnac
        // and tnac, 293 when unset.
        boolean dmr = Radio.getDescriptor().getName().contains("DMR");
        boolean apco = Radio.getDescriptor().getName().contains("P25");
        if (dmr) {
            sb.append("rcc=");
            sb.append(sec.getValueInt("rx_cc",0) + 1);
            sb.append(" ");
        }
        if (apco) {
            sb.append("rnac=");
            sb.append(sec.getValueString("rnac", "293"));
            sb.append(" ");
        }
        sb.append("tpl=");
        sb.append(sec.getValue("tx_pl_dpl"));
        sb.append(" ");

        if (dmr) {
            sb.append("tcc=");
            sb.append(sec.getValueInt("tx_cc",0) + 1);
        }
        if (apco) {
            sb.append("tnac=");
            sb.append(sec.getValueString("tnac", "293"));
        }

        System.out.println(sb.toString());
        writeln(phy_link, sb.toString());
        // The 200 ms pause comes before the acknowledgment is read.
        Thread.sleep(200);
        check_answer(phy_link, "channels");
    }


    /**
     * Sends every channel and then the working channel and squelch from the first main_sets
     * section. Progress grows by step per command, and only when a listener is given.
     */
    private double writeChannels(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress, double step) throws IOException, InterruptedException {
        Set<ConfigurationSection> channs = conf.getConfigurationSections("chan_setts");
        for (ConfigurationSection sec : channs) {
            writeChannel(phy_link, sec);
            if (null != l) {
                progress += step;
                l.new_progress(progress);
            }
            // Stopping returns before the gensets command, so the working channel is not sent.
            if (!is_started) return progress;
        }
        Set<ConfigurationSection> main_setts = conf.getConfigurationSections("main_sets");
        if (!main_setts.isEmpty()) {
            //TODO: Only first ConfigurationSection.
            ConfigurationSection sec = (ConfigurationSection)main_setts.toArray()[0];
            StringBuilder sb = new StringBuilder();
            sb.append("gensets ");
            sb.append("w_ch=");
            sb.append(sec.getValue("current_channel"));
            sb.append(" ");
            sb.append("sql=");
            sb.append(sec.getValue("sql_level"));
            System.out.println(sb.toString());
            writeln(phy_link, sb.toString());
            check_answer(phy_link, "gensets");
            if (null != l) {
                progress += step;
                l.new_progress(progress);
            }
        }
        return progress;
    }


    /**
     * The stored node id is sent one higher, e.g. node_id 0 goes out as num=1, and the address is
     * sent as ip:port in one sock field.
     */
    private void writeRoIP(PhyLinkProvider phy_link, ConfigurationSection sec) throws IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        sb.append("roip ");
        int id = sec.getValueInt("node_id",0) + 1;
        sb.append("num=");
        sb.append(id);
        sb.append(" ");
        sb.append("sock=");
        sb.append(sec.getValue("node_ip") + ":" + sec.getValue("node_port"));
        sb.append(" ");
        sb.append("mode=");
        sb.append(sec.getValue("node_mode"));
        System.out.println(sb.toString());
        writeln(phy_link, sb.toString());
        check_answer(phy_link, "roip");
    }

    /**
     * Sends each RoIP node and then voip_retr from the first roip_setts section, following the
     * same progress and stop rules as writeChannels.
     */
    private double writeRoIPs(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress, double step) throws IOException, InterruptedException {
        Set<ConfigurationSection> roips = conf.getConfigurationSections("roip_node_setts");
        for (ConfigurationSection sec : roips) {
            writeRoIP(phy_link, sec);
            if (null != l) {
                progress += step;
                l.new_progress(progress);
            }
            if (!is_started) return progress;
        }
        Set<ConfigurationSection> roip = conf.getConfigurationSections("roip_setts");
        if (!roip.isEmpty()) {
            //TODO: Only first ConfigurationSection.
            ConfigurationSection sec = (ConfigurationSection)roip.toArray()[0];
            StringBuilder sb = new StringBuilder();
            sb.append("gensets ");
            sb.append("voip_retr=");
            sb.append(sec.getValue("roip_master"));
            System.out.println(sb.toString());
            writeln(phy_link, sb.toString());
            check_answer(phy_link, "gensets");
            if (null != l) {
                progress += step;
                l.new_progress(progress);
            }
        }

        return progress;
    }

    /**
     * Sends the four multisite values of the first dmr_multisite_sets section in one "dmr"
     * command; without a section nothing is sent and progress is unchanged.
     */
    private double writeDMRMultisite(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress, double step) throws IOException, InterruptedException {
        Set<ConfigurationSection> dmr_multisite = conf.getConfigurationSections("dmr_multisite_sets");
        if (dmr_multisite.isEmpty()) return progress;

        //TODO: Only first ConfigurationSection.
        ConfigurationSection cs = (ConfigurationSection)dmr_multisite.toArray()[0];
        StringBuilder sb = new StringBuilder();
        sb.append("dmr ");
        sb.append("ts1_zone_id=");
        sb.append(cs.getValue("ts1_zone_id"));
        sb.append(" ");
        sb.append("ts2_zone_id=");
        sb.append(cs.getValue("ts2_zone_id"));
        sb.append(" ");
        sb.append("beacon_tmt=");
        sb.append(cs.getValue("beacon_tmt"));
        sb.append(" ");
        sb.append("beacon_dur=");
        sb.append(cs.getValue("beacon_dur"));
        System.out.println(sb.toString());
        writeln(phy_link, sb.toString());
        check_answer(phy_link, "dmr");
        if (null != l) {
                progress += step;
                l.new_progress(progress);
        }
        return progress;
    }

    /**
     * Rebuilds the device's node list from the first dmr_wdt_sets section: the list is cleared
     * first, so nodes not in the section are removed.
     */
    private double writeDMRWdt(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress, double step) throws IOException, InterruptedException {
        Set<ConfigurationSection> dmr_wdt = conf.getConfigurationSections("dmr_wdt_sets");
        if (dmr_wdt.isEmpty()) return progress;

        //TODO: Only first ConfigurationSection.
        ConfigurationSection cs = (ConfigurationSection)dmr_wdt.toArray()[0];
        writeln(phy_link, "dmr wdt_clear");
        check_answer(phy_link, "dmr");

        // At most indexes 0 to 4 are sent. An entry is skipped when its id is not positive or its
        // slot is not 1 or 2. A missing slot is 1, as the WDT pane shows it. Stopping ends the
        // loop, but the timeout is still sent.
        for (int i = 0; i < 5 && is_started ; i++) {
            int    id = cs.getValueInt("wdt_id_" + i, -1);
            int    slot = cs.getValueInt("wdt_id_slot_" + i, 1);
            if ((slot == 1) ) {
                if (id > 0) {
                    writeln(phy_link, "dmr wdt_add_node_S1=" + id);
                    check_answer(phy_link, "dmr");
                }
            } else if ((slot == 2) ) {
                if (id > 0) {
                    writeln(phy_link, "dmr wdt_add_node_S2=" + id);
                    check_answer(phy_link, "dmr");
                }
            }
        }

        // The timeout is sent as stored, even when the node loop ended early.
        writeln(phy_link, "dmr wdt_timeout=" + cs.getValue("wdt_timeout_sec"));
        check_answer(phy_link, "dmr");

        if (null != l) {
            progress += step;
            l.new_progress(progress);
        }
        return progress;
    }

    /**
     * Sends the network and login settings of the first net_access_sets section in one gensets
     * command.
     */
    private double writeNETAccess(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress, double step) throws IOException, InterruptedException {
        Set<ConfigurationSection> net_access = conf.getConfigurationSections("net_access_sets");
        if (net_access.isEmpty()) return progress;

        //TODO: Only first ConfigurationSection.
        ConfigurationSection cs = (ConfigurationSection)net_access.toArray()[0];
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append("gensets ");
        sb.append("addr=");
        sb.append(cs.getValue("ip_address"));
        sb.append(" ");
        sb.append("gw=");
        sb.append(cs.getValue("gw_address"));
        sb.append(" ");
        sb.append("mask=");
        sb.append(cs.getValue("new_mask"));
        sb.append(" ");
        sb.append("login=");
        sb.append(cs.getValue("login"));
        sb.append(" ");
        sb.append("pwd=");
        sb.append(cs.getValue("password"));
        sb.append(" ");
        sb.append("dname=");
        sb.append(cs.getValue("dev_name"));
        sb.append(" ");

        sb.append("dname=");
        sb.append(cs.getValue("dev_name"));
        sb.append(" ");
        sb.append("diag_addr=");
        sb.append(cs.getValue("diag_server_address"));
        sb.append(" ");
        sb.append("diag_port=");
        sb.append(cs.getValue("diag_server_port"));

        // the password value is masked in the log
        System.out.println(sb.toString().replace("pwd=" + cs.getValue("password") + " ", "pwd=*** "));
        writeln(phy_link, sb.toString());

        check_answer(phy_link, "gensets");
        if (null != l) {
                progress += step;
                l.new_progress(progress);
        }
        return progress;
    }


    /**
     * Runs a full write on the worker thread, group by group, with "conf save" last so that it
     * follows every settings command. Progress grows by step per acknowledged command and by 0.1
     * after the save, e.g. three channels plus the gensets line give 4 steps, about 0.22, before
     * the RoIP group.
     */
    private void doWrite(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) {
        double progress = 0.;
        double step = 0.0555555559694767;

        try {
            String path = App.get("con_address", "10.100.100.100");
            path += "\n"+App.get("con_login", "admin");
            path += "\n"+App.get("con_password", "admin");
            phy_link.open(path);
            if (!syncExchange(phy_link))
                throw new IOException("err_code.103");

            l.new_progress(progress);

            progress = writeChannels(phy_link, conf, l, progress, step);
            progress = writeRoIPs(phy_link, conf, l, progress, step);
            progress = writeDMRMultisite(phy_link, conf, l, progress, step);
            progress = writeNETAccess(phy_link, conf, l, progress, step);
            progress = writeDMRWdt(phy_link, conf, l, progress, step);

            // The acknowledgment is read after a 100 ms pause.
            writeln(phy_link, "conf save");
            Thread.sleep(100);
            check_answer(phy_link, "conf");

            progress += 0.1;
            l.new_progress(progress);

            last_result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            l.set_msg(e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            phy_link.close();
        }

        l.new_progress(ProgressListener.COMPLETED);
        is_started = false;
    }

    @Override
    public void start_write(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) {
        if (is_started) return;
        is_started = true;

        service.execute(() -> { last_result = -1; doWrite(phy_link, conf, l); } );
    }

    @Override
    public void start_read(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) {
        if (is_started) return;
        is_started = true;

        service.execute(() -> { last_result = -1; doRead(phy_link, conf, l); } );
    }

    @Override
    public void stop() {
        is_started = false;
    }

    @Override
    public boolean isStopped() {
        return !is_started;
    }

    @Override
    public int getLastResult() {
        return last_result;
    }


    /**
     * Sends "reboot" without waiting for an acknowledgment; after 100 ms the link is closed and
     * the job counts as successful.
     */
    private void doReboot(PhyLinkProvider phy_link, ProgressListener l) {
        try {
            String path = App.get("con_address", "10.100.100.100");
            path += "\n"+App.get("con_login", "admin");
            path += "\n"+App.get("con_password", "admin");
            phy_link.open(path);
            if (!syncExchange(phy_link))
                throw new IOException("err_code.103");
            l.new_progress(0.);

            writeln(phy_link, "reboot");
            Thread.sleep(100);
            last_result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            l.set_msg(e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            phy_link.close();
        }

        l.new_progress(ProgressListener.COMPLETED);
        is_started = false;
    }

    /**
     * Same busy check and queuing as the start methods.
     */
    public void reboot(PhyLinkProvider phy_link, ProgressListener l) {
        if (is_started) return;
        is_started = true;

        service.execute(() -> { last_result = -1; doReboot(phy_link, l); } );
    }


    /**
     * Runs on the caller's thread and only for a network link; the device is told the local host
     * address of that link in the "utils update=" command. It returns true once the command was
     * sent. For any other link or on failure it returns false, and the finally block closes the
     * link and clears the busy flag.
     */
    public boolean update(PhyLinkProvider phy_link) {
        boolean ret = false;
        if (is_started) return ret;
        is_started = true;

        try {
            if (phy_link instanceof PhyLinkProviderNET) {
                String path = App.get("con_address", "10.100.100.100");
                path += "\n"+App.get("con_login", "admin");
                path += "\n"+App.get("con_password", "admin");
                phy_link.open(path);
                if (!syncExchange(phy_link))
                    throw new IOException("err_code.103");

                writeln(phy_link, "utils update=" + ((PhyLinkProviderNET)phy_link).getLocalInetAddress().getHostAddress());
                Thread.sleep(100);
                last_result = 0;
                ret = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ret;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return ret;
        } finally {
            phy_link.close();
            is_started = false;
        }
        return ret;
    }

}
