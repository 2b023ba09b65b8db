/*
 * Hut block that places the ring-of-the-gods colony building. MineColonies resolves it through
 * getBuildingEntry, and each block entity it creates is given that entry's registry name.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies.blocks;

import com.welbelix.sgjourney_mobs.compat.minecolonies.block_entities.RingOfTheGodsBuildingBlockEntity;
import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatBuildings;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockHutRingOfTheGods extends AbstractBlockHut<BlockHutRingOfTheGods> {
    /**
     * The same string is the hut name here and, in MineColoniesCompatBuildings, the building's
     * registry path and the name passed to DefaultBuildingInstance.
     */
    public static final String BUILDING_ID = "ring_of_the_gods";

    @Override
    public String getHutName() {
        return BUILDING_ID;
    }

    @Override
    public BuildingEntry getBuildingEntry() {
        return MineColoniesCompatBuildings.RING_OF_THE_GODS.get();
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos blockPos, final BlockState blockState) {
        RingOfTheGodsBuildingBlockEntity blockEntity = new RingOfTheGodsBuildingBlockEntity(blockPos, blockState);
        // Copying the entry's name ties the block entity to the registered building, so the
        // building registry must already hold that entry when a block entity is created.
        blockEntity.registryName = getBuildingEntry().getRegistryName();
        return blockEntity;
    }
}
