/*
 * Describes one radio model to the rest of the program: a fixed band of 135000000 to 470000000 Hz,
 * a fixed model name and protocol string, and a frequency checker that passes values through
 * unchanged. newConfiguration seeds a new configuration with a network access section and a
 * radio_info section that holds fixed initial identity values.
 */
package ntc.radio.dvc;

import ntc.configurations.CS_HashMap;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.radio.RadioDescriptor;

public class DVC60ServerDescriptor implements RadioDescriptor {

    private static final FrequencyChecker checker = new FrequencyChecker() {
        @Override
        public double check(double hz) {
            // An identity mapping: 440000000.0 comes back as 440000000.0, so no frequency in the
            // band is adjusted.
            return hz;
        }
    };

    @Override
    public int getFreqLow() {
        return 135000000;
    }

    @Override
    public int getFreqHigh() {
        return 470000000;
    }

    @Override
    public String getName() {
        return "DVC60.DMR.135470";
    }

    @Override
    public String getProtocolString() {
        return "DVC";
    }

    @Override
    public FrequencyChecker getFrequencyChecker() {
        return checker;
    }

    @Override
    public void newConfiguration(Configuration c) {

        c.saveConfigurationSection(ConfigurationUtils.newDVCNetAccessSettingsConfigurationSection(c));

        ConfigurationSection sec = new CS_HashMap();
        sec.setType("radio_info");
        sec.setValue("model_id", getName());
        sec.setValue("uhwid", "00000001");
        sec.setValue("fw_ver", "1.0");
        sec.setValue("hardware_id", "1.0");
        // A dash stands in the write-time field because the new configuration has not been written
        // yet.
        sec.setValue("last_wr_time", "-");
        c.saveConfigurationSection(sec);
    }

}
