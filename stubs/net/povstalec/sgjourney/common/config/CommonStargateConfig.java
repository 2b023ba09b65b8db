// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.config;

public class CommonStargateConfig {
    public static final ConfigValue<Boolean> can_draw_power_from_both_ends = new ConfigValue<>(false);
    public static final ConfigValue<Integer> max_wormhole_open_time = new ConfigValue<>(228);
    // Room for the largest opening its callers charge: an intergalactic one to a 100-wide supergate (34,602,076,125 FE).
    public static final ConfigValue<Long> stargate_energy_capacity = new ConfigValue<>(35_000_000_000L);
    public static final ConfigValue<Long> stargate_energy_max_receive = new ConfigValue<>(100000L);
}
