/*
 * Server-to-client packet describing an aircraft's transit. It carries a dimension, a tick, one to
 * 64 ships each with pose NBT, the body's UUID, an anchor point, yaw, pitch and velocity. The
 * codec writes and reads these in one fixed order. The canonical constructor copies the ship list
 * and rejects bad sizes, a body absent from the ships, and non-finite numbers, so malformed input
 * surfaces as an exception while decoding. register installs a handler that queues each payload
 * onto the receiving side's main thread and passes it to the consumer set through clientHandler.
 */
package com.welbelix.wayfarer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Subscribed on the mod bus so register runs when payload handlers are registered.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public record AircraftTransitPayload(ResourceLocation dimension, int tick, List<Ship> ships, UUID body,
        Vec3 anchor, float yaw, float pitch, Vec3 velocity) implements CustomPacketPayload {
    public static final Type<AircraftTransitPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("wayfarer", "aircraft_transit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AircraftTransitPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public AircraftTransitPayload decode(RegistryFriendlyByteBuf buf) {
                    ResourceLocation dimension = buf.readResourceLocation();
                    int tick = buf.readInt();
                    int count = buf.readVarInt();
                    // Bounds match the constructor's 1 to 64 limit and are checked before looping,
                    // so a huge claimed count is refused at once.
                    if (count < 1 || count > 64) {
                        throw new IllegalArgumentException("Aircraft assembly size");
                    }
                    List<Ship> ships = new ArrayList<>();
                    for (int index = 0; index < count; index++) {
                        UUID id = buf.readUUID();
                        // readNbt can return null, and a ship without a pose is rejected here.
                        CompoundTag pose = buf.readNbt();
                        if (pose == null) {
                            throw new IllegalArgumentException("Missing aircraft pose");
                        }
                        ships.add(new Ship(id, pose));
                    }
                    // Java evaluates arguments left to right, so these reads follow encode's
                    // order: body, anchor, yaw, pitch, then velocity.
                    return new AircraftTransitPayload(dimension, tick, ships, buf.readUUID(), point(buf),
                            buf.readFloat(), buf.readFloat(), point(buf));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, AircraftTransitPayload value) {
                    buf.writeResourceLocation(value.dimension);
                    buf.writeInt(value.tick);
                    // The constructor guarantees the count is 1 to 64, which decode checks again.
                    buf.writeVarInt(value.ships.size());
                    for (Ship ship : value.ships) {
                        buf.writeUUID(ship.id);
                        buf.writeNbt(ship.pose);
                    }
                    buf.writeUUID(value.body);
                    point(buf, value.anchor);
                    buf.writeFloat(value.yaw);
                    buf.writeFloat(value.pitch);
                    point(buf, value.velocity);
                }

                private Vec3 point(RegistryFriendlyByteBuf buf) {
                    return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                }

                private void point(RegistryFriendlyByteBuf buf, Vec3 value) {
                    buf.writeDouble(value.x);
                    buf.writeDouble(value.y);
                    buf.writeDouble(value.z);
                }
            };
    /**
     * Volatile so a handler installed on one thread is seen by the thread running queued work; it
     * is a no-op until clientHandler is called.
     */
    private static volatile Consumer<AircraftTransitPayload> client = payload -> {
    };

    public AircraftTransitPayload(ResourceLocation dimension, int tick, List<Ship> ships, UUID body,
            Vec3 anchor, float yaw, float pitch, Vec3 velocity) {
        // List.copyOf yields an unmodifiable copy and throws on a null list or null element.
        ships = List.copyOf(ships);
        // For example, a body UUID matching no ship id, or a NaN yaw, is refused here.
        if (ships.isEmpty() || ships.size() > 64 || ships.stream().noneMatch(ship -> ship.id.equals(body))
                || !finite(anchor) || !finite(velocity) || !Float.isFinite(yaw)
                || !Float.isFinite(pitch)) {
            throw new IllegalArgumentException("Invalid aircraft transit snapshot");
        }
        this.dimension = dimension;
        this.tick = tick;
        this.ships = ships;
        this.body = body;
        this.anchor = anchor;
        this.yaw = yaw;
        this.pitch = pitch;
        this.velocity = velocity;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    static void clientHandler(Consumer<AircraftTransitPayload> handler) {
        client = handler;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string "1" for this channel.
        event.registrar("wayfarer_aircraft_transit").versioned("1").playToClient(
                TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> client.accept(payload)));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Ship(UUID id, CompoundTag pose) {
        public Ship {
            // Copying keeps later edits to the caller's tag from changing the payload.
            pose = pose.copy();
        }
    }
}
