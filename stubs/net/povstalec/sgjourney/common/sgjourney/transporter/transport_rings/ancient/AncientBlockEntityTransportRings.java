// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.ancient;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.BlockEntityTransportRings;

public class AncientBlockEntityTransportRings extends BlockEntityTransportRings<AbstractTransportRingsEntity<?>> {
    public AncientBlockEntityTransportRings(MinecraftServer server) {
        super(server);
    }

    @Override
    public Vec3 getPosition() {
        return super.getPosition();
    }

    @Override
    public Vec3 transportPos() {
        return super.transportPos();
    }
}
