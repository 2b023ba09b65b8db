// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.transporter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.init.BlockEntityInit;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.goauld.GoauldBlockEntityTransportRings;

public class GoauldTransportRingsEntity extends AbstractTransportRingsEntity<GoauldBlockEntityTransportRings> {
    public GoauldTransportRingsEntity(BlockPos pos, BlockState state) {
        super(BlockEntityInit.GOAULD_TRANSPORT_RINGS.get(), pos, state);
    }

    @Override
    public GoauldBlockEntityTransportRings createTransporter(MinecraftServer server) {
        return new GoauldBlockEntityTransportRings(server);
    }
}
