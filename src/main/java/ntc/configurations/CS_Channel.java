/*
 * Builds and queries channel sections, maps typed "chan_setts" and keyed by chan_id.
 * newConfigurationSection takes the lowest unused id from 0 to 1199 and calls init. init fills
 * every field with defaults taken from the descriptor returned by Radio.getDescriptor(), including
 * a frequency that rises with the id. isChannelExist, isChannelDigital and isChannelAnalog each
 * scan the channel sections on every call, and the roam and scan lists use the two mode tests to
 * prune their members.
 */
package ntc.configurations;

import java.util.Set;

import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;

/******************************* CS_Channel *****************************************/
public class CS_Channel extends CS_HashMap
{
    public static final int MAX_NOF_CHANNELS = 1200;
    public static final String TYPE_CHAN_SETTS= "chan_setts";

    public static final String CHAN_ID = "chan_id";
    public static final String CHAN_NAME = "chan_name";
    public static final String RX_FREQ_KEY = "rx_freq";
    public static final String TX_FREQ_KEY = "tx_freq";
    public static final String SQL_KEY = "sql";
    public static final String RNAC_KEY = "rnac";
    public static final String TNAC_KEY = "tnac";
    public static final String POWER_KEY = "power";
    public static final String MODE_KEY = "mode";
    public static final String RX_PL_DPL_KEY = "rx_pl_dpl";
    public static final String TX_PL_DPL_KEY = "tx_pl_dpl";
    public static final String BAND_KEY = "band";
    public static final String RX_CC_KEY = "rx_cc";
    public static final String TX_CC_KEY = "tx_cc";
    public static final String TOT_KEY = "tot";
    public static final String ANALOG_POLIT_KEY = "analog_polit";
    public static final String DIGITAL_POLIT_KEY = "digital_polit";
    public static final String TS = "ts";
    public static final String TX_CONTACT = "tx_contact";
    public static final String RX_LIST = "rx_list";
    public static final String ROAM_LIST = "roam_list";
    public static final String SYS_REG_TMT = "sys_reg_tmt";
    public static final String ENC_KEY = "enc_key";
    public static final String BS_ACCESS_KEY = "bs_akey";
    public static final String CHAN_ON = "chan_on";
    public static final String CHAN_RPTR = "chan_rptr";
    
    private static final long serialVersionUID = 562242353L;

    public static CS_Channel newConfigurationSection(Configuration c) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_CHAN_SETTS);
        
        int id = 0;
        // Id 0 is tried first, so an empty configuration gets channel 0, which init names "CH 1".
        for (id=0;id<MAX_NOF_CHANNELS; id++) 
        {
        	boolean next = false;
            String id_str = Integer.toString(id);
            for (ConfigurationSection sec : sections) 
            {
                String id_str2 = sec.getValue(CHAN_ID);
                if (id_str2.equals(id_str)) {
                    next = true;
                    break;
                }
            }
            if (!next) 
            {
                CS_Channel ret = new CS_Channel();
                ret.setType(TYPE_CHAN_SETTS);
                ret.setValue(CHAN_ID, id_str);
                ret.init();
                return ret;
            }
        }
        
        // Reached only when ids 0 to 1199 are all in use.
        return null;
    }
    
    public static boolean isChannelExist(Configuration c, String ch_id)
    {
    	Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_CHAN_SETTS);

        for (ConfigurationSection sec : sections) 
        {
            String id_str2 = sec.getValue(CHAN_ID);
            if (id_str2.equals(ch_id)) 
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A channel counts as digital only when its mode is "1". An unknown id or any other mode value
     * gives false.
     */
    public static boolean isChannelDigital(Configuration c, String ch_id)
    {
    	Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_CHAN_SETTS);

        for (ConfigurationSection sec : sections) 
        {
            String id_str2 = sec.getValue(CHAN_ID);
            if (id_str2.equals(ch_id)) 
            {
            	return ("1".equalsIgnoreCase(sec.getValue(MODE_KEY)));
            }
        }
        return false;
    }

    /**
     * Mode "0" means analog. An unknown id or any other mode gives false, so a missing channel is
     * neither analog nor digital.
     */
    public static boolean isChannelAnalog(Configuration c, String ch_id)
    {
    	Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_CHAN_SETTS);

        for (ConfigurationSection sec : sections) 
        {
            String id_str2 = sec.getValue(CHAN_ID);
            if (id_str2.equals(ch_id)) 
            {
            	return ("0".equalsIgnoreCase(sec.getValue(MODE_KEY)));
            }
        }
        return false;
    }
    
	/**
	 * The hash is 31 plus the chan_id string's hash and ignores every other field.
	 */
	public int hashCode() {
		String chan_id = get(CHAN_ID);
		if (null != chan_id) {
			final int prime = 31;
			int result = 1;
			result = prime * result + chan_id.hashCode();
			return result;
		}
		return super.hashCode();
	}

    public void init() {
    	String id = getValue (CHAN_ID);
    	if (null == id)
    		return;
    	    
    	setValue(CHAN_NAME, "CH " + (Integer.parseInt(id) + 1));
    	setValue(ANALOG_POLIT_KEY, "0");
    	setValue(BAND_KEY, "1");
    	setValue(MODE_KEY, "0");
    	setValue(POWER_KEY, "1");
    	// A descriptor whose name contains "P25" gets the rnac/tnac pair; any other gets
    	// rx_cc/tx_cc, so only one of the two pairs is filled.
    	if (Radio.getDescriptor().getName().contains("P25")) {
    		setValue(RNAC_KEY, "293");
    		setValue(TNAC_KEY, "293");
    	} else {
    		setValue(RX_CC_KEY, "1");
    		setValue(TX_CC_KEY, "1");
    	}
    	
    	RadioDescriptor.FrequencyChecker checker = Radio.getDescriptor().getFrequencyChecker();
    	
    	// The band's low value is passed through the checker and truncated to int before it is
    	// used as the base.
    	int flow = (int)checker.check(Radio.getDescriptor().getFreqLow());
    	// Each id steps by 25000. With a checked low value of 400000000, id 2 gives 400000000 +
    	// 10000000 + 50000 = 410050000.
    	int freq = Integer.parseInt(id)*25000+flow+10000000; //start 10 MHz above the band's low edge
       	// Only the receive value is checked again. Transmit is the unchecked value plus 10000000,
       	// which is 420050000 in the case above.
       	setValue(RX_FREQ_KEY, Integer.toString((int)checker.check(freq)));
       	setValue(TX_FREQ_KEY, Integer.toString(freq+10000000));
       	
       	setValue(RX_PL_DPL_KEY, "0");
       	setValue(TX_PL_DPL_KEY, "0");
       	setValue(SQL_KEY, "0");
       	setValue(TOT_KEY, "1");

       	setValue(DIGITAL_POLIT_KEY, "0");
       	setValue(TS, "0");
       	setValue(TX_CONTACT, "0");
       	
       	// Lists start as "-1", the same value the list classes write into empty member slots.
       	setValue(RX_LIST, "-1");
       	setValue(ROAM_LIST, "-1");
       	
       	setValue(CHAN_ON, "1");
       	setValue(CHAN_RPTR, "1");
       	setValue(SYS_REG_TMT, "0");
       	setValue(ENC_KEY, "0");
       	setValue(BS_ACCESS_KEY, "0");
    }
}
