// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.api.dhd;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityDHD<T extends BlockEntity> extends DHD {
    T getDHDBlockEntity();

    BlockPos getBlockPos();
}
