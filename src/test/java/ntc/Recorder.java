package ntc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import belrivio.PhyLinkProviderFactory;
import ntc.configurations.Configuration;
import ntc.radio.Radio;
import protocols.Protocol;

/**
 * Progress listener that keeps what a protocol reports and waits for the end it marks with
 * new_progress(COMPLETED).
 */
public final class Recorder implements Protocol.ProgressListener {

    public final List<Double> progress = new ArrayList<>();
    public volatile String msg;
    /** The protocol's last result once a write or read through this recorder ended: 0 on success. */
    public int result = -1;
    private final CountDownLatch done = new CountDownLatch(1);
    private final long timeoutSeconds;

    public Recorder() {
        this(60);
    }

    public Recorder(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public synchronized void new_progress(double p) {
        progress.add(p);
        if (p == COMPLETED) {
            done.countDown();
        }
    }

    @Override
    public void set_msg(String m) {
        msg = m;
    }

    public void await() throws InterruptedException {
        assertTrue(done.await(timeoutSeconds, TimeUnit.SECONDS), "no end of operation");
    }

    /** Writes the configuration through the protocol to the chosen radio, as the Write window does. */
    public Recorder write(Protocol p, Configuration conf) throws InterruptedException {
        p.start_write(PhyLinkProviderFactory.getProvider(Radio.getDescriptor()), conf, this);
        await();
        result = p.getLastResult();
        return this;
    }

    /** Reads the chosen radio through the protocol into the configuration, as the Read window does. */
    public Recorder read(Protocol p, Configuration conf) throws InterruptedException {
        p.start_read(PhyLinkProviderFactory.getProvider(Radio.getDescriptor()), conf, this);
        await();
        result = p.getLastResult();
        return this;
    }
}
