// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.config;

public class SyncedConfig {
    public static final ConfigValue<Long> milky_way_dhd_energy_buffer_capacity = new ConfigValue<>(5000L);
    public static final ConfigValue<Long> pegasus_dhd_energy_buffer_capacity = new ConfigValue<>(10000L);
    public static final ConfigValue<Long> naquadah_liquidizer_energy_capacity = new ConfigValue<>(100000L);
}
