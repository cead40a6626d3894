/*
 * Round-trip tests for DRProtocol against a DRRadio server. Each test first calls start(), which
 * sets the global descriptor, switches the prefs through DRTestSupport and starts a server that
 * reports a given licence. Reads and writes then run through DRTestSupport, or through
 * ProtocolsFactory and PhyLinkProviderFactory with the current descriptor. The outcome lands in a
 * Recorder, whose msg holds an error key and whose result holds the protocol's last result.
 * Written sections are compared key by key with what a later read into an empty configuration
 * returns. tearDown closes the server and puts the prefs back.
 */
package protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;
import ntc.Recorder;
import ntc.configurations.CS_HashMap;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;
import ntc.radio.dr25.DR25P45APCORadioDescriptor;
import ntc.radio.dr25.DR50P45RadioDescriptor;
import ntc.radio.dr25.DRTestSupport;
import standin.DRRadio;

/**
 * DRProtocol over PhyLinkProviderNET against the DR radio stand-in on 127.0.0.1:8080, reached
 * through ProtocolsFactory and PhyLinkProviderFactory as the Read and Write windows reach it.
 */
public class DRProtocolTest {

    /**
     * Server for the current test: start() sets it, tearDown closes it, and
     * aRadioOfTheOtherModelIsRefused replaces it with a second one.
     */
    private DRRadio radio;

    /**
     * The descriptor is set first because the factories pick the protocol and link from
     * Radio.getDescriptor(). The server then starts at DRTestSupport.ADDRESS and reports the
     * licence given, "DMR" or "APCO" in these tests.
     */
    private void start(RadioDescriptor d, String licence) throws Exception {
        Radio.setDescriptor(d);
        DRTestSupport.usePrefs();
        radio = new DRRadio(DRTestSupport.ADDRESS, licence);
        radio.start();
    }

    @AfterEach
    void tearDown() {
        // radio is still null when a test fails before start() assigns it.
        if (radio != null) {
            radio.close();
        }
        // Runs even when no server was started, so prefs switched by start() are always put back
        // before the next test.
        DRTestSupport.restorePrefs();
    }

    /**
     * Fills a new configuration with the descriptor's defaults, so the sections the tests look up
     * by id, such as channel 2 or node 9, come from the model itself.
     */
    private static Configuration newConfiguration(RadioDescriptor d) {
        Configuration c = new ConfigurationLinkedHashSet();
        d.newConfiguration(c);
        return c;
    }

    /**
     * Channel section whose chan_id equals id, found through DRTestSupport.find.
     */
    private static ConfigurationSection channel(Configuration c, String id) {
        return DRTestSupport.find(c, "chan_setts", "chan_id", id);
    }

    /**
     * Compares only the listed keys. The key is passed as the assertion message, so a failure
     * names it.
     */
    private static void assertKeys(ConfigurationSection expected, ConfigurationSection actual, String... keys) {
        for (String k : keys) {
            assertEquals(expected.getValue(k), actual.getValue(k), k);
        }
    }

    @Test
    void dr50WriteThenReadGivesBackWhatWasWritten() throws Exception {
        RadioDescriptor d = new DR50P45RadioDescriptor();
        start(d, "DMR");
        Configuration c = newConfiguration(d);
        ConfigurationSection ch = channel(c, "2");
        // Frequencies are offsets from getFreqLow(): rx is 12,512,500 above it and tx is
        // 22,500,000 above it, in the descriptor's own units.
        int low = d.getFreqLow();
        ch.setValue("rx_freq", Integer.toString(low + 12_512_500));
        ch.setValue("tx_freq", Integer.toString(low + 22_500_000));
        ch.setValue("band", "0");
        ch.setValue("power", "0");
        ch.setValue("mode", "2");
        ch.setValue("rx_pl_dpl", "5");
        ch.setValue("tx_pl_dpl", "17");
        ch.setValue("rx_cc", "7");
        ch.setValue("tx_cc", "15");
        ch.setValue("chan_rptr", "2");
        // Main settings are created and then saved. The channel, node, multisite and network
        // sections are instead taken from the defaults and changed without a save.
        ConfigurationSection main = ConfigurationUtils.newMainSettingsConfigurationSection(c);
        main.setValue("current_channel", "6");
        main.setValue("sql_level", "9");
        c.saveConfigurationSection(main);
        ConfigurationSection node = DRTestSupport.find(c, "roip_node_setts", "node_id", "9");
        node.setValue("node_ip", "192.168.5.9");
        node.setValue("node_port", "5009");
        node.setValue("node_mode", "1");
        // roip_setts is built as a bare CS_HashMap that holds only its type and roip_master.
        ConfigurationSection master = new CS_HashMap();
        master.setType("roip_setts");
        master.setValue("roip_master", "1");
        c.saveConfigurationSection(master);
        ConfigurationSection ms = DRTestSupport.first(c, "dmr_multisite_sets");
        ms.setValue("ts1_zone_id", "12");
        ms.setValue("ts2_zone_id", "128");
        ms.setValue("beacon_tmt", "90");
        ms.setValue("beacon_dur", "4");
        ConfigurationSection net = DRTestSupport.first(c, "net_access_sets");
        net.setValue("ip_address", "10.1.2.3");
        net.setValue("gw_address", "10.1.2.1");
        net.setValue("new_mask", "255.255.0.0");
        net.setValue("dev_name", "Tower-7");
        net.setValue("diag_server_address", "10.9.9.9");
        net.setValue("diag_server_port", "4000");
        // Watchdog entries go to places 1 and 3, leaving 0 and 2 empty, so the read shows how the
        // radio renumbers them.
        ConfigurationSection wdt = ConfigurationUtils.newDMRWDTSettingsConfigurationSection(c);
        wdt.setValue("wdt_id_1", "1234");
        wdt.setValue("wdt_id_slot_1", "2");
        wdt.setValue("wdt_id_3", "16777215");
        wdt.setValue("wdt_id_slot_3", "1");
        wdt.setValue("wdt_timeout_sec", "900");
        c.saveConfigurationSection(wdt);

        // Write first, then read into an empty configuration. Success means a null msg and result
        // 0 for both steps.
        Recorder w = DRTestSupport.write(c);
        assertNull(w.msg);
        assertEquals(0, w.result);

        Configuration r = new ConfigurationLinkedHashSet();
        Recorder rj = DRTestSupport.read(r);
        assertNull(rj.msg);
        assertEquals(0, rj.result);

        // Every channel is checked, not only channel 2, so untouched defaults must survive the
        // round trip too.
        for (ConfigurationSection written : c.getConfigurationSections("chan_setts")) {
            assertKeys(written, channel(r, written.getValue("chan_id")), "rx_freq", "tx_freq", "band", "power",
                "mode", "rx_pl_dpl", "tx_pl_dpl", "rx_cc", "tx_cc", "chan_rptr");
        }
        assertKeys(main, DRTestSupport.first(r, "main_sets"), "current_channel", "sql_level");
        for (ConfigurationSection written : c.getConfigurationSections("roip_node_setts")) {
            assertKeys(written, DRTestSupport.find(r, "roip_node_setts", "node_id", written.getValue("node_id")),
                "node_ip", "node_port", "node_mode");
        }
        assertKeys(master, DRTestSupport.first(r, "roip_setts"), "roip_master");
        assertKeys(ms, DRTestSupport.first(r, "dmr_multisite_sets"), "ts1_zone_id", "ts2_zone_id", "beacon_tmt",
            "beacon_dur");
        // login and password are not set in this test, so their default values are what must come
        // back.
        assertKeys(net, DRTestSupport.first(r, "net_access_sets"), "ip_address", "gw_address", "new_mask", "login",
            "password", "dev_name", "diag_server_address", "diag_server_port");
        // The radio lists its watchdog nodes from the first place on.
        ConfigurationSection rw = DRTestSupport.first(r, "dmr_wdt_sets");
        // Traced: written places 1 and 3 come back as 0 and 1 with slots 2 and 1. Place 2 is
        // empty, while the timeout of 900 is kept.
        assertEquals("1234", rw.getValue("wdt_id_0"));
        assertEquals("2", rw.getValue("wdt_id_slot_0"));
        assertEquals("16777215", rw.getValue("wdt_id_1"));
        assertEquals("1", rw.getValue("wdt_id_slot_1"));
        assertNull(rw.getValue("wdt_id_2"));
        assertEquals("900", rw.getValue("wdt_timeout_sec"));
        // fw_ver comes from the server, not from anything written.
        assertEquals("2.2.b255", DRTestSupport.first(r, "radio_info").getValue("fw_ver"));
    }

    @Test
    void apcoWriteThenReadKeepsTheNacs() throws Exception {
        // The APCO model is checked on its NAC fields: rnac and tnac on channel 5 and tnac on
        // channel 0, with the loop below comparing every channel.
        RadioDescriptor d = new DR25P45APCORadioDescriptor();
        start(d, "APCO");
        Configuration c = newConfiguration(d);
        ConfigurationSection ch = channel(c, "5");
        ch.setValue("rnac", "F7E");
        ch.setValue("tnac", "1");
        ch.setValue("rx_freq", "461125000");
        channel(c, "0").setValue("tnac", "ABC");

        // For the write only msg is checked; result is checked after the read.
        Recorder w = DRTestSupport.write(c);
        assertNull(w.msg);
        Configuration r = new ConfigurationLinkedHashSet();
        Recorder rj = DRTestSupport.read(r);
        assertNull(rj.msg);
        assertEquals(0, rj.result);

        for (ConfigurationSection written : c.getConfigurationSections("chan_setts")) {
            assertKeys(written, channel(r, written.getValue("chan_id")), "rnac", "tnac", "rx_freq", "tx_freq",
                "band", "mode", "power");
        }
    }

    /** A link to the stand-in whose reply lines pass through edit first; a null drops the line. */
    private static PhyLinkProvider editing(UnaryOperator<String> edit) {
        // Wraps the link the factory gives for the current descriptor. Every call except read goes
        // straight through to it.
        PhyLinkProvider net = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
        return new PhyLinkProvider() {
            public void open(String path) throws IOException { net.open(path); }
            public void close() { net.close(); }
            public void clear() { net.clear(); }
            // The timeout is not passed on; a timed read takes the next kept line just as read()
            // does.
            public String read(int tmt_ms) throws IOException { return read(); }
            public void write(String cmd) throws IOException { net.write(cmd); }
            public String read() throws IOException {
                String l;
                // Lines for which edit gives null are skipped. A kept line is edited once in the
                // loop test and again for the return, so edit must give the same result for the
                // same line, as both lambdas in this class do. A null from the link ends the loop
                // and is returned as is.
                do {
                    l = net.read();
                } while (l != null && edit.apply(l) == null);
                return l == null ? null : edit.apply(l);
            }
        };
    }

    /** Reads the stand-in into the configuration through editing(edit), as the Read window does. */
    private static Recorder read(UnaryOperator<String> edit, Configuration c) throws InterruptedException {
        // Takes the protocol from the factory for the global descriptor and waits on the recorder.
        // It then copies getLastResult() into j.result, because callers check the recorder.
        Protocol p = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        Recorder j = new Recorder(10);
        p.start_read(editing(edit), c, j);
        j.await();
        j.result = p.getLastResult();
        return j;
    }

    @Test
    void dumpsThatLackAFieldOrTheWorkingChannelEndTheRead() throws Exception {
        start(new DR50P45RadioDescriptor(), "DMR");
        // a channel line without its CH field is a wrong answer
        assertEquals("err_code.102", read(l -> l.replace("CH: 3,", ""), new ConfigurationLinkedHashSet()).msg);
        // a dump without the working channel still gives the squelch level
        Configuration c = new ConfigurationLinkedHashSet();
        // The filter returns null for lines starting with WORK_CH, so editing() drops them before
        // the protocol sees them.
        Recorder j = read(l -> l.startsWith("WORK_CH: ") ? null : l, c);
        assertNull(j.msg);
        assertEquals(0, j.result);
        // 5 is the level the server reports, since nothing was written in this test.
        assertEquals("5", DRTestSupport.first(c, "main_sets").getValue("sql_level"));
    }

    @Test
    void aRadioOfTheOtherModelIsRefused() throws Exception {
        // A DMR radio met by the P25 model.
        start(new DR25P45APCORadioDescriptor(), "DMR");
        // The DMR licence read with the P25 descriptor gives err_code.1001.
        Recorder j = DRTestSupport.read(new ConfigurationLinkedHashSet());
        assertEquals("err_code.1001", j.msg);
        // Closed before a second server starts on the same address; tearDown closes the second
        // one.
        radio.close();

        // The P25 radio met by a DMR model.
        Radio.setDescriptor(new DR50P45RadioDescriptor());
        // The prefs switched by start() stay in use, so only the descriptor and the server change.
        radio = new DRRadio(DRTestSupport.ADDRESS, "APCO");
        radio.start();
        j = DRTestSupport.read(new ConfigurationLinkedHashSet());
        assertEquals("err_code.1002", j.msg);
    }

    @Test
    void rebootReachesTheRadio() throws Exception {
        RadioDescriptor d = new DR50P45RadioDescriptor();
        start(d, "DMR");
        // Joined as the Radio info pane joins it.
        Protocol proto = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        // reboot belongs to DRProtocol, so the factory's Protocol is cast to reach it.
        Recorder j = new Recorder(30);
        ((DRProtocol) proto).reboot(PhyLinkProviderFactory.getProvider(Radio.getDescriptor()), j);
        j.await();
        assertEquals(0, proto.getLastResult());
        // The link closes right after the command, so the radio may still be taking it.
        for (int i = 0; i < 40 && radio.getReboots() == 0; i++) {
            // Polls up to 40 times at 50 ms, about 2 s in all, until the server has counted a
            // reboot.
            Thread.sleep(50);
        }
        assertEquals(1, radio.getReboots());
    }

    @Test
    void anEmptyPasswordEndsInALoginErrorNotAHang() throws Exception {
        start(new DR50P45RadioDescriptor(), "DMR");
        // An empty password alone gives err_code.2001. The second read also empties the login,
        // with the password still empty, and must end with the same key rather than hang.
        App.put("con_password", "");
        Recorder j = DRTestSupport.read(new ConfigurationLinkedHashSet());
        assertEquals("err_code.2001", j.msg);

        App.put("con_login", "");
        j = DRTestSupport.read(new ConfigurationLinkedHashSet());
        assertEquals("err_code.2001", j.msg);
    }
}
