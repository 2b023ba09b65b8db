// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.config;

public class CommonZPMConfig {
    public static final ConfigValue<Boolean> other_mods_use_zero_point_energy = new ConfigValue<>(false);
    public static final ConfigValue<Boolean> stargates_use_zero_point_energy = new ConfigValue<>(true);
    public static final ConfigValue<Long> zpm_energy_per_entropy_level = new ConfigValue<>(100000000L);
    public static final ConfigValue<Long> zpm_hub_max_transfer = new ConfigValue<>(100000000L);
}
