/*
 * Picks a link from the descriptor's protocol string: "RK" and "ARG" use the serial port, "DR"
 * uses TCP, and anything else uses the console.
 */
package belrivio;

import ntc.radio.RadioDescriptor;

public class PhyLinkProviderFactory {
    
    public static PhyLinkProvider getProvider(RadioDescriptor descr){
        switch (descr.getProtocolString()){
            case "RK":
                return new PhyLinkProviderCOMPort();
            case "ARG":
                    return new PhyLinkProviderCOMPort();
            case "DR":
                    return new PhyLinkProviderNET();
            default:
                return new PhyLinkProviderSTDIO();
        }
    }
}
