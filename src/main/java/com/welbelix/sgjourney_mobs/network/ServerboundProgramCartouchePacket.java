/*
 * Programs a stargate address and destination name into a cartouche table from its open menu. On
 * the server thread the handler requires a CartoucheTableMenu open for the same block position, a
 * CartoucheTableBlockEntity at that position, and a name of at most 64 characters. parseAddress
 * turns the dash-separated text into symbol numbers, and the table's programAddress decides
 * whether they are acceptable. On success the menu is resynced and the player gets an action-bar
 * message.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.block_entities.stargate.CartoucheTableBlockEntity;
import com.welbelix.sgjourney_mobs.menu.CartoucheTableMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundProgramCartouchePacket(BlockPos tablePos, String address, String destinationName)
        implements CustomPacketPayload {
    public static final Type<ServerboundProgramCartouchePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "program_cartouche"));
    /**
     * Both strings use the default UTF-8 codec, so their shorter length limits are enforced in the
     * handler rather than at decode time.
     */
    public static final StreamCodec<ByteBuf, ServerboundProgramCartouchePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundProgramCartouchePacket::tablePos,
            ByteBufCodecs.STRING_UTF8, ServerboundProgramCartouchePacket::address,
            ByteBufCodecs.STRING_UTF8, ServerboundProgramCartouchePacket::destinationName,
            ServerboundProgramCartouchePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundProgramCartouchePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Matching the open menu's position against the packet keeps a client from editing a
            // table it does not have open.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof CartoucheTableMenu menu)
                    || !menu.getBlockEntityPos().equals(packet.tablePos())) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(packet.tablePos());
            if (!(blockEntity instanceof CartoucheTableBlockEntity table)) return;
            // An over-long name is dropped silently, with no message to the player.
            if (packet.destinationName().length() > 64) return;
            int[] address = parseAddress(packet.address());
            // A null from parsing and a false from programAddress produce the same error text.
            // parseAddress only caps the count at 9; the 6-symbol minimum and the glyph ranges are
            // left to programAddress.
            if (address == null || !table.programAddress(address, packet.destinationName())) {
                player.displayClientMessage(Component.literal(
                        "Invalid address. Use 6-9 symbols; glyphs are 1-47 and 0 may only be the final origin."), true);
                return;
            }
            // Pushes the table's changed state to the client's menu before the confirmation is
            // shown.
            player.containerMenu.broadcastChanges();
            // Blank input parses to an empty array, and if programAddress accepts it the player
            // sees the cleared message.
            player.displayClientMessage(Component.literal(address.length == 0
                    ? "Cartouche address cleared."
                    : "Cartouche programmed: " + packet.address()), true);
        });
    }

    // Parses a dash-separated address; an empty input yields an empty array, a malformed one yields null.
    private static int[] parseAddress(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.isEmpty()) return new int[0];
        // The -1 limit keeps trailing empty parts, so "1-2-" yields a blank last part and returns
        // null. " 5" is not blank but makes parseInt throw, which also returns null.
        String[] parts = trimmed.split("-", -1);
        if (parts.length > 9) return null;
        int[] symbols = new int[parts.length];
        try {
            for (int index = 0; index < parts.length; index++) {
                if (parts[index].isBlank()) return null;
                symbols[index] = Integer.parseInt(parts[index]);
            }
        } catch (NumberFormatException exception) {
            return null;
        }
        return symbols;
    }
}
