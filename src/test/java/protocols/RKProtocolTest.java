package protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;
import ntc.FxTestSupport;
import ntc.Recorder;
import ntc.SerialPair;
import ntc.configurations.CS_EncKey;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.rk361.RK361P45RadioDescriptor;
import standin.SerialRadio;

class RKProtocolTest {

    private SerialPair pair;
    private SerialRadio radio;

    @BeforeEach
    void setUp() throws Exception {
        FxTestSupport.start();
        pair = SerialPair.open();
        radio = new SerialRadio(pair.radioEnd(), "RK361UHF");
        radio.start();
        App.put("com_port_name", pair.programEnd());
        Radio.setDescriptor(new RK361P45RadioDescriptor());
        RKProtocol.setPassword("");
    }

    @AfterEach
    void tearDown() {
        RKProtocol.setPassword("");
        radio.close();
        pair.close();
    }

    private static RKProtocol protocol() {
        return (RKProtocol) ProtocolsFactory.getProtocol(Radio.getDescriptor());
    }

    private static Configuration newConfiguration() {
        Configuration c = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(c);
        return c;
    }

    private static ConfigurationSection section(Configuration c, String type) {
        return c.getConfigurationSections(type).iterator().next();
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, d));
    }

    private static void writeOk(Configuration c) throws Exception {
        RKProtocol p = protocol();
        Recorder r = new Recorder().write(p, c);
        assertEquals(0, p.getLastResult(), r.msg);
    }

    @Test
    void writeThenReadGivesBackTheConfigurationWithPrivacyKeys() throws Exception {
        Configuration c = newConfiguration();
        c.saveConfigurationSection(CS_EncKey.newConfigurationSection(c, 10));
        c.saveConfigurationSection(CS_EncKey.newConfigurationSection(c, 64));
        for (ConfigurationSection ch : c.getConfigurationSections("chan_setts")) {
            if (ch.getValue("chan_id").equals("0")) {
                ch.setValue("mode", "1");
                ch.setValue("sys_reg_tmt", "30");
                ch.setValue("enc_key", "3");
                ch.setValue("bs_akey", "AB12");
            }
        }
        ConfigurationSection main = ConfigurationUtils.newMainSettingsConfigurationSection(c);
        main.setValue("station_name", "Test Radio");
        c.saveConfigurationSection(main);
        ConfigurationSection digi = ConfigurationUtils.newDigitalSettingsConfigurationSection(c);
        digi.setValue("station_id", "4242");
        digi.setValue("radio_kill_decode", "1");
        digi.setValue("radio_kill_pwd", "0123456789ABCDEF0123");
        c.saveConfigurationSection(digi);
        writeOk(c);

        Configuration back = new ConfigurationLinkedHashSet();
        RKProtocol p = protocol();
        Recorder r = new Recorder().read(p, back);
        assertEquals(0, p.getLastResult(), r.msg);
        A73ProtocolTest.assertListsCameBack(c, back, Set.of("chan_on", "chan_rptr"), A73ProtocolTest.LIST_TYPES);
        A73ProtocolTest.assertListsCameBack(c, back, Set.of(), CS_EncKey.TYPE_KEY_SETS);
        assertEquals("Test_Radio", section(back, "main_sets").getValue("station_name"));
        assertEquals("4242", section(back, "digi_sets").getValue("station_id"));
        assertEquals("1", section(back, "digi_sets").getValue("radio_kill_decode"));
    }

    @Test
    void keepingTheRadiosIdReadsItThenWritesOnTheSameLink() throws Exception {
        Configuration c = newConfiguration();
        ConfigurationSection digi = ConfigurationUtils.newDigitalSettingsConfigurationSection(c);
        digi.setValue("station_id", "4242");
        c.saveConfigurationSection(digi);
        writeOk(c);

        // As the Write station dialog does: one link for the id query and the write after it.
        PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
        RKProtocol p = protocol();
        assertEquals("4242", p.read_station_id(link));
        Recorder r = new Recorder();
        p.start_write(link, newConfiguration(), r);
        r.await();
        assertEquals(0, p.getLastResult(), r.msg);
    }

    @Test
    void theStatisticsComeBack() throws Exception {
        Map<String, String> stat = new HashMap<>();
        RKProtocol p = protocol();
        Recorder r = new Recorder();
        p.read_statistics(PhyLinkProviderFactory.getProvider(Radio.getDescriptor()), stat, r);
        r.await();
        assertEquals(0, p.getLastResult(), r.msg);
        for (String k : new String[] {"s_power_on_counter", "s_save_counter", "d_rx_call_counter",
                "d_rx_v_pkts_counter", "d_rx_nfm_call_counter", "d_tx_call_counter", "d_tx_v_pkts_counter",
                "d_rx_beacon_counter", "d_roam_cycle_counter", "d_idle_cycle_counter", "d_bs_nfound_counter",
                "a_rx_call_counter", "a_tx_call_counter"}) {
            assertTrue(stat.containsKey(k), k);
        }
    }

    @Test
    void aWrongPasswordEndsInErr2001AndTheRightOneLetsTheReadThrough() throws Exception {
        Configuration c = newConfiguration();
        ConfigurationSection main = ConfigurationUtils.newMainSettingsConfigurationSection(c);
        main.setValue("radio_password_set", "true");
        main.setValue("radio_password", md5("1234"));
        c.saveConfigurationSection(main);
        writeOk(c);

        RKProtocol.setPassword(md5("9999"));
        RKProtocol p = protocol();
        Recorder r = new Recorder().read(p, new ConfigurationLinkedHashSet());
        assertEquals(-1, p.getLastResult());
        assertEquals("err_code.2001", r.msg);

        RKProtocol.setPassword(md5("1234"));
        Configuration back = new ConfigurationLinkedHashSet();
        p = protocol();
        r = new Recorder().read(p, back);
        assertEquals(0, p.getLastResult(), r.msg);
        assertEquals("true", section(back, "main_sets").getValue("radio_password_set"));
    }
}
