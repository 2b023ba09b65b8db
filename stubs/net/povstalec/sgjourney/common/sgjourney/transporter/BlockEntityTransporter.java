// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.transporter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;

public interface BlockEntityTransporter<T extends BlockEntity> extends Transporter {
    BlockPos getBlockPos();

    BlockEntity getTransporterEntity(MinecraftServer server);

    void loadFromBlockEntity(AbstractTransportRingsEntity<?> entity);
}
