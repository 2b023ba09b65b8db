/*
 * Carries a construction stone request from the client: an action name, an anchor position, a
 * shape name, three size values, a hollow flag and a rotation. A hand-written codec serializes the
 * fields in a fixed order. The handler forwards the whole packet and the sending player to
 * ConstructionJobManager.handle on the main thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.construction.ConstructionJobManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundConstructionStonePacket(
        String action,
        BlockPos anchor,
        String shape,
        int sizeX,
        int sizeY,
        int sizeZ,
        boolean hollow,
        int rotation) implements CustomPacketPayload {
    public static final Type<ServerboundConstructionStonePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "construction_stone_action"));

    public static final StreamCodec<ByteBuf, ServerboundConstructionStonePacket> STREAM_CODEC = StreamCodec.of(
            ServerboundConstructionStonePacket::encode,
            ServerboundConstructionStonePacket::decode);

    /**
     * The write order must match decode exactly, because the stream has no field tags. Reordering
     * one side without the other would shift every later field.
     */
    private static void encode(ByteBuf buffer, ServerboundConstructionStonePacket packet) {
        ByteBufCodecs.STRING_UTF8.encode(buffer, packet.action());
        BlockPos.STREAM_CODEC.encode(buffer, packet.anchor());
        ByteBufCodecs.STRING_UTF8.encode(buffer, packet.shape());
        // VAR_INT takes fewer bytes for small values, but negative values still use the full five
        // bytes.
        ByteBufCodecs.VAR_INT.encode(buffer, packet.sizeX());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.sizeY());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.sizeZ());
        ByteBufCodecs.BOOL.encode(buffer, packet.hollow());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.rotation());
    }

    /**
     * The constructor arguments are evaluated left to right, so each decode call reads the field
     * written in the same position by encode.
     */
    private static ServerboundConstructionStonePacket decode(ByteBuf buffer) {
        return new ServerboundConstructionStonePacket(
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                BlockPos.STREAM_CODEC.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundConstructionStonePacket packet, IPayloadContext context) {
        // No field values are checked here; they are passed on as received.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ConstructionJobManager.handle(player, packet);
            }
        });
    }
}
