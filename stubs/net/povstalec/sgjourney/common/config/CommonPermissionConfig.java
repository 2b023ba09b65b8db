// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.config;

public class CommonPermissionConfig {
    public static final ConfigValue<Boolean> protected_inventory_access = new ConfigValue<>(false);
    public static final ConfigValue<Integer> protected_zpm_hub_permissions = new ConfigValue<>(2);
}
