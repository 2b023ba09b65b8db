/*
 * Groups adjacent screen devices that face the same way into rectangular multi-block monitors,
 * each with one controller at its top-left corner. refresh flood-fills outward from a seed device
 * through its in-plane neighbours. It postpones work while any chunk under the old or new screen
 * area is unloaded. It then sorts the devices by row and column and greedily carves out rectangles
 * no larger than the configured maximum. Each rectangle's origin takes the display state of the
 * best previous screen among its members, and every member records its controller, origin, size
 * and next recheck time, all while holding LOCK.
 */
package com.welbelix.sgjourney_mobs.terrain;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public final class TerrainMonitors {
    /**
     * Shared monitor lock; TerrainNetwork also synchronizes on it while reading frames and
     * applying actions, so a layout change never interleaves with those reads.
     */
    public static final Object LOCK = new Object();
    private static final Field WIDTH = setting("monitorWidth");
    private static final Field HEIGHT = setting("monitorHeight");

    /**
     * Looks up a public static field on an optional config class by reflection; any reflective or
     * linkage failure yields null, so this class still loads when that class is absent.
     */
    private static Field setting(String name) {
        try {
            return Class.forName("dan200.computercraft.shared.config.Config").getField(name);
        } catch (ReflectiveOperationException | LinkageError absent) { return null; }
    }

    /**
     * Clamps the configured value to 1..32, e.g. 40 gives 32 and 0 gives 1; a null or unreadable
     * field yields the fallback.
     */
    private static int limit(Field field, int fallback) {
        try {
            return field == null ? fallback : Math.max(1, Math.min(32, field.getInt(null)));
        } catch (ReflectiveOperationException | LinkageError unavailable) { return fallback; }
    }

    /**
     * Falls back to 8 blocks wide and 6 high when no config value can be read.
     */
    public static int maxWidth() { return limit(WIDTH, 8); }

    public static int maxHeight() { return limit(HEIGHT, 6); }

    private TerrainMonitors() {}

    /**
     * A screen facing UP uses fixed axes (right is west, down is north); otherwise right is
     * counter-clockwise of the facing, e.g. NORTH gives WEST, and down is world DOWN.
     */
    public static Direction right(TerrainDevice d) {
        Direction f = TerrainBlock.facing(d.getBlockState());
        return f == Direction.UP ? Direction.WEST : f.getCounterClockWise();
    }

    public static Direction down(TerrainDevice d) {
        return TerrainBlock.facing(d.getBlockState()) == Direction.UP ? Direction.NORTH : Direction.DOWN;
    }

    /**
     * Signed distance from o to p along d, as the dot product with d's unit step, e.g. p=(5,64,3),
     * o=ZERO, d=WEST gives -5.
     */
    public static int offset(BlockPos p, BlockPos o, Direction d) {
        return (p.getX() - o.getX()) * d.getStepX() + (p.getY() - o.getY()) * d.getStepY() + (p.getZ() - o.getZ()) * d.getStepZ();
    }

    private static TerrainDevice at(ServerLevel level, BlockPos pos, Direction facing) {
        // Returns null rather than loading the chunk; only live, non-scanner devices with the same
        // facing can join a screen.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return null;
        return level.getBlockEntity(pos) instanceof TerrainDevice d && !d.isRemoved() && !d.scanner()
                && TerrainBlock.facing(d.getBlockState()) == facing ? d : null;
    }

    /**
     * Checks every block of the device's last laid-out rectangle, anchored at its saved origin or
     * its own position, with the size clamped to 1..32, so a stored size of 0 checks one block.
     */
    private static boolean allChunksLoaded(TerrainDevice d, ServerLevel level) {
        BlockPos origin = d.monitorOrigin == null ? d.getBlockPos() : d.monitorOrigin;
        Direction right = right(d), down = down(d);
        for (int y = 0; y < Math.max(1, Math.min(32, d.monitorHeight)); y++)
            for (int x = 0; x < Math.max(1, Math.min(32, d.monitorWidth)); x++) {
                BlockPos p = origin.relative(right, x).relative(down, y);
                if (level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) == null) return false;
            }
        return true;
    }

    public static void refresh(TerrainDevice seed) {
        if (seed.scanner() || !(seed.getLevel() instanceof ServerLevel level)) return;
        synchronized (LOCK) {
            long now = level.getGameTime();
            // Skips the work while the recheck time lies ahead, but only if the current controller
            // is still present; a missing or removed controller forces a new layout.
            if (seed.monitorCheck > now && seed.controller != null && !seed.controller.isRemoved()) return;
        if (!allChunksLoaded(seed, level)) { seed.monitorCheck = now + 20; return; }
        int maxWidth = maxWidth(), maxHeight = maxHeight();
        Direction facing = TerrainBlock.facing(seed.getBlockState());
        Direction right = right(seed), down = down(seed);
        Map<BlockPos, TerrainDevice> found = new HashMap<>();
        ArrayDeque<TerrainDevice> queue = new ArrayDeque<>();
        found.put(seed.getBlockPos(), seed);
        queue.add(seed);
        // Expansion stops once more than 4096 devices are found; because each step can add up to
        // four, found may slightly exceed that.
        while (!queue.isEmpty() && found.size() <= 4096) {
            TerrainDevice d = queue.remove();
            // Only neighbours along the screen's right and down axes are joined, so devices
            // stacked in depth stay separate.
            for (Direction side : new Direction[]{right, right.getOpposite(), down, down.getOpposite()}) {
                BlockPos pos = d.getBlockPos().relative(side);
                if (found.containsKey(pos)) continue;
                TerrainDevice other = at(level, pos, facing);
                if (other != null) { found.put(pos, other); queue.add(other); }
            }
        }
        // Postpone the layout until the previous screen area of every connected device is loaded
        for (TerrainDevice d : found.values()) {
            if (!allChunksLoaded(d, level)) {
                for (TerrainDevice member : found.values()) member.monitorCheck = now + 20;
                return;
            }
        }
        // An oversize group skips rectangle growth, so every device becomes its own 1×1 screen.
        boolean oversize = found.size() > 4096;
        List<TerrainDevice> ordered = new ArrayList<>(found.values());
        // Orders devices by row, then by column, so the first unclaimed device in this order is
        // always the top-left corner of the next rectangle.
        ordered.sort(Comparator.<TerrainDevice>comparingInt(d -> offset(d.getBlockPos(), BlockPos.ZERO, down))
                .thenComparingInt(d -> offset(d.getBlockPos(), BlockPos.ZERO, right)));
        // Snapshots are taken before any origin is rewritten, so a device whose state is later
        // overwritten by readDisplayState still supplies its former state; each distinct previous
        // display is snapshotted once.
        Map<TerrainDevice, CompoundTag> snapshots = new IdentityHashMap<>();
        Map<TerrainDevice, TerrainDevice> previous = new IdentityHashMap<>();
        for (TerrainDevice d : ordered) {
            TerrainDevice old = d.display();
            // A device without a controller but with a remembered origin looks up that origin
            // block to recover the screen it belonged to.
            if (d.controller == null && d.monitorOrigin != null) {
                TerrainDevice saved = at(level, d.monitorOrigin, facing);
                if (saved != null) old = saved;
            }
            previous.put(d, old);
            snapshots.computeIfAbsent(old, TerrainDevice::displayState);
        }
        Set<BlockPos> remaining = new HashSet<>(found.keySet());
        for (TerrainDevice origin : ordered) {
            BlockPos start = origin.getBlockPos();
            if (!remaining.contains(start)) continue;
            int width = 1, height = 1;
            if (!oversize) {
                while (width < maxWidth && remaining.contains(start.relative(right, width))) width++;
                while (height < maxHeight) {
                    boolean complete = true;
                    for (int x = 0; x < width; x++)
                        if (!remaining.contains(start.relative(right, x).relative(down, height))) { complete = false; break; }
                    if (!complete) break;
                    height++;
                }
            }
            List<TerrainDevice> members = new ArrayList<>();
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    BlockPos pos = start.relative(right, x).relative(down, y);
                    remaining.remove(pos);
                    members.add(found.get(pos));
                }
            // Picks which previous state to inherit: a larger previous area wins, and a newer
            // revision wins over a 1×1 choice, so a merged screen keeps a larger screen's content.
            TerrainDevice old = previous.get(origin);
            for (TerrainDevice member : members) {
                TerrainDevice candidate = previous.get(member);
                if (candidate.monitorWidth * candidate.monitorHeight > old.monitorWidth * old.monitorHeight
                        || candidate.revision > old.revision && old.monitorWidth * old.monitorHeight == 1) old = candidate;
            }
            // Changed if any member had another controller or the origin's size differs; unchanged
            // layouts keep their content and send no updates.
            boolean changed = members.stream().anyMatch(d -> d.controller != origin)
                    || origin.monitorWidth != width || origin.monitorHeight != height;
            if (changed) {
                // Loads the chosen state into the origin, then sizes the canvas at 256 pixels per
                // block, e.g. 3×2 blocks gives 768×512.
                origin.readDisplayState(snapshots.get(old));
                origin.terminal.resizeCanvas(width * 256, height * 256);
                origin.resetWall();
            }
            origin.members = List.copyOf(members);
            for (TerrainDevice member : members) {
                // Members switching to a new controller drop their wall; the origin was already
                // reset above when the layout changed.
                if (member != origin && member.controller != origin) member.resetWall();
                member.controller = origin;
                member.monitorOrigin = start;
                member.monitorWidth = width;
                member.monitorHeight = height;
                member.monitorCheck = now + 20;
                if (changed) {
                    member.change();
                    // Flag 3 notifies neighbours and sends the block update to clients, so they
                    // redraw the resized screen.
                    level.sendBlockUpdated(member.getBlockPos(), member.getBlockState(), member.getBlockState(), 3);
                }
            }
            if (changed) TerrainPeripheral.event(origin, "monitor_resize");
        }
        }
    }
}
