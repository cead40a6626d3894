/*
 * Serves one firmware file over HTTP and publishes its transfer progress through a shared
 * property. handle passes each exchange to handleAuthorizedExchange, which answers 404 unless the
 * path minus its leading slash is exactly drc.roip. Otherwise it calls sendOkFile, which streams
 * the class-relative resource in 1024-byte chunks. A ProgressWindow opened on the JavaFX thread
 * listens to the property, which the worker thread updates after each chunk and sets to 1.0 when
 * the transfer ends, whether it succeeded or not.
 */
package ntc.radio.dr25.updater;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class UpdateHttpHandler implements HttpHandler
{

    /**
     * Read by the ProgressWindow as a fraction from 0 to 1. It is written from the HTTP worker
     * thread, not from the JavaFX thread.
     */
    final DoubleProperty m_progress_property = new SimpleDoubleProperty(0.0);

    protected static final Logger logger = Logger.getLogger("Main");

    protected boolean isValidFilename(String file, File fh)
    {
        // The match is exact and case-sensitive: Drc.roip and drc.roip.bak are rejected.
        return file.contentEquals("drc.roip");
    }

    public DoubleProperty getProgressProperty() {return m_progress_property;}
    
    /**
     * Splits the query on & and each pair on =, then URL-decodes both sides as ISO-8859-1; a later
     * duplicate name overwrites an earlier one. For example, "a=1&b&a=2" gives {a=2}: "b" has no
     * value, so its second nextToken throws, and the catch skips that pair.
     */
    protected static Map<String, String> parseQueryString(URI url)
            throws UnsupportedEncodingException
    {
        final Map<String, String> qps = new TreeMap<>();
        final String query = url.getQuery();
        if (query == null)
            return qps;
        final StringTokenizer pairs = new StringTokenizer(query, "&");
        while (pairs.hasMoreTokens())
        {
            try
            {
                final String pair = pairs.nextToken();
                final StringTokenizer parts = new StringTokenizer(pair, "=");
                String token = parts.nextToken();
                if (token == null)
                    continue;
                final String name = URLDecoder.decode(token, "ISO-8859-1");
                token = parts.nextToken();
                if (token == null)
                    continue;
                final String value = URLDecoder.decode(token, "ISO-8859-1");
                qps.put(name, value);
            }
            catch (NoSuchElementException e)
            {
            }
        }
        return qps;
    }

    /**
     * iPad is tested first, so an agent string that also contains Mobile counts as not mobile. A
     * missing header also gives false.
     */
    protected boolean isMobile(HttpExchange t)
    {
        final Headers hdrs = t.getRequestHeaders();
        String ua = hdrs.getFirst("User-agent");
        if(ua == null)
            ua = hdrs.getFirst("User-Agent");
        if(ua == null)
            ua = hdrs.getFirst("user-agent");
        if(ua != null)
        {
            if((ua.contains("iPad")))
                return false;
            else if((ua.contains("iPhone")))
                return true;
            else if(ua.contains("Mobile"))
                return true;
        }
                        
        return false;
    }

    /**
     * Tests the suffixes in the listed order and falls back to text/html; the served name drc.roip
     * falls through to text/html.
     */
    private String getMimeType(String filename)
    {
        if (filename.endsWith(".gif"))
            return "image/gif";
        if (filename.endsWith(".jpg"))
            return "image/jpeg";
        if (filename.endsWith(".img"))
            return "image/gif";
        if (filename.endsWith(".wav"))
            return "audio/x-wav";
        if (filename.endsWith(".png"))
            return "image/png";
        if (filename.endsWith(".js"))
            return "application/x-javascript";
        if (filename.endsWith(".css"))
            return "text/css";
        if (filename.endsWith(".tar.gz"))
            return "application/x-gzip";
        if (filename.endsWith(".zip"))
            return "application/zip";
        return "text/html";
    }

    protected void sendNotFound(final HttpExchange exchange) throws IOException
    {
        StringBuilder resp = new StringBuilder();
        resp.append("Not found!");

        exchange.sendResponseHeaders(404, resp.length());
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(resp.toString().getBytes());
        }
    }

    protected void handleAuthorizedExchange(final HttpExchange exchange) throws IOException
    {
        // The URI string keeps any query. So /drc.roip serves the file, while /drc.roip?x=1
        // becomes "drc.roip?x=1" and gets a 404.
        final String fileName = exchange.getRequestURI().toString().replaceFirst("/", "");
        final File file = new File(fileName);
        if (!isValidFilename(fileName, file))
        {
            sendNotFound(exchange);
            logger.log(Level.INFO, "File not found: {0}", file.getPath());
            return;
        }
        sendOkFile(exchange, file);
    }
    
    protected void sendOkFile(final HttpExchange exchange, File file) throws IOException
    {
        // The body always comes from this resource next to the class; the file argument only
        // supplies the name used for the content type.
        URL url = getClass().getResource("drc.roip");
        try
        {
            try (OutputStream os = exchange.getResponseBody())
            {
                try (InputStream is = url.openStream())
                {
                    final Headers responseHeaders = exchange.getResponseHeaders();
                    responseHeaders.add("Content-type", getMimeType(file.getName()));
                    exchange.sendResponseHeaders(200, is.available());
                    byte barray[] = new byte[1024];
                    int cnt;
                    try
                    {
                        // The window is a Stage, so it must be built on the JavaFX thread.
                        // Meanwhile the copy loop below continues on the worker thread.
                        Platform.runLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ProgressWindow pw = new ProgressWindow(exchange.getRemoteAddress().getHostString(), m_progress_property);
                                pw.show();
                                pw.centerOnScreen();
                            }
                        });                         
                        int avail = is.available();
                        int readed = 0;
                        while((cnt = is.read(barray))>0)
                        {
                            os.write(barray, 0, cnt);
                            readed += cnt;
                            // Computes the fraction of the count that was available before
                            // reading. For example, with 2048 available, the first 1024-byte chunk
                            // sets 0.5.
                            double progress = readed;
                            progress /= avail;
                            m_progress_property.set(progress);
                        }
                        os.close();
                        is.close();
                        exchange.close();
                        System.out.println("Update ended");
                    }
                    catch (IOException e)
                    {
                        // A read or write failure ends the transfer here without rethrowing. The
                        // method then returns normally, and the finally block still sets 1.0.
                        System.err.println("Update exception: "+e.getMessage());
                    }
                }
            }
        }
        finally
        {
            // Runs whether the copy finished, failed or never started, so a ProgressWindow
            // listening on the property sees 1.0 and closes.
            m_progress_property.set(1.0);
        }        
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException
    {
        try
        {
            handleAuthorizedExchange(exchange);
        }
        catch (Exception ex)
        {
            // The exception is logged and printed, then rethrown so that the failure still reaches
            // the HTTP server.
            logger.log(Level.WARNING, "HttpHandler error, err = {0}, stack = {1}", new Object[]{ex.getMessage(), ex.getStackTrace()});
            ex.printStackTrace();
            throw ex;
        }

    }

}
