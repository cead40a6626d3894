/*
 * Chooses the codeplug protocol for a radio from its descriptor's protocol string, handing back an
 * inert protocol when no known string matches.
 */
package protocols;

import ntc.configurations.Configuration;
import ntc.radio.RadioDescriptor;

import belrivio.PhyLinkProvider;

public class ProtocolsFactory 
{
    /**
     * Builds the fallback protocol, whose reads and writes do nothing and never call the progress
     * listener.
     */
    private static Protocol getDummyProtocol()
    {
        return new Protocol() 
            {
                @Override
                public void start_write(PhyLinkProvider phy_link, Configuration conf, Protocol.ProgressListener listener) 
                {
                    // Do nothing!
                }

                @Override
                public void start_read(PhyLinkProvider phy_link, Configuration conf, Protocol.ProgressListener listener) 
                {
                    // Do nothing!
                }

                @Override
                public void stop() 
                {
                    // Do nothing!
                }

                @Override
                public boolean isStopped()
                {
                    // Reports stopped at once, so code waiting on isStopped does not wait for a
                    // task that never ran.
                    return true;
                }
                
                @Override                
                public int getLastResult()
                {
                    return 0;
                }
            };
    }

    /**
     * Matching is exact and case-sensitive, each call creates a fresh instance, and a null
     * protocol string makes the switch throw NullPointerException.
     */
    public static Protocol getProtocol(RadioDescriptor descr) 
    {
        switch (descr.getProtocolString())
        {
            case "RK":
                return new RKProtocol();
            case "ARG":
                return new A73Protocol();
            case "DR":
                return new DRProtocol();
            case "DVC":
                return new DVCProtocol();
            default:
                // For example, "rk" or an empty string ends up here.
                return getDummyProtocol();
        }
    } 
}
