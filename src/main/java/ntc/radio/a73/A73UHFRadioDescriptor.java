/*
 * Describes one radio model to the rest of the program: its frequency limits, display name,
 * protocol string, a checker that snaps frequencies to a 6.25 kHz grid, and the sections a blank
 * configuration starts with. The section builder is static so the VHF descriptor can call it
 * directly, and newConfiguration simply forwards to it. Every getter returns a constant, and one
 * checker instance is shared by all instances of the class.
 */
package ntc.radio.a73;

import ntc.configurations.CS_Channel;
import ntc.configurations.CS_Contact;
import ntc.configurations.CS_HashMap;
import ntc.configurations.CS_Roamlist;
import ntc.configurations.CS_RxList;
import ntc.configurations.CS_Scanlist;
import ntc.configurations.CS_Zone;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.radio.RadioDescriptor;

public class A73UHFRadioDescriptor implements RadioDescriptor{

    // Rounds the frequency down to a 6.25 kHz step.
    private static final FrequencyChecker checker = new FrequencyChecker() {
        @Override
        public double check(double hz) {
            // The cast drops any fraction before the integer division truncates. For example,
            // 433012345.6 becomes 433012345, divides to 69281 and multiplies back to 433006250.
            // Both frequency limits of this model fit well inside int range.
            int hz_int = (int) hz;
            hz_int /= 6250;
            hz_int *= 6250;
            return (hz_int);
        }
    };
    
    /**
     * Sections are saved in a fixed order: channels, contacts, RX lists, zones, roam list, scan
     * list, then radio_info.
     */
    public static void s_newConfiguration(Configuration c)
    {
        // Channel presets 1-16.
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Channel.newConfigurationSection(c));

        // Contacts 1-5.
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 1, 0));
        // The second argument counts 1 to 5, while the third stays 0 for every contact.
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 2, 0));
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 3, 0));
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 4, 0));
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 5, 0));

        // RX lists 1-3.
        c.saveConfigurationSection(CS_RxList.newConfigurationSection(c));
        c.saveConfigurationSection(CS_RxList.newConfigurationSection(c));
        c.saveConfigurationSection(CS_RxList.newConfigurationSection(c));

        // Zone.
        c.saveConfigurationSection(CS_Zone.newConfigurationSection(c));
        // Four zone sections are created, one per call.
        c.saveConfigurationSection(CS_Zone.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Zone.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Zone.newConfigurationSection(c));

        // Roam list.
        c.saveConfigurationSection(CS_Roamlist.newConfigurationSection(c));

        // Scan list.
        c.saveConfigurationSection(CS_Scanlist.newConfigurationSection(c));

        // The radio_info section is built by hand rather than through a factory. It gets a fixed
        // model_id, "1.0" for firmware and hardware, and "-" for uhwid and last_wr_time.
        ConfigurationSection sec = new CS_HashMap();
        sec.setType("radio_info");
        sec.setValue("model_id", "400480DMR");
        sec.setValue("uhwid", "-");
        sec.setValue("fw_ver", "1.0");
        sec.setValue("hardware_id", "1.0");
        sec.setValue("last_wr_time", "-");
        c.saveConfigurationSection(sec);
    }

    @Override
    public int getFreqLow() {
        return 400000000;
    }

    @Override
    public int getFreqHigh() {
        return 480000000;
    }

    @Override
    public String getName() {
        return "A73.UHF";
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
        // Delegates to the static builder, so both A73 descriptors produce the same starting
        // layout.
        s_newConfiguration(c);
    }
    
}
