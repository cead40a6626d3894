package protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntc.FxTestSupport;
import ntc.Recorder;
import ntc.SerialPair;
import ntc.Ui;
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

    /**
     * Every written record of the list types comes back with the same values, except the keys not
     * sent; names come back with "_" for spaces, as the wire carries them, and an empty member
     * slot ("-1") may come back absent.
     */
    static void assertListsCameBack(Configuration written, Configuration read, Set<String> notSent,
            String... types) {
        for (String type : types) {
            Set<ConfigurationSection> got = read.getConfigurationSections(type);
            // Counts are compared first, so an extra or lost record fails even if every written
            // one is found.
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
                    // found is ORed over all read records, so order does not matter and one read
                    // record may match several written ones.
                    found |= same;
                }
                assertTrue(found, "not read back: " + w);
            }
        }
    }

    @Test
    void aPortThatIsMissingOrCannotBeOpenedEndsInAnErrorInsteadOfHanging(@TempDir Path dir) throws Exception {
        FxTestSupport.start();
        // The path is in a fresh temp directory and never created, so no port can be found there.
        App.put("com_port_name", dir.resolve("no-such-port").toString());
        Radio.setDescriptor(new A73UHFRadioDescriptor());
        Configuration c = new ConfigurationLinkedHashSet();
        Radio.getDescriptor().newConfiguration(c);

        Protocol p = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        Recorder r = new Recorder().write(p, c);
        assertEquals(-1, p.getLastResult());
        assertEquals("Port not found!", r.msg);

        // A path that is there but no serial port cannot be opened.
        App.put("com_port_name", Files.createFile(dir.resolve("not-a-port")).toString());
        r = new Recorder().read(ProtocolsFactory.getProtocol(Radio.getDescriptor()), c);
        assertEquals(-1, r.result);
        assertEquals("Port not opened!", r.msg);
    }

    @Test
    void aChannelWithoutANameEndsTheWriteInAnErrorAndFreesTheProtocol() throws Exception {
        FxTestSupport.start();
        SerialPair pair = SerialPair.open();
        SerialRadio radio = new SerialRadio(pair.radioEnd(), "A73UHF");
        try {
            radio.start();
            App.put("com_port_name", pair.programEnd());
            Radio.setDescriptor(new A73UHFRadioDescriptor());
            Configuration c = new ConfigurationLinkedHashSet();
            Radio.getDescriptor().newConfiguration(c);
            // Removes the name from the first channel of the default configuration.
            c.getConfigurationSections("chan_setts").iterator().next().getMap().remove("chan_name");

            Protocol p = ProtocolsFactory.getProtocol(Radio.getDescriptor());
            new Recorder(20).write(p, c);
            assertEquals(-1, p.getLastResult());
            // After the error the protocol must report stopped within the limit, so it can be used
            // again and does not stay busy.
            Ui.waitFor("the protocol to be free", 5000, p::isStopped);
        } finally {
            radio.close();
            pair.close();
        }
    }
}
