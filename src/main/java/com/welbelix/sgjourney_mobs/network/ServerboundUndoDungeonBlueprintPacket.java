/*
 * Signals the server to undo a dungeon blueprint placement for the sending player. The packet
 * carries no data, so one shared instance stands for every request.
 */
package com.welbelix.sgjourney_mobs.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerboundUndoDungeonBlueprintPacket implements CustomPacketPayload {
    public static final ServerboundUndoDungeonBlueprintPacket INSTANCE =
            new ServerboundUndoDungeonBlueprintPacket();
    public static final Type<ServerboundUndoDungeonBlueprintPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs",
                    "undo_dungeon_blueprint"));
    /**
     * unit writes no bytes and decodes to INSTANCE, so receiving the packet is itself the whole
     * request.
     */
    public static final StreamCodec<ByteBuf, ServerboundUndoDungeonBlueprintPacket> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    /**
     * Private, so INSTANCE is the only value of this type.
     */
    private ServerboundUndoDungeonBlueprintPacket() {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundUndoDungeonBlueprintPacket packet, IPayloadContext context) {
        // Runs on the main server thread and passes only server players to
        // DungeonBlueprintPlacementService.undo, which decides what to revert.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                DungeonBlueprintPlacementService.undo(player);
            }
        });
    }
}
