// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items.crystals;

public class ControlCrystalItem extends AbstractCrystalItem {
    public ControlCrystalItem(Properties properties, boolean large) {
        super(properties, large);
    }
}
