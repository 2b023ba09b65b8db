/*
 * Handles a client request to craft a blank cartouche at a cartouche table. On the main thread it
 * acts only when the sender has a CartoucheTableMenu open for the same position and a
 * CartoucheTableBlockEntity is there. It then asks the block entity to craft and reports the
 * outcome on the player's action bar.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.block_entities.stargate.CartoucheTableBlockEntity;
import com.welbelix.sgjourney_mobs.menu.CartoucheTableMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundCraftCartouchePacket(BlockPos tablePos) implements CustomPacketPayload {
    public static final Type<ServerboundCraftCartouchePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "craft_cartouche"));

    public static final StreamCodec<ByteBuf, ServerboundCraftCartouchePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundCraftCartouchePacket::tablePos,
            ServerboundCraftCartouchePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundCraftCartouchePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // The position must match the menu the player has open. This stops the packet from
            // acting on a table the player is not using.
            if (!(player.containerMenu instanceof CartoucheTableMenu menu)
                    || !menu.getBlockEntityPos().equals(packet.tablePos())) {
                return;
            }
            // The block entity is read again from the world, so a table removed since the menu
            // opened makes the request do nothing.
            BlockEntity blockEntity = player.level().getBlockEntity(packet.tablePos());
            if (!(blockEntity instanceof CartoucheTableBlockEntity cartoucheTable)) {
                return;
            }
            // A false result from craftCartouche sends only a hint; no menu sync happens.
            if (!cartoucheTable.craftCartouche()) {
                player.displayClientMessage(Component.literal(
                        "Use 4 matching chiseled blocks and 1 paper, with the cartouche slot empty."), true);
                return;
            }
            // Pushes the changed slot contents to the client's open menu now, without waiting for
            // the next periodic sync.
            player.containerMenu.broadcastChanges();
            player.displayClientMessage(Component.literal("Blank cartouche created."), true);
        });
    }
}
