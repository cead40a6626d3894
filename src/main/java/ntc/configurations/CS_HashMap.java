/*
 * Base for every section kind: a concurrent string-to-string map whose entries are the section's
 * settings, with the section type stored as one more entry under "section_type". The typed getters
 * fall back to a caller default, and the invalid flag is a field outside the map.
 */
package ntc.configurations;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CS_HashMap extends ConcurrentHashMap<String, String> implements ConfigurationSection 
{
	public static final String SECTION_TYPE_KEY = "section_type"; 
	
    private static final long serialVersionUID = 1L;
    private boolean m_invalid = false;

    /**
     * Returns the text "null", not a null reference, when no type has been set.
     */
    @Override
	public String getType ()
	{
		String ret = get (SECTION_TYPE_KEY);
		if (null == ret)
			return "null";
		
		return ret;
	}

	@Override
	public String setType (String name)
	{
		return put (SECTION_TYPE_KEY, name);
	}
    
	@Override
	public String getValue(String key) {
		return get (key);
	}
	
	@Override
	public void setValue (String key, String value)	{
		put (key, value);
	}

	/**
	 * Only keys this section already has are copied. A key missing in the source keeps its old
	 * value and is reported on standard output.
	 */
	@Override
	public void copy (ConfigurationSection src) {
		Collection<String> keys = keySet ();
		
		for (String key : keys) {
			String src_v = src.getValue (key);
			if (src_v != null)
				setValue (key, src.getValue (key));
			else
				System.out.println ("Source no have value for this key:" + key );
		}
	}
	
	/**
	 * Unlike the other copy, every source key is added, including ones this section lacked.
	 */
	@Override
	public void copy(Map <String, String> src) {
		Collection<String> keys = src.keySet ();
		
		for (String key : keys) {
			setValue (key, src.get (key));
		}
	}
	
	/**
	 * Sums the hashes of all values, the type included, so keys and their order do not affect the
	 * result.
	 */
	@Override
	public int hashCode() { 
		int ret = 0;
		Collection<String> keys = keySet ();
		for (String key : keys) {
			ret += getValue (key).hashCode ();  
		}
		
		return ret;
	}

	@Override
	public Map<String, String> getMap() {
		return this;
	}

	/**
	 * A missing or non-numeric value such as "abc" yields def.
	 */
	@Override
	public int getValueInt(String key, int def) {
		int ret = def;
		
		String v = getValue (key);
		if (null == v)
			return ret;
		
		try {
			ret = Integer.parseInt(v);
		} 
		catch (NumberFormatException nfe) 
		{ 
			ret = def; 
		}
		
		return ret;
	}

	@Override
	public String getValueString(String key, String def) 
	{
		String v = getValue (key);
		if (null == v)
			return def;
		
		return v;
	}

	/**
	 * The flag is not a map entry, so copy and hashCode never see it.
	 */
	@Override
	public void makeInvalid ()
	{
		m_invalid = true;
	}
	
	@Override
	public boolean isInvalid ()
	{
		return m_invalid;
	}
	
}
