/*
 * Server-to-client invite to a dungeon session, carrying a session id, the host and dungeon names
 * and a difficulty number. On receipt the client handler gets it on the main thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.client.network.DungeonClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundDungeonInvitePacket(String sessionId, String hostName, String dungeonName, int difficulty)
        implements CustomPacketPayload {

    public static final Type<ClientboundDungeonInvitePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "dungeon_invite"));

    /**
     * Strings are capped at 40, 64 and 256 characters in field order; longer values fail in the
     * codec. Difficulty is a VarInt, and the fields travel in the order listed.
     */
    public static final StreamCodec<ByteBuf, ClientboundDungeonInvitePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(40),    ClientboundDungeonInvitePacket::sessionId,
            ByteBufCodecs.stringUtf8(64),    ClientboundDungeonInvitePacket::hostName,
            ByteBufCodecs.stringUtf8(256),   ClientboundDungeonInvitePacket::dungeonName,
            ByteBufCodecs.VAR_INT,           ClientboundDungeonInvitePacket::difficulty,
            ClientboundDungeonInvitePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * enqueueWork moves the call off the network thread before the client handler touches game
     * state.
     */
    public static void handle(ClientboundDungeonInvitePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DungeonClientPayloadHandler.handle(packet));
    }
}
