/*
 * Manages scan lists typed "scanlist": up to 32 lists of 32 member slots each, keyed "member_0" to
 * "member_31" and holding channel ids or "-1". New lists take the lowest free id and are cleared
 * by init. checkConsistency prunes the slots against the configuration and keeps only analog
 * channels, the reverse of the roam list's digital-only rule.
 */
package ntc.configurations;

import java.util.Set;

import ntc.Main;

/******************************** CS_Scanlist **************************************/
public class CS_Scanlist extends CS_HashMap
{
    public static final String TYPE_SCANLIST = "scanlist";
    public static final int MAX_NOF_SCANLISTS = 32;
    public static final String SCANLIST_ID = "scanlist_id";
    public static final String SCANLIST_NAME = "scanlist_name";
    public static final int MAX_NOF_MEMBERS = 32;
    public static final String MEMBER_KEY = "member_";
    
    private static final long serialVersionUID = 562281350L;

    public static CS_Scanlist newConfigurationSection(Configuration c) {
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_SCANLIST);
        
        int id = 0;
        for (id=0; id < MAX_NOF_SCANLISTS; id++) {
        	boolean next = false;
            String id_str = Integer.toString(id);
            for (ConfigurationSection sec : sections) {
                String id_str2 = sec.getValue(SCANLIST_ID);
                if (id_str2.equals(id_str)) {
                    next = true;
                    break;
                }
            }
            if (!next) {
                CS_Scanlist ret = new CS_Scanlist();
                ret.setType (TYPE_SCANLIST);
                ret.setValue (SCANLIST_ID, id_str);
                ret.init();
                return ret;
            }
        }

        // Null when ids 0 to 31 are all used.
        return null;
    }

    /**
     * Ids outside 0 to 31 give an empty key.
     */
    public static String memberKey(int id) {
        if (id < MAX_NOF_MEMBERS && id >= 0) {
            return MEMBER_KEY + Integer.toString(id);
        }
        return "";
    }
    
    /**
     * The hash depends only on scanlist_id, as 31 plus its string hash.
     */
    public int hashCode()
    { 
    	String list_id = get (SCANLIST_ID);
    	
    	if (null != list_id) {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + list_id.hashCode();
	        return result;
    	}
        return super.hashCode();
    }

    public String getMember(int id) {
        if (id < MAX_NOF_MEMBERS && id >= 0) {
            return getValue (MEMBER_KEY + Integer.toString(id));
        }
        return null;
    }

    /**
     * Ids outside 0 to 31 are ignored without error.
     */
    public void setMember(int id, String v) {
        if (id < MAX_NOF_MEMBERS && id >= 0) {
            setValue (MEMBER_KEY + Integer.toString(id), v);
        }
    }
    
    /**
     * Only analog channels survive, packed to the front in their old order. For example,
     * ["-1","4","2"] with channel 2 digital becomes ["4","-1","-1",...]. An id with no channel
     * section or with an unknown mode is dropped.
     */
    public void checkConsistency(Configuration c) {
    	String members[] = new String[CS_Scanlist.MAX_NOF_MEMBERS];
    	int nof_members = 0;
    	for (int i=0; i<CS_Scanlist.MAX_NOF_MEMBERS;i++) {
    		String id_str = getMember (i);
    		if (id_str != null && !id_str.contentEquals("-1")) {
    			if(CS_Channel.isChannelAnalog(c, id_str)) {
    				members[nof_members]  = id_str;
    				nof_members++;
    			}
    		}
    	}
    	
    	// Clearing all 32 slots first leaves "-1" in every slot after the last kept member.
    	for (int i=0; i<CS_Scanlist.MAX_NOF_MEMBERS;i++) {
    		setMember(i, "-1");
    	}
    	for (int i=0; i<nof_members;i++) {
    		setMember(i, members[i]);
    	}
    }
    
    public void init() {
    	String id = getValue (SCANLIST_ID);
    	if (null == id)
    		return;
    	
    	for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
    		setMember(i, "-1");
    	}
    	// The name is the text under "key.scanlist" in Main.rb plus the id plus one, so id 0 ends
    	// in " 1".
    	setValue(SCANLIST_NAME, Main.rb.getString ("key.scanlist") + " " + (Integer.parseInt(id) + 1));
    }
}
