package ntc.configurations;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps insertion order, so files list sections in the order they were added. Every method locks
 * on this set.
 */
public class ConfigurationLinkedHashSet extends LinkedHashSet<ConfigurationSection> implements Configuration
{

    private static final long serialVersionUID = 1L;

    @Override
    public synchronized Set<ConfigurationSection> getConfigurationSections(String type)
    {
        // Returns a fresh set, so removing from it leaves the configuration unchanged; the
        // sections themselves are shared.
        Set<ConfigurationSection> ret = new LinkedHashSet<ConfigurationSection>();
        for (ConfigurationSection item : this)
        {
            String t = item.getType();
            if (t.equals(type)) ret.add(item);
        }
        return ret;
    }

    @Override
    public synchronized Set<ConfigurationSection> getConfigurationSections()
    {
        return this;
    }

    @Override
    public synchronized void saveConfigurationSection(ConfigurationSection cs)
    {
        add(cs);
    }

    @Override
    public synchronized void removeConfigurationSection(ConfigurationSection cs)
    {
        // A section's hash follows its values, so one edited since it was added is no longer found
        // by remove; the iterator finds it by the hash it was stored under.
        removeIf((item) -> item.equals(cs));
    }

    @Override
    public synchronized void clear()
    {
        // Marks sections invalid before dropping them, so holders can detect this via isInvalid.
        forEach((cs) -> {
            cs.makeInvalid();            
        });
        super.clear();
    }
}
