/*
 * Defines a deck-contact payload, a body UUID with feet position, look vector and velocity, plus a
 * nested `Resume` payload carrying a transfer token. Both use hand-written codecs. Contact values
 * are checked in the constructor, so decoding out-of-range numbers throws.
 */
package com.welbelix.wayfarer;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record TrainContactPayload(UUID body, Vec3 feet, Vec3 look, Vec3 velocity) implements CustomPacketPayload {
    /**
     * Every coordinate must be finite. Feet must lie within 2048 on each axis, look components
     * within 1.01 with squared length at most 1.01, and velocity within 4 per axis. For example,
     * look (1, 1, 0) passes the per-axis check, but its squared length of 2 is rejected.
     */
    public TrainContactPayload {
        if (!finite(feet, 2048.0) || !finite(look, 1.01) || look.lengthSqr() > 1.01
                || !finite(velocity, 4.0)) throw new IllegalArgumentException("Invalid train deck contact");
    }
    /**
     * False for NaN or infinity in any component, or for any component whose magnitude exceeds
     * `max`.
     */
    private static boolean finite(Vec3 v, double max) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) <= max && Math.abs(v.y) <= max && Math.abs(v.z) <= max;
    }
    public static final Type<TrainContactPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wayfarer", "train_deck_contact"));
    /**
     * Reads x, y, z as doubles in the same order the writer overload below writes them.
     */
    private static Vec3 point(RegistryFriendlyByteBuf buf) { return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()); }
    private static void point(RegistryFriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x); buf.writeDouble(vec.y); buf.writeDouble(vec.z);
    }
    /**
     * Wire layout is UUID, feet, look, velocity. Decoding goes through the checking constructor,
     * so bad input throws `IllegalArgumentException`.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrainContactPayload> CODEC =
            new StreamCodec<>() {
                @Override public TrainContactPayload decode(RegistryFriendlyByteBuf buf) {
                    return new TrainContactPayload(buf.readUUID(), point(buf), point(buf), point(buf));
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, TrainContactPayload payload) {
                    buf.writeUUID(payload.body); point(buf, payload.feet);
                    point(buf, payload.look); point(buf, payload.velocity);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Tells former riders that the held train has been released. */
    public record Resume(UUID transfer) implements CustomPacketPayload {
        /**
         * `TrainArrivalSync` sends this with the hold's token when a hold is released or replaced.
         */
        public static final Type<Resume> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("wayfarer", "train_arrival_resume"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Resume> CODEC =
                new StreamCodec<>() {
                    @Override public Resume decode(RegistryFriendlyByteBuf buf) { return new Resume(buf.readUUID()); }
                    @Override public void encode(RegistryFriendlyByteBuf buf, Resume payload) { buf.writeUUID(payload.transfer); }
                };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Replaceable callback taking a transfer UUID; the default does nothing.
     */
    static volatile Consumer<UUID> resumed = id -> { };
}
