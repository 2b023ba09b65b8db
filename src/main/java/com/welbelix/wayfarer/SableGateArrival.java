/*
 * Maps a gate built on a Sable ship out of the ship's plot into world space and decides where an
 * arriving player may step out. prepare derives the world-space portal center and forward
 * direction, rejecting gates whose ship is gone or whose center lands in plot space or outside the
 * world border, and keeps the exit chunk ticketed. resolve converts a plot-space exit pose to
 * world space, pushes it clear of the frame and tests the swept corridor against world blocks and
 * the ship's own blocks. Exit.move then places the player and starts tracking the ship.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;
import com.welbelix.wayfarer.core.GateTransitMath;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Intersectiond;
import org.joml.Vector3d;

/// World-space exit of a gate that sits on a Sable ship, used to check and place arriving players.
record SableGateArrival(ServerLevel level, Object ship, Vec3 center, Vec3 forward) {
    /**
     * Region tickets keyed by gate position that expire after 40 ticks unless renewed.
     */
    private static final TicketType<BlockPos> EXIT_CHUNKS = TicketType.create(
            "wayfarer_sable_gate_exit", Comparator.naturalOrder(), 40);

    /// One player's checked exit position, velocity and look direction in world space.
    record Exit(SableGateArrival gate, Vec3 position, Vec3 velocity, Vec3 look) {

        /**
         * Look along +Z gives atan2(0, 1) = 0 degrees; along +X gives atan2(-1, 0) = -90.
         */
        float yaw() {
            return (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        }

        /**
         * Negated because pitch is positive when looking down: look (0, 1, 0) gives -90.
         */
        float pitch() {
            return (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z)));
        }

        /**
         * Same-level arrivals move directly; otherwise the dimension move may refuse, in which
         * case false is returned and arrived is not run.
         */
        boolean move(ServerPlayer player) {
            GateTransitMath.Point feet = GateTransit.point(position);
            GateTransitMath.Point motion = GateTransit.point(velocity);
            ServerLevel destination = player.serverLevel();
            if (destination == gate.level()) {
                GateTransit.move(player, feet, yaw(), pitch(), motion);
            } else if (!GateDimensionTransit.move(
                    gate.level(), player, feet, yaw(), pitch(), motion)) {
                return false;
            }
            arrived(player);
            return true;
        }

        void arrived(ServerPlayer player) {
            player.setKnownMovement(velocity);
            SableRingSpace.track(player, gate.ship());
        }
    }

    static boolean inPlot(GateBlockEntity gate) {
        return SableRingSpace.inPlotGrid(gate.getLevel(), gate.getBlockPos());
    }

    static boolean inPlot(ServerLevel level, BlockPos position) {
        return SableRingSpace.inPlotGrid(level, position);
    }

    /**
     * Null unless the gate is on a server level inside the plot grid, its ship exists and is not
     * removed, and the transformed center is finite, outside the plot grid and within the world
     * border.
     */
    static SableGateArrival prepare(GateBlockEntity gate) {
        if (gate == null || !(gate.getLevel() instanceof ServerLevel level) || !inPlot(gate)) return null;
        Object ship = SableRingSpace.ship(level, gate.getBlockPos());
        if (ship == null || (boolean) SableRingSpace.call(ship, "isRemoved", new Class[] {})) return null;
        Vec3 center = SableRingSpace.point(ship, gate.portalCenter());
        if (!finite(center) || SableRingSpace.inPlotGrid(level, BlockPos.containing(center))) return null;
        BlockPos worldPos = BlockPos.containing(center);
        if (!level.getWorldBorder().isWithinBounds(worldPos)) return null;
        ChunkPos chunk = new ChunkPos(worldPos);
        // Renewed every tenth game tick, or at once when the chunk is not ticking, with radius 3,
        // so the 40-tick timeout does not lapse while prepare keeps being called.
        if (level.getGameTime() % 10 == 0 || !level.shouldTickBlocksAt(chunk.toLong()))
            level.getChunkSource().addRegionTicket(EXIT_CHUNKS, chunk, 3, gate.getBlockPos());
        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        // Horizontal facing rotated by the ship, so forward tilts when the ship is pitched or
        // rolled.
        Vec3 forward = SableRingSpace.vector(ship, new Vec3(facing.getStepX(), 0, facing.getStepZ()));
        return new SableGateArrival(level, ship, center, forward);
    }

    Exit resolve(ServerPlayer player, Vec3 plotPosition, Vec3 plotMouth, Vec3 plotVelocity,
            Vec3 plotLook) {
        // Player box relative to the feet, so it can be moved to any candidate feet position.
        AABB body = player.getBoundingBox().move(player.position().scale(-1));
        Vec3 feet = clearOfFrame(SableRingSpace.point(ship, plotPosition), body);
        Vec3 mouth = clearOfFrame(SableRingSpace.point(ship, plotMouth), body);
        Vec3 velocity = SableRingSpace.vector(ship, plotVelocity);
        Vec3 look = SableRingSpace.vector(ship, plotLook);
        if (!finite(feet) || !finite(mouth) || !finite(velocity) || !finite(look)) return null;
        // Rejects exits whose feet still map into plot space.
        if (SableRingSpace.inPlotGrid(level, BlockPos.containing(feet))) return null;
        // Union box covering the body at both the feet and the mouth positions.
        AABB corridor = body.move(feet).minmax(body.move(mouth));
        if (!GateTransit.clear(level, player, corridor)
                || !clearOfShip(player, corridor.deflate(1.0e-4))) return null;
        return new Exit(this, feet, velocity, look);
    }

    /**
     * Pushes feet along forward until the body's near face is 0.5 past the portal plane, never
     * pulling back. Facing (0, 0, 1) with a 0.6 x 1.8 x 0.6 body gives half depth 0.3; a body
     * center 0.2 ahead is moved 0.5 + 0.3 - 0.2 = 0.6 further.
     */
    private Vec3 clearOfFrame(Vec3 feet, AABB body) {
        double projectedHalfDepth = (Math.abs(forward.x) * body.getXsize()
                + Math.abs(forward.y) * body.getYsize()
                + Math.abs(forward.z) * body.getZsize()) * 0.5;
        double bodyDepth = feet.add(body.getCenter()).subtract(center).dot(forward);
        return feet.add(forward.scale(Math.max(0, 0.5 + projectedHalfDepth - bodyDepth)));
    }

    /**
     * Tests the corridor against ship blocks in plot space as an oriented box: transposing the
     * ship's rotated unit axes gives the world axes in plot coordinates, and the search box around
     * the plot-space center is inflated by the box's projected extent on each plot axis.
     */
    private boolean clearOfShip(ServerPlayer player, AABB worldBox) {
        Vec3 x = SableRingSpace.vector(ship, new Vec3(1, 0, 0));
        Vec3 y = SableRingSpace.vector(ship, new Vec3(0, 1, 0));
        Vec3 z = SableRingSpace.vector(ship, new Vec3(0, 0, 1));
        Vector3d localX = new Vector3d(x.x, y.x, z.x), localY = new Vector3d(x.y, y.y, z.y),
                localZ = new Vector3d(x.z, y.z, z.z);
        Vec3 anchor = SableRingSpace.inverse(ship, worldBox.getCenter());
        Vector3d bodyCenter = vector(anchor), half = halfSize(worldBox);
        AABB search = new AABB(anchor, anchor).inflate(extent(x, half), extent(y, half), extent(z, half));
        Vector3d blockX = new Vector3d(1, 0, 0), blockY = new Vector3d(0, 1, 0), blockZ = new Vector3d(0, 0, 1);
        for (VoxelShape shape : level.getBlockCollisions(player, search))
            for (AABB box : shape.toAabbs()) if (Intersectiond.testObOb(
                    bodyCenter, localX, localY, localZ, half,
                    vector(box.getCenter()), blockX, blockY, blockZ, halfSize(box))) return false;
        return true;
    }

    /**
     * Half-width of an axis-aligned box projected onto axis: axis (0.6, 0, 0.8) with half (0.3,
     * 0.9, 0.3) gives 0.18 + 0.24 = 0.42.
     */
    private static double extent(Vec3 axis, Vector3d half) {
        return Math.abs(axis.x) * half.x + Math.abs(axis.y) * half.y
                + Math.abs(axis.z) * half.z;
    }

    private static Vector3d halfSize(AABB box) {
        return new Vector3d(box.getXsize() * 0.5, box.getYsize() * 0.5,
                box.getZsize() * 0.5);
    }

    private static Vector3d vector(Vec3 point) {
        return new Vector3d(point.x, point.y, point.z);
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
