// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LootContextParams {
    public static final LootContextParam<BlockState> BLOCK_STATE = new LootContextParam<>(ResourceLocation.withDefaultNamespace("block_state"));
    public static final LootContextParam<BlockEntity> BLOCK_ENTITY = new LootContextParam<>(ResourceLocation.withDefaultNamespace("block_entity"));
}
