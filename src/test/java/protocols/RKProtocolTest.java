/*
 * Round-trip test of RKProtocol over a serial pair. setUp opens the pair, runs a SerialRadio
 * reporting RK361UHF on one end, points the com_port_name pref at the other end, and selects the
 * RK361 descriptor. A configuration with privacy keys, a changed channel 0, and main and digital
 * settings is written with Recorder and read back the same way. The read is then compared list by
 * list with A73ProtocolTest's helper.
 */
package protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
        // The protocol opens the port named by this pref, so it must be the end the radio is not
        // on.
        App.put("com_port_name", pair.programEnd());
        Radio.setDescriptor(new RK361P45RadioDescriptor());
        // The password is static in RKProtocol and shared by every instance, so each test starts
        // from empty and tearDown clears it again.
        RKProtocol.setPassword("");
    }

    @AfterEach
    void tearDown() {
        RKProtocol.setPassword("");
        // The radio closes before the pair it reads from.
        radio.close();
        pair.close();
    }

    /**
     * The protocol for the descriptor chosen in setUp.
     */
    private static RKProtocol protocol() {
        return (RKProtocol) ProtocolsFactory.getProtocol(Radio.getDescriptor());
    }

    private static Configuration newConfiguration() {
        Configuration c = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(c);
        return c;
    }

    /**
     * First section of the type; iterator().next() throws NoSuchElementException when there is
     * none.
     */
    private static ConfigurationSection section(Configuration c, String type) {
        return c.getConfigurationSections(type).iterator().next();
    }

    private static void writeOk(Configuration c) throws Exception {
        RKProtocol p = protocol();
        Recorder r = new Recorder().write(p, c);
        // r.msg becomes the failure text.
        assertEquals(0, p.getLastResult(), r.msg);
    }

    @Test
    void writeThenReadGivesBackTheConfigurationWithPrivacyKeys() throws Exception {
        Configuration c = newConfiguration();
        // Two privacy keys, made with 10 and 64 as the second argument.
        c.saveConfigurationSection(CS_EncKey.newConfigurationSection(c, 10));
        c.saveConfigurationSection(CS_EncKey.newConfigurationSection(c, 64));
        // Only channel 0 changes: mode 1, sys_reg_tmt 30, enc_key 3 and bs_akey AB12.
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
        // chan_on and chan_rptr are left out of the list comparison; the key sets are compared
        // with nothing left out.
        A73ProtocolTest.assertListsCameBack(c, back, Set.of("chan_on", "chan_rptr"), A73ProtocolTest.LIST_TYPES);
        A73ProtocolTest.assertListsCameBack(c, back, Set.of(), CS_EncKey.TYPE_KEY_SETS);
        // Traced: "Test Radio" comes back as "Test_Radio", with the space turned into an
        // underscore.
        assertEquals("Test_Radio", section(back, "main_sets").getValue("station_name"));
        assertEquals("4242", section(back, "digi_sets").getValue("station_id"));
        // radio_kill_pwd is written but not compared after the read.
        assertEquals("1", section(back, "digi_sets").getValue("radio_kill_decode"));
    }
}
