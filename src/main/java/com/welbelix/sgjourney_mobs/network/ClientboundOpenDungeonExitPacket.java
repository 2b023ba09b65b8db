/*
 * Server-to-client request to open the dungeon exit screen for the controller at the given block
 * position, handled on the client main thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.client.network.DungeonClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundOpenDungeonExitPacket(BlockPos controller) implements CustomPacketPayload {
    public static final Type<ClientboundOpenDungeonExitPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "open_dungeon_exit"));

    /**
     * The only field is the controller position, encoded with BlockPos's own stream codec.
     */
    public static final StreamCodec<ByteBuf, ClientboundOpenDungeonExitPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClientboundOpenDungeonExitPacket::controller,
            ClientboundOpenDungeonExitPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork makes the client handler run on the main thread rather than the network thread.
     */
    public static void handle(ClientboundOpenDungeonExitPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DungeonClientPayloadHandler.handle(packet));
    }
}
