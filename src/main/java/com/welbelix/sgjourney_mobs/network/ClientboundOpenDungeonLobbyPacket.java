/*
 * Server-to-client request to open a dungeon lobby screen. It carries the controller position, the
 * dungeon names, the player names and a run status line, and the client handler gets it on the
 * main thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.client.network.DungeonClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundOpenDungeonLobbyPacket(
        BlockPos controller,
        List<String> dungeons,
        List<String> players,
        String runStatus
) implements CustomPacketPayload {
    public static final Type<ClientboundOpenDungeonLobbyPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "open_dungeon_lobby"));

    /**
     * Dungeon names and the status are capped at 256 characters and player names at 128; each list
     * carries its own length with no limit on its size. Fields travel in the order listed.
     */
    public static final StreamCodec<ByteBuf, ClientboundOpenDungeonLobbyPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClientboundOpenDungeonLobbyPacket::controller,
            ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list()), ClientboundOpenDungeonLobbyPacket::dungeons,
            ByteBufCodecs.stringUtf8(128).apply(ByteBufCodecs.list()), ClientboundOpenDungeonLobbyPacket::players,
            ByteBufCodecs.stringUtf8(256), ClientboundOpenDungeonLobbyPacket::runStatus,
            ClientboundOpenDungeonLobbyPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Defers the client handler to the main thread.
     */
    public static void handle(ClientboundOpenDungeonLobbyPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DungeonClientPayloadHandler.handle(packet));
    }
}
