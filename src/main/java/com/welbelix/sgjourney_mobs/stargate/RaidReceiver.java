/*
 * Represents one raid destination as either an SGJourney stargate or a custom gate block entity
 * paired with a session UUID. Each factory sets exactly one of the two gate fields. pose,
 * checkValidity and isConnected branch on which one is set. available is a separate static check
 * that a custom gate can take a raid, and CustomRaidConnections uses it before claiming the gate.
 */
package com.welbelix.sgjourney_mobs.stargate;

import com.welbelix.sgjourney_mobs.compat.JourneyGateEntityLookup;
import com.welbelix.wayfarer.GateBlock;
import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.GatePartBlock;
import com.welbelix.wayfarer.GateStructure;
import com.welbelix.wayfarer.Wayfarer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.api.stargate.BlockEntityStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.blockstates.Orientation;

/**
 * A raid destination: either an SGJourney Stargate or a custom gate block
 * entity held for one raid session.
 */
public final class RaidReceiver {
    /**
     * The session is set only together with a custom gate.
     */
    private final Stargate nativeGate;
    private final GateBlockEntity custom;
    private final UUID session;

    private RaidReceiver(Stargate nativeGate, GateBlockEntity custom, UUID session) {
        this.nativeGate = nativeGate;
        this.custom = custom;
        this.session = session;
    }

    public static RaidReceiver nativeGate(Stargate gate) { return new RaidReceiver(gate, null, null); }

    public static RaidReceiver custom(GateBlockEntity gate, UUID session) {
        return new RaidReceiver(null, gate, session);
    }

    public Stargate nativeGate() { return nativeGate; }

    public GateBlockEntity customGate() { return custom; }

    /**
     * Null for a custom receiver, for a stargate that is not block-entity backed, or for one that
     * is not loaded.
     */
    public AbstractStargateEntity<?> nativeEntity(MinecraftServer server) {
        return nativeGate instanceof BlockEntityStargate<?> physical && nativeGate.isLoaded()
                ? JourneyGateEntityLookup.get(physical, server) : null;
    }

    public record Pose(ServerLevel level, BlockPos anchor, Vec3 center, Direction facing, Vec3 forward) {}

    /** Position and facing of the receiver, or null when it is not loaded
     * on a server level. */
    public Pose pose(MinecraftServer server) {
        if (custom != null) {
            if (custom.isRemoved() || !(custom.getLevel() instanceof ServerLevel level)) return null;
            Direction facing = custom.getBlockState().getValue(GateBlock.FACING);
            // The centre sits half a block in on each axis and 3.625 blocks up from the anchor, so
            // anchor (10, 64, -3) gives (10.5, 67.625, -2.5); forward is the unit normal of the
            // facing.
            return new Pose(level, custom.getBlockPos(), Vec3.atLowerCornerOf(custom.getBlockPos()).add(0.5, 3.625, 0.5),
                    facing, Vec3.atLowerCornerOf(facing.getNormal()));
        }
        AbstractStargateEntity<?> gate = nativeEntity(server);
        if (gate == null || !(gate.getLevel() instanceof ServerLevel level)) return null;
        // Stargates supply their own centre, and forward comes from both direction and
        // orientation.
        return new Pose(level, gate.getBlockPos(), gate.getCenter(), gate.getDirection(),
                Orientation.getForwardVector(gate.getDirection(), gate.getOrientation()));
    }

    public boolean checkValidity() {
        // A custom gate counts as valid only if its chunk is already loaded (getChunkNow does not
        // load it) and the block entity at its position is still this instance; >> 4 turns block
        // coordinates into chunk coordinates.
        return custom != null
                ? !custom.isRemoved() && custom.getLevel() instanceof ServerLevel level
                        && level.getChunkSource().getChunkNow(custom.getBlockPos().getX() >> 4, custom.getBlockPos().getZ() >> 4) != null
                        && level.getBlockEntity(custom.getBlockPos()) == custom
                : nativeGate != null && nativeGate.checkValidity();
    }

    public boolean isConnected() {
        // A custom receiver stays connected only while its gate still owns this session.
        return custom != null ? custom.ownsRaidIncoming(session) : nativeGate != null && nativeGate.isConnected();
    }

    /** True when the gate is loaded, idle, fully built and its opening is clear. */
    public static boolean available(GateBlockEntity gate) {
        // Fails for a null, removed or DHD-busy gate, for one outside a ServerLevel, or for one
        // whose chunk is not ticking.
        if (gate == null || gate.isRemoved() || gate.dhdBusy() || !(gate.getLevel() instanceof ServerLevel level)
                || !level.shouldTickBlocksAt(new ChunkPos(gate.getBlockPos()).toLong())) return false;
        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        for (GateStructure.Cell cell : GateStructure.CELLS) {
            // Skips the anchor itself; each other cell must be in a loaded chunk and hold a part
            // block with the same facing, whose U is the cell's u plus 4 and whose V equals v, so
            // cell u = -2 expects U = 2.
            if (cell.u() == 0 && cell.v() == 0) continue;
            BlockPos pos = GateStructure.position(gate.getBlockPos(), facing, cell.u(), cell.v());
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return false;
            BlockState state = level.getBlockState(pos);
            if (!state.is(Wayfarer.PART.get()) || state.getValue(GatePartBlock.FACING) != facing ||
                    state.getValue(GatePartBlock.U) != cell.u() + 4 || state.getValue(GatePartBlock.V) != cell.v()) return false;
        }
        // Reject solid blocks inside the opening; the gate's own part and
        // iris blocks are allowed.
        for (int u = -2; u <= 2; u++) for (int v = 2; v <= 5; v++) {
            // Only cells whose centre lies within 2.15 of the opening centre are checked: u=0, v=2
            // gives 1.125 and is checked, while u=2, v=2 gives about 2.29 and is skipped.
            if (Math.hypot(u, v + 0.5 - 3.625) > 2.15) continue;
            BlockPos p = GateStructure.position(gate.getBlockPos(), facing, u, v);
            if (!level.getBlockState(p).is(Wayfarer.PART.get()) &&
                    !level.getBlockState(p).is(Wayfarer.IRIS_PART.get()) &&
                    !level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
        }
        return true;
    }
}
