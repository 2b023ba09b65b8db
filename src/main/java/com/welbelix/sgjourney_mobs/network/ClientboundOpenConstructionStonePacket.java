/*
 * Server-to-client request to open the construction stone screen. It carries an anchor position, a
 * shape name, three sizes, a hollow flag, a rotation and a material name. A hand-written codec
 * serialises the fields, and the client handler receives the packet on the main thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.client.network.DungeonClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundOpenConstructionStonePacket(
        BlockPos anchor,
        String shape,
        int sizeX,
        int sizeY,
        int sizeZ,
        boolean hollow,
        int rotation,
        String material
) implements CustomPacketPayload {
    public static final Type<ClientboundOpenConstructionStonePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "open_construction_stone"));

    /**
     * Delegates to the encode and decode methods below, which must list the eight fields in the
     * same order.
     */
    public static final StreamCodec<ByteBuf, ClientboundOpenConstructionStonePacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> encode(buffer, packet), ClientboundOpenConstructionStonePacket::decode);

    /**
     * The two strings use the uncapped STRING_UTF8 codec. Sizes and rotation are VarInts, so small
     * non-negative values take one byte and negatives take five.
     */
    private static void encode(ByteBuf buffer, ClientboundOpenConstructionStonePacket packet) {
        BlockPos.STREAM_CODEC.encode(buffer, packet.anchor());
        ByteBufCodecs.STRING_UTF8.encode(buffer, packet.shape());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.sizeX());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.sizeY());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.sizeZ());
        ByteBufCodecs.BOOL.encode(buffer, packet.hollow());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.rotation());
        ByteBufCodecs.STRING_UTF8.encode(buffer, packet.material());
    }

    /**
     * Relies on Java's left-to-right argument evaluation: each decode call consumes the next field
     * in the order encode wrote them, so reordering the arguments would misread the buffer.
     */
    private static ClientboundOpenConstructionStonePacket decode(ByteBuf buffer) {
        return new ClientboundOpenConstructionStonePacket(
                BlockPos.STREAM_CODEC.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Defers the client handler to the main thread.
     */
    public static void handle(ClientboundOpenConstructionStonePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DungeonClientPayloadHandler.handle(packet));
    }
}
