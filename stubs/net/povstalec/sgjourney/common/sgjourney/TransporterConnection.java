// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.povstalec.sgjourney.api.transporter.Transporter;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.data.TransporterNetwork;

// Two ring platforms working together: at the transport tick each side's travellers go to the other side.
public class TransporterConnection {
    public static final int TRANSPORT_TICKS = 40;
    public static final int TOTAL_TICKS = 80;

    private final UUID id;
    private final Transporter from;
    private final Transporter to;
    private int ticks;

    public TransporterConnection(UUID id, Transporter from, Transporter to) {
        this.id = id;
        this.from = from;
        this.to = to;
    }

    public UUID getID() {
        return id;
    }

    public Transporter getTransporterA() {
        return from;
    }

    public Transporter getTransporterB() {
        return to;
    }

    private static AbstractTransportRingsEntity<?> rings(Transporter transporter) {
        return transporter instanceof net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter<?> block
                && block.getTransporterEntity(transporter.getServer()) instanceof AbstractTransportRingsEntity<?> rings ? rings : null;
    }

    public void tick(MinecraftServer server) {
        ticks++;
        AbstractTransportRingsEntity<?> a = rings(from);
        AbstractTransportRingsEntity<?> b = rings(to);
        if (a == null || b == null) {
            terminate(server);
            return;
        }
        a.updateTicks(TRANSPORT_TICKS, ticks);
        b.updateTicks(TRANSPORT_TICKS, ticks);
        if (ticks == TRANSPORT_TICKS) {
            List<Entity> fromA = a.entitiesToTransport();
            List<Entity> fromB = b.entitiesToTransport();
            for (Entity entity : fromA)
                Transporting.transportTraveler(server, this, from, to, entity);
            for (Entity entity : fromB)
                Transporting.transportTraveler(server, this, to, from, entity);
        }
        if (ticks >= TOTAL_TICKS)
            terminate(server);
    }

    public void terminate(MinecraftServer server) {
        TransporterNetwork.get(server).removeConnection(id);
        for (Transporter transporter : new Transporter[] {from, to}) {
            AbstractTransportRingsEntity<?> rings = rings(transporter);
            if (rings != null) {
                rings.setConnected(false);
                rings.setProgress(-1);
            }
        }
    }
}
