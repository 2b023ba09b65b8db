// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.config;

public class CommonDHDConfig {
    public static final ConfigValue<Long> milky_way_dhd_button_press_energy_cost = new ConfigValue<>(10L);
    public static final ConfigValue<Long> milky_way_dhd_energy_buffer_capacity = new ConfigValue<>(5000L);
    public static final ConfigValue<Long> milky_way_dhd_max_energy_extract = new ConfigValue<>(2500L);
    public static final ConfigValue<Long> milky_way_dhd_max_energy_receive = new ConfigValue<>(2500L);
    public static final ConfigValue<Long> pegasus_dhd_button_press_energy_cost = new ConfigValue<>(10L);
    public static final ConfigValue<Long> pegasus_dhd_max_energy_extract = new ConfigValue<>(5000L);
    public static final ConfigValue<Long> pegasus_dhd_max_energy_receive = new ConfigValue<>(5000L);
}
