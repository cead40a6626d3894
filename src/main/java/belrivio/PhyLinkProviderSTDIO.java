/*
 * Console link: write prints commands to standard output with no newline added, every read returns
 * null at once, and open, close and clear do nothing.
 */
package belrivio;

import java.io.IOException;

public class PhyLinkProviderSTDIO implements PhyLinkProvider{

    protected PhyLinkProviderSTDIO() {
    }

    @Override
    public void open(String path) throws IOException {
    }

    @Override
    public void close() {
    }

    @Override
    public String read() throws IOException {
        return null;
    }

    @Override
    public String read(int tmt_ms) throws IOException {
        return this.read();
    }

    @Override
    public void write(String cmd) throws IOException { 
        System.out.print(cmd);
    }

    @Override
    public void clear() {
    }
    
}
