// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.config;

public class CommonIrisConfig {
    public static final ConfigValue<Boolean> creative_ignores_iris = new ConfigValue<>(true);
}
