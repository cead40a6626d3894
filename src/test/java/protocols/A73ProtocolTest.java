package protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntc.FxTestSupport;
import ntc.Recorder;
import ntc.SerialPair;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.a73.A73UHFRadioDescriptor;
import standin.SerialRadio;

class A73ProtocolTest {

    /** Types whose sections are lists of records on the wire. */
    static final String[] LIST_TYPES = {"chan_setts", "cont_setts", "rx_list", "radio_zone", "roamlist", "scanlist"};
    /** Channel keys the program keeps but the A73 never sends. */
    static final Set<String> A73_NOT_SENT = Set.of("chan_on", "chan_rptr", "sys_reg_tmt", "enc_key", "bs_akey");

    private SerialPair pair;
    private SerialRadio radio;

    /**
     * Every written record of the list types comes back with the same values, except the keys not
     * sent; names come back with "_" for spaces, as the wire carries them, and an empty member
     * slot ("-1") may come back absent.
     */
    static void assertListsCameBack(Configuration written, Configuration read, Set<String> notSent,
            String... types) {
        for (String type : types) {
            Set<ConfigurationSection> got = read.getConfigurationSections(type);
            assertEquals(written.getConfigurationSections(type).size(), got.size(), type);
            for (ConfigurationSection w : written.getConfigurationSections(type)) {
                boolean found = false;
                for (ConfigurationSection g : got) {
                    boolean same = true;
                    for (Map.Entry<String, String> e : w.getMap().entrySet()) {
                        String v = e.getValue().replace(' ', '_');
                        if (!notSent.contains(e.getKey())
                                && !v.equals(g.getValueString(e.getKey(), "-1"))) {
                            same = false;
                            break;
                        }
                    }
                    found |= same;
                }
                assertTrue(found, "not read back: " + w);
            }
        }
    }

    @AfterEach
    void tearDown() {
        if (radio != null) {
            radio.close();
        }
        if (pair != null) {
            pair.close();
        }
    }

    @Test
    void writeThenReadGivesBackTheConfiguration() throws Exception {
        FxTestSupport.start();
        pair = SerialPair.open();
        radio = new SerialRadio(pair.radioEnd(), "A73UHF");
        radio.start();
        App.put("com_port_name", pair.programEnd());
        Radio.setDescriptor(new A73UHFRadioDescriptor());

        Configuration c = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(c);
        Protocol p = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        Recorder r = new Recorder().write(p, c);
        assertEquals(0, p.getLastResult(), r.msg);

        Configuration back = new ConfigurationLinkedHashSet();
        p = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        r = new Recorder().read(p, back);
        assertEquals(0, p.getLastResult(), r.msg);
        assertListsCameBack(c, back, A73_NOT_SENT, LIST_TYPES);
    }

    @Test
    void aPortThatDoesNotExistEndsInAnErrorInsteadOfHanging(@TempDir Path dir) throws Exception {
        FxTestSupport.start();
        App.put("com_port_name", dir.resolve("no-such-port").toString());
        Radio.setDescriptor(new A73UHFRadioDescriptor());
        Configuration c = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(c);

        Protocol p = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        Recorder r = new Recorder().write(p, c);
        assertEquals(-1, p.getLastResult());
        assertEquals("Port not found!", r.msg);
    }
}
