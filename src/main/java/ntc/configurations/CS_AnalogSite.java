/*
 * Builds and looks up analog site sections, string maps typed "analog_site_setts" with site_id
 * held as decimal text. newConfigurationSection picks the lowest id from 1 to 31 that neither an
 * analog nor a digital site already uses, so both site kinds share one id space, and then calls
 * init to fill defaults. isSiteExist is the check that CS_DigitalSite calls for the same purpose.
 */
package ntc.configurations;

import java.util.Set;

/******************************** CS_AnalogSite *************************************/
public class CS_AnalogSite extends CS_HashMap
{
    /**
     * Ids run from 1 to one less than this, so at most 31 sites are handed out and id 0 never is.
     */
    public static final int MAX_NOF_SITES = 32;
    public static final String TYPE_ANALOG_SITE_SETTS= "analog_site_setts";
    public static final String SITE_ID = "site_id";
    public static final String SITE_NAME = "site_name";
    public static final String SITE_ADDR = "site_addr";
    public static final String SITE_PORT = "site_port";
    public static final String SITE_LOCAL_PORT = "local_port";
    public static final String SITE_SRC_ID = "src_id";
    public static final String SITE_DST_ID = "dst_id";

    private static final long serialVersionUID = 562202353L;

    public static CS_AnalogSite newConfigurationSection(Configuration c) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_ANALOG_SITE_SETTS);
        
        int id = 0;
        for (id=1; id < MAX_NOF_SITES; id++) {
        	boolean next = false;
            String id_str = Integer.toString(id);
            // An id held by a digital site is skipped before analog sections are searched. For
            // example, with digital site 1 and analog site 2 present, the first free id is 3.
            if(!CS_DigitalSite.isSiteExist(c, id_str)) {
	            for (ConfigurationSection sec : sections) {
	                String id_str2 = sec.getValue(SITE_ID);
	                if (id_str2.equals(id_str)) {
	                    next = true;
	                    break;
	                }
	            }
	            if (!next) {
	                CS_AnalogSite ret = new CS_AnalogSite();
	                ret.setType(TYPE_ANALOG_SITE_SETTS);
	                ret.setValue(SITE_ID, id_str);
	                ret.init();
	                return ret;
	            }
            }
        }

        // Reached when all 31 ids are taken by either kind; the caller gets null, not an
        // exception.
        return null;
    }

    public static boolean isSiteExist(Configuration c, String id) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_ANALOG_SITE_SETTS);

        for (ConfigurationSection sec : sections) {
            String id_str2 = sec.getValue(SITE_ID);
            if (id_str2.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depends only on site_id, as 31 plus the id string's hash, so sections with the same id hash
     * alike whatever their other values.
     */
    public int hashCode()
    { 
    	String site_id = get (SITE_ID);
    	if (null != site_id) {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + site_id.hashCode();
	        return result;
    	}
        return super.hashCode();
    }

    public void init() {
    	String id = getValue (SITE_ID);
    	if (null == id)
    		return;
    	
       	// The name is the id plus one, so site 1 is named "SITE 2".
       	setValue(SITE_NAME, "SITE " + (Integer.parseInt(id) + 1));
       	setValue(SITE_ADDR, "10.100.100.100");
       	setValue(SITE_PORT, "1221");
       	setValue(SITE_LOCAL_PORT, "0");
       	setValue(SITE_SRC_ID, "110586");
       	setValue(SITE_DST_ID, "554466");
    }
}
