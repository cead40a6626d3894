/*
 * Describes one radio model as constants: a frequency range of 430000000 to 470000000, the name
 * DR50.DMR.430470, the protocol string DR and a pass-through frequency checker. newConfiguration
 * fills a Configuration with 21 default sections saved in a fixed sequence: eight channels,
 * network-access settings, DMR multisite settings, ten RoIP sections and a radio_info block. No
 * instance fields exist, so every object gives the same answers.
 */
package ntc.radio.dr25;

import ntc.configurations.CS_Channel;
import ntc.configurations.CS_HashMap;
import ntc.configurations.CS_RoIP;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.radio.RadioDescriptor;

public class DR50P45RadioDescriptor implements RadioDescriptor {

    /**
     * Returns its argument as is, so no frequency is clamped or rounded; one static instance
     * serves all objects since it keeps no state.
     */
    private static final FrequencyChecker checker = new FrequencyChecker() {
        @Override
        public double check(double hz) {
            return hz;
        }
    };
    
    @Override
    public int getFreqLow() {
        // The same range as both DR25 P45 descriptors; the 430470 in getName repeats these bounds.
        return 430000000;
    }

    @Override
    public int getFreqHigh() {
        return 470000000;
    }

    @Override
    public String getName() {
        return "DR50.DMR.430470";
    }

    @Override
    public String getProtocolString() {
        return "DR";
    }

    @Override
    public RadioDescriptor.FrequencyChecker getFrequencyChecker() {
        return checker;
    }
    
    @Override
    public void newConfiguration(Configuration c) {
        // Eight channel sections, each built from c, come first.
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(ConfigurationUtils.newNetAccessSettingsConfigurationSection(c));
        c.saveConfigurationSection(ConfigurationUtils.newDMRMultisiteSettingsConfigurationSection(c));
        // Ten RoIP sections, first argument 0 through 9 and second argument always 0, bring the
        // count to 20 before radio_info.
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 0, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 1, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 2, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 3, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 4, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 5, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 6, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 7, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 8, 0));
        c.saveConfigurationSection(CS_RoIP.newConfigurationSection(c, 9, 0));
        
        ConfigurationSection sec = new CS_HashMap();
        sec.setType("radio_info");
        // DR25P45RadioDescriptor writes the same model_id, so radio_info does not tell the two
        // apart; getName does.
        sec.setValue("model_id", "430470DMR");
        sec.setValue("uhwid", "00000001");
        sec.setValue("fw_ver", "1.0");
        sec.setValue("hardware_id", "1.0");
        sec.setValue("last_wr_time", "-");
        c.saveConfigurationSection(sec);
    }
    
}
