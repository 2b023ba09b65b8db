/*
 * Carries a player's yes-or-no answer to a dungeon invite from client to server, keyed by a
 * session id string. The codec writes the id as UTF-8 capped at 40 characters, then one boolean.
 * The handler hands both values, with the sending player, to DungeonPartyManager.respond on the
 * server thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.dungeon.DungeonPartyManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundDungeonInviteResponsePacket(String sessionId, boolean accepted) implements CustomPacketPayload {
    public static final Type<ServerboundDungeonInviteResponsePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "dungeon_invite_response"));
    /**
     * Field order here fixes the wire order. A session id longer than 40 characters fails to
     * decode, so the handler never receives it.
     */
    public static final StreamCodec<ByteBuf, ServerboundDungeonInviteResponsePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(40), ServerboundDungeonInviteResponsePacket::sessionId,
            ByteBufCodecs.BOOL, ServerboundDungeonInviteResponsePacket::accepted,
            ServerboundDungeonInviteResponsePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerboundDungeonInviteResponsePacket packet, IPayloadContext context) {
        // enqueueWork moves the call off the network thread onto the main server thread. A context
        // whose player is not a ServerPlayer is ignored.
        context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) {
            DungeonPartyManager.respond(player, packet.sessionId(), packet.accepted());
        }});
    }
}
