/*
 * Builds and looks up digital site sections typed "digital_site_setts", sharing the id space of
 * analog sites. newConfigurationSection skips any id from 1 to 31 that is held by an analog site
 * or by another digital site. It then calls init, which sets the name, address and ports; unlike
 * analog sites, no source or destination id is filled.
 */
package ntc.configurations;

import java.util.Set;

/******************************** CS_DigitalSite *************************************/
public class CS_DigitalSite extends CS_HashMap
{
    public static final int MAX_NOF_SITES = 32;
    public static final String TYPE_DIGITAL_SITE_SETTS= "digital_site_setts";
    public static final String SITE_ID = "site_id";
    public static final String SITE_NAME = "site_name";
    public static final String SITE_ADDR = "site_addr";
    public static final String SITE_PORT = "site_port";
    public static final String SITE_LOCAL_PORT = "local_port";

    private static final long serialVersionUID = 562202353L;

    public static CS_DigitalSite newConfigurationSection(Configuration c) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_DIGITAL_SITE_SETTS);
        
        int id = 0;
        for (id=1; id < MAX_NOF_SITES; id++) {
        	boolean next = false;
            String id_str = Integer.toString(id);
            // Calling CS_AnalogSite.isSiteExist keeps ids unique across both site kinds. For
            // example, analog site 1 pushes the first digital site to id 2.
            if(!CS_AnalogSite.isSiteExist(c, id_str)) {
	            for (ConfigurationSection sec : sections) {
	                String id_str2 = sec.getValue(SITE_ID);
	                if (id_str2.equals(id_str)) {
	                    next = true;
	                    break;
	                }
	            }
	            if (!next) {
	            	CS_DigitalSite ret = new CS_DigitalSite();
	                ret.setType(TYPE_DIGITAL_SITE_SETTS);
	                ret.setValue(SITE_ID, id_str);
	                ret.init();
	                return ret;
	            }
            }
        }

        // Null once ids 1 to 31 are all in use by either kind.
        return null;
    }

    public static boolean isSiteExist(Configuration c, String id) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_DIGITAL_SITE_SETTS);

        for (ConfigurationSection sec : sections) {
            String id_str2 = sec.getValue(SITE_ID);
            if (id_str2.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only site_id feeds the hash, as 31 plus its string hash.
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
    	
       	// The name is the id plus one, so site 1 becomes "SITE 2".
       	setValue(SITE_NAME, "SITE " + (Integer.parseInt(id) + 1));
       	setValue(SITE_ADDR, "10.100.100.100");
       	setValue(SITE_PORT, "1221");
       	setValue(SITE_LOCAL_PORT, "0");
    }
}
