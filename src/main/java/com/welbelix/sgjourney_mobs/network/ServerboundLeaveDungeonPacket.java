/*
 * Asks the server to take the sending player out of the dungeon tied to a controller block
 * position. The position is the only field and is encoded with BlockPos's own codec. The handler
 * passes it, with the player, to DungeonPartyManager.leaveDungeon.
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

public record ServerboundLeaveDungeonPacket(BlockPos controller) implements CustomPacketPayload {
    public static final Type<ServerboundLeaveDungeonPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "leave_dungeon"));
    public static final StreamCodec<ByteBuf, ServerboundLeaveDungeonPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundLeaveDungeonPacket::controller, ServerboundLeaveDungeonPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerboundLeaveDungeonPacket packet, IPayloadContext context) {
        // Work is queued onto the server thread. The position is forwarded exactly as received, so
        // any check that it names a real controller belongs to leaveDungeon.
        context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) DungeonPartyManager.leaveDungeon(player, packet.controller()); });
    }
}
