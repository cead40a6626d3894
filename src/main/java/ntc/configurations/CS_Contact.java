/*
 * Makes contact sections, maps typed "cont_setts" that hold an id, a display name and a numeric
 * type.
 */
package ntc.configurations;

/******************************** CS_Contact **************************************/
public class CS_Contact extends CS_HashMap
{
	public static final String TYPE_CONT_SETTS= "cont_setts";
    public static final String CONT_ID = "cont_id";
    public static final String CONT_NAME = "cont_name";
    public static final String CONT_TYPE = "cont_type";
	
    private static final long serialVersionUID = 562242351L;

    /**
     * Id 0 is refused with null. Otherwise id 5 with type 1 becomes cont_id "5", cont_name "ID 5"
     * and cont_type "1", and nothing checks whether the id is already used.
     */
    public static ConfigurationSection newConfigurationSection(Configuration c, int id, int type) {
        String id_str = Integer.toString(id);

        if (id == 0)
        	return null;
        
        ConfigurationSection ret = new CS_Contact();
        ret.setType (TYPE_CONT_SETTS) ;
        ret.setValue (CONT_ID, id_str);
        ret.setValue(CONT_NAME, "ID " + id);
        ret.setValue(CONT_TYPE, Integer.toString(type));
        return ret;

    }
    
    /**
     * Mixes id and type. A missing cont_type, which the contact panes show as a group call, adds
     * nothing.
     */
    public int hashCode() { 
    	String cont_id = get (CONT_ID);
    	String cont_type = get (CONT_TYPE);
    	
    	if (null != cont_id) {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + cont_id.hashCode() + java.util.Objects.hashCode(cont_type);
	        return result;
    	}
        return super.hashCode();
    }
}
