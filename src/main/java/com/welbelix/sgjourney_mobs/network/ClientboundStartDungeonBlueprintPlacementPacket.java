/*
 * Server-to-client start of dungeon blueprint placement. It carries the structure name, an origin
 * position, the three sizes and a list of block positions. The client handler receives it on the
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

public record ClientboundStartDungeonBlueprintPlacementPacket(
        String structureName,
        BlockPos origin,
        int sizeX,
        int sizeY,
        int sizeZ,
        List<BlockPos> blocks
) implements CustomPacketPayload {

    public static final Type<ClientboundStartDungeonBlueprintPlacementPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "start_dungeon_blueprint_placement"));

    /**
     * Fields travel in the order listed. The structure name is capped at 200 characters and sizes
     * are VarInts. Blocks go as a length-prefixed list, with each position in BlockPos's stream
     * codec and no cap on the count.
     */
    public static final StreamCodec<ByteBuf, ClientboundStartDungeonBlueprintPlacementPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(200), ClientboundStartDungeonBlueprintPlacementPacket::structureName,
                    BlockPos.STREAM_CODEC, ClientboundStartDungeonBlueprintPlacementPacket::origin,
                    ByteBufCodecs.VAR_INT, ClientboundStartDungeonBlueprintPlacementPacket::sizeX,
                    ByteBufCodecs.VAR_INT, ClientboundStartDungeonBlueprintPlacementPacket::sizeY,
                    ByteBufCodecs.VAR_INT, ClientboundStartDungeonBlueprintPlacementPacket::sizeZ,
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), ClientboundStartDungeonBlueprintPlacementPacket::blocks,
                    ClientboundStartDungeonBlueprintPlacementPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork moves the call off the network thread before the client handler runs.
     */
    public static void handle(ClientboundStartDungeonBlueprintPlacementPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DungeonClientPayloadHandler.handle(packet));
    }
}
