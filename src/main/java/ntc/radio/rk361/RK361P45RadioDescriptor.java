/*
 * Describes the 400 to 480 MHz RK361 DMR radio: band limits in hertz, its name, its protocol tag,
 * a frequency checker that snaps to the 6250 Hz grid, and default content for a new configuration.
 * The defaults live in the static s_newConfiguration, so the 136 to 174 MHz descriptor can run the
 * same steps and then overwrite the model id.
 */
package ntc.radio.rk361;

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

public class RK361P45RadioDescriptor implements RadioDescriptor {

    /**
     * A single shared instance, since it holds no state.
     */
    private static final RadioDescriptor.FrequencyChecker checker = new RadioDescriptor.FrequencyChecker() {
        @Override
        public double check(double hz) {
            // Truncates to whole hertz and then rounds down to a multiple of 6250 by integer
            // division; for example, 433010000 gives 69281 steps and returns 433006250. Values in
            // this band fit an int, and negative input rounds toward zero.
            int hz_int = (int) hz;
            hz_int /= 6250;
            hz_int *= 6250;
            return hz_int;
        }
    };

    /**
     * Saves, in order, 16 channels, 5 contacts, 3 RxList sections, 4 zones, one Roamlist, one
     * Scanlist and finally a radio_info section. Every section is built against c and saved into
     * it, so c is changed in place and must not be null.
     */
    public static void s_newConfiguration(Configuration c) {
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
        // The contacts get the numbers 1 to 5 as their first argument and 0 as their second.
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 1, 0));
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 2, 0));
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 3, 0));
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 4, 0));
        c.saveConfigurationSection(CS_Contact.newConfigurationSection(c, 5, 0));
        c.saveConfigurationSection(CS_RxList.newConfigurationSection(c));
        c.saveConfigurationSection(CS_RxList.newConfigurationSection(c));
        c.saveConfigurationSection(CS_RxList.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Zone.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Zone.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Zone.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Zone.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Roamlist.newConfigurationSection(c));
        c.saveConfigurationSection(CS_Scanlist.newConfigurationSection(c));
        /*RK361 radio_info*/
        ConfigurationSection sec = new CS_HashMap();
        // radio_info is filled by hand with placeholder values and saved last;
        // RK361P23RadioDescriptor looks it up after this method returns and replaces model_id.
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
        // Band limits are in hertz, so 400000000 here and 480000000 below mean 400 MHz to 480 MHz.
        return 400000000;
    }

    @Override
    public int getFreqHigh() {
        return 480000000;
    }

    @Override
    public String getName() {
        return "RK361.DMR.400480";
    }

    @Override
    public String getProtocolString() {
        return "RK";
    }

    @Override
    public FrequencyChecker getFrequencyChecker() {
        return checker;
    }

    /**
     * Создать конфигурацию для данного радио. Задать значения по умолчанию.
     *
     * @param c - конфигурация
     */
    @Override
    public void newConfiguration(Configuration c) {
        // Defaults come only from the shared static method; unlike the 136 to 174 MHz descriptor,
        // this one adds nothing model-specific.
        RK361P45RadioDescriptor.s_newConfiguration(c);
    }

}
