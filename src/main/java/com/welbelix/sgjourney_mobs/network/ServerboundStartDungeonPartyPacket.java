/*
 * Carries a client request to start a dungeon run from a controller, with a chosen dungeon, an
 * invite list, seed text and a difficulty. On the main server thread, the whole request is passed
 * to DungeonPartyManager.start, which holds any validation of these values.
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

public record ServerboundStartDungeonPartyPacket(BlockPos controller, String dungeonId, List<String> invitedPlayers,
		String seed, int difficulty) implements CustomPacketPayload {
	public static final Type<ServerboundStartDungeonPartyPacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "start_dungeon_party"));
	/**
	 * Same layout as the invite packet, plus a seed string of at most 20 chars before the
	 * difficulty; the field order matches the constructor.
	 */
	public static final StreamCodec<ByteBuf, ServerboundStartDungeonPartyPacket> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, ServerboundStartDungeonPartyPacket::controller,
			ByteBufCodecs.stringUtf8(256), ServerboundStartDungeonPartyPacket::dungeonId,
			ByteBufCodecs.stringUtf8(40).apply(ByteBufCodecs.list()), ServerboundStartDungeonPartyPacket::invitedPlayers,
			ByteBufCodecs.stringUtf8(20), ServerboundStartDungeonPartyPacket::seed,
			ByteBufCodecs.VAR_INT, ServerboundStartDungeonPartyPacket::difficulty,
			ServerboundStartDungeonPartyPacket::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ServerboundStartDungeonPartyPacket packet, IPayloadContext context) {
		// Contexts without a server player drop the packet.
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				DungeonPartyManager.start(player, packet.controller(), packet.dungeonId(), packet.invitedPlayers(),
						packet.seed(), packet.difficulty());
			}
		});
	}
}
