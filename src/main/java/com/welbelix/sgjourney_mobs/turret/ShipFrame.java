/*
 * Builds a frame per position that converts a device's local positions and directions to world
 * space, and directions back again. at() first checks whether the position is a Create carriage
 * mount, then looks up the Sable ship whose plot holds the position. The result is a plain world
 * frame, a ship frame, a carriage frame possibly riding a ship, or an unavailable frame whose
 * transforms throw. Sable methods are reached only through method handles bound once at class
 * load; carriage methods are called by name through OptionalApiMethods.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.compat.OptionalApiMethods;
import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import java.lang.invoke.MethodHandle;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

// Maps a device's local coordinates into world space, through a Create carriage and/or a Sable ship.
public final class ShipFrame {
    /**
     * WORLD has a null pose, so transform returns its input unchanged. UNAVAILABLE stores
     * Boolean.FALSE as its pose, a marker that valid() tests.
     */
    private static final ShipFrame WORLD = new ShipFrame(null, null);
    private static final ShipFrame UNAVAILABLE = new ShipFrame(null, Boolean.FALSE);
    // Sable API references stay behind reflective MethodHandle lookups so it remains optional.
    private static final boolean HAS_SABLE = ModList.get() != null && ModList.get().isLoaded("sable");
    private record Bridge(MethodHandle container, MethodHandle serverContainer, MethodHandle plot,
            MethodHandle ship, MethodHandle pose, MethodHandle uuid, MethodHandle toWorld,
            MethodHandle normal, MethodHandle inverseNormal) {}
    private static final Bridge BRIDGE = HAS_SABLE ? load() : null;
    /**
     * Set on the first failed Sable lookup, so repeated failures log only once.
     */
    private static boolean warned;

    /**
     * ship is the Sable ship object and pose its logical pose as read at lookup; both are null
     * off-ship.
     */
    private final Object ship, pose;
    private final Entity carriage;
    /**
     * Added to local positions before carriage transforms, moving them from the device's
     * coordinates into the mount's local space.
     */
    private final Vec3 carriageOffset;

    private ShipFrame(Object ship, Object pose) { this(ship, pose, null, Vec3.ZERO); }

    private ShipFrame(Object ship, Object pose, Entity carriage, Vec3 carriageOffset) {
        this.ship = ship; this.pose = pose; this.carriage = carriage;
        this.carriageOffset = carriageOffset;
    }

    public static ShipFrame at(Level level, BlockPos pos) {
        if (level == null) return UNAVAILABLE;
        if (MountedControlDevices.isAddress(level, pos)) {
            MountedControlDevices.CarriageMount mount = MountedControlDevices.carriageMount(level, pos);
            if (mount == null) return UNAVAILABLE;
            // A Create carriage may itself sit on a Sable ship: resolve the carriage transform
            // and the ship frame under its world position.
            Vec3 point = carriageVector(
                    mount.entity(), "toGlobalVector", Vec3.atCenterOf(mount.local()));
            ShipFrame parent = sableFrame(level, BlockPos.containing(point));
            // Example: mount.local (3,1,2) and pos (10,64,5) give offset (-7,-63,-3), so
            // position() turns the point (10.5,64.5,5.5) into (3.5,1.5,2.5) before calling
            // toGlobalVector.
            Vec3 offset = Vec3.atLowerCornerOf(mount.local()).subtract(Vec3.atLowerCornerOf(pos));
            // Copying parent.pose means a carriage whose ship lookup came back unavailable yields
            // an invalid frame too.
            return new ShipFrame(parent.ship, parent.pose, mount.entity(), offset);
        }
        return sableFrame(level, pos);
    }

    private static ShipFrame sableFrame(Level level, BlockPos pos) {
        // A missing bridge means either Sable is absent, giving the plain world frame, or its API
        // failed to bind, giving the unavailable frame.
        if (BRIDGE == null) return HAS_SABLE ? UNAVAILABLE : WORLD;
        try {
            // Server and client container lookups are separate handles, chosen by side.
            MethodHandle getter = level instanceof ServerLevel ? BRIDGE.serverContainer : BRIDGE.container;
            Object container = getter.invoke(level);
            if (container == null) return UNAVAILABLE;
            Object plot = BRIDGE.plot.invoke(container, new ChunkPos(pos));
            // A missing container disables transforms, while a missing plot only means the
            // position is not on any ship.
            if (plot == null) return WORLD;
            Object ship = BRIDGE.ship.invoke(plot);
            // The pose is fetched once here and reused by every later transform on this frame.
            return new ShipFrame(ship, BRIDGE.pose.invoke(ship));
        } catch (Throwable e) {
            throwIfFatal(e);
            if (!warned) { warned = true; SGJourneyMobs.LOGGER.error("Turret Sable transform unavailable; firing disabled", e); }
            return UNAVAILABLE;
        }
    }

    public boolean valid() { return pose != Boolean.FALSE; }
    public Vec3 position(Vec3 local) {
        // Positions pass through the carriage (with its offset) first, then the ship. normal uses
        // applyRotation with no offset because directions are not translated. inverseNormal undoes
        // both in reverse order: ship first, then carriage.
        Vec3 anchored = carriage == null ? local : carriageVector(carriage, "toGlobalVector", local.add(carriageOffset));
        return transform(BRIDGE == null ? null : BRIDGE.toWorld, anchored);
    }
    public Vec3 normal(Vec3 local) {
        Vec3 rotated = carriage == null ? local : carriageVector(carriage, "applyRotation", local);
        return transform(BRIDGE == null ? null : BRIDGE.normal, rotated);
    }
    public Vec3 inverseNormal(Vec3 world) {
        Vec3 local = transform(BRIDGE == null ? null : BRIDGE.inverseNormal, world);
        return carriage == null ? local : carriageVector(carriage, "reverseRotation", local);
    }
    Entity carriage() { return carriage; }

    private static Vec3 carriageVector(Entity carriage, String method, Vec3 value) {
        try {
            // Carriage methods are looked up by name on each call; a reflective failure becomes an
            // IllegalStateException.
            return (Vec3) OptionalApiMethods.call(carriage, method, value, 1f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not transform a turret on a Create carriage", e);
        }
    }
    public UUID shipId() {
        // Null means the frame is not on a ship.
        if (ship == null) return null;
        try { return (UUID) BRIDGE.uuid.invoke(ship); }
        catch (Throwable e) {
            throwIfFatal(e);
            throw new IllegalStateException("Cannot resolve Sable ship ID", e);
        }
    }
    private Vec3 transform(MethodHandle method, Vec3 value) {
        if (!valid()) throw new IllegalStateException("Sable transform unavailable");
        // A null pose means identity. This covers WORLD and carriages not on a ship, where method
        // may be null because it is never invoked.
        if (pose == null) return value;
        try { return (Vec3) method.invoke(pose, value); }
        catch (Throwable e) {
            throwIfFatal(e);
            throw new IllegalStateException("Sable transform failed", e);
        }
    }
    private static void throwIfFatal(Throwable e) {
        // JVM errors such as OutOfMemoryError, and ThreadDeath, are rethrown as they are instead
        // of being logged or wrapped in IllegalStateException.
        if (e instanceof VirtualMachineError err) throw err;
        if (e instanceof ThreadDeath death) throw death;
    }

    // Only entered when HAS_SABLE reports Sable as loaded.
    private static Bridge load() {
        // Any missing class, method or linkage failure is logged and yields null, after which
        // every Sable lookup returns UNAVAILABLE.
        try {
            Class<?> container = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            Class<?> plot = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot");
            Class<?> ship = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
            Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
            return new Bridge(
                    OptionalApiMethods.findStatic(container, "getContainer", Level.class),
                    OptionalApiMethods.findStatic(container, "getContainer", ServerLevel.class),
                    OptionalApiMethods.findVirtual(container, "getPlot", ChunkPos.class),
                    OptionalApiMethods.findVirtual(plot, "getSubLevel"),
                    OptionalApiMethods.findVirtual(ship, "logicalPose"),
                    OptionalApiMethods.findVirtual(ship, "getUniqueId"),
                    OptionalApiMethods.findVirtual(pose, "transformPosition", Vec3.class),
                    OptionalApiMethods.findVirtual(pose, "transformNormal", Vec3.class),
                    OptionalApiMethods.findVirtual(pose, "transformNormalInverse", Vec3.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            SGJourneyMobs.LOGGER.error("Incompatible Sable transform API; turret operation disabled", e);
            return null;
        }
    }

}
