/*
 * Contract each radio model implements: frequency limits, name, protocol string, a frequency
 * checker, and a hook that takes a new Configuration.
 */
package ntc.radio;

import ntc.configurations.Configuration;

public interface RadioDescriptor {

    public int getFreqLow();

    public int getFreqHigh();

    public String getName();

    public String getProtocolString();

    public FrequencyChecker getFrequencyChecker();

    public void newConfiguration(Configuration cfg);

    public static interface FrequencyChecker {
        double check(double frequency);
    }

}
