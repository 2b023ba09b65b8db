// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.stargate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.povstalec.sgjourney.common.sgjourney.Wormhole;

public interface BlockEntityStargate<T extends BlockEntity> extends Stargate, net.povstalec.sgjourney.api.stargate.BlockEntityStargate<T> {
    BlockEntity getStargateEntity(MinecraftServer server);

    Wormhole getWormhole();
}
