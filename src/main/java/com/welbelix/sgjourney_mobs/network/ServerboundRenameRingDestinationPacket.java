/*
 * Renames one entry in a ring panel's destination list from the client's open TauriRingPanelMenu.
 * The codec carries the panel position, the entry index, the new label and a compound tag. After
 * three checks on the server thread, the handler forwards the last three fields to the menu's
 * renameServer.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundRenameRingDestinationPacket(BlockPos blockPos, int index, String label, CompoundTag expected)
        implements CustomPacketPayload {
    public static final Type<ServerboundRenameRingDestinationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "c2s_rename_ring_destination"));

    /**
     * The label uses the default string limit and the index may be any int, so bounds checks are
     * left to renameServer.
     */
    public static final StreamCodec<ByteBuf, ServerboundRenameRingDestinationPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundRenameRingDestinationPacket::blockPos,
            ByteBufCodecs.VAR_INT, ServerboundRenameRingDestinationPacket::index,
            ByteBufCodecs.STRING_UTF8, ServerboundRenameRingDestinationPacket::label,
            ByteBufCodecs.COMPOUND_TAG, ServerboundRenameRingDestinationPacket::expected,
            ServerboundRenameRingDestinationPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundRenameRingDestinationPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var player = ctx.player();
            var openMenu = player.containerMenu;
            // Each guard returns silently. The open menu must be a ring panel menu, must be for
            // the packet's position, and must still be valid for the player, checked in that
            // order.
            if (!(openMenu instanceof TauriRingPanelMenu menu)) return;
            if (!menu.getBlockEntityPos().equals(packet.blockPos())) return;
            if (!openMenu.stillValid(player)) return;
            // The expected tag is handed over unchanged alongside the index and label.
            menu.renameServer(packet.index(), packet.label(), packet.expected());
        });
    }
}
