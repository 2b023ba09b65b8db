/*
 * Defines an empty server-to-client packet whose arrival runs a swappable client handler as queued
 * work. The codec writes no bytes and decodes to the shared INSTANCE. The handler starts as a
 * no-op, and the client setup class replaces it with the overlay trigger.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public record GamekeeperApparitionPayload() implements CustomPacketPayload {
    public static final GamekeeperApparitionPayload INSTANCE = new GamekeeperApparitionPayload();
    public static final Type<GamekeeperApparitionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "gamekeeper_apparition")
    );
    /**
     * A unit codec carries no data, so the packet's only meaning is its type.
     */
    public static final StreamCodec<ByteBuf, GamekeeperApparitionPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    /**
     * Empty default, so a packet handled before client setup installs the real handler does
     * nothing.
     */
    private static Runnable clientHandler = () -> {
    };

    /**
     * Replaces rather than adds to the handler, so the last call wins.
     */
    public static void setClientHandler(Runnable handler) {
        clientHandler = handler;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string is part of channel negotiation between client and server; change it
        // if the payload's format changes.
        event.registrar("sgjourney_mobs_apparition")
                .versioned("1")
                .playToClient(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context));
    }

    private static void handle(GamekeeperApparitionPayload payload, IPayloadContext context) {
        // enqueueWork runs the handler as queued work on the client's main thread rather than
        // inside the packet callback.
        context.enqueueWork(clientHandler);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
