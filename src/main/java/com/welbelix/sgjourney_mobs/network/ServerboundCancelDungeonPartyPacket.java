/*
 * Carries a request from the client to cancel a dungeon party, naming the controller block
 * position. The handler passes the player and that position to DungeonPartyManager.cancelFromLobby
 * on the main thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.dungeon.DungeonPartyManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundCancelDungeonPartyPacket(BlockPos controller) implements CustomPacketPayload {
    public static final Type<ServerboundCancelDungeonPartyPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "cancel_dungeon_party"));
    /**
     * Encodes only the controller position; the record's canonical constructor rebuilds the packet
     * on decode.
     */
    public static final StreamCodec<ByteBuf, ServerboundCancelDungeonPartyPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ServerboundCancelDungeonPartyPacket::controller,
                    ServerboundCancelDungeonPartyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundCancelDungeonPartyPacket packet, IPayloadContext context) {
        // The controller position is passed on unchanged. Nothing here checks the position or how
        // far the player is from it.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                DungeonPartyManager.cancelFromLobby(player, packet.controller());
            }
        });
    }
}
