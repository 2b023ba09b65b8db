/*
 * Forwards a client's request to invite named players to a dungeon run at a controller block. The
 * server only decodes it and, on the main thread, passes every field to
 * DungeonPartyManager.invite. Any checks on the controller, dungeon, names or difficulty happen
 * there.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.dungeon.DungeonPartyManager;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundSendDungeonInvitesPacket(BlockPos controller, String dungeonId, List<String> invitedPlayers,
		int difficulty) implements CustomPacketPayload {
	public static final Type<ServerboundSendDungeonInvitesPacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "send_dungeon_invites"));
	/**
	 * The wire order is the controller position, a dungeon ID of up to 256 chars, a list of names
	 * of up to 40 chars each, and then difficulty as a VarInt. The constructor takes the fields in
	 * that same order.
	 */
	public static final StreamCodec<ByteBuf, ServerboundSendDungeonInvitesPacket> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, ServerboundSendDungeonInvitesPacket::controller,
			ByteBufCodecs.stringUtf8(256), ServerboundSendDungeonInvitesPacket::dungeonId,
			ByteBufCodecs.stringUtf8(40).apply(ByteBufCodecs.list()), ServerboundSendDungeonInvitesPacket::invitedPlayers,
			ByteBufCodecs.VAR_INT, ServerboundSendDungeonInvitesPacket::difficulty,
			ServerboundSendDungeonInvitesPacket::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ServerboundSendDungeonInvitesPacket packet, IPayloadContext context) {
		// Runs on the main server thread; contexts without a server player are skipped.
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				DungeonPartyManager.invite(player, packet.controller(), packet.dungeonId(), packet.invitedPlayers(),
						packet.difficulty());
			}
		});
	}
}
