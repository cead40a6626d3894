/*
 * Manages receive lists typed "rx_list": up to 32 lists, each with a name and 16 member slots
 * keyed "member_0" to "member_15". newConfigurationSection gives the lowest free id, and init sets
 * every slot to "-1" and fills in the name. Unlike the scan and roam lists, these members are
 * never pruned against the channels.
 */
package ntc.configurations;

import java.util.Set;

import ntc.Main;

/******************************** CS_RxList **************************************/
public class CS_RxList extends CS_HashMap
{
	public static final String TYPE_RX_LIST= "rx_list";
	public static final int MAX_NOF_RX_LISTS = 32;
    public static final String LIST_ID = "list_id";
    public static final String LIST_NAME = "list_name";
    public static final int MAX_NOF_MEMBERS = 16;
    public static final String MEMBER_KEY = "member_";
	
    private static final long serialVersionUID = 562242351L;

    /**
     * Returns an empty string for ids outside 0 to 15.
     */
    public static String memberKey(int id) {
        if (id < MAX_NOF_MEMBERS && id >= 0) {
            return MEMBER_KEY + Integer.toString(id);
        }
        return "";
    }
    
    public static CS_RxList newConfigurationSection(Configuration c) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_RX_LIST);
        
        int id = 0;
        for (id=0; id < MAX_NOF_RX_LISTS; id++) {
        	boolean next = false;
            String id_str = Integer.toString(id);
            for (ConfigurationSection sec : sections) {
                String id_str2 = sec.getValue(LIST_ID);
                if (id_str2.equals(id_str)) {
                    next = true;
                    break;
                }
            }
            if (!next) {
                CS_RxList ret = new CS_RxList();
                ret.setType (TYPE_RX_LIST) ;
                ret.setValue (LIST_ID, id_str);
                ret.init();
                return ret;
            }
        }

        // Null when all 32 ids are taken.
        return null;
    }
    
    /**
     * Only list_id affects the hash, as 31 plus its string hash.
     */
    public int hashCode() {
    	String list_id = get (LIST_ID);
    	
    	if (null != list_id) {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + list_id.hashCode();
	        return result;
    	}
        return super.hashCode();
    }
    
    public void init() {
    	String id = getValue (LIST_ID);
    	if (null == id)
    		return;
    	
    	for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
    		String key = memberKey(i);
    		setValue(key, "-1");
    	}
    	// For example, id 0 gets the text under "key.list" in Main.rb followed by " 1".
    	setValue(LIST_NAME, Main.rb.getString ("key.list") + " " + (Integer.parseInt(id) + 1));
    }

}
