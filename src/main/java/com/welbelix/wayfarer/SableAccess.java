/*
 * Reflective bridge to the Sable physics mod: it resolves Sable classes by name, checks at
 * construction that the static methods it depends on exist, and then handles sub-levels ("bodies")
 * as plain Objects whose methods are invoked by name through OptionalApiMethods.call. Callers use
 * it to find the body that contains, tracks or holds up an entity, and to convert points between
 * world and body-local space through the body's logical pose. It also exposes a body's plot chunks
 * as block geometry for fit and deck checks, and teleports a body with new velocities. Every
 * accessor may throw ReflectiveOperationException when the Sable API differs.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.OptionalApiMethods;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

final class SableAccess implements AircraftApertureFit.Geometry, AircraftDeckSupport.Geometry {
    /**
     * Resolved during field initialisation, so a missing class throws ClassNotFoundException out
     * of the constructor and no instance is ever built without them.
     */
    final Class<?> container = type("api.sublevel.SubLevelContainer");
    final Class<?> subLevel = type("sublevel.SubLevel");
    final Class<?> serializer = type("sublevel.storage.serialization.SubLevelSerializer");
    final Class<?> helper = type("api.SubLevelHelper");
    final Class<?> pipeline = type("api.physics.PhysicsPipeline");
    final Class<?> nbt = type("util.SableNBTUtils");
    final Class<?> reason = type("sublevel.storage.SubLevelRemovalReason");
    /**
     * Static values read once by the constructor: the Sable HELPER object that serves entity
     * lookups, and the REMOVED removal-reason value.
     */
    final Object companion;
    final Object removed;

    /**
     * requireStatic checks each listed static method with these exact parameter types, so an
     * incompatible Sable build is reported here instead of at first use.
     */
    SableAccess() throws ReflectiveOperationException {
        companion = type("Sable").getField("HELPER").get(null);
        removed = reason.getField("REMOVED").get(null);
        OptionalApiMethods.requireStatic(container, "getContainer", ServerLevel.class);
        OptionalApiMethods.requireStatic(serializer, "fromData", CompoundTag.class);
        OptionalApiMethods.requireStatic(serializer, "toData", type("sublevel.ServerSubLevel"),
                List.class);
        OptionalApiMethods.requireStatic(serializer, "fullyLoad", ServerLevel.class,
                type("sublevel.storage.serialization.SubLevelData"));
    }

    /**
     * Names are relative to the Sable root package, e.g. "api.SubLevelHelper".
     */
    static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName("dev.ryanhcode.sable." + name);
    }

    /**
     * object may be a Class, as container(ServerLevel) passes one to reach a static method.
     */
    static Object call(Object object, String name, Object... args)
            throws ReflectiveOperationException {
        return OptionalApiMethods.call(
                object, name, args
        );
    }

    Object container(ServerLevel level) throws ReflectiveOperationException {
        return call(container, "getContainer", level);
    }

    UUID id(Object body) throws ReflectiveOperationException {
        return (UUID) call(body, "getUniqueId");
    }

    Object containing(Entity entity) throws ReflectiveOperationException {
        return call(companion, "getContaining", entity);
    }

    Object tracking(Entity entity) throws ReflectiveOperationException {
        return call(companion, "getTrackingSubLevel", entity);
    }

    /**
     * Inverse of worldPoint: maps a world position into the body's local plot coordinates using
     * its current logical pose.
     */
    public Vec3 localPoint(Object body, Vec3 world) throws ReflectiveOperationException {
        return (Vec3) call(call(body, "logicalPose"), "transformPositionInverse", world);
    }

    /**
     * Returns the first loaded body whose deck holds the entity up, or null; only living,
     * non-spectator entities on a server level are considered, and a null container means no
     * bodies.
     */
    Object supporting(Entity entity) throws ReflectiveOperationException {
        if (!(entity instanceof LivingEntity) || entity.isSpectator()
                || !(entity.level() instanceof ServerLevel level)) return null;
        Object loaded = container(level);
        if (loaded == null) return null;
        Vec3 feet = entity.position();
        for (Object body : (List<?>) call(loaded, "getAllSubLevels")) {
            // Cheap pre-filter before the deck test: world bounds grown by half the entity width
            // plus 0.3, so a 0.6-wide player adds 0.6 on every side.
            if (!bounds(body).inflate(entity.getBbWidth() * 0.5 + 0.3).contains(feet)) continue;
            if (AircraftDeckSupport.supports(this, body, feet, entity.getBbWidth())) return body;
        }
        return null;
    }

    AABB bounds(Object body) throws ReflectiveOperationException {
        return (AABB) call(call(body, "boundingBox"), "toMojang");
    }

    /**
     * Plot bounds are in block coordinates with inclusive maxima, so 1 is added to reach the far
     * face: blocks 0..3 become an AABB from 0 to 4. Null when the plot has no bounds.
     */
    public AABB localBounds(Object body) throws ReflectiveOperationException {
        Object bounds = call(call(body, "getPlot"), "getBoundingBox");
        if (bounds == null) return null;
        return new AABB(((Number) call(bounds, "minX")).doubleValue(),
                ((Number) call(bounds, "minY")).doubleValue(),
                ((Number) call(bounds, "minZ")).doubleValue(),
                ((Number) call(bounds, "maxX")).doubleValue() + 1,
                ((Number) call(bounds, "maxY")).doubleValue() + 1,
                ((Number) call(bounds, "maxZ")).doubleValue() + 1);
    }

    public Vec3 worldPoint(Object body, Vec3 local) throws ReflectiveOperationException {
        return (Vec3) call(call(body, "logicalPose"), "transformPosition", local);
    }

    /**
     * Aperture fitting falls back to outline shapes for blocks without collision; deckPlot keeps
     * collision shapes only.
     */
    @Override
    public AircraftApertureFit.Plot plot(Object body) throws ReflectiveOperationException {
        return plot(body, false);
    }

    public AircraftApertureFit.Plot deckPlot(Object body) throws ReflectiveOperationException {
        return plot(body, true);
    }

    /**
     * Snapshots the plot's loaded chunks into a map keyed by packed chunk position, throwing
     * IllegalStateException if any holder lacks a LevelChunk or none are loaded. The returned Plot
     * reports every column as loaded and reads through this map, so blocks outside it read as air.
     */
    private AircraftApertureFit.Plot plot(Object body, boolean collisionOnly)
            throws ReflectiveOperationException {
        var plot = call(body, "getPlot");
        Map<Long, LevelChunk> chunks = new HashMap<>();
        for (var holder : (Collection<?>) call(plot, "getLoadedChunks")) {
            var value = call(holder, "getChunk");
            if (value instanceof LevelChunk chunk) chunks.put(chunk.getPos().toLong(), chunk);
            else throw new IllegalStateException("Sable plot chunk is not available");
        }
        if (chunks.isEmpty()) throw new IllegalStateException("Sable aircraft has no loaded plot chunks");
        // Height limits come from whichever chunk the map iterates first.
        LevelChunk first = chunks.values().iterator().next();
        BlockGetter view = new BlockGetter() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                // Shifting by 4 floors to chunk coordinates, so block x = -1 falls in chunk -1,
                // not 0.
                LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
                return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
            }
            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
                return chunk == null ? null : chunk.getBlockEntities().get(pos);
            }
            @Override
            public FluidState getFluidState(BlockPos pos) {
                return getBlockState(pos).getFluidState();
            }
            @Override
            public int getHeight() {
                return first.getHeight();
            }
            @Override
            public int getMinBuildHeight() {
                return first.getMinBuildHeight();
            }
        };
        return new AircraftApertureFit.Plot() {
            // Reused across lookups; shapes depends on state() having set it to (x, y, z) before
            // passing it to the shape queries.
            private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            @Override
            public boolean loaded(int x, int z) {
                return true;
            }
            private BlockState state(int x, int y, int z) {
                return view.getBlockState(cursor.set(x, y, z));
            }
            @Override
            public boolean occupied(int x, int y, int z) {
                return !state(x, y, z).isAir();
            }
            @Override
            public List<AABB> shapes(int x, int y, int z) {
                BlockState state = state(x, y, z);
                if (state.isAir()) return List.of();
                var shape = state.getCollisionShape(view, cursor);
                // A block with an empty collision shape falls back to its outline shape unless
                // collisionOnly; air has already returned an empty list.
                if (shape.isEmpty() && !collisionOnly) shape = state.getShape(view, cursor);
                return shape.toAabbs();
            }
            @Override
            public String description(int x, int y, int z) {
                return state(x, y, z).toString();
            }
        };
    }

    /**
     * Reaches the physics pipeline through the container of the body's own level.
     */
    Object physics(Object body) throws ReflectiveOperationException {
        Object system = call(container((ServerLevel) call(body, "getLevel")), "physicsSystem");
        return call(system, "getPipeline");
    }

    /**
     * Copies the pose vector, so callers can change the result without moving the body.
     */
    Vector3d position(Object body) throws ReflectiveOperationException {
        return new Vector3d((Vector3dc) call(call(body, "logicalPose"), "position"));
    }

    Quaterniond orientation(Object body) throws ReflectiveOperationException {
        return new Quaterniond((Quaterniondc) call(call(body, "logicalPose"), "orientation"));
    }

    /**
     * Teleports the physics body, then overwrites the logical pose in place through its mutable
     * position and orientation, clears velocity before adding the new linear and angular velocity,
     * and finally records the last pose and recomputes global bounds from the new pose.
     */
    void move(Object body, Vector3d position, Quaterniond orientation, Vector3d linear,
              Vector3d angular) throws ReflectiveOperationException {
        var physics = physics(body);
        call(physics, "teleport", body, position, orientation);
        var pose = call(body, "logicalPose");
        ((Vector3d) call(pose, "position")).set(position);
        ((Quaterniond) call(pose, "orientation")).set(orientation);
        call(physics, "resetVelocity", body);
        call(physics, "addLinearAndAngularVelocity", body, linear, angular);
        call(body, "updateLastPose");
        call(body, "forceUpdateGlobalBounds");
    }
}
