/*
 * Reaches an optional ship mod only through reflection, so other code can ask which ship contains
 * a block or carries an entity and convert positions, directions and velocities between a ship's
 * local space and world space. When the mod is not loaded the lookups return null or false and
 * track does nothing, and the transform methods treat a null ship as the identity, so callers need
 * no separate path for the mod being absent. Any reflective failure is rethrown as
 * IllegalStateException with a message naming the operation.
 */
package com.welbelix.sgjourney_mobs.compat.rings;

import com.welbelix.sgjourney_mobs.compat.OptionalApiMethods;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/** Optional-API reflection boundary for Sable ships and logical poses. */
public final class SableRingSpace {
    /**
     * The API's helper singleton, read from a static field on first use and reused afterwards; it
     * stays null until helper() succeeds.
     */
    private static Object helper;
    private SableRingSpace() {}
    /**
     * Checks both that the mod list exists and that the "sable" mod id is loaded, so calling this
     * before the mod list is available gives false instead of a NullPointerException.
     */
    public static boolean enabled() {
        return ModList.get() != null && ModList.get().isLoaded("sable");
    }
    /**
     * Only reached after enabled() has passed, so a failure here means the mod is loaded but its
     * helper field could not be read.
     */
    private static Object helper() {
        if (helper == null) try {
            helper = Class.forName("dev.ryanhcode.sable.Sable").getField("HELPER").get(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Sable ring bridge unavailable", exception);
        }
        return helper;
    }
    /**
     * Invokes the named method with exactly the given parameter types and wraps any reflective
     * failure. The method name goes into the message so the failing API call can be identified.
     */
    public static Object call(Object receiver, String name, Class<?>[] parameterTypes, Object... args) {
        try {
            return OptionalApiMethods.callExact(receiver, name, parameterTypes, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Sable ring API: " + name, exception);
        }
    }
    /**
     * Gives null without touching reflection when the mod is absent or level is null; otherwise it
     * returns whatever the helper reports for the ship containing that block.
     */
    public static Object ship(Level level, BlockPos position) {
        return enabled() && level != null
            ? call(helper(), "getContaining", new Class[] { Level.class, Vec3i.class }, level, position)
            : null;
    }
    /**
     * The block position is reduced to chunk coordinates by an arithmetic shift of 4, which floors
     * toward negative infinity: x = -1 gives -1 and x = 31 gives 1.
     */
    public static boolean inPlotGrid(Level level, BlockPos position) {
        return enabled() && level != null && (boolean) call(
            helper(), "isInPlotGrid", new Class[] { Level.class, int.class, int.class },
            level, position.getX() >> 4, position.getZ() >> 4);
    }
    /**
     * Null when the mod is absent, otherwise the ship the API reports the entity as tracking.
     */
    public static Object tracking(Entity entity) {
        return enabled() ? call(helper(), "getTrackingSubLevel", new Class[] { Entity.class }, entity) : null;
    }
    private static Object pose(Object ship) { return call(ship, "logicalPose", new Class[] {}); }
    /**
     * Maps a point in ship-local space to world space using the ship's logical pose. A null ship
     * returns the point itself.
     */
    public static Vec3 point(Object ship, Vec3 local) {
        return ship == null ? local : (Vec3) call(pose(ship), "transformPosition", new Class[] { Vec3.class }, local);
    }
    public static Vec3 inverse(Object ship, Vec3 world) {
        return ship == null ? world : (Vec3) call(pose(ship), "transformPositionInverse", new Class[] { Vec3.class }, world);
    }
    /**
     * Uses the pose's normal transform, so only the direction is converted and no translation is
     * applied.
     */
    public static Vec3 vector(Object ship, Vec3 direction) {
        return ship == null ? direction : (Vec3) call(pose(ship), "transformNormal", new Class[] { Vec3.class }, direction);
    }
    /**
     * The ship is found from the block containing the point: local (1.5, 64.2, -0.5) looks up
     * block (1, 64, -1). If no ship is found there, the point comes back unchanged.
     */
    public static Vec3 world(Level level, Vec3 local) {
        return point(ship(level, BlockPos.containing(local)), local);
    }
    public static Vec3 world(Entity entity) { return world(entity.level(), entity.position()); }
    /**
     * The API's parameter type for the ship is loaded by name each call, because it is not
     * available at compile time.
     */
    public static Vec3 velocity(Level level, Object ship, Vec3 local) {
        if (ship == null) return Vec3.ZERO;
        try {
            Class<?> access = Class.forName("dev.ryanhcode.sable.companion.SubLevelAccess");
            // The API's velocity is scaled by 0.05, so (20, 0, 0) becomes (1, 0, 0).
            return ((Vec3) call(helper(), "getVelocity",
                new Class[] { Level.class, access, Vec3.class }, level, ship, local)).scale(0.05D);
        } catch (ClassNotFoundException exception) { throw new IllegalStateException(exception); }
    }
    /**
     * Attaches an entity to a ship, or detaches it when ship is null, through the entity's mixin
     * extension methods. The steps run in order: set the tracked ship, record its id or null,
     * clear inherited velocity for living entities, then reset the old position so no movement is
     * registered.
     */
    public static void track(Entity entity, Object ship) {
        if (!enabled()) return;
        try {
            Class<?> sable = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
            Class<?> extension = Class.forName("dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension");
            // Both extension interfaces are loaded by name and invoked on the entity, so the
            // entity must implement them or the call fails and is rethrown below.
            OptionalApiMethods.callOn(extension, entity, "sable$setTrackingSubLevel", new Class[] { sable }, ship);
            OptionalApiMethods.callOn(extension, entity,
                "sable$setLastTrackingSubLevelID", new Class[] { UUID.class },
                ship == null ? null : call(ship, "getUniqueId", new Class[] {}));
            // Only living entities have the inherited-velocity extension, so other entities skip
            // the zeroing step.
            if (entity instanceof LivingEntity) {
                Class<?> living = Class.forName(
                    "dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension");
                Object velocity = OptionalApiMethods.callOn(
                    living, entity, "sable$getInheritedVelocity", new Class[] {});
                call(velocity, "zero", new Class[] {});
            }
            OptionalApiMethods.callExact(
                Class.forName("dev.ryanhcode.sable.api.entity.EntitySubLevelUtil"),
                "setOldPosNoMovement", new Class[] { Entity.class }, entity);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot update transported passenger tracking", exception);
        }
    }
}
