package ntc.radio.dr25;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import belrivio.PhyLinkProviderFactory;
import ntc.Vendor;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.prefs.App;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;
import protocols.Protocol;
import protocols.ProtocolsFactory;

/**
 * Shared pieces of the DR tests: the link preferences pointed at the stand-in (and put back
 * afterwards), and read / write jobs run the way the Read and Write windows start them.
 */
public final class DRTestSupport {

    public static final String ADDRESS = "127.0.0.1";

    private static final String[] KEPT = {"con_login", "con_password", "theme", "lang"};
    private static final Map<String, String> saved = new HashMap<>();

    private DRTestSupport() {
    }

    /** Remembers the stored preferences the tests change, then points the link at the stand-in. */
    public static void usePrefs() {
        Preferences p = Preferences.userNodeForPackage(Vendor.PrefsPath());
        saved.clear();
        for (String k : KEPT) {
            saved.put(k, p.get(k, null));
        }
        App.put("con_address", ADDRESS);
        App.put("con_login", "admin");
        App.put("con_password", "admin");
    }

    /** Puts the remembered preferences back. */
    public static void restorePrefs() {
        if (saved.isEmpty()) {
            return;
        }
        Preferences p = Preferences.userNodeForPackage(Vendor.PrefsPath());
        for (String k : KEPT) {
            String v = saved.get(k);
            if (v == null) {
                p.remove(k);
            } else {
                p.put(k, v);
            }
        }
        saved.clear();
    }

    /** Progress listener that waits for the end mark and keeps the message. */
    public static final class Job implements Protocol.ProgressListener {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile String msg;
        /** The protocol's last result once the job ended: 0 on success. */
        public int result = -1;

        @Override
        public void new_progress(double progress) {
            if (progress == 100000.) {
                done.countDown();
            }
        }

        @Override
        public void set_msg(String m) {
            msg = m;
        }

        public void await() throws InterruptedException {
            assertTrue(done.await(30, TimeUnit.SECONDS), "the job did not end");
        }
    }

    /** Writes the configuration to the radio. */
    public static Job write(Configuration conf) throws InterruptedException {
        RadioDescriptor d = Radio.getDescriptor();
        Protocol proto = ProtocolsFactory.getProtocol(d);
        Job job = new Job();
        proto.start_write(PhyLinkProviderFactory.getProvider(d), conf, job);
        job.await();
        job.result = proto.getLastResult();
        return job;
    }

    /** Reads the radio into the configuration. */
    public static Job read(Configuration conf) throws InterruptedException {
        RadioDescriptor d = Radio.getDescriptor();
        Protocol proto = ProtocolsFactory.getProtocol(d);
        Job job = new Job();
        proto.start_read(PhyLinkProviderFactory.getProvider(d), conf, job);
        job.await();
        job.result = proto.getLastResult();
        return job;
    }

    public static ConfigurationSection first(Configuration conf, String type) {
        Set<ConfigurationSection> s = conf.getConfigurationSections(type);
        return s.isEmpty() ? null : s.iterator().next();
    }

    /** The section of this type whose key holds the value. */
    public static ConfigurationSection find(Configuration conf, String type, String key, String value) {
        for (ConfigurationSection s : conf.getConfigurationSections(type)) {
            if (value.equals(s.getValue(key))) {
                return s;
            }
        }
        return null;
    }
}
