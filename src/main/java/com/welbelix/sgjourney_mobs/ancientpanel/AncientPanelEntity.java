/*
 * Block entity of the panel anchor; it holds no data of its own and gives the renderer something
 * to draw.
 */
package com.welbelix.sgjourney_mobs.ancientpanel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class AncientPanelEntity extends BlockEntity {
    public AncientPanelEntity(BlockPos pos, BlockState state) {
        super(AncientPanelRegistration.ENTITY.get(), pos, state);
    }
}
