package protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;
import ntc.Recorder;
import ntc.configurations.CS_EncKey;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.configurations.ConfigurationSection;
import ntc.prefs.App;
import ntc.radio.dr25.DRTestSupport;
import ntc.radio.dvc.DVC60ServerDescriptor;
import standin.DVCServer;

/**
 * DVCProtocol as the DVC60 panes reach it (ProtocolsFactory, PhyLinkProviderFactory), against
 * the DVC60 stand-in on 127.0.0.2:8080.
 */
public class DVCProtocolTest {

    private static final String ADDR = "127.0.0.2";

    private final DVC60ServerDescriptor descriptor = new DVC60ServerDescriptor();
    private DVCServer server;

    @BeforeEach
    void setUp() throws Exception {
        DRTestSupport.usePrefs();
        App.put("con_address", ADDR);
        App.put("con_login", "roip");
        server = new DVCServer(ADDR);
        server.start();
    }

    @AfterEach
    void tearDown() {
        server.close();
        DRTestSupport.restorePrefs();
    }

    @Test
    void rebootIsAnsweredAndAMissingServerIsReported() throws Exception {
        Recorder ok = reboot();
        assertNull(ok.msg);
        assertTrue(ok.progress.contains(1.0));
        assertEquals(0, ok.result);

        server.close();
        Recorder down = reboot();
        assertNotNull(down.msg);
        assertFalse(down.progress.contains(1.0));
        assertEquals(-1, down.result);
    }

    @Test
    void readFromAMissingServerEndsInError() throws Exception {
        server.close();
        Configuration c = new ConfigurationLinkedHashSet();
        Recorder r = new Recorder();
        Protocol p = ProtocolsFactory.getProtocol(descriptor);
        p.start_read(link(), c, r);
        r.await();
        assertNotNull(r.msg);
        assertEquals(-1, p.getLastResult());
    }

    @Test
    void maskedKeysAreKeptAndKeysLeftOutAreDropped() throws Exception {
        Configuration c = new ConfigurationLinkedHashSet();
        CS_EncKey k0 = CS_EncKey.newConfigurationSection(c, 10);
        c.saveConfigurationSection(k0);
        c.saveConfigurationSection(CS_EncKey.newConfigurationSection(c, 32));
        write(c);

        // as a read of a device that masks its keys gives them back, without key 1
        Configuration masked = new ConfigurationLinkedHashSet();
        ConfigurationSection m = new CS_EncKey();
        m.setType("enc_key");
        m.setValue("key_id", "0");
        m.setValue("key_len", "10");
        m.setValue("key_v", "**********");
        masked.saveConfigurationSection(m);
        write(masked);

        Configuration back = new ConfigurationLinkedHashSet();
        Recorder r = new Recorder();
        Protocol p = ProtocolsFactory.getProtocol(descriptor);
        p.start_read(link(), back, r);
        r.await();
        assertEquals(0, p.getLastResult());
        List<String> keys = new ArrayList<>();
        for (ConfigurationSection s : back.getConfigurationSections("enc_key")) {
            keys.add(s.getValue("key_id") + "=" + s.getValue("key_v"));
        }
        assertEquals(List.of("0=" + k0.getValue("key_v")), keys);
    }

    private PhyLinkProvider link() {
        return PhyLinkProviderFactory.getProvider(descriptor);
    }

    private void write(Configuration c) throws Exception {
        Recorder r = new Recorder();
        Protocol p = ProtocolsFactory.getProtocol(descriptor);
        p.start_write(link(), c, r);
        r.await();
        assertNull(r.msg);
        assertEquals(0, p.getLastResult());
    }

    private Recorder reboot() throws Exception {
        Recorder r = new Recorder();
        DVCProtocol p = (DVCProtocol) ProtocolsFactory.getProtocol(descriptor);
        p.reboot(link(), r);
        r.await();
        r.result = p.getLastResult();
        return r;
    }
}
