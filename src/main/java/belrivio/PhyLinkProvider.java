/*
 * Contract for a text link to a device: open by path, write commands, read reply lines with
 * optional timeout, discard pending input.
 */
package belrivio;

import java.io.IOException;

public interface PhyLinkProvider {
    public void open(String path) throws IOException;
    public void close();
    public void clear();
    public String read() throws IOException;
    public String read(int tmt_ms) throws IOException;
    public void write(String cmd) throws IOException;
} //interface
