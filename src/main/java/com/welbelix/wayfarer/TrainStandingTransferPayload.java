/*
 * Defines the network messages for moving a rider standing on a train between dimensions. The
 * server sends the main payload with the dimension, a transfer id, the body's network id and UUID,
 * the feet position, the velocity and a gravity flag. Ready goes to the server with the same
 * transfer id, and Released goes to the client with it. Handlers registered at mod setup run on
 * the game thread: client packets go to replaceable consumers, and a server-bound Ready goes to
 * the rider transfer code, keyed by the transfer UUID.
 */
package com.welbelix.wayfarer;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public record TrainStandingTransferPayload(
    ResourceLocation dimension, UUID transfer, int bodyId, UUID body, Vec3 feet,
    Vec3 velocity, boolean originalGravity) implements CustomPacketPayload {
    /**
     * Identifies this payload when it is registered and sent; Ready and Released declare their own
     * ids under the same namespace.
     */
    public static final Type<TrainStandingTransferPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("wayfarer", "train_standing_transfer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TrainStandingTransferPayload> CODEC =
        new StreamCodec<>() {
            @Override
            public TrainStandingTransferPayload decode(RegistryFriendlyByteBuf buffer) {
                // Java evaluates constructor arguments left to right, so the two point reads take
                // feet and then velocity, matching the write order in encode. The record
                // constructor then rejects non-finite vectors, so a malformed packet fails during
                // decode.
                return new TrainStandingTransferPayload(buffer.readResourceLocation(),
                    buffer.readUUID(), buffer.readVarInt(), buffer.readUUID(), point(buffer),
                    point(buffer), buffer.readBoolean());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, TrainStandingTransferPayload packet) {
                // Field order here must stay identical to decode: dimension, transfer, body id as
                // a varint, body UUID, feet, velocity, gravity flag.
                buffer.writeResourceLocation(packet.dimension);
                buffer.writeUUID(packet.transfer);
                buffer.writeVarInt(packet.bodyId);
                buffer.writeUUID(packet.body);
                point(buffer, packet.feet);
                point(buffer, packet.velocity);
                buffer.writeBoolean(packet.originalGravity);
            }
        };

    /**
     * Server-bound acknowledgement carrying only the transfer id.
     */
    public record Ready(UUID transfer) implements CustomPacketPayload {
        public static final Type<Ready> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "wayfarer", "train_standing_ready"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ready> CODEC = new StreamCodec<>() {
            @Override
            public Ready decode(RegistryFriendlyByteBuf buffer) {
                return new Ready(buffer.readUUID());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Ready packet) {
                buffer.writeUUID(packet.transfer);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client-bound notice for a transfer id; the client handler passes that id to the released
     * consumer.
     */
    public record Released(UUID transfer) implements CustomPacketPayload {
        public static final Type<Released> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "wayfarer", "train_standing_released"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Released> CODEC = new StreamCodec<>() {
            public Released decode(RegistryFriendlyByteBuf buffer) { return new Released(buffer.readUUID()); }
            public void encode(RegistryFriendlyByteBuf buffer, Released packet) { buffer.writeUUID(packet.transfer); }
        };

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Both consumers start as no-ops, so packets handled before one is replaced are dropped;
     * volatile makes a replacement visible to the game thread that runs the enqueued work.
     */
    static volatile Consumer<UUID> released = transfer -> {};
    static volatile Consumer<TrainStandingTransferPayload> client = packet -> {};

    /**
     * Runs for both senders and decoding; a null feet or velocity throws NullPointerException
     * inside finite, and any NaN or infinite component throws IllegalArgumentException.
     */
    public TrainStandingTransferPayload {
        if (!finite(feet) || !finite(velocity))
            throw new IllegalArgumentException("Invalid train rider anchor");
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    /**
     * Each vector takes three doubles, 24 bytes, in x, y, z order, mirrored by the writer below.
     */
    private static Vec3 point(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void point(RegistryFriendlyByteBuf buffer, Vec3 point) {
        buffer.writeDouble(point.x);
        buffer.writeDouble(point.y);
        buffer.writeDouble(point.z);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All three payloads in this file share this versioned registrar.
        PayloadRegistrar registrar = event.registrar("wayfarer_train_standing").versioned("1");
        registrar.playToClient(Released.TYPE, Released.CODEC, (packet, context) ->
            context.enqueueWork(() -> released.accept(packet.transfer)));
        registrar.playToClient(TYPE, CODEC, (packet, context) ->
            context.enqueueWork(() -> client.accept(packet)));
        // Ready is acted on only when the sender is a ServerPlayer, then handed with its transfer
        // id to the rider transfer code on the game thread.
        registrar.playToServer(Ready.TYPE, Ready.CODEC, (packet, context) ->
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    CrossDimensionTrainRiders.ready(player, packet.transfer);
                }
            }));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
