/*
 * Manages roam lists typed "roamlist": up to 64 lists, each with a name and 64 member slots under
 * keys "member_0" to "member_63". Each slot holds a channel id or "-1" for empty.
 * newConfigurationSection picks the lowest free list id and calls init, which clears the slots.
 * checkConsistency takes the current configuration and keeps only members that are digital
 * channels.
 */
package ntc.configurations;

import java.util.Set;

import ntc.Main;

/******************************** CS_Roamlist **************************************/
public class CS_Roamlist extends CS_HashMap
{
    public static final String TYPE_ROAMLIST = "roamlist";
    public static final int MAX_NOF_ROAMLISTS = 64;
    public static final String ROAMLIST_ID = "roamlist_id";
    public static final String ROAMLIST_NAME = "roamlist_name";
    public static final int MAX_NOF_MEMBERS = 64;
    public static final String MEMBER_KEY = "member_";
    private static final long serialVersionUID = 562242357L;

    public static CS_Roamlist newConfigurationSection(Configuration c) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_ROAMLIST);
        
        int id = 0;
        for (id=0; id < MAX_NOF_ROAMLISTS; id++) {
        	boolean next = false;
            String id_str = Integer.toString(id);
            for (ConfigurationSection sec : sections) {
                String id_str2 = sec.getValue(ROAMLIST_ID);
                if (id_str2.equals(id_str)) {
                    next = true;
                    break;
                }
            }
            if (!next) {
                CS_Roamlist ret = new CS_Roamlist();
                ret.setType (TYPE_ROAMLIST);
                ret.setValue (ROAMLIST_ID, id_str);
                ret.init();
                return ret;
            }
        }

        return null;
    }

    /**
     * Ids outside 0 to 63, such as 64 or -1, give an empty string rather than a key.
     */
    public static String memberKey(int id) {
        if (id < MAX_NOF_MEMBERS && id >= 0) {
            return MEMBER_KEY + Integer.toString(id);
        }
        return "";
    }
    
    public int hashCode()
    { 
    	String list_id = get (ROAMLIST_ID);
    	
    	if (null != list_id) {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + list_id.hashCode();
	        return result;
    	}
        return super.hashCode();
    }

    /**
     * Ids outside the range give null, and setMember ignores them silently.
     */
    public String getMember(int id) {
        if (id < MAX_NOF_MEMBERS && id >= 0) {
            return getValue (MEMBER_KEY + Integer.toString(id));
        }
        return null;
    }

    public void setMember(int id, String v) {
        if (id < MAX_NOF_MEMBERS && id >= 0) {
            setValue (MEMBER_KEY + Integer.toString(id), v);
        }
    }
    
    /**
     * Keeps digital channels in their order and packs them to the front. For example, slots
     * ["3","-1","7","9"] with channel 7 analog become ["3","9","-1",...]. Duplicates are kept, and
     * ids with no channel section are dropped.
     */
    public void checkConsistency(Configuration c) {
    	String members[] = new String[CS_Roamlist.MAX_NOF_MEMBERS];
    	int nof_members = 0;
    	for (int i=0; i<CS_Roamlist.MAX_NOF_MEMBERS;i++) {
    		String id_str = getMember (i);
    		if (id_str != null && !id_str.contentEquals("-1")) {
    			if(CS_Channel.isChannelDigital(c, id_str)) {
    				members[nof_members]  = id_str;
    				nof_members++;
    			}
    		}
    	}
    	
    	// Every slot is reset before the refill, so no stale entry remains after the packed
    	// members.
    	for (int i=0; i<CS_Roamlist.MAX_NOF_MEMBERS;i++) {
    		setMember(i, "-1");
    	}
    	for (int i=0; i<nof_members;i++) {
    		setMember(i, members[i]);
    	}
    }
    
    public void init() {
    	String id = getValue (ROAMLIST_ID);
    	if (null == id)
    		return;
    	
    	for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
    		setMember(i, "-1");
    	}
    	// The name is the text under "key.roamlist" in Main.rb followed by the id plus one.
    	setValue(ROAMLIST_NAME, Main.rb.getString ("key.roamlist") + " " + (Integer.parseInt(id) + 1));
    }
}
