/*
 * Lets a client ask the server to open the companion roster menu. The payload has no fields, so
 * one shared instance stands for every message and the codec writes no bytes. The handler opens a
 * server-side CompanionRosterMenu with a translated title.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.menu.CompanionRosterMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerboundOpenCompanionRosterPacket implements CustomPacketPayload {
    /**
     * The private constructor plus this singleton keep a single value, which StreamCodec.unit
     * returns on every decode.
     */
    public static final ServerboundOpenCompanionRosterPacket INSTANCE = new ServerboundOpenCompanionRosterPacket();
    public static final Type<ServerboundOpenCompanionRosterPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "open_companion_roster"));
    public static final StreamCodec<ByteBuf, ServerboundOpenCompanionRosterPacket> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    private ServerboundOpenCompanionRosterPacket() {}

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerboundOpenCompanionRosterPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) {
            // openMenu asks the provider for a container, giving it a window id and the player's
            // inventory. CompanionRosterMenu.serverMenu builds that container, and the screen
            // title comes from the translation key below.
            player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                    CompanionRosterMenu.serverMenu(id, inventory, menuPlayer), Component.translatable("menu.sgjourney_mobs.companion_roster")));
        }});
    }
}
