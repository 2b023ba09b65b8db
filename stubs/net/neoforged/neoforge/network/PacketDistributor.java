// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToServer(payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.deliverToServer(p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToClient(player, payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.deliverToClient(player, p);
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // On a level that is not a ServerLevel this sends nothing, while NeoForge throws
        // IllegalStateException when called with a client-side level.
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayersWatching(entity)) {
                if (player != entity) {
                    sendToPlayer(player, payload, payloads);
                }
            }
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToPlayersTrackingEntity(entity, payload, payloads);
        if (entity instanceof ServerPlayer player) {
            sendToPlayer(player, payload, payloads);
        }
    }
}
