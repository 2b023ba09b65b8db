/*
 * Carries a request from the client to abandon the current dungeon run. The handler hands the
 * sending player to DungeonPartyManager.abandonRun on the main game thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.dungeon.DungeonPartyManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundAbandonDungeonRunPacket() implements CustomPacketPayload {
    public static final Type<ServerboundAbandonDungeonRunPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "abandon_dungeon_run"));
    /**
     * The unit codec writes no bytes and decodes to this single shared instance, since the packet
     * has no fields.
     */
    public static final StreamCodec<ByteBuf, ServerboundAbandonDungeonRunPacket> STREAM_CODEC =
            StreamCodec.unit(new ServerboundAbandonDungeonRunPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundAbandonDungeonRunPacket packet, IPayloadContext context) {
        // enqueueWork defers the call to the main thread. The work is skipped unless the sender is
        // a server-side player.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                DungeonPartyManager.abandonRun(player);
            }
        });
    }
}
