/*
 * Asks the server to start a preview of a named dungeon structure at an origin. The name is capped
 * at 200 characters on decode, the same cap the placement packet uses. The handler passes name and
 * origin to DungeonBlueprintPlacementService.startPreview on the server thread.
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

public record ServerboundRequestDungeonBlueprintPreviewPacket(String structureName, BlockPos origin) implements CustomPacketPayload {
    public static final Type<ServerboundRequestDungeonBlueprintPreviewPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "request_dungeon_blueprint_preview"));
    public static final StreamCodec<ByteBuf, ServerboundRequestDungeonBlueprintPreviewPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(200), ServerboundRequestDungeonBlueprintPreviewPacket::structureName,
            BlockPos.STREAM_CODEC, ServerboundRequestDungeonBlueprintPreviewPacket::origin,
            ServerboundRequestDungeonBlueprintPreviewPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerboundRequestDungeonBlueprintPreviewPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // Unlike the placement packet, this one sends no rotation, mirror or air flag, so
                // the preview starts from name and origin alone.
                DungeonBlueprintPlacementService.startPreview(player, packet.structureName(), packet.origin());
            }
        });
    }
}
