// Stand-in for Create's Catnip library (not the real code): only what this mod uses.
package net.createmod.catnip.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** The platform services; here only the network, which sends through NeoForge's distributor. */
public final class CatnipServices {
    public static final Network NETWORK = new Network();

    private CatnipServices() {
    }

    public static final class Network {
        public void sendToClientsTrackingEntity(Entity entity, CustomPacketPayload packet) {
            PacketDistributor.sendToPlayersTrackingEntity(entity, packet);
        }
    }
}
