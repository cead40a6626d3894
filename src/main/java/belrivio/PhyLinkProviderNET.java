/*
 * TCP link to a device that requires a login dialogue before line traffic starts. open connects to
 * the address taken from the path on port 2323, or on 8080 for one vendor value. It then runs a
 * fixed exchange: a 3-byte greeting, an empty line, the login prompt and login, the password
 * prompt and password, and finally an Ok reply. After that, read builds lines byte by byte from
 * the raw stream, read(int) swaps in its own socket timeout for a single call, write sends text
 * through the writer, and clear skips bytes that are already waiting.
 */
package belrivio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

import ntc.Vendor;

public class PhyLinkProviderNET implements PhyLinkProvider {

    /**
     * Created once and final; a Socket cannot be connected again after close, so one instance
     * serves a single open.
     */
    private final Socket m_tcpSoc = new Socket();
    private boolean m_work;
    private InputStream m_tcpIs;
    private OutputStreamWriter m_osw;
    BufferedReader m_buf_reader;

    protected PhyLinkProviderNET() {
    }

    @Override
    public void open(String path) throws IOException {
        // Path holds three newline-separated fields: address, login and password. A limit of -1
        // keeps trailing empty fields, so "host\nuser\n" still splits into three parts with an
        // empty password; any other count is rejected.
        String[] d = path.split("\\n", -1);
        if (d.length != 3) {
            throw new IllegalArgumentException("Incorrect connection data! " + path);
        }
        
        String addr = d[0];
        int port = 2323;
        if (Vendor.V() == "V_ARG")
            port = 8080;
        String login = d[1];
        String pwd = d[2];
        String answ;
        byte[] rx = new byte[1024];
        SocketAddress saddr = new InetSocketAddress(addr, port);
        // The connect waits at most 2 s. After that, a read blocks at most 5 s, or the time given
        // to read(int), before SocketTimeoutException.
        m_tcpSoc.connect(saddr, 2000);
        m_tcpSoc.setSoTimeout(5000);
        m_tcpIs = m_tcpSoc.getInputStream();
        m_osw = new OutputStreamWriter(m_tcpSoc.getOutputStream());

        //read hello
        Arrays.fill(rx, (byte)0);
        // The greeting is accepted only when one read returns exactly 3 bytes; its contents are
        // not checked.
        int rxed = m_tcpIs.read(rx);
        if (rxed != 3){
            throw new IOException("err_code.101");
        }
        m_osw.write("\r\n");
        m_osw.flush();

        //read logon string
        Arrays.fill(rx, (byte)0);
        rxed = m_tcpIs.read(rx);
        // All 1024 bytes are decoded, zero padding included; only contains is applied, so the
        // padding does not affect the check.
        answ = new String(rx);
        if(!answ.contains("login:")) {
            throw new IOException("err_code.101");
        }
        m_osw.write(login + "\r\n");
        m_osw.flush();

        //read and analyze answer
        Arrays.fill(rx, (byte)0);
        rxed = m_tcpIs.read(rx);
        answ = new String(rx);
        // A second login prompt means the login was refused and gives err_code.2001; a reply
        // without pwd: counts as a protocol error.
        if(answ.contains("login:")) {
            throw new IOException("err_code.2001"); // login error
        }
        else if (!answ.contains("pwd:")) {
            throw new IOException("err_code.101");    //wrong answer error
        }
        m_osw.write(pwd + "\r\n");
        m_osw.flush();

        //read pwd accept
        Arrays.fill(rx, (byte)0);
        rxed = m_tcpIs.read(rx);
        answ = new String(rx);
        if(!answ.contains("Ok")) {
            throw new IOException("err_code.2001");
        }
        m_buf_reader = new BufferedReader(new InputStreamReader(m_tcpIs));
        m_work = true;
    }

    @Override
    public void close() {
        try {
            if(m_tcpIs != null)
                m_tcpIs.close();
            if(m_buf_reader != null)
                m_buf_reader.close();
            if(m_osw != null)
                m_osw.close();
            if(m_tcpSoc != null)
                m_tcpSoc.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String read(int tmt_ms) throws IOException {
       // The finally block restores the 5 s timeout even when the read ends with
       // SocketTimeoutException.
       m_tcpSoc.setSoTimeout(tmt_ms);
       try {
           return this.read();
       } finally {
           m_tcpSoc.setSoTimeout(5000);
       }
    }
    
    @Override
    public String read() throws IOException {
        if(null == m_tcpIs) return null;
        
        String ret = null;
        String result;
        do{
            //skip empty lines left over from \r\n line endings
            byte[] byteBuff = new byte[1];
            // Starts at 1024 bytes and doubles whenever it fills, so a longer line is still kept
            // whole.
            byte[] line = new byte[1024];
            int lineIdx = 0;
            Arrays.fill(byteBuff, (byte)0);
            Arrays.fill(line, (byte)0);

            //Read the first byte
            if (1 > m_tcpIs.read(byteBuff, 0, byteBuff.length))
                return null;
            line[lineIdx++] = byteBuff[0];

            //Read remaining bytes
            while (1 == m_tcpIs.read(byteBuff, 0, byteBuff.length)) {
                if (lineIdx == line.length)
                    line = Arrays.copyOf(line, line.length * 2);
                line[lineIdx++] = byteBuff[0];
                // A line ends at either CR or LF, and the terminator is stored, then stripped
                // below. If the stream ends in the middle of a line, the bytes read so far are
                // returned.
                if (byteBuff[0] == (byte)0x0d || byteBuff[0] == (byte)0x0a)
                    break;
            }
            // Example: the bytes 'O', 'k', CR decode in the platform charset to "Ok\r", and the
            // replaces leave "Ok".
            result = new String(line,0,lineIdx);
            result = result.replace("\r","");
            result = result.replace("\n","");
        }while(result.isEmpty());
        ret = result;

        if(ret == null) ret = "not_answered";
        return ret;
    }

    @Override
    public void write(String cmd) throws IOException { 
        m_osw.write(cmd);
        System.out.println(cmd);
        m_osw.flush();
    }

    @Override
    public void clear() {
        try {
            // Only bytes that can be read without blocking are skipped; data still in transit
            // stays for the next read.
            if(m_tcpIs.available() > 0) {
                int clr = m_tcpIs.available();
                m_tcpIs.skip(clr);
                System.out.println("Cleared: " + clr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before open connects, the Socket reports no remote address and null is returned.
     */
    public java.net.InetAddress getRemoteInetAddress() {
        if (null != m_tcpSoc) {
            return m_tcpSoc.getInetAddress();
        }
        return null;
    }

    public java.net.InetAddress getLocalInetAddress() {
        if (null != m_tcpSoc) {
            return m_tcpSoc.getLocalAddress();
        }
        return null;
    }

}
