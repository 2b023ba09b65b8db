// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items.crystals;

public class TransferCrystalItem extends AbstractCrystalItem {
    public TransferCrystalItem(Properties properties) {
        super(properties, false);
    }

    public long getMaxTransfer() {
        return 2_500L;
    }

    public static class Advanced extends TransferCrystalItem {
        public Advanced(Properties properties) {
            super(properties);
        }

        @Override
        public long getMaxTransfer() {
            return 10_000L;
        }
    }
}
