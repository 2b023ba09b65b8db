/*
 * Manages each block of a supergate: the controller and the segments that make up its frame and
 * ring. When a player interacts with an unformed controller, it measures the row of segments to
 * either side of it. It then checks the square frame and the interior ring for unloaded chunks,
 * missing segments or obstructions, and reports any problems with outlines. If all checks pass, it
 * swaps the frame for virtual ring parts that point back to the controller through `owner`, and
 * forms the controller last. Parts pass interaction, collision and removal to their controller.
 * After a load, the owner links are checked again, and a broken gate is disassembled or its parts
 * released.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.advancements.AdvancementHelper;
import com.welbelix.wayfarer.core.GateTransitMath;
import com.welbelix.wayfarer.core.SupergateLayout;
import com.welbelix.wayfarer.core.SupergateOpening;
import com.mojang.logging.LogUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class OriSupergateBlockEntity extends GateBlockEntity {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Width of the square in blocks; 17 is also the smallest width that detectSize accepts.
     */
    private int diameter = 17;
    /**
     * Difference between the segment runs after and before the controller, in half-block units: 0
     * for odd widths and ±1 for even ones, because detectSize rejects runs that differ by more
     * than one.
     */
    private int centerOffset2;
    /**
     * Position of the controller that formed this block; the controller sets it to its own
     * position.
     */
    private net.minecraft.core.BlockPos owner;
    private SupergateOpening opening;
    private net.minecraft.world.phys.AABB renderBounds;
    /**
     * Whether super.onLoad has already joined the gate network, so activateNetwork registers only
     * once.
     */
    private boolean networkActive;
    /** Cached combined frame collision, rebuilt whenever the diameter changes. */
    private net.minecraft.world.phys.shapes.VoxelShape cachedCollision;
    /**
     * Controller diameter that cachedCollision was built for; a part rebuilds its shape when that
     * diameter changes.
     */
    private int collisionDiameter;
    /**
     * Set when the gate was formed from a square frame; validateAfterLoad then requires every ring
     * part to be virtual.
     */
    private boolean squareBuilt;
    /**
     * Makes disassemble a no-op while blocks are being swapped during formation or disassembly.
     */
    private boolean changing;
    /**
     * Frame segments used up by formation, dropped again by refundSegments on disassembly.
     */
    private int storedSegments;

    public OriSupergateBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(OriSupergate.ENTITY, pos, state);
        // Filling opening and renderBounds here means neither is null before the first load or
        // interaction.
        cacheOpening();
    }

    /** Must run whenever the supergate's size changes. */
    private void cacheOpening() {
        cachedCollision = null;
        opening = SupergateOpening.create(diameter, centerOffset2);
        // The opening's centre is shifted sideways along the facing's counter-clockwise direction,
        // the same axis that cell() uses for x.
        var side = front().getCounterClockWise();
        var center = new Vec3(worldPosition.getX() + 0.5 + side.getStepX() * opening.lateralOffset(),
                worldPosition.getY() + opening.centerHeight(),
                worldPosition.getZ() + 0.5 + side.getStepZ() * opening.lateralOffset());
        // GateBlockEntity and renderer geometry use the measured opening.
        cachePortalGeometry(center, opening.radius());
        // Render bounds cover the whole gate plus half a block of margin.
        var halfExtent = diameter * 0.5 + 0.5;
        // Thickness of the bounds from the gate plane: the larger of a tenth of the diameter (1.7
        // for 17) or a term that scales with the opening's radius.
        var depth = Math.max(diameter * 0.1, 8.0 * opening.radius() / GateTransitMath.RADIUS);
        // A Z-facing gate lies in the X/Y plane, so it is wide in X and thin in Z; an X-facing
        // gate is the reverse.
        renderBounds = front().getAxis() == net.minecraft.core.Direction.Axis.Z
                ? new net.minecraft.world.phys.AABB(center.x - halfExtent, center.y - halfExtent, center.z - depth,
                        center.x + halfExtent, center.y + halfExtent, center.z + depth)
                : new net.minecraft.world.phys.AABB(center.x - depth, center.y - halfExtent, center.z - halfExtent,
                        center.x + depth, center.y + halfExtent, center.z + halfExtent);
    }

    @Override public boolean supergate() { return true; }
    /**
     * Only a formed controller is functional; segments never are, so they always reach the gate
     * through endpoint().
     */
    @Override public boolean functional() { return controller() && formed(); }
    @Override protected boolean chevronAudio() { return false; }

    /** Builds this block's collision from 0.25-block cells lying outside the
     * gate's portal opening, so the opening itself stays passable. The result is
     * cached per gate diameter. */
    public net.minecraft.world.phys.shapes.VoxelShape frameCollision() {
        // A part uses its controller's portal geometry; with no functional controller it is a
        // solid full block.
        var gate = endpoint();
        if (gate == null) return net.minecraft.world.phys.shapes.Shapes.block();
        if (cachedCollision != null && collisionDiameter == gate.diameter()) return cachedCollision;
        var center = gate.portalCenter();
        var radius = gate.portalRadius();
        var facing = front();
        var shape = net.minecraft.world.phys.shapes.Shapes.empty();
        // Splits the block face into a 4 × 4 grid of quarter-block cells; a is the horizontal
        // offset from the portal centre within the gate plane, and b is the vertical offset.
        for (int u = 0; u < 4; u++) {
            for (int v = 0; v < 4; v++) {
                var a = (facing.getAxis() == net.minecraft.core.Direction.Axis.Z
                        ? worldPosition.getX() - center.x : worldPosition.getZ() - center.z) + u * 0.25;
                var b = worldPosition.getY() - center.y + v * 0.25;
                // x and y measure to the cell's corner farthest from the centre. A cell is
                // therefore solid if any part of it lies outside the radius, so only cells wholly
                // inside the opening stay open. Example: with radius 8, the cell at a 7.75–8.0 and
                // b 0–0.25 gives 64.0625 > 64, so it is solid.
                var x = Math.max(Math.abs(a), Math.abs(a + 0.25));
                var y = Math.max(Math.abs(b), Math.abs(b + 0.25));
                if (x * x + y * y > radius * radius) {
                    shape = net.minecraft.world.phys.shapes.Shapes.or(shape,
                            facing.getAxis() == net.minecraft.core.Direction.Axis.Z
                            ? net.minecraft.world.phys.shapes.Shapes.box(u * 0.25, v * 0.25, 0, (u + 1) * 0.25, (v + 1) * 0.25, 1)
                            : net.minecraft.world.phys.shapes.Shapes.box(0, v * 0.25, u * 0.25, 1, (v + 1) * 0.25, (u + 1) * 0.25));
                }
            }
        }
        collisionDiameter = gate.diameter();
        // optimize merges the many small boxes into fewer ones before the shape is cached.
        cachedCollision = shape.optimize();
        return cachedCollision;
    }

    /** Returns the functional controller this block belongs to, or null if there is none. */
    public OriSupergateBlockEntity endpoint() {
        if (functional()) return this;
        // A part looks up its owner only when that chunk is loaded, and only a controller that is
        // still functional counts.
        return owner != null && level != null && level.hasChunkAt(owner)
                && level.getBlockEntity(owner) instanceof OriSupergateBlockEntity base && base.functional() ? base : null;
    }

    protected void activateNetwork() {
        // Network registration from super.onLoad is held back until the controller is formed, so
        // unformed controllers and parts never join.
        if (!functional() || networkActive) return;
        super.onLoad();
        networkActive = true;
    }

    public void serverTick() {
        if (!functional()) return;
        activateNetwork();
        GateBlockEntity.tick(level, worldPosition, getBlockState(), this);
    }

    /**
     * Integer half-width: 17 gives 8, and 18 also gives 8.
     */
    public int radius() { return (diameter - 1) / 2; }
    public int diameter() { return diameter; }
    public double centerOffset() { return centerOffset2 / 2.0; }
    private java.util.List<SupergateLayout.Cell> frame() { return SupergateLayout.squareSize(diameter, centerOffset2); }
    private java.util.List<SupergateLayout.Cell> ring() { return SupergateLayout.ringSize(diameter, centerOffset2); }
    public boolean controller() { return getBlockState().is(OriSupergate.CORE); }
    public boolean formed() { return getBlockState().getValue(OriSupergateBlock.FORMED); }
    private net.minecraft.core.Direction front() { return getBlockState().getValue(OriSupergateBlock.FACING); }
    /**
     * Maps a layout cell to the world: x blocks along the facing's counter-clockwise direction and
     * y blocks up from the controller.
     */
    private net.minecraft.core.BlockPos cell(SupergateLayout.Cell cell) {
        return worldPosition.relative(front().getCounterClockWise(), cell.x()).above(cell.y());
    }

    /**
     * Flag 3 notifies neighbours and sends the change to clients, which then receive
     * getUpdatePacket.
     */
    private void sync() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); }

    public AABB bounds() { return renderBounds; }

    @Override
    public void interact(Player player) {
        if (!(level instanceof ServerLevel)) return;
        // Once formed, any block of the gate passes the click to the controller's normal gate
        // behaviour and makes sure it has joined the network.
        if (formed()) {
            var base = endpoint();
            if (base != null) { base.activateNetwork(); base.runtimeInteract(player); }
            return;
        }
        if (!detectSize(player)) {
            showPreview(player, java.util.List.of(), java.util.List.of());
            return;
        }
        // The controller sits on the bottom row, so a controller at Y=64 with diameter 17 puts the
        // top edge at Y=80.
        var highest = worldPosition.getY() + diameter - 1;
        if (level.isOutsideBuildHeight(highest)) {
            player.displayClientMessage(Component.literal("The Supergate's top edge would be at Y=" + highest
                    + ", above this world's build limit of Y=" + (level.getMaxBuildHeight() - 1)
                    + ". Move the controller lower or build a smaller square."), false);
            showPreview(player, java.util.List.of(), java.util.List.of());
            return;
        }
        var requiredFrame = frame();
        // Frame positions are kept so that the ring check below can skip cells where the frame and
        // the ring overlap.
        var requiredPositions = new java.util.HashSet<net.minecraft.core.BlockPos>();
        var missing = new java.util.ArrayList<net.minecraft.core.BlockPos>();
        for (var required : requiredFrame) {
            var position = cell(required);
            requiredPositions.add(position);
            if (!requireLoaded(player, position)) return;
            // The controller's own cell belongs to the frame but is not a segment, so it never
            // counts as missing.
            if (!position.equals(worldPosition) && !isConstructionSegment(position)) missing.add(position);
        }
        if (!missing.isEmpty()) {
            var outlined = showPreview(player, missing, java.util.List.of());
            reportMissingFrame(player, missing, highest, outlined);
            return;
        }
        var interiorRing = ring();
        var blocked = new java.util.ArrayList<net.minecraft.core.BlockPos>();
        int blockedCount = 0;
        for (var interior : interiorRing) {
            var position = cell(interior);
            if (!requireLoaded(player, position)) return;
            // Frame positions that overlap the ring are not obstructions.
            if (!requiredPositions.contains(position) && !level.getBlockState(position).isAir()) {
                blockedCount++;
                // Every obstruction is counted, but only the first 128 are sent as outlines.
                if (blocked.size() < 128) blocked.add(position);
            }
        }
        if (!blocked.isEmpty()) {
            var first = blocked.getFirst();
            var message = Component.literal("Clear " + blockedCount + (blockedCount == 1 ? " block " : " blocks ")
                    + "from the Supergate ring. First obstruction at (" + first.toShortString() + ") is ")
                    .append(level.getBlockState(first).getBlock().getName()).append(".");
            var outlined = showPreview(player, java.util.List.of(), blocked);
            if (outlined && blockedCount > blocked.size()) {
                message.append(" Orange outlines mark the first " + blocked.size() + ".");
            } else if (outlined) {
                message.append(" Orange outlines mark the obstructed spots.");
            }
            player.displayClientMessage(message, false);
            return;
        }

        showPreview(player, java.util.List.of(), java.util.List.of());
        // Sneaking makes this a dry run: the checks pass but nothing is built.
        if (player.isShiftKeyDown()) {
            player.displayClientMessage(Component.literal("Supergate " + diameter + " x " + diameter
                    + " is ready to form. Right-click the controller with an empty hand."), false);
            return;
        }
        // From here, disassemble() does nothing until the finally block clears the flag.
        changing = true;
        // The frame minus the controller's own cell; this many segments are refunded on
        // disassembly.
        storedSegments = requiredFrame.size() - 1;
        squareBuilt = true;
        setChanged();
        try {
            for (var required : requiredFrame) {
                var position = cell(required);
                // Any failed removal throws, which sends control to the rollback below.
                if (!position.equals(worldPosition) && !level.removeBlock(position, false))
                    throw new IllegalStateException("Square frame could not be removed at " + position);
            }
            for (var interior : interiorRing) {
                var position = cell(interior);
                if (position.equals(worldPosition)) continue;
                // Generated parts are both formed and virtual, which marks them for removal rather
                // than reverting on disassembly or rollback.
                var state = OriSupergate.SEGMENT.defaultBlockState().setValue(OriSupergateBlock.FACING, front())
                        .setValue(OriSupergateBlock.FORMED, true).setValue(OriSupergateBlock.VIRTUAL, true);
                if (!level.setBlock(position, state, 3)) throw new IllegalStateException("Supergate part placement failed at " + position);
                if (!(level.getBlockEntity(position) instanceof OriSupergateBlockEntity part)) throw new IllegalStateException("Missing generated Supergate part");
                // Each part records the controller so that endpoint(), removing() and
                // validateAfterLoad can find it.
                part.owner = worldPosition;
                part.setChanged();
            }
            owner = worldPosition;
            // The ring is installed first; the controller forms last.
            if (!level.setBlock(worldPosition, getBlockState().setValue(OriSupergateBlock.FORMED, true), 3))
                throw new IllegalStateException("Supergate controller could not form");
            sync();
        } catch (RuntimeException error) {
            // Roll back: remove the generated virtual segments and restore the square frame.
            for (var interior : interiorRing) {
                var position = cell(interior);
                // Only virtual segments are removed, so blocks that were not generated here stay
                // in place.
                if (!position.equals(worldPosition) && level.getBlockState(position).is(OriSupergate.SEGMENT)
                        && level.getBlockState(position).getValue(OriSupergateBlock.VIRTUAL)) level.removeBlock(position, false);
            }
            for (var required : requiredFrame) {
                var position = cell(required);
                // Frame cells are refilled only where they are now air, using unformed segments
                // that face the same way as the controller.
                if (!position.equals(worldPosition) && level.getBlockState(position).isAir()) {
                    level.setBlock(position, OriSupergate.SEGMENT.defaultBlockState().setValue(OriSupergateBlock.FACING, front()), 3);
                }
            }
            storedSegments = 0; squareBuilt = false; owner = null; setChanged();
            LOG.error("Supergate formation stopped and square frame restored", error);
            player.displayClientMessage(Component.literal("Supergate formation stopped; the square frame was restored. Check the game log."), false);
            return;
        } finally { changing = false; }
        // Registration happens only now because activateNetwork requires the controller to be
        // functional.
        activateNetwork();
        if (player instanceof ServerPlayer serverPlayer) {
            AdvancementHelper.grant(serverPlayer, OriSupergate.id("ori/supergate_formed"));
            if (diameter == 100) AdvancementHelper.grant(serverPlayer, OriSupergate.id("ori/supergate_100"));
        }
        player.displayClientMessage(Component.literal("Ori Supergate formed: " + diameter + " x " + diameter
                + ". Use a nearby DHD to dial; Shift + right-click the controller for its address."), false);
    }

    private void runtimeInteract(Player player) { super.interact(player); }

    private boolean detectSize(Player player) {
        var side = front().getCounterClockWise();
        // Segment runs on the controller's row in both directions; a negative value is minus the
        // distance to an unloaded chunk.
        int beforeController = bottomRun(side.getOpposite());
        int afterController = bottomRun(side);
        if (beforeController < 0 || afterController < 0) {
            // The sign picks the side: a negative beforeController steps toward side's opposite,
            // and a negative afterController steps toward side.
            reportUnloaded(player, worldPosition.relative(side, beforeController < 0 ? beforeController : -afterController));
            return false;
        }
        int width = beforeController + afterController + 1;
        if (width > 100) {
            player.displayClientMessage(Component.literal("The bottom edge is " + width
                    + " blocks wide including the controller. Shorten it to at most 100 blocks and keep the controller centered."), false);
            return false;
        }
        if (width < 17) {
            player.displayClientMessage(Component.literal("Only " + width + " connected " + (width == 1 ? "block" : "blocks")
                    + " on the bottom edge at Y=" + worldPosition.getY()
                    + ", including the controller. Build a continuous row at least 17 blocks wide with the controller in the middle."), false);
            return false;
        }
        // Centred means the runs differ by at most one. Example: runs of 8 and 10 give width 19
        // and a difference of 2, so the centre is suggested at start + 9.
        if (Math.abs(beforeController - afterController) > 1) {
            var start = worldPosition.relative(side, -beforeController);
            var lowerCenter = start.relative(side, (width - 1) / 2);
            // For odd widths both indexes match, so only one centre is shown; even widths have two
            // valid centres.
            var upperCenter = start.relative(side, width / 2);
            var centers = "(" + lowerCenter.toShortString() + ")";
            if (!lowerCenter.equals(upperCenter)) centers += " or (" + upperCenter.toShortString() + ")";
            player.displayClientMessage(Component.literal("The controller is off center on the " + width
                    + "-block bottom edge. Put it at " + centers + " and fill its old spot with a segment."), false);
            return false;
        }
        // Example: runs of 8 before and 9 after give diameter 18 and centerOffset2 1. The opening
        // is then recomputed and clients are synced.
        diameter = width; centerOffset2 = afterController - beforeController; cacheOpening(); sync(); return true;
    }

    private int bottomRun(net.minecraft.core.Direction direction) {
        // Counts adjacent construction segments up to 100. A run of 100 leads to a width check
        // that rejects the gate.
        for (int sideways = 1; sideways <= 100; sideways++) {
            var position = worldPosition.relative(direction, sideways);
            if (!level.hasChunkAt(position)) return -sideways;
            if (!isConstructionSegment(position)) return sideways - 1;
        }
        return 100;
    }

    private boolean isConstructionSegment(net.minecraft.core.BlockPos position) {
        var state = level.getBlockState(position);
        // Only unformed, non-virtual segments that have their block entity count, so blocks of
        // another formed gate are never used.
        return state.is(OriSupergate.SEGMENT) && !state.getValue(OriSupergateBlock.FORMED)
                && !state.getValue(OriSupergateBlock.VIRTUAL) && level.getBlockEntity(position) instanceof OriSupergateBlockEntity;
    }

    private boolean requireLoaded(Player player, net.minecraft.core.BlockPos position) {
        if (level.hasChunkAt(position)) return true;
        reportUnloaded(player, position);
        showPreview(player, java.util.List.of(), java.util.List.of());
        return false;
    }

    private void reportUnloaded(Player player, net.minecraft.core.BlockPos position) {
        player.displayClientMessage(Component.literal("The Supergate area at (" + position.toShortString()
                + ") is unloaded. Load the whole frame and try again."), false);
    }

    private void reportMissingFrame(Player player, java.util.List<net.minecraft.core.BlockPos> missing, int highest, boolean outlined) {
        player.displayClientMessage(Component.literal("Supergate " + diameter + " x " + diameter + " needs "
                + missing.size() + (missing.size() == 1 ? " unformed Supergate Segment." : " unformed Supergate Segments.")
                + (outlined ? " Red outlines mark where they go." : "")), false);
        // Missing spots are grouped by edge: the top row, the column at the lower corner, and
        // everything else counted toward the upper side.
        var side = front().getCounterClockWise();
        // lower is how far the corner toward side's opposite lies from the controller; upper is
        // the rest of the width minus the controller.
        int lower = SupergateLayout.left(diameter, centerOffset2);
        int upper = diameter - 1 - lower;
        var lowerCorner = worldPosition.relative(side, -lower);
        var top = new java.util.ArrayList<net.minecraft.core.BlockPos>();
        var lowerSide = new java.util.ArrayList<net.minecraft.core.BlockPos>();
        var upperSide = new java.util.ArrayList<net.minecraft.core.BlockPos>();
        for (var position : missing) {
            if (position.getY() == highest) top.add(position);
            else if (position.getX() == lowerCorner.getX() && position.getZ() == lowerCorner.getZ()) lowerSide.add(position);
            else upperSide.add(position);
        }
        var upperCorner = worldPosition.relative(side, upper);
        reportEdge(player, "Top edge at Y=" + highest, lowerCorner.above(diameter - 1), upperCorner.above(diameter - 1), top);
        reportEdge(player, "Side toward " + side.getOpposite().getName(), lowerCorner, lowerCorner.above(diameter - 1), lowerSide);
        reportEdge(player, "Side toward " + side.getName(), upperCorner, upperCorner.above(diameter - 1), upperSide);
    }

    private void reportEdge(Player player, String name, net.minecraft.core.BlockPos start,
                            net.minecraft.core.BlockPos end, java.util.List<net.minecraft.core.BlockPos> positions) {
        if (positions.isEmpty()) return;
        // First and last follow the order of the missing list, which is frame order, not sorted
        // order.
        var first = positions.getFirst();
        var last = positions.getLast();
        var count = positions.size() == 1 ? "1 spot at (" + first.toShortString() + ")"
                : positions.size() + " spots between (" + first.toShortString() + ") and (" + last.toShortString() + ")";
        player.displayClientMessage(Component.literal(name + " needs " + count + ". Full edge runs from ("
                + start.toShortString() + ") to (" + end.toShortString() + ")."), false);
    }

    private boolean showPreview(Player player, java.util.List<net.minecraft.core.BlockPos> missing,
                                java.util.List<net.minecraft.core.BlockPos> blocked) {
        // Returns whether outlines were sent; only server players can get them, and the messages
        // mention outlines only when this is true.
        return player instanceof ServerPlayer serverPlayer
                && SupergateFormationPreviewPayload.send(serverPlayer, worldPosition, missing, blocked);
    }

    public void removing() {
        // A part passes removal to its controller, but only if that controller's chunk is loaded.
        if (controller()) disassemble();
        else if (owner != null && level.hasChunkAt(owner)
                && level.getBlockEntity(owner) instanceof OriSupergateBlockEntity base && base.controller()) base.disassemble();
    }

    private void disassemble() {
        // The changing guard stops recursion, because removing ring blocks calls removing() on
        // them and that comes back here.
        if (level == null || level.isClientSide || changing) return;
        changing = true;
        // Leave the network before taking the ring apart.
        if (networkActive) { GateVehicleCompat.remove(this); removedFromNetwork(); networkActive = false; }
        // The count is cleared before the refund so a repeated call cannot drop the segments
        // twice.
        int interiorSegments = storedSegments;
        storedSegments = 0; setChanged();
        try {
        // Only loaded parts owned by this controller (and the controller itself) are touched.
        for (var interior : ring()) {
            var position = cell(interior);
            if (!level.hasChunkAt(position) || !(level.getBlockEntity(position) instanceof OriSupergateBlockEntity part)) continue;
            // Parts owned by another controller are skipped even if they stand in this ring.
            if (!position.equals(worldPosition) && !worldPosition.equals(part.owner)) continue;
            var state = level.getBlockState(position);
            // The link is cleared before the block changes so the part no longer points at this
            // controller.
            part.owner = null; part.setChanged();
            if (state.getBlock() instanceof OriSupergateBlock) {
                if (state.getValue(OriSupergateBlock.VIRTUAL))
                    // Generated ring parts are removed outright.
                    level.removeBlock(position, false);
                else if (state.getValue(OriSupergateBlock.FORMED))
                    level.setBlock(position, state.setValue(OriSupergateBlock.FORMED, false), 3);
            }
        }
        squareBuilt = false; owner = null; sync();
        // Segments drop at the controller's position.
        refundSegments(interiorSegments);
        } finally { changing = false; }
    }

    /** Drops the given number of Supergate Segments in stacks of at most 64. */
    protected void refundSegments(int count) {
        // Example: 150 drops stacks of 64, 64 and 22.
        while (count > 0) { int part = Math.min(64, count); Block.popResource(level, worldPosition, new ItemStack(OriSupergate.SEGMENT, part)); count -= part; }
    }

    private void orphan() {
        owner = null; setChanged();
        // Virtual parts have no square-frame block to return to, so they are deleted; real
        // segments revert to unformed.
        if (getBlockState().getValue(OriSupergateBlock.VIRTUAL)) level.removeBlock(worldPosition, false);
        else level.setBlock(worldPosition, getBlockState().setValue(OriSupergateBlock.FORMED, false), 3);
    }

    /**
     * Formed blocks on the server get a block tick one tick after load.
     */
    @Override public void onLoad() { activateNetwork(); if (level != null && !level.isClientSide && formed()) level.scheduleTick(worldPosition, getBlockState().getBlock(), 1); }

    /** Checks owner links after load: disassembles broken gates and releases parts without a formed controller. */
    public void validateAfterLoad() {
        if (level == null || !formed()) return;
        if (controller()) {
            // A ring cell in an unloaded chunk postpones the whole check by 100 ticks.
            for (var interior : ring()) {
                var position = cell(interior);
                // A missing chunk cannot be proven broken; try again once
                // terrain is available. A legitimately loaded hole still disassembles below.
                if (!level.hasChunkAt(position)) {
                    level.scheduleTick(worldPosition, getBlockState().getBlock(), 100);
                    return;
                }
            }
            for (var interior : ring()) {
                var position = cell(interior);
                if (position.equals(worldPosition)) continue;
                // Each ring part must exist, be owned by this controller and be formed; a
                // square-built gate also needs every part to be virtual.
                if (!(level.getBlockEntity(position) instanceof OriSupergateBlockEntity part)
                        || !worldPosition.equals(part.owner) || !part.formed()
                        || squareBuilt && !part.getBlockState().getValue(OriSupergateBlock.VIRTUAL)) { disassemble(); return; }
            }
        }
        else if (owner == null) orphan();
        else if (!level.hasChunkAt(owner)) level.scheduleTick(worldPosition, getBlockState().getBlock(), 100);
        else if (!(level.getBlockEntity(owner) instanceof OriSupergateBlockEntity base) || !base.controller() || !base.formed()) orphan();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the controller stores the gate state from GateBlockEntity; parts store just their
        // layout and owner.
        if (controller()) super.saveAdditional(tag, registries);
        tag.putInt("OpeningVersion", 1);
        tag.putDouble("OpeningRadius", opening.radius());
        tag.putDouble("OpeningCenterHeight", opening.centerHeight());
        tag.putDouble("OpeningLateralOffset", opening.lateralOffset());
        tag.putInt("Diameter", diameter); tag.putInt("CenterOffset2", centerOffset2); tag.putInt("Radius", radius()); tag.putBoolean("SquareBuilt", squareBuilt); tag.putInt("StoredSegments", storedSegments);
        if (owner != null) tag.putLong("Owner", owner.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (controller()) super.loadAdditional(tag, registries);
        // Older tags without Diameter rebuild it from Radius: 8 becomes 17.
        int loadedSize = tag.contains("Diameter") ? tag.getInt("Diameter") : tag.getInt("Radius") * 2 + 1;
        diameter = SupergateLayout.supportedSize(loadedSize) ? loadedSize : 17;
        int loadedOffset = tag.getInt("CenterOffset2");
        // An invalid offset falls back to 1 for even widths and 0 for odd ones, the only values
        // detectSize can produce.
        centerOffset2 = SupergateLayout.validOffset(diameter, loadedOffset) ? loadedOffset : (diameter % 2 == 0 ? 1 : 0);
        // Recomputed after diameter and offset are restored, so the opening and bounds match the
        // loaded size.
        cacheOpening();
        owner = tag.contains("Owner") ? net.minecraft.core.BlockPos.of(tag.getLong("Owner")) : null;
        squareBuilt = tag.getBoolean("SquareBuilt");
        // Clamped to between 0 and one less than 4 × (diameter − 1), which is 63 for 17; it is
        // zero when the gate was not square built, so nothing is refunded.
        storedSegments = squareBuilt ? Math.min(Math.max(0, tag.getInt("StoredSegments")), 4 * (diameter - 1) - 1) : 0;
    }

    /**
     * Clients get the full saved data, including diameter and offset, so they can rebuild the
     * opening and render bounds.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
