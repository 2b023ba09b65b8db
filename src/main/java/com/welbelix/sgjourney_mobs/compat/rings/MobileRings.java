package com.welbelix.sgjourney_mobs.compat.rings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.events.custom.SGJourneyEvents;
import net.povstalec.sgjourney.common.events.custom.TransporterEvent;
import net.povstalec.sgjourney.common.sgjourney.TransporterConnection;
import net.povstalec.sgjourney.common.sgjourney.Transporting;
import net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

/**
 * Helpers for transport rings that may sit on a Sable ship. Ship-local positions are projected
 * into world space through {@link SableRingSpace}; only entities are moved, never the ship.
 */
public final class MobileRings {
    private MobileRings() {
    }

    /** The loaded ring block entity behind this transporter, if its ID matches; otherwise null. */
    @Nullable
    public static AbstractTransportRingsEntity<?> block(Transporter t) {
        // All checks must pass. A missing level, an unloaded transporter, a removed block entity
        // or one whose ID differs all give null.
        if (t instanceof BlockEntityTransporter<?> b && t.getLevel() != null && t.isLoaded()
                && b.getTransporterEntity(t.getServer()) instanceof AbstractTransportRingsEntity<?> r
                && !r.isRemoved()
                && r.getID().equals(t.getID())) {
            return r;
        }
        return null;
    }

    /** The ship this ring sits on, or null. */
    @Nullable
    public static Object ship(Transporter t) {
        return t instanceof BlockEntityTransporter<?> b
                ? SableRingSpace.ship(t.getLevel(), b.getBlockPos())
                : null;
    }

    /** The ring's transport box in its own block grid. */
    public static AABB localBox(AbstractTransportRingsEntity<?> r) {
        // Example: transportPos (10, 64, 10) gives x 9..12, y 64..67, z 9..12, which is a 3x3
        // column three blocks tall.
        BlockPos p = r.transportPos();
        return new AABB(p.getX() - 1, p.getY(), p.getZ() - 1,
                p.getX() + 2, p.getY() + 3, p.getZ() + 2);
    }

    /**
     * The entities standing inside the ring's transport box, with the box projected from the ship
     * grid into world space when the ring sits on a ship.
     */
    public static List<Entity> passengers(AbstractTransportRingsEntity<?> r) {
        Object ship = SableRingSpace.ship(r.getLevel(), r.getBlockPos());
        AABB box = localBox(r);
        Vec3 min = new Vec3(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        Vec3 max = new Vec3(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z, which covers all 8 corners. Their
        // projected min and max enclose the box even when the ship is rotated.
        for (int i = 0; i < 8; i++) {
            Vec3 p = SableRingSpace.point(ship, new Vec3((i & 1) == 0 ? box.minX : box.maxX,
                    (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ));
            min = new Vec3(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
            max = new Vec3(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
        }

        // Search the world-space bounds of the projected box, then keep the entities whose
        // ship-local position lies inside the box itself.
        Map<UUID, Entity> found = new LinkedHashMap<>();
        // The search box is inflated slightly so entities on its edge survive rounding in the
        // projection.
        for (Entity e : r.getLevel().getEntitiesOfClass(Entity.class, new AABB(min, max).inflate(0.1))) {
            if (box.contains(SableRingSpace.inverse(ship, SableRingSpace.world(e)))) {
                // Keyed by UUID so each entity is kept once, in the order the level returned them.
                found.put(e.getUUID(), e);
            }
        }
        return new ArrayList<>(found.values());
    }

    /** The ship the target ring sits on, held while {@link #transfer} is receiving a traveller. */
    private record Transfer(Object targetShip) {
    }

    /**
     * Holds the target ship for the transfer running on this thread. teleportTree reads it without
     * a null check, so it must be called inside transfer.
     */
    private static final ThreadLocal<Transfer> ACTIVE = new ThreadLocal<>();

    /**
     * Beam one entity between rings when at least one of them sits on a ship. Returns {@code null}
     * when neither does, so the default handling applies.
     */
    @Nullable
    public static Boolean transfer(MinecraftServer server, TransporterConnection connection,
                                   Transporter source, Transporter target, Entity e) {
        Object sourceShip = ship(source);
        Object targetShip = ship(target);
        // Neither ring is on a ship, so null tells the caller to use its default handling.
        if (sourceShip == null && targetShip == null) {
            return null;
        }
        AbstractTransportRingsEntity<?> a = block(source);
        AbstractTransportRingsEntity<?> b = block(target);
        // From here a ship is involved, so an unresolved ring or missing transport position
        // refuses with false instead of falling back.
        if (a == null || b == null || source.transportPos() == null || target.transportPos() == null) {
            return false;
        }

        // Box check, transport test, arrival collision, then the cancellable event.
        Vec3 world = SableRingSpace.world(e);
        if (!localBox(a).contains(SableRingSpace.inverse(sourceShip, world))) {
            return false;
        }
        // Offset from the source ring's centre in ring coordinates. Applying it at the target
        // gives the matching arrival point.
        Vec3 relative = source.toTransporterCoords(world.subtract(source.transportPos()), true);
        if (!net.povstalec.sgjourney.common.sgjourney.Transporting.shouldTransport(
                e, relative, source.getInnerRadius())) {
            return false;
        }
        Vec3 arrival = target.fromTransporterCoords(relative, true).add(target.transportPos());
        // The box is moved to the arrival point and shrunk by 0.001 so merely touching blocks do
        // not count as a collision.
        if (!target.getLevel().noCollision(e, e.getBoundingBox()
                .move(arrival.subtract(e.position())).deflate(0.001D))) {
            return false;
        }
        // A true result means a listener cancelled the transport.
        if (SGJourneyEvents.onTransporterTravellerTransport(server, source, target, e)) {
            return false;
        }
        // Remove the source ship's velocity from the motion unless the entity is already tracked by that ship.
        Vec3 motion = e.getDeltaMovement();
        // The ship's velocity at the entity's ship-local point is removed, so the entity keeps
        // only its own motion.
        if (sourceShip != null && SableRingSpace.tracking(e) != sourceShip) {
            motion = motion.subtract(SableRingSpace
                    .velocity(source.getLevel(), sourceShip,
                            SableRingSpace
                                    .inverse(sourceShip, world)));
        }
        // The previous value is restored in finally so a nested transfer on this thread leaves the
        // outer one intact, and the outermost call clears it.
        Transfer previous = ACTIVE.get();
        ACTIVE.set(new Transfer(targetShip));
        try {
            boolean won = target.receiveTraveler(connection, source, e, relative,
                    source.toTransporterCoords(motion, false),
                    source.toTransporterCoords(e.getLookAngle(), false));
            // The source side is torn down only after the target accepted the traveller.
            if (won) {
                Transporting.deconstructEvent(source, e, false);
            }
            return won;
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /** True while {@link #transfer} is receiving a traveller on this thread. */
    public static boolean active() {
        return ACTIVE.get() != null;
    }

    /**
     * Transport an entity together with its passengers, then seat the moved passengers on the
     * moved entity again.
     */
    @Nullable
    public static Entity teleportTree(TransporterConnection c, ServerLevel level, Transporter source,
                                      Transporter t, Entity e, Vec3 p, Vec3 motion, Vec3 look) {
        var event = new TransporterEvent.EntityTransport(
                level, c, source, t, e, p, motion, look);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            // When cancelled, the listener's traveller is returned and passengers are left seated.
            return event.getTraveler();
        }
        // Entity parts are left to their parent.
        if (e instanceof PartEntity<?>) {
            return e;
        }
        // Copied first because stopRiding changes the passenger list.
        List<Entity> passengers = new ArrayList<>(e.getPassengers());
        passengers.forEach(Entity::stopRiding);
        // Ship tracking is dropped before the move. A moved entity is tracked again with the
        // target's ship below.
        SableRingSpace.track(e, null);
        // Pitch comes from the look vector's y, clamped to [-1, 1] because asin is NaN outside it.
        // Example: y = 0.5 gives asin 30°, so pitch is -30.
        e.setXRot((float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, look.normalize().y)))));

        Entity moved = e instanceof ServerPlayer player
                ? net.povstalec.sgjourney.common.sgjourney.Transporting.transportPlayer(c, level, t, player, p, motion, look)
                : net.povstalec.sgjourney.common.sgjourney.Transporting.transportEntity(level, source, t, e, p, motion, look);

        if (moved != null) {
            SableRingSpace.track(moved, ACTIVE.get().targetShip());
            // Resets fall distance gathered before the jump so it does not carry over to the
            // arrival.
            moved.fallDistance = 0;
        }
        for (Entity passenger : passengers) {
            // Each passenger travels recursively to the same point. It is reseated only when both
            // it and its vehicle arrived.
            Entity moved2 = teleportTree(c, level, source, t, passenger, p, motion, look);
            if (moved != null && moved2 != null) {
                moved2.startRiding(moved, true);
            }
        }
        if (moved != null) {
            // Passengers are updated against the moved vehicle after reseating.
            for (Entity passenger : moved.getPassengers()) {
                net.povstalec.sgjourney.common.sgjourney.Transporting.recursivePassengerMoveVehicleUpdate(passenger, moved);
            }
        }
        return moved;
    }
}
