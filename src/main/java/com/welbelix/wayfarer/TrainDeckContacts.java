/*
 * Holds short-lived, client-reported footholds of players standing on train carriages. receive
 * validates each TrainContactPayload against the player's server state and keeps at most one
 * contact per player, stamped with the level game time. aboard drops contacts older than 5 ticks
 * and re-validates the rest against the carriage's current position before returning them as
 * riders.
 */
package com.welbelix.wayfarer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class TrainDeckContacts {
    /**
     * feet, look and velocity stay in the carriage-local form the client sent; they are converted
     * to world space only when checked.
     */
    private record Contact(Entity player, Entity body, long tick, Vec3 feet, Vec3 look, Vec3 velocity) {
    }

    private static final Map<UUID, Contact> contacts = new HashMap<>();

    static void clear() {
        contacts.clear();
    }

    /**
     * Removes contacts of dead or removed players, contacts more than 5 game ticks old, and
     * contacts stamped later than the player's current level time.
     */
    static void expire() {
        contacts.values().removeIf(c -> !c.player.isAlive() || c.player.isRemoved()
                || c.player.level().getGameTime() - c.tick > 5 || c.player.level().getGameTime() < c.tick);
    }

    static void receive(ServerPlayer player, TrainContactPayload packet) {
        // Any packet first drops the previous contact, so NO_RIDER or a failed check leaves the
        // player with none.
        contacts.remove(player.getUUID());
        if (packet.body().equals(TrainTransitPayload.NO_RIDER) || !player.isAlive() || player.isSpectator()
                || player.isPassenger()) return;
        Entity body = player.serverLevel().getEntity(packet.body());
        if (body == null || !body.isAlive() || !GateVehicleCompat.train(body)) return;
        try {
            Vec3 global = (Vec3) SableAccess.call(body, "toGlobalVector", packet.feet(), 1F);
            if (!valid(player, body, global) || !TrainDeckPassengers.supportsAt(player, body, global)) return;
            contacts.put(player.getUUID(), new Contact(player, body, player.level().getGameTime(),
                    packet.feet(), packet.look(), packet.velocity()));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * 64 is a squared distance, so the foot point must lie within 8 blocks of the player's
     * position.
     */
    private static boolean valid(Entity player, Entity body, Vec3 global) {
        return player.isAlive() && !player.isSpectator() && !player.isPassenger() && body.isAlive()
                && player.level() == body.level()
                && player.position().distanceToSqr(global) <= 64;
    }

    /**
     * Re-validates each contact because the carriage may have moved since the packet arrived;
     * per-contact failures just omit that rider.
     */
    static List<TrainDeckPassengers.Rider> aboard(Entity body) {
        List<TrainDeckPassengers.Rider> result = new ArrayList<>();
        expire();
        for (Contact contact : contacts.values()) {
            if (contact.body != body) continue;
            try {
                Vec3 global = (Vec3) SableAccess.call(body, "toGlobalVector", contact.feet, 1F);
                if (valid(contact.player, body, global)
                        && TrainDeckPassengers.supportsAt(contact.player, body, global)) {
                    result.add(new TrainDeckPassengers.Rider(contact.player, body, contact.feet,
                            contact.look, contact.velocity));
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return result;
    }

    static boolean aboard(Entity player, Entity body) {
        return aboard(body).stream().anyMatch(r -> r.entity() == player);
    }

    private TrainDeckContacts() {
    }
}
