// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.core.tileentities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a colony building's hut: remembers which building it stands for. */
public class TileEntityColonyBuilding extends BlockEntity {
    public ResourceLocation registryName;

    public TileEntityColonyBuilding(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (registryName != null) tag.putString("registryName", registryName.toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("registryName")) registryName = ResourceLocation.parse(tag.getString("registryName"));
    }
}
