// Stand-in for Mekanism (not the real code): only what this mod uses.
package mekanism.common.config;

public final class MekanismConfig {
    public static final GeneralConfig general = new GeneralConfig();

    private MekanismConfig() {
    }

    public static final class GeneralConfig {
        /** The most operations a solar neutron activator runs in a tick. */
        public final IntValue maxSolarNeutronActivatorRate = new IntValue(64);
    }

    public static final class IntValue {
        private final int value;

        IntValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }
    }
}
