// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.config;

public class CommonTechConfig {
    public static final ConfigValue<Long> naquadah_liquidizer_energy_capacity = new ConfigValue<>(100000L);
    public static final ConfigValue<Long> naquadah_liquidizer_energy_per_tick = new ConfigValue<>(10L);
    public static final ConfigValue<Long> naquadah_liquidizer_max_energy_receive = new ConfigValue<>(1000L);
    public static final ConfigValue<Integer> naquadah_liquidizer_fluid_input_capacity = new ConfigValue<>(8000);
    public static final ConfigValue<Integer> naquadah_liquidizer_fluid_output_capacity = new ConfigValue<>(8000);
    public static final ConfigValue<Integer> naquadah_liquidizer_max_fluid_receive = new ConfigValue<>(1000);
    public static final ConfigValue<Integer> naquadah_liquidizer_max_fluid_extract = new ConfigValue<>(1000);
}
