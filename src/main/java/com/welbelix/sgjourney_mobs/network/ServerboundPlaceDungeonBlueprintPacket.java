/*
 * Asks the server to place a named dungeon structure at an origin, with rotation, mirror and
 * air-handling options. The codec reads the name (at most 200 characters), the origin, two
 * variable-length ints and a boolean, in that order. The handler passes the whole packet to
 * DungeonBlueprintPlacementService.place on the server thread.
 */
package com.welbelix.sgjourney_mobs.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Rotation and mirror travel as plain ints. How they map to placement settings, and which values
 * are accepted, is decided by the placement service.
 */
public record ServerboundPlaceDungeonBlueprintPacket(String structureName, BlockPos origin, int rotation, int mirror,
                                                      boolean includeAir) implements CustomPacketPayload {
    public static final Type<ServerboundPlaceDungeonBlueprintPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "place_dungeon_blueprint"));
    public static final StreamCodec<ByteBuf, ServerboundPlaceDungeonBlueprintPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(200), ServerboundPlaceDungeonBlueprintPacket::structureName,
            BlockPos.STREAM_CODEC, ServerboundPlaceDungeonBlueprintPacket::origin,
            ByteBufCodecs.VAR_INT, ServerboundPlaceDungeonBlueprintPacket::rotation,
            ByteBufCodecs.VAR_INT, ServerboundPlaceDungeonBlueprintPacket::mirror,
            ByteBufCodecs.BOOL, ServerboundPlaceDungeonBlueprintPacket::includeAir,
            ServerboundPlaceDungeonBlueprintPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerboundPlaceDungeonBlueprintPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The packet is forwarded intact, so the service sees the raw client values. A context
            // whose player is not a ServerPlayer skips placement.
            if (context.player() instanceof ServerPlayer player) DungeonBlueprintPlacementService.place(player, packet);
        });
    }
}
