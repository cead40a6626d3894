/*
 * Describes the VHF variant, with the same 6.25 kHz rounding and protocol string as the UHF
 * descriptor but its own limits and name.
 */
package ntc.radio.a73;

import ntc.configurations.Configuration;
import ntc.radio.RadioDescriptor;

public class A73VHFRadioDescriptor implements RadioDescriptor{

    // Rounds the frequency down to a 6.25 kHz step.
    private static final FrequencyChecker checker = new FrequencyChecker() {
        @Override
        public double check(double hz) {
            int hz_int = (int) hz;
            hz_int /= 6250;
            hz_int *= 6250;
            return (hz_int);
        }
    };
    
    @Override
    public int getFreqLow() {
        return 136000000;
    }

    @Override
    public int getFreqHigh() {
        return 174000000;
    }

    @Override
    public String getName() {
        return "A73.VHF";
    }

    @Override
    public String getProtocolString() {
        return "ARG";
    }

    @Override
    public FrequencyChecker getFrequencyChecker() {
        return checker;
    }

    @Override
    public void newConfiguration(Configuration c) {
        // Reuses the UHF builder, so a new VHF configuration gets the identical section set,
        // including the same radio_info model_id string.
        A73UHFRadioDescriptor.s_newConfiguration(c);
    }
    
}
