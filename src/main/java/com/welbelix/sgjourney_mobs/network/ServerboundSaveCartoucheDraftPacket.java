/*
 * Saves a partly entered cartouche address as a draft on the table the player has open. On the
 * server thread the handler checks that the open menu is a CartoucheTableMenu for the packet's
 * position and that a CartoucheTableBlockEntity stands there. It then stores parseDraft's slots
 * and resyncs the menu. Unlike programming, the draft is never rejected as a whole; bad slots
 * simply become empty ones.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.block_entities.stargate.CartoucheTableBlockEntity;
import com.welbelix.sgjourney_mobs.menu.CartoucheTableMenu;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundSaveCartoucheDraftPacket(BlockPos tablePos, String draft) implements CustomPacketPayload {
    public static final Type<ServerboundSaveCartoucheDraftPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "save_cartouche_draft"));
    public static final StreamCodec<ByteBuf, ServerboundSaveCartoucheDraftPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundSaveCartoucheDraftPacket::tablePos,
            ByteBufCodecs.STRING_UTF8, ServerboundSaveCartoucheDraftPacket::draft,
            ServerboundSaveCartoucheDraftPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundSaveCartoucheDraftPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof CartoucheTableMenu menu)
                    || !menu.getBlockEntityPos().equals(packet.tablePos())) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(packet.tablePos());
            if (blockEntity instanceof CartoucheTableBlockEntity table) {
                // The parsed array may be shorter than DRAFT_LENGTH, and setDraftAddress receives
                // it at that length.
                table.setDraftAddress(parseDraft(packet.draft()));
                player.containerMenu.broadcastChanges();
            }
        });
    }

    // Parses up to nine comma-separated slots; blank or out-of-range slots become -1.
    private static int[] parseDraft(String raw) {
        // A null draft gives a zero-length array. An empty string splits to one empty part, giving
        // one empty slot, and the -1 limit keeps trailing empty parts as slots.
        String[] parts = raw == null ? new String[0] : raw.split(",", -1);
        // Parts beyond DRAFT_LENGTH are ignored. The fill makes every slot that is not overwritten
        // below read as empty.
        int[] symbols = new int[Math.min(parts.length, CartoucheTableMenu.DRAFT_LENGTH)];
        Arrays.fill(symbols, CartoucheTableBlockEntity.EMPTY_DRAFT_SLOT);
        for (int index = 0; index < symbols.length; index++) {
            if (parts[index].isBlank()) continue;
            try {
                int symbol = Integer.parseInt(parts[index]);
                // Example: "5,,12,99" gives 5, empty, 12, empty, because 99 is above 47. " 5"
                // throws and also becomes empty, since parts are not trimmed.
                symbols[index] = symbol >= 0
                        && symbol <= 47 ? symbol : CartoucheTableBlockEntity.EMPTY_DRAFT_SLOT;
            } catch (NumberFormatException ignored) {
                symbols[index] = CartoucheTableBlockEntity.EMPTY_DRAFT_SLOT;
            }
        }
        return symbols;
    }
}
