/*
 * Serial port link that collects incoming text lines in the background and hands them to callers
 * through a queue. Once open succeeds, jSerialComm calls the inner listener each time a message
 * ending in CR LF arrives; the listener decodes it as cp1251 and offers it to a 32-slot queue
 * shared with read. read polls that queue for up to the given time, so lines come out in arrival
 * order. write sends cp1251 bytes straight to the port, and both read and write do nothing until
 * open has set the port.
 */
package belrivio;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PhyLinkProviderCOMPort implements PhyLinkProvider{

    private SerialPort sp = null;
    /**
     * Bounded at 32 lines; offer in the listener returns false and the line is discarded when the
     * queue is full, so the listener never blocks.
     */
    private ArrayBlockingQueue<String> rxQueue = new ArrayBlockingQueue<>(32);

    protected PhyLinkProviderCOMPort() {
    }

    private final class MessageListener implements SerialPortMessageListener
    {
        @Override
        public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_RECEIVED; }
        @Override
        public byte[] getMessageDelimiter() { return new byte[]{'\r', '\n'}; }
        @Override
        public boolean delimiterIndicatesEndOfMessage() { return true; }
        @Override
        public void serialEvent(SerialPortEvent event)
            {
                byte[] delimitedMessage = event.getReceivedData();
                try {
                    String msg = new String(delimitedMessage,0,delimitedMessage.length,"cp1251");
                    rxQueue.offer(msg);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
    }
    
    @Override
    public void open(String path) throws IOException {        
        try {
            sp = SerialPort.getCommPort(path);
        } catch (SerialPortInvalidPortException e) {
            // Set to null so that an invalid name and a missing port both end in the same
            // IOException below.
            sp = null;
        }
        if(null == sp){
            throw new IOException("Port not found!");
        }
        if(!sp.openPort()){
            sp = null;
            throw new IOException("Port not opened!");
        }
        sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 5000, 0);
        MessageListener listener = new MessageListener();
		sp.addDataListener(listener);
    }

    @Override
    public void close() {
        if(null == sp) return;
        sp.closePort();
        sp = null;
    }

    @Override
    public String read() throws IOException {
        return read(5000);
    }
    
    @Override
    public String read(int tmt_ms) throws IOException {
        // Null comes back in three cases: the port is not open, the time runs out with no line, or
        // the wait is interrupted.
        if(null == sp) return null;
        try {
            return rxQueue.poll(tmt_ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void write(String cmd) throws IOException {
        if(null == sp) return;
        sp.writeBytes(cmd.getBytes("cp1251"),cmd.length());
    }

    @Override
    public void clear() {
        //nothing to do here
    }
}
