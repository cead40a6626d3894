/*
 * A typed record of string values, read raw or with a default, copied from a section or map, and
 * marked invalid by ConfigurationLinkedHashSet.clear before removal.
 */
package ntc.configurations;

import java.util.Map;

public interface ConfigurationSection {
    
    public String getType();
    public String setType(String type);
    public String getValue(String key);
    public String getValueString(String key, String default_value);
    public int getValueInt(String key, int default_value);
    public void setValue(String key, String value);
    public void copy(ConfigurationSection c);
    public void copy(Map<String, String> m);
    public Map<String, String> getMap();
    public void makeInvalid();
    public boolean isInvalid();
}
