/*
 * Carries a train's cross-dimension arrival to clients. It holds the target dimension, the train,
 * transfer and graph ids, and the graph's network id. It also holds one snapshot per carriage
 * (entity id and UUID, index, position, angles, wheel bytes) and an optional rider with its
 * anchor, angles and velocity. Construction validates every field, so decoding rejects bad counts,
 * non-finite values and duplicate carriages. Its registration also wires the TrainContactPayload
 * messages and a Ready acknowledgement that the server passes to the arrival sync by transfer id.
 */
package com.welbelix.wayfarer;

import java.util.ArrayList;
import java.util.List;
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

/// Snapshot of a train's carriages and an optional rider, sent to clients on arrival.
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public record TrainTransitPayload(
    ResourceLocation dimension, UUID train, UUID transfer, UUID graph, int graphNetId,
    List<Carriage> carriages, UUID riderBody, Vec3 riderAnchor, float yaw,
    float pitch, Vec3 velocity)
    implements CustomPacketPayload {
    /**
     * Sentinel riderBody meaning no rider; the constructor skips the carriage-membership check
     * only for this value.
     */
    public static final UUID NO_RIDER = new UUID(0L, 0L);
    public static final Type<TrainTransitPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("wayfarer", "train_transit"));
    /**
     * Wire order is the header ids, the carriage count, each carriage, then the rider block;
     * encode and decode must list fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrainTransitPayload> CODEC =
        new StreamCodec<>() {
            @Override public TrainTransitPayload decode(RegistryFriendlyByteBuf b) {
                var dim = b.readResourceLocation();
                var train = b.readUUID();
                var transfer = b.readUUID();
                var graph = b.readUUID();
                var netId = b.readVarInt();
                int count = b.readVarInt();
                // 4 * 64 caps carriages at 256: a count of 0 or 257 is rejected before any
                // carriage is read, so a bad count cannot drive the loop.
                if (count < 1 || count > 4 * 64) throw new IllegalArgumentException("Train carriage count");
                var cars = new ArrayList<Carriage>();
                for (int i = 0; i < count; i++) {
                    // readByteArray(4096) refuses a longer wheel array on read, and the Carriage
                    // constructor then rejects empty arrays, out-of-range indexes and non-finite
                    // values.
                    cars.add(new Carriage(b.readVarInt(), b.readUUID(), b.readVarInt(), point(b),
                        b.readFloat(), b.readFloat(), b.readByteArray(4096)));
                }
                // Rider fields follow the carriage list; the constructor checks the rider UUID
                // against the carriages just read.
                return new TrainTransitPayload(dim, train, transfer, graph,
                    netId, cars, b.readUUID(), point(b), b.readFloat(),
                    b.readFloat(), point(b));
            }
            @Override public void encode(RegistryFriendlyByteBuf b, TrainTransitPayload p) {
                b.writeResourceLocation(p.dimension);
                b.writeUUID(p.train);
                b.writeUUID(p.transfer);
                b.writeUUID(p.graph);
                b.writeVarInt(p.graphNetId);
                // The size goes out as a varint so decode knows how many carriage blocks follow.
                b.writeVarInt(p.carriages.size());
                for (Carriage c : p.carriages) {
                    b.writeVarInt(c.entityId);
                    b.writeUUID(c.entity);
                    b.writeVarInt(c.index);
                    point(b, c.position);
                    b.writeFloat(c.yaw);
                    b.writeFloat(c.pitch);
                    b.writeByteArray(c.wheels);
                }
                b.writeUUID(p.riderBody);
                point(b, p.riderAnchor);
                b.writeFloat(p.yaw);
                b.writeFloat(p.pitch);
                point(b, p.velocity);
            }
            private Vec3 point(RegistryFriendlyByteBuf b) {
                return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
            }
            private void point(RegistryFriendlyByteBuf b, Vec3 p) {
                b.writeDouble(p.x);
                b.writeDouble(p.y);
                b.writeDouble(p.z);
            }
        };

    public TrainTransitPayload {
        // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not
        // reach the payload, and it throws on a null element.
        carriages = List.copyOf(carriages);
        // A rider, if any, must sit in one of the listed carriages.
        if (carriages.isEmpty() || carriages.size() > 4 * 64 || !finite(riderAnchor) || !finite(velocity)
            || !Float.isFinite(yaw) || !Float.isFinite(pitch)
            || !riderBody.equals(NO_RIDER) && carriages.stream().noneMatch(c -> c.entity().equals(riderBody)))
            throw new IllegalArgumentException("Invalid train arrival");
        // Carriages must be distinct by entity UUID: two snapshots with the same UUID but
        // different indexes still fail here.
        if (carriages.stream().map(Carriage::entity).distinct().count() != carriages.size())
            throw new IllegalArgumentException("Duplicate train carriage");
    }

    /**
     * Snapshot of one carriage entity; wheels holds 1 to 4096 bytes that this record treats as
     * opaque.
     */
    public record Carriage(
        int entityId, UUID entity, int index, Vec3 position, float yaw, float pitch,
        byte[] wheels) {
        public Carriage {
            // The index must lie in 0 to 255, the same cap as the carriage count; for example,
            // index 256 throws even when fewer carriages are listed.
            if (index < 0 || index >= 4 * 64 || !finite(position) || !Float.isFinite(yaw)
                || !Float.isFinite(pitch) || wheels.length == 0 || wheels.length > 4096)
                throw new IllegalArgumentException("Invalid train carriage snapshot");
            // Records otherwise keep a mutable array reference.
            wheels = wheels.clone();
        }

        /**
         * Returns a fresh copy on each call, so callers cannot alter the stored bytes.
         */
        @Override public byte[] wheels() { return wheels.clone(); }
    }

    static private boolean finite(Vec3 p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    /**
     * A no-op until clientHandler replaces it, so arrivals handled before then are dropped;
     * volatile publishes the replacement to the game thread.
     */
    private static volatile Consumer<TrainTransitPayload> client = packet -> {};
    static void clientHandler(Consumer<TrainTransitPayload> handler) { client = handler; }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Version 4 of this channel; this registrar also carries the TrainContactPayload messages,
        // not only arrival packets.
        var registrar = event.registrar("wayfarer_train_transit").versioned("4");
        registrar.playToClient(TrainContactPayload.Resume.TYPE, TrainContactPayload.Resume.CODEC,
            (packet, context) -> context.enqueueWork(() ->
                TrainContactPayload.resumed.accept(packet.transfer())));
        // Contact packets from clients are processed on the game thread and only for ServerPlayer
        // senders.
        registrar.playToServer(TrainContactPayload.TYPE, TrainContactPayload.CODEC,
            (packet, context) -> context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player)
                    TrainDeckContacts.receive(player, packet);
            }));
        registrar.playToClient(TYPE, CODEC,
            (packet, context) -> context.enqueueWork(() -> client.accept(packet)));
        // A client's Ready for a transfer id goes to the arrival sync, again only for ServerPlayer
        // senders.
        registrar.playToServer(Ready.TYPE, Ready.CODEC,
            (packet, context) -> context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player)
                    TrainArrivalSync.ready(player, packet.transfer);
            }));
    }

    /**
     * Server-bound acknowledgement of an arrival, carrying only its transfer id.
     */
    public record Ready(UUID transfer) implements CustomPacketPayload {
        public static final Type<Ready> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("wayfarer", "train_arrival_ready"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ready> CODEC = new StreamCodec<>() {
            @Override public Ready decode(RegistryFriendlyByteBuf b) { return new Ready(b.readUUID()); }
            @Override public void encode(RegistryFriendlyByteBuf b, Ready p) { b.writeUUID(p.transfer); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
