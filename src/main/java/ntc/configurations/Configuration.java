/*
 * Holds a set of configuration sections, looked up by type or all at once, with add, remove and
 * clear.
 */
package ntc.configurations;

import java.util.Set;

public interface Configuration {
    public Set<ConfigurationSection> getConfigurationSections(String section_type);
    public Set<ConfigurationSection> getConfigurationSections();
    public void saveConfigurationSection(ConfigurationSection section);
    public void removeConfigurationSection(ConfigurationSection section);  
    public void clear();    
}
