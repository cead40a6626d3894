/*
 * Models a radio zone as a typed key/value section holding a zone id, a name and 16 member slots,
 * each storing a channel id string or "-1" for empty. newConfigurationSection picks a free id from
 * the Configuration and calls init, which clears every slot and builds the default name;
 * checkConsistency later compacts the slots against the channels that still exist. Slot i is
 * stored under MEMBER_KEY plus i, so slot 5 is member_5.
 */
package ntc.configurations;

import java.util.Set;

import ntc.Main;

public class CS_Zone extends CS_HashMap{
    
    public static final String TYPE_ZONE = "radio_zone";
    public static final int MAX_NOF_ZONES = 16;
    public static final String ZONE_ID = "zone_id";
    public static final String ZONE_NAME = "zone_name";

    public static final int MAX_NOF_MEMBERS = 16;
    public static final String MEMBER_KEY = "member_";

    private static final long serialVersionUID = 562242350L;

    // Creates a zone with the lowest id not used yet; null if all ids are taken
    public static CS_Zone newConfigurationSection(Configuration c){
        String id_str;
        Set<ConfigurationSection> sections = c.getConfigurationSections(TYPE_ZONE);
        int id=0;
        // Ids are tried in ascending order against every existing zone; with zones 0, 1 and 3
        // present, 0 and 1 are skipped and 2 is used.
        for (id = 0; id < MAX_NOF_ZONES; id++){
            boolean next=false;
            id_str = Integer.toString(id);
            for (ConfigurationSection sec : sections) {
                String id_str2 = sec.getValue(ZONE_ID);
                if (id_str2.equals(id_str)){
                    next=true;
                    break;
                }
            }
            if (next) continue;
            CS_Zone ret = new CS_Zone();
            ret.setType(TYPE_ZONE);
            ret.setValue(ZONE_ID, id_str);
            ret.init();
            return ret;
        }
        return null;
    }
    
    public static String memberKey(int id)
    {
        // Out-of-range slots yield an empty string here, while getMember returns null and
        // setMember ignores the call for the same range.
        if (id >= MAX_NOF_MEMBERS || id < 0) return "";
        return MEMBER_KEY + Integer.toString(id);
    }
    
    @Override
    public int hashCode() {
        // Only the zone id feeds the hash (31 plus the id string's hash), so members and name can
        // change without changing it; a zone without an id falls back to the superclass hash.
        String zone_id = get(ZONE_ID);
        if (null != zone_id){
            final int prime = 31;
            int result = 1;
            result = prime * result + zone_id.hashCode();
            return result;            
        }
        return super.hashCode();
    }

    
    
    public String getMember(int id) {
        if (id>=MAX_NOF_MEMBERS || id < 0) return null;
        return getValue(MEMBER_KEY + Integer.toString(id));
    }

    public void setMember(int id, String v) {
        if (id>=MAX_NOF_MEMBERS || id < 0) return;        
        setValue(MEMBER_KEY + Integer.toString(id), v);
    }

    /**
     * Keeps, in order, the slots that are set, not "-1" and name a channel for which
     * CS_Channel.isChannelExist returns true, then rewrites them from slot 0 and fills the rest
     * with "-1"; slots 3, -1, 9 (gone), 5 become 3, 5, -1, ....
     */
    public void checkConsistency(Configuration c){
        String [] members = new String[MAX_NOF_MEMBERS];
        int nof_members = 0;
        for (int i=0; i < MAX_NOF_MEMBERS; i++){
            String id_str =  getMember(i);
            if (id_str == null || id_str.contentEquals("-1")) continue;
            if (!CS_Channel.isChannelExist(c, id_str)) continue;
            members[nof_members] = id_str;
            nof_members++;
        }
        for (int i=0; i < MAX_NOF_MEMBERS; i++){
            setMember(i, "-1");
        }        
        for (int i=0; i < nof_members; i++){
            setMember(i, members[i]);
        }        
    }
    
    public void init(){
        String id = getValue(ZONE_ID);
        if (null == id) return;

        for (int i=0; i < MAX_NOF_MEMBERS; i++){
            setMember(i, "-1");
        }        
        // Id 0 is shown as number 1: the name is the text Main.rb gives for key.zone, a space,
        // then id + 1.
        setValue(ZONE_NAME, Main.rb.getString("key.zone") +  " " + (Integer.parseInt(id) + 1));
    }
    
}
