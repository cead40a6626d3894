/*
 * Wraps the JDK HTTP server on a fixed port with a single-thread executor, so exchanges are
 * handled one at a time. Callers register handlers with createContext and then call start; stop
 * ends both the server and the executor.
 */
package ntc.radio.dr25.updater;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer
{

    private com.sun.net.httpserver.HttpServer server;
    private ExecutorService executor;
    private int port;

    public HttpServer(int inport) throws IOException
    {
        // Values outside 1 to 65534 fall back to 8080; for example, 0 or -1 gives 8080. The 50 is
        // the listen backlog.
        if (inport > 0 && inport < 65535)
            port = inport;
        else
            port = 8080;
        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(port), 50);
        executor = Executors.newFixedThreadPool(1);
        server.setExecutor(executor);

    }

    public HttpContext createContext(String s, HttpHandler hh)
    {
        if (server != null)
            return server.createContext(s, hh);
        else
            return null;
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        // Waits up to one second for running exchanges to finish, then ends the worker thread.
        server.stop(1);
        executor.shutdown();
    }
}
