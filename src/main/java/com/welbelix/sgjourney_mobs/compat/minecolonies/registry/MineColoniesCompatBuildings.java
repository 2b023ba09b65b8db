/*
 * Registers the ring-of-the-gods building entry in the MineColonies building registry. The entry
 * links the hut block, a producer that builds a DefaultBuildingInstance for each colony and
 * position, and an EmptyView for the client side.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies.registry;

import com.welbelix.sgjourney_mobs.compat.minecolonies.blocks.BlockHutRingOfTheGods;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.core.colony.buildings.DefaultBuildingInstance;
import com.minecolonies.core.colony.buildings.views.EmptyView;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MineColoniesCompatBuildings {
    public static final DeferredRegister<BuildingEntry> BUILDINGS = DeferredRegister.create(
            CommonMinecoloniesAPIImpl.BUILDINGS,
            "sgjourney_mobs");

    /**
     * The supplier reads the hut block holder, so blocks must be registered first. The registry
     * name comes out as sgjourney_mobs:ring_of_the_gods, which BlockHutRingOfTheGods copies onto
     * every block entity.
     */
    public static final DeferredHolder<BuildingEntry, BuildingEntry> RING_OF_THE_GODS =
            BUILDINGS.register("ring_of_the_gods", () -> new BuildingEntry.Builder()
                    .setBuildingBlock(MineColoniesCompatBlocks.RING_OF_THE_GODS_HUT_BLOCK.get())
                    .setBuildingProducer((colony, position) -> new DefaultBuildingInstance(colony, position, BlockHutRingOfTheGods.BUILDING_ID, 1))
                    .setBuildingViewProducer(() -> EmptyView::new)
                    .setRegistryName(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", BlockHutRingOfTheGods.BUILDING_ID))
                    .createBuildingEntry());

    private MineColoniesCompatBuildings() {
    }
}
