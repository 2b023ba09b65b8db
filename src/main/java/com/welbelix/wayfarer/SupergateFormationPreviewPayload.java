/*
 * Carries a supergate controller position, its dimension and two position lists, missing frame
 * blocks and blocked blocks, from the server to one client. `send` checks that the player's
 * connection has negotiated this channel before building and sending the packet. `register` sets
 * up an optional play-to-client channel whose handler queues each packet onto the main thread and
 * passes it to whatever consumer `setClientHandler` last installed. Until a handler is installed,
 * received packets go to a no-op consumer and are dropped.
 */
package com.welbelix.wayfarer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Missing frame and blocked positions shown to the player who is forming the gate. */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public record SupergateFormationPreviewPayload(
        ResourceLocation dimension,
        BlockPos controller,
        List<BlockPos> missing,
        List<BlockPos> blocked
) implements CustomPacketPayload {
    /**
     * The codec enforces this cap, and the frame cap below, when it encodes and decodes. A list
     * longer than its cap makes encoding or decoding throw, so senders must trim first. Only this
     * cap is visible to the rest of the package.
     */
    static final int MAX_OBSTRUCTION_MARKERS = 128;
    private static final int MAX_FRAME_MARKERS = 395;
    private static final Type<SupergateFormationPreviewPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wayfarer", "supergate_formation_preview"));
    /**
     * Wire order is dimension, controller, missing, blocked. The constructor reference receives
     * the fields in that same order, so any reordering must change both sides together.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, SupergateFormationPreviewPayload> CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, SupergateFormationPreviewPayload::dimension,
                    BlockPos.STREAM_CODEC, SupergateFormationPreviewPayload::controller,
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_FRAME_MARKERS)),
                    SupergateFormationPreviewPayload::missing,
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_OBSTRUCTION_MARKERS)),
                    SupergateFormationPreviewPayload::blocked,
                    SupergateFormationPreviewPayload::new);

    /**
     * Kept volatile so that a handler installed on one thread is seen by the queued work that
     * reads it on another.
     */
    private static volatile Consumer<SupergateFormationPreviewPayload> clientHandler = packet -> { };

    /**
     * Copying makes both lists unmodifiable, including lists built by the decoder. `List.copyOf`
     * throws on a null list or a null element.
     */
    public SupergateFormationPreviewPayload {
        missing = List.copyOf(missing);
        blocked = List.copyOf(blocked);
    }

    /**
     * Returns false without sending when the player has no connection, or when the client did not
     * negotiate this optional channel; returns true once the packet is queued. The dimension sent
     * is the player's current level, not read from the controller.
     */
    static boolean send(ServerPlayer player, final BlockPos controller,
                        final List<BlockPos> frame, final List<BlockPos> obstructions) {
        if (player.connection == null || !NetworkRegistry.hasChannel(player.connection, TYPE.id())) return false;
        PacketDistributor.sendToPlayer(player, new SupergateFormationPreviewPayload(
                player.level().dimension().location(), controller, frame, obstructions));
        return true;
    }

    public static void setClientHandler(Consumer<SupergateFormationPreviewPayload> handler) {
        clientHandler = handler;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // `optional()` lets clients without this channel still connect, and that is why `send`
        // checks `hasChannel`. The version string "1" must match on both sides.
        event.registrar("wayfarer_supergate_formation_preview").versioned("1").optional().playToClient(
                TYPE, CODEC,
                (packet, context) -> context.enqueueWork(() -> clientHandler.accept(packet)));
    }

    @Override
    public Type<SupergateFormationPreviewPayload> type() {
        return TYPE;
    }
}
