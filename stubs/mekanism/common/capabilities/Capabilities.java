// Stand-in for Mekanism (not the real code): only what this mod uses.
package mekanism.common.capabilities;

import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class Capabilities {
    public static final MultiTypeCapability<IChemicalHandler> CHEMICAL = new MultiTypeCapability<>(
            ResourceLocation.fromNamespaceAndPath("mekanism", "chemical_handler"), IChemicalHandler.class);

    private Capabilities() {
    }

    /** One handler type offered by blocks (per side) and by items. */
    public static final class MultiTypeCapability<H> {
        private final BlockCapability<H, Direction> block;
        private final ItemCapability<H, Void> item;

        MultiTypeCapability(ResourceLocation name, Class<H> type) {
            block = BlockCapability.createSided(name, type);
            item = ItemCapability.createVoid(name, type);
        }

        public BlockCapability<H, Direction> block() {
            return block;
        }

        public ItemCapability<H, Void> item() {
            return item;
        }
    }
}
