/*
 * Speaks a byte-stuffed framing protocol over a jSerialComm port. sendPacket builds and writes
 * frames, while the object, run as a thread, reads single bytes, unescapes them in rxByte and
 * passes each complete frame to the data callback. A frame is FEND, address 0, command, length,
 * data and then a CRC-8 over all the unescaped bytes before it. close() stops and joins the
 * thread, and the thread closes the port as it exits.
 */
package ntc.radio.rk361.updater;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class WakeProtocol extends Thread implements AutoCloseable{
    private static final DataReadyCallback dummyDataReadyCallback = (cmd, data) -> {
        System.out.println("Wake data received.");
        for ( byte d: data) {
            System.out.printf("0x%x, ", d);
        }
        System.out.println("");
    };

    public static final int FEND = 192;
    public static final int FESC = 219;
    public static final int TFEND = 220;
    public static final int TFESC = 221;

    private final static CRCCalculator crcCalc = new CRCCalculator();

    private final SerialPort sp;
    /**
     * Unescaped bytes of the frame being received, from the last FEND on; only the reader thread
     * uses it and fesc.
     */
    private LinkedList<Integer> rxBuffer = null;
    private boolean fesc = false;
    private volatile boolean is_stopped = false;
    private DataReadyCallback dataReadyCallback = dummyDataReadyCallback;

    public WakeProtocol(String path) throws IOException {
        try {
            sp = SerialPort.getCommPort(path);
        } catch (SerialPortInvalidPortException e) {
            throw new IOException("Port not found!");
        }
        if(null == sp || !sp.openPort()){
            throw new IOException("Port not found!");
        }
        // Semi-blocking reads return after one byte or after 1000 ms, so the read loop rechecks
        // its stop flag about once a second or more often.
        sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
    }


    /**
     * Copies the first len bytes of data, and only the low 8 bits of len reach the length byte;
     * with no data, as for ECHO, the frame before escaping is FEND, 0, cmd, 0, CRC.
     */
    public void sendPacket(final int cmd, final byte[] data, int len) throws IOException {
        Integer[] wr;
        if(data != null) {
            wr = new Integer[len + 5];
            Arrays.fill(wr, 0);
            wr[3] = len;
        }
        else {
            wr = new Integer[5];
            Arrays.fill(wr, 0);
            wr[3] = 0;
        }

        wr[0] = FEND;
        wr[1] = 0;
        wr[2] = cmd;
        if(data != null)
            for(int j = 0; j < len; j++)
                wr[j+4] = data[j] & 0xFF;
        wr[wr.length - 1] = crcCalc.CalcCRC8(wr, wr.length - 1);

        List<Integer> l = new LinkedList<>();
        l.add(wr[0]);
        l.add(wr[1]);
        l.add(wr[2]);
        l.add(wr[3]);
        // Escaping starts at index 4, after the header, so it covers the data and the CRC; each
        // FEND becomes FESC TFEND and each FESC becomes FESC TFESC.
        for(int i = 4; i < wr.length; i++) {
            switch (wr[i]) {
                case FEND:
                    l.add(FESC);
                    l.add(TFEND);
                    continue;
                case FESC:
                    l.add(FESC);
                    l.add(TFESC);
                    continue;
            }
            l.add(wr[i]);
        }
        byte[] c_write = new byte[l.size()];
        Integer[] tmp = new Integer[l.size()];
        tmp = l.toArray(tmp);
        for(int i = 0; i < c_write.length; i++) c_write[i] = tmp[i].byteValue();

        sp.writeBytes(c_write, c_write.length);
    }

    private void rxByte(int data) {
        // The reader passes a signed byte, so the mask turns -64 back into 192, which is FEND.
        data &= 0xFF;
        if(null == rxBuffer) rxBuffer = new LinkedList<>();
        // FEND always starts a new frame and discards any partial one.
        if(FEND == data) {
            rxBuffer.clear();
            rxBuffer.add(data);
            return;
        }
        switch (data) {
            case FESC:
                fesc = true;
                return;
            // A TFEND or TFESC without a FESC before it is kept as an ordinary byte.
            case TFEND:
                if(fesc) {
                    data = FEND;
                    fesc = false;
                }
                break;
            case TFESC:
                if(fesc) {
                    data = FESC;
                    fesc = false;
                }
                break;
        }
        rxBuffer.add(data);
        final int size = rxBuffer.size();
        if( size < 5) {
            return;
        }

        final Integer len = rxBuffer.get(3);
        // A frame is complete at header plus CRC plus len bytes, so length 3 completes at size 8
        // and length 0 at size 5; the callback gets the whole frame, header and CRC included, on
        // this thread.
        if(len == 0 || len == (size - 5)) {
            final byte[] d = new byte[size];
            int i = 0;
            for (Integer item: rxBuffer) {
                d[i++] = item.byteValue();
            }

            dataReadyCallback.handle(d[2] & 0xFF, d);
            rxBuffer.clear();
            if(fesc){
                fesc = false;
                System.err.println("fesc == true!");
            }
        }
    }

    @Override
    public  void run() {
        if( null == sp) return;

        byte byteBuff[] = new byte[1];
        while (!is_stopped) {
            if( 1 == sp.readBytes(byteBuff, byteBuff.length)) {
                rxByte(byteBuff[0]);
            }
        }
        sp.closePort();
    }

    public void setDataReadyCallback(DataReadyCallback dataReadyCallback) {
        this.dataReadyCallback = dataReadyCallback;
        if(this.dataReadyCallback == null) {
            this.dataReadyCallback = dummyDataReadyCallback;
        }
    }

    @Override
    public void start() {
        is_stopped = false;
        super.start();
    }

    /**
     * Blocks until the reader thread ends, which can take up to the 1000 ms read timeout.
     */
    public void setStopped() throws InterruptedException {
        is_stopped = true;
        join();
    }

    @Override
    public void close() {
        try {
            setStopped();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public interface  DataReadyCallback{
        void handle(int cmd, byte[] data);
    }
}
