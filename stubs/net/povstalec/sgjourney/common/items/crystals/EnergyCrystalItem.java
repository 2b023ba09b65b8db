// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items.crystals;

public class EnergyCrystalItem extends AbstractCrystalItem {
    public EnergyCrystalItem(Properties properties) {
        super(properties, false);
    }

    public long energyTargetIncrease() {
        return 50_000L;
    }

    public static class Advanced extends EnergyCrystalItem {
        public Advanced(Properties properties) {
            super(properties);
        }

        @Override
        public long energyTargetIncrease() {
            return 200_000L;
        }
    }
}
