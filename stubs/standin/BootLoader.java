package standin;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ntc.radio.rk361.updater.CRCCalculator;
import ntc.radio.rk361.updater.USBExchange;

/**
 * A stand-in for the RK361 radio's boot loader, not the real thing. It sits on one end of a
 * serial pseudo-terminal pair and answers the firmware updater's Wake frames
 * (C0, address, command, length, data, CRC-8; data and CRC byte-stuffed) with the USBExchange
 * commands: ECHO, INFO (boot loader version, application version, upload date: three 32-byte
 * fields), WRITE_RESET (starts a new image), WRITE_DATE (upload date), WRITE_NEXT (the next part
 * of the image) and WRITE_END (keeps the image received since WRITE_RESET). A frame whose CRC
 * does not match gets the CRC error answer; a command out of order or unknown gets the general
 * error answer. It flashes nothing: the image it keeps is returned by image().
 */
public class BootLoader implements USBExchange {

    private static final int FEND = 0xC0;
    private static final int FESC = 0xDB;
    private static final int TFEND = 0xDC;
    private static final int TFESC = 0xDD;
    private static final int FIELD_LEN = 32;

    private final String portPath;
    private final String appVersion;
    private final String blVersion = "BL 1.0";
    private final CRCCalculator crc = new CRCCalculator();

    private SerialPort sp = null;
    private Thread reader = null;
    private volatile boolean running = false;

    // frame being received (unstuffed bytes from C0 on)
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame = false;
    private boolean esc = false;

    private ByteArrayOutputStream receiving = null;
    private byte[] image = new byte[0];
    private String uploaded = "";
    private String pendingDate = "";

    /**
     * @param portPath   the serial port (one end of a pty pair) the boot loader answers on
     * @param appVersion the application version it reports, e.g. "H0/0 S0.9.b610"
     */
    public BootLoader(String portPath, String appVersion) {
        this.portPath = portPath;
        this.appVersion = appVersion;
    }

    public void start() throws IOException {
        sp = SerialPort.getCommPort(portPath);
        if (!sp.openPort()) {
            throw new IOException("cannot open " + portPath);
        }
        sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
        running = true;
        reader = new Thread(this::readLoop, "boot-loader-standin");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        running = false;
        if (null != reader) {
            try {
                reader.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (null != sp) sp.closePort();
    }

    /**
     * The image kept by the last WRITE_END.
     */
    public synchronized byte[] image() {
        return image.clone();
    }

    private void readLoop() {
        byte[] buf = new byte[256];
        while (running) {
            int n = sp.readBytes(buf, buf.length);
            for (int i = 0; i < n; i++) {
                rxByte(buf[i] & 0xFF);
            }
        }
    }

    private void rxByte(int b) {
        if (b == FEND) {
            frame.reset();
            frame.write(b);
            inFrame = true;
            esc = false;
            return;
        }
        if (!inFrame) return;
        if (b == FESC) {
            esc = true;
            return;
        }
        if (esc) {
            if (b == TFEND) b = FEND;
            else if (b == TFESC) b = FESC;
            esc = false;
        }
        frame.write(b);
        byte[] f = frame.toByteArray();
        if (f.length >= 5 && f.length == (f[3] & 0xFF) + 5) {
            inFrame = false;
            handleFrame(f);
        }
    }

    private synchronized void handleFrame(byte[] f) {
        int cmd = f[2] & 0xFF;
        int len = f[3] & 0xFF;
        if ((crc.CalcCRC8(f, f.length - 1) & 0xFF) != (f[f.length - 1] & 0xFF)) {
            reply(USB_ANSW_CRC_ERR, new byte[0]);
            return;
        }
        switch (cmd) {
            case USB_CMD_ECHO:
                reply(cmd, new byte[0]);
                break;
            case USB_CMD_INFO:
                byte[] info = new byte[3 * FIELD_LEN];
                putField(info, 0, blVersion);
                putField(info, FIELD_LEN, appVersion);
                putField(info, 2 * FIELD_LEN, uploaded);
                reply(cmd, info);
                break;
            case USB_CMD_WRITE_RESET:
                receiving = new ByteArrayOutputStream();
                pendingDate = "";
                reply(cmd, new byte[0]);
                break;
            case USB_CMD_WRITE_DATE:
                if (null == receiving) {
                    reply(USB_ANSW_GEN_ERR, new byte[0]);
                    break;
                }
                pendingDate = new String(f, 4, len, StandardCharsets.US_ASCII);
                reply(cmd, new byte[0]);
                break;
            case USB_CMD_WRITE_NEXT:
                if (null == receiving) {
                    reply(USB_ANSW_GEN_ERR, new byte[0]);
                    break;
                }
                receiving.write(f, 4, len);
                reply(cmd, new byte[0]);
                break;
            case USB_CMD_WRITE_END:
                if (null == receiving) {
                    reply(USB_ANSW_GEN_ERR, new byte[0]);
                    break;
                }
                image = receiving.toByteArray();
                uploaded = pendingDate;
                receiving = null;
                System.out.println("boot loader: image of " + image.length + " bytes kept");
                reply(cmd, new byte[0]);
                break;
            default:
                reply(USB_ANSW_GEN_ERR, new byte[0]);
        }
    }

    private static void putField(byte[] dst, int off, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, dst, off, Math.min(b.length, FIELD_LEN - 1));
    }

    /**
     * Header goes out raw (command and length never equal C0 or DB here); data and CRC are
     * stuffed.
     */
    private void reply(int cmd, byte[] data) {
        byte[] raw = new byte[data.length + 5];
        raw[0] = (byte) FEND;
        raw[1] = 0;
        raw[2] = (byte) cmd;
        raw[3] = (byte) data.length;
        System.arraycopy(data, 0, raw, 4, data.length);
        raw[raw.length - 1] = (byte) crc.CalcCRC8(raw, raw.length - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(raw, 0, 4);
        for (int i = 4; i < raw.length; i++) {
            int b = raw[i] & 0xFF;
            if (b == FEND) {
                out.write(FESC);
                out.write(TFEND);
            } else if (b == FESC) {
                out.write(FESC);
                out.write(TFESC);
            } else {
                out.write(b);
            }
        }
        byte[] w = out.toByteArray();
        sp.writeBytes(w, w.length);
    }

    /**
     * Usage: BootLoader PORT [APP_VERSION [IMAGE_FILE]]. Answers on PORT until Enter is pressed
     * (or standard input closes), then writes the kept image to IMAGE_FILE if one is given.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: BootLoader PORT [APP_VERSION [IMAGE_FILE]]");
            System.exit(2);
        }
        String version = args.length > 1 ? args[1] : "H0/0 S0.9.b610";
        BootLoader bl = new BootLoader(args[0], version);
        bl.start();
        System.out.println("boot loader on " + args[0] + ", application version " + version
                + "; press Enter to stop");
        System.in.read();
        bl.close();
        if (args.length > 2) {
            try (FileOutputStream fo = new FileOutputStream(args[2])) {
                fo.write(bl.image());
            }
            System.out.println("image written to " + args[2]);
        }
    }
}
