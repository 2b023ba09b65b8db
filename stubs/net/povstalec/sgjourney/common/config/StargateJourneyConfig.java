// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.config;

public class StargateJourneyConfig {
    public static final ConfigValue<Boolean> disable_energy_use = new ConfigValue<>(false);
}
