package ntc.radio.rk361;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.radio.RadioDescriptor;

/**
 * Descriptor for the 136–174 MHz RK361 DMR radio.
 */
public class RK361P23RadioDescriptor implements RadioDescriptor {

    private static final RadioDescriptor.FrequencyChecker checker = new RadioDescriptor.FrequencyChecker() {
        @Override
        public double check(double hz) {
            // Truncates to whole hertz, then rounds down to a multiple of 6250, e.g. 146003000 Hz
            // gives 146000000 Hz.
            int hz_int = (int) hz;
            hz_int /= 6250;
            hz_int *= 6250;
            return hz_int;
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
        return "RK361.DMR.136174";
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
        // Uses the same defaults as the 400–480 MHz model; the radio_info section then gets this
        // model's id.
        RK361P45RadioDescriptor.s_newConfiguration(c);
        for (ConfigurationSection sec : c.getConfigurationSections("radio_info")) {
            sec.setValue("model_id", "136174DMR");
        }
    }

}
