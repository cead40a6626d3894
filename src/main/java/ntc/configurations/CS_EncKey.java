/*
 * Creates encryption key sections typed "enc_key", each with an id, a length and a random
 * upper-case hex value of exactly that many characters. newConfigurationSection hands out the
 * lowest unused id from 0 to 31. It uses id 0 when the configuration returns no set at all, and
 * fills the value from getRandomHexString.
 */
package ntc.configurations;

import java.security.SecureRandom;
import java.util.Set;

/******************************** CS_EncKey **************************************/
public class CS_EncKey extends CS_HashMap
{
	public static final int MAX_NOF_KEYS = 32;
	public static final String TYPE_KEY_SETS= "enc_key";
    public static final String KEY_ID = "key_id";
    public static final String KEY_LEN = "key_len";
    public static final String KEY_V = "key_v";

    private static final long serialVersionUID = 562242351L;

    /**
     * Draws ints from SecureRandom and appends their upper-case hex, one to eight characters each
     * since leading zeros are dropped, until the buffer reaches numchars. It then cuts the result
     * to exactly numchars; 0 gives an empty string and a negative count makes substring throw.
     */
    private static String getRandomHexString(int numchars){
        SecureRandom r = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()).toUpperCase());
        }

        return sb.toString().substring(0, numchars);
    }
    
    public static CS_EncKey newConfigurationSection(Configuration c, int len) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_KEY_SETS);
        
        int id = 0;
        if (sections == null) {
        	CS_EncKey ret = new CS_EncKey();
            ret.setType (TYPE_KEY_SETS) ;
            ret.setValue (KEY_ID, "" + 0);
            ret.setValue (KEY_LEN, "" + len);
            ret.setValue (KEY_V, getRandomHexString(len));
            return ret;
        }
        
        for (id=0; id < MAX_NOF_KEYS; id++) {
        	boolean next = false;
            String id_str = Integer.toString(id);
            for (ConfigurationSection sec : sections) {
                String id_str2 = sec.getValue(KEY_ID);
                if (id_str2.equals(id_str)) {
                    next = true;
                    break;
                }
            }
            if (!next) {
            	CS_EncKey ret = new CS_EncKey();
                ret.setType (TYPE_KEY_SETS) ;
                ret.setValue (KEY_ID, id_str);
                ret.setValue (KEY_LEN, "" + len);
                ret.setValue (KEY_V, getRandomHexString(len));
                return ret;
            }
        }

        // Null when all 32 ids are used.
        return null;
    }
    
    /**
     * Adds the hashes of the id and the value to 31, so the same id with a newly drawn value
     * hashes differently.
     */
    public int hashCode() { 
    	String key_id = get (KEY_ID);
    	String key_v = get (KEY_V);
    	
    	if (null != key_id) {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + key_id.hashCode() + key_v.hashCode();
	        return result;
    	}
        return super.hashCode();
    }
}
