/*
 * Asks the server to reopen or refresh the dungeon lobby for the controller at a block position.
 * The position is the only field. The handler hands it, with the sending ServerPlayer, to
 * DungeonPartyManager.openLobby on the server thread.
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

public record ServerboundRefreshDungeonLobbyPacket(BlockPos controller) implements CustomPacketPayload {
    public static final Type<ServerboundRefreshDungeonLobbyPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "refresh_dungeon_lobby"));
    public static final StreamCodec<ByteBuf, ServerboundRefreshDungeonLobbyPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundRefreshDungeonLobbyPacket::controller,
            ServerboundRefreshDungeonLobbyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerboundRefreshDungeonLobbyPacket packet, IPayloadContext context) {
        // A refresh is one more openLobby call with the received position. Any check that a
        // controller exists there is left to that method.
        context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) DungeonPartyManager.openLobby(player, packet.controller()); });
    }
}
