/*
 * Tests DVCProtocol against a DVCServer started fresh for each test at ADDR, with links from
 * PhyLinkProviderFactory. setUp points the con_address and con_login prefs at that server before
 * starting it, and tearDown closes it and restores the prefs. Each operation takes a new protocol
 * from ProtocolsFactory, starts it with a new link and Recorder, waits on the recorder and checks
 * getLastResult(). The server keeps what is written, so write() followed by readBack() tests the
 * round trip. answering() takes the server's place with one that returns a fixed HTTP body, to
 * test replies the protocol cannot use.
 */
package protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;
import ntc.Recorder;
import ntc.configurations.CS_AnalogSite;
import ntc.configurations.CS_DigitalSite;
import ntc.configurations.CS_EncKey;
import ntc.configurations.CS_HashMap;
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

    /**
     * Address used by both DVCServer and answering(); links reach it through the con_address pref.
     */
    private static final String ADDR = "127.0.0.2";

    /**
     * One descriptor feeds both factories, so every helper gets the same protocol and link types.
     */
    private final DVC60ServerDescriptor descriptor = new DVC60ServerDescriptor();
    private DVCServer server;

    @BeforeEach
    void setUp() throws Exception {
        DRTestSupport.usePrefs();
        // Prefs are set before the server starts and before any link is made.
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
        // A good reboot reports progress 1.0, leaves msg null and ends with result 0.
        Recorder ok = reboot();
        assertNull(ok.msg);
        assertTrue(ok.progress.contains(1.0));
        assertEquals(0, ok.result);

        // With the server gone, the same call sets a message, never reports progress 1.0 and ends
        // at -1.
        server.close();
        Recorder down = reboot();
        assertNotNull(down.msg);
        assertFalse(down.progress.contains(1.0));
        assertEquals(-1, down.result);
    }

    @Test
    void readFromAMissingServerEndsInError() throws Exception {
        // Closed first so the read finds nothing listening at ADDR.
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
        // k0 is the key made with length 10. The assertion at the end shows it holds key_id 0,
        // which the masked section names.
        CS_EncKey k0 = CS_EncKey.newConfigurationSection(c, 10);
        c.saveConfigurationSection(k0);
        c.saveConfigurationSection(CS_EncKey.newConfigurationSection(c, 32));
        // The first write stores both keys.
        write(c);

        // as a read of a device that masks its keys gives them back, without key 1
        Configuration masked = new ConfigurationLinkedHashSet();
        // The second write carries only key 0, with its value replaced by ten asterisks to match
        // key_len 10.
        ConfigurationSection m = new CS_EncKey();
        m.setType("enc_key");
        m.setValue("key_id", "0");
        m.setValue("key_len", "10");
        m.setValue("key_v", "**********");
        masked.saveConfigurationSection(m);
        write(masked);

        // Traced: key 0 keeps the value from the first write, and the length-32 key, absent from
        // the second write, is gone, leaving one entry.
        Configuration back = readBack();
        List<String> keys = new ArrayList<>();
        for (ConfigurationSection s : back.getConfigurationSections("enc_key")) {
            keys.add(s.getValue("key_id") + "=" + s.getValue("key_v"));
        }
        assertEquals(List.of("0=" + k0.getValue("key_v")), keys);
    }

    @Test
    void aStoppedWriteIsNoSuccess() throws Exception {
        Configuration c = new ConfigurationLinkedHashSet();
        c.saveConfigurationSection(CS_EncKey.newConfigurationSection(c, 10));
        Recorder r = new Recorder();
        Protocol p = ProtocolsFactory.getProtocol(descriptor);
        // stop() comes right after start_write and before await, so the write ends without success
        // and the last result is -1.
        p.start_write(link(), c, r);
        p.stop(); // as the Write window's Stop does
        r.await();
        assertEquals(-1, p.getLastResult());
    }

    @Test
    void namesAndPasswordsArriveAsTyped() throws Exception {
        // The values hold spaces, & and +, which URL form encoding treats specially. The test
        // passes only when each one comes back exactly as set.
        Configuration c = new ConfigurationLinkedHashSet();
        ConfigurationSection acc = new CS_HashMap();
        acc.setType("net_access_sets");
        acc.setValue("login", "ro ip");
        acc.setValue("password", "a b&c");
        c.saveConfigurationSection(acc);
        CS_DigitalSite d = CS_DigitalSite.newConfigurationSection(c);
        d.setValue("site_name", "North & South");
        c.saveConfigurationSection(d);
        CS_AnalogSite a = CS_AnalogSite.newConfigurationSection(c);
        a.setValue("site_name", "1+1");
        c.saveConfigurationSection(a);
        write(c);

        Configuration back = readBack();
        ConfigurationSection got = DRTestSupport.first(back, "net_access_sets");
        assertEquals("ro ip", got.getValue("login"));
        assertEquals("a b&c", got.getValue("password"));
        assertEquals("North & South", DRTestSupport.first(back, "digital_site_setts").getValue("site_name"));
        assertEquals("1+1", DRTestSupport.first(back, "analog_site_setts").getValue("site_name"));
    }

    @Test
    void aBadReplyEndsTheReadInErrorAndLeavesTheProtocolFree() throws Exception {
        // The DVCServer is closed so answering() can bind the same address and port.
        server.close();
        Protocol p = ProtocolsFactory.getProtocol(descriptor);
        AtomicReference<String> body = new AtomicReference<>();
        try (AutoCloseable srv = answering(body)) {
            // a reply that is no XML, a site address without its port, then a plain empty device
            for (String b : List.of("not xml",
                    "<SITES><RoIP><EXTENSION>1</EXTENSION><NAME>A</NAME><ADDR>10.0.0.1</ADDR></RoIP></SITES>",
                    "<EMPTY/>")) {
                // The same protocol object runs all three reads in turn.
                body.set(b);
                Recorder r = new Recorder(10);
                p.start_read(link(), new ConfigurationLinkedHashSet(), r);
                r.await();
                // Only the <EMPTY/> body succeeds. Both malformed bodies end at -1, and only the
                // non-XML one must set a message.
                assertEquals(b.equals("<EMPTY/>") ? 0 : -1, p.getLastResult());
                if (b.equals("not xml")) {
                    assertNotNull(r.msg);
                }
                // Waits up to 50 × 100 ms, 5 s in all, for isStopped(), because the next read
                // reuses p.
                for (int i = 0; i < 50 && !p.isStopped(); i++) {
                    Thread.sleep(100);
                }
                assertTrue(p.isStopped());
            }
        }
    }

    /**
     * A server on the stand-in's address that answers every request with the body given; closing
     * it waits for its thread, so the address is free again.
     */
    private static AutoCloseable answering(AtomicReference<String> body) throws IOException {
        // Address reuse is set before bind, so binding right after DVCServer closed is not refused
        // while the old port lingers.
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(ADDR, DVCServer.PORT));
        // Serves one connection at a time until ss is closed. accept() then throws, the catch
        // swallows it and the loop test ends the thread.
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String l;
                    // Consumes the request line and headers up to the blank line; any request body
                    // is left unread.
                    while ((l = in.readLine()) != null && !l.isEmpty()) {
                    }
                    // An HTTP/1.0 reply with no Content-Length: closing the socket at the end of
                    // the try marks the end of the body.
                    s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body.get()).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread, so a thread left blocked cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        // Closing the socket ends accept(). join then waits up to 5 s, so the address is free
        // before anything binds it again.
        return () -> {
            ss.close();
            t.join(5000);
        };
    }

    /**
     * A new link for each operation.
     */
    private PhyLinkProvider link() {
        return PhyLinkProviderFactory.getProvider(descriptor);
    }

    /**
     * Asserts that the write ends with no message and result 0.
     */
    private void write(Configuration c) throws Exception {
        Recorder r = new Recorder();
        Protocol p = ProtocolsFactory.getProtocol(descriptor);
        p.start_write(link(), c, r);
        r.await();
        assertNull(r.msg);
        assertEquals(0, p.getLastResult());
    }

    /**
     * Reads into an empty configuration and asserts result 0 before returning it.
     */
    private Configuration readBack() throws Exception {
        Configuration back = new ConfigurationLinkedHashSet();
        Recorder r = new Recorder();
        Protocol p = ProtocolsFactory.getProtocol(descriptor);
        p.start_read(link(), back, r);
        r.await();
        assertEquals(0, p.getLastResult());
        return back;
    }

    /**
     * Copies getLastResult() into the recorder, because the reboot test checks r.result.
     */
    private Recorder reboot() throws Exception {
        Recorder r = new Recorder();
        DVCProtocol p = (DVCProtocol) ProtocolsFactory.getProtocol(descriptor);
        p.reboot(link(), r);
        r.await();
        r.result = p.getLastResult();
        return r;
    }
}
