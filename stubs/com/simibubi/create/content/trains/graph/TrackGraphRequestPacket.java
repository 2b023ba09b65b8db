// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A client asks for a track graph by its network number. */
public record TrackGraphRequestPacket(int netId) implements CustomPacketPayload {
    public static final Type<TrackGraphRequestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create", "track_graph_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TrackGraphRequestPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> buf.writeVarInt(packet.netId), buf -> new TrackGraphRequestPacket(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
