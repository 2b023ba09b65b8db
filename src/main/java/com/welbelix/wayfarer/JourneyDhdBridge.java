/*
 * Connects SG-Journey DHD block entities to this mod's GateBlockEntity gates. It works out which
 * stargate a DHD controls and keeps a saved link on the DHD through JourneyDhdAccess: the gate
 * position, its network identity and its close revision. The gate mirrors that link by recording
 * the DHD as its native DHD position. On the server, tick runs the flow: it resolves the physical
 * gate through the DHD's receiver cache, calls syncNativeController to relink or restore a saved
 * draft, and pushes DHD updates when the gate closes or its activity changes. Off the server,
 * resolve falls back to the saved link through linked.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.DhdInput;
import com.welbelix.wayfarer.core.GateAddress;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.povstalec.sgjourney.api.dhd.BlockEntityDHD;
import net.povstalec.sgjourney.api.dhd.DHD;
import net.povstalec.sgjourney.api.stargate.BlockEntityStargate;
import net.povstalec.sgjourney.api.stargate.DHDControlledStargate;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.misc.AutoCache;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.dhd.SGJourneyBlockEntityDHD;

public final class JourneyDhdBridge {
    private JourneyDhdBridge() {}

    /**
     * Returns true when the DHD resolves to no gate. Otherwise the player must be in the same
     * server level and able to build, and must be within 8 blocks of the DHD's centre (64 is 8
     * squared). The player must also be allowed to interact at both the DHD and the gate, and must
     * pass the DHD's own permission check.
     */
    public static boolean mayUse(AbstractDHDEntity<?> dhd, Player player) {
        GateBlockEntity gate = resolve(dhd);
        if (gate == null) {
            return true;
        }
        return dhd.getLevel() instanceof ServerLevel level
                && player.level() == level
                && player.mayBuild()
                && player.distanceToSqr(dhd.getBlockPos().getCenter()) <= 64.0
                && level.mayInteract(player, dhd.getBlockPos())
                && dhd.hasPermissions(player, false)
                && level.mayInteract(player, gate.getBlockPos());
    }

    /** Returns the loaded gate this DHD is linked to, if it is still in range and has the saved network identity. */
    public static GateBlockEntity linked(AbstractDHDEntity<?> dhd) {
        // A DHD without JourneyDhdAccess carries no saved link.
        if (!(dhd instanceof JourneyDhdAccess access)) {
            return null;
        }
        BlockPos position = access.sgmobs$gate();
        Level level = dhd.getLevel();
        // An unloaded chunk gives null instead of loading the chunk, and a saved position beyond
        // the DHD's connection range also counts as unlinked.
        if (level == null || position == null || !level.hasChunkAt(position)
                || dhd.getBlockPos().distSqr(position) > dhd.getMaxConnectionDistanceSqr()) {
            return null;
        }
        if (!(level.getBlockEntity(position) instanceof GateBlockEntity gate) || gate.isRemoved()) {
            return null;
        }
        // A different gate later placed at the same position has another network id, so it is not
        // treated as linked.
        return Objects.equals(gate.networkId(), access.sgmobs$identity()) ? gate : null;
    }

    /**
     * On the server the answer follows the DHD's receiver cache. Elsewhere it uses the saved link.
     * A receiver that is not backed by a GateBlockEntity gives null.
     */
    public static GateBlockEntity resolve(AbstractDHDEntity<?> dhd) {
        if (!(dhd.getLevel() instanceof ServerLevel)) {
            return linked(dhd);
        }
        SGJourneyBlockEntityDHD<?> source = dhd.getDHD();
        return source == null ? null : physicalGate((DHDControlledStargate) source.receiverCache().get());
    }

    /**
     * The gate's recorded native DHD counts only while that DHD's own saved link resolves back to
     * this same gate instance, so a stale record on either side yields null.
     */
    public static AbstractDHDEntity<?> controller(GateBlockEntity gate) {
        BlockPos controller = gate.nativeDhdPosition();
        Level level = gate.getLevel();
        if (controller == null || level == null || !level.hasChunkAt(controller)) {
            return null;
        }
        if (!(level.getBlockEntity(controller) instanceof AbstractDHDEntity<?> dhd) || linked(dhd) != gate) {
            return null;
        }
        return dhd;
    }

    public static void syncNativeController(GateBlockEntity gate, DHD source) {
        if (!(source instanceof BlockEntityDHD<?> block)
                || !(block.getDHDBlockEntity() instanceof AbstractDHDEntity<?> dhd)
                || !(dhd instanceof JourneyDhdAccess access)
                || !(dhd.getLevel() instanceof ServerLevel level)
                || gate.getLevel() != level || gate.networkId() == null || !available(gate, source)) {
            return;
        }
        // The DHD's saved link already names this gate's position and network identity.
        boolean sameLink = gate.getBlockPos().equals(access.sgmobs$gate())
                && gate.networkId().equals(access.sgmobs$identity());
        // Restore the address saved on the DHD into an idle gate that is still linked to it.
        if (access.sgmobs$takeSavedDraft() && sameLink && access.sgmobs$revision() == gate.dhdCloseRevision()
                && !gate.dhdBusy() && gate.interfaceInput().isEmpty()) {
            // The DHD's address goes through a DhdInput, and its snapshot, not the raw array, is
            // typed into the gate's interface input and direct selection.
            DhdInput draft = new DhdInput(39);
            draft.load(dhd.getAddress().toArray());
            int[] symbols = draft.snapshot();
            for (int symbol : symbols) {
                gate.interfaceInput().add(symbol);
            }
            gate.directSelection(dhd.getBlockPos(), symbols);
        }
        // A new link first unlinks the old gate, which clears that gate's native DHD if it pointed
        // here. It then saves the new position, identity and current close revision, and marks the
        // DHD dirty so the link persists.
        if (!sameLink) {
            unlink(dhd);
            access.sgmobs$link(gate.getBlockPos(), gate.networkId(), gate.dhdCloseRevision());
            dhd.setChanged();
        }
        // This runs for an unchanged link as well, so every successful sync re-asserts the gate's
        // native DHD record.
        gate.nativeDhdPosition(dhd.getBlockPos());
    }

    /**
     * Prefers the saved linked gate if it is available to this source. If the saved gate lies in
     * range but its chunk is unloaded, this returns null instead of scanning, so the DHD does not
     * take another gate while its own is only unloaded.
     */
    public static DHDControlledStargate choose(AbstractDHDEntity<?> dhd, DHD source) {
        if (!(dhd.getLevel() instanceof ServerLevel level)) {
            return null;
        }

        BlockPos position = dhd.getBlockPos();
        GateBlockEntity linked = linked(dhd);
        if (linked != null) {
            DHDControlledStargate control = level.getCapability(
                    DHDControlledStargate.DHD_CONTROLLED_STARGATE_CAPABILITY_BLOCK, linked.getBlockPos(), null);
            if (available(control, source)) {
                return control;
            }
        }
        if (dhd instanceof JourneyDhdAccess access) {
            BlockPos old = access.sgmobs$gate();
            if (old != null && position.distSqr(old) <= dhd.getMaxConnectionDistanceSqr() && !level.hasChunkAt(old)) {
                return null;
            }
        }
        return nearestLoadedGate(level, dhd, source);
    }

    private static DHDControlledStargate nearestLoadedGate(ServerLevel level, AbstractDHDEntity<?> dhd, DHD source) {
        /*
         * Scans the loaded chunks in range for the nearest available gate; equal distances go to
         * the lower packed block position.
         */
        BlockCapability<DHDControlledStargate, Direction> capability = DHDControlledStargate.DHD_CONTROLLED_STARGATE_CAPABILITY_BLOCK;
        BlockPos origin = dhd.getBlockPos();
        double range = dhd.getMaxConnectionDistance();
        // The chunk bounds cover the square around the origin widened by the range. For example, x
        // 100 with range 16 spans blocks 84 to 116, which is chunks 5 to 7.
        int minimumChunkX = SectionPos.blockToSectionCoord(Mth.floor(origin.getX() - range));
        int maximumChunkX = SectionPos.blockToSectionCoord(Mth.floor(origin.getX() + range));
        int minimumChunkZ = SectionPos.blockToSectionCoord(Mth.floor(origin.getZ() - range));
        int maximumChunkZ = SectionPos.blockToSectionCoord(Mth.floor(origin.getZ() + range));
        // Only strictly farther positions are skipped, so a gate exactly at the range limit can
        // still win.
        double bestDistance = range * range;
        long bestPosition = Long.MAX_VALUE;
        DHDControlledStargate best = null;

        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                // getChunkNow returns only chunks that are already loaded, so the scan never loads
                // chunks.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                for (BlockPos position : chunk.getBlockEntitiesPos()) {
                    double distance = origin.distSqr(position);
                    // Distance and the packed-position tie-break are checked before the capability
                    // lookup, so losing candidates skip that lookup.
                    if (distance > bestDistance || (distance == bestDistance && position.asLong() >= bestPosition)) {
                        continue;
                    }
                    DHDControlledStargate control = level.getCapability(capability, position, null);
                    if (!available(control, source)) {
                        continue;
                    }
                    bestDistance = distance;
                    bestPosition = position.asLong();
                    best = control;
                }
            }
        }
        return best;
    }

    /**
     * A null control is unavailable, and so is one already cached as controlled by a different
     * DHD. A stargate that is not a GateBlockEntity needs only that controller check; one that is
     * must also accept this source.
     */
    private static boolean available(DHDControlledStargate control, DHD source) {
        if (control == null) {
            return false;
        }
        DHD controller = control.controllerCache().getCached();
        if (controller != null && controller != source) {
            return false;
        }
        GateBlockEntity gate = physicalGate(control);
        return gate == null || available(gate, source);
    }

    /**
     * The gate accepts a DHD when it has no native DHD, or when the source is that native DHD. It
     * also accepts one when the native DHD's chunk is loaded but controller finds no valid
     * back-link there. An unloaded native DHD keeps the gate reserved.
     */
    private static boolean available(GateBlockEntity gate, DHD source) {
        BlockPos nativeController = gate.nativeDhdPosition();
        return nativeController == null || (source instanceof BlockEntityDHD<?> block
                && nativeController.equals(block.getBlockPos()))
                || (gate.getLevel().hasChunkAt(nativeController) && controller(gate) == null);
    }

    private static GateBlockEntity physicalGate(DHDControlledStargate control) {
        return control instanceof BlockEntityStargate<?> stargate
                && stargate.getStargateBlockEntity() instanceof GateBlockEntity gate ? gate : null;
    }

    public static void unlink(AbstractDHDEntity<?> dhd) {
        if (!(dhd instanceof JourneyDhdAccess access) || access.sgmobs$gate() == null) {
            return;
        }
        // This must resolve before the next line clears the link, because linked reads the saved
        // link.
        GateBlockEntity previous = linked(dhd);
        access.sgmobs$link(null, null, -1L);
        dhd.setChanged();
        // The gate's preview, native position and network logic are touched only if the gate still
        // names this DHD as its native controller.
        if (previous != null && dhd.getBlockPos().equals(previous.nativeDhdPosition())) {
            previous.clearPreview(dhd.getBlockPos());
            previous.nativeDhdPosition(null);
            JourneyGate logic = JourneyNetworkBridge.find(previous);
            if (logic != null) {
                logic.interfaceDhdChanged();
            }
        }
    }

    public static void tick(AbstractDHDEntity<?> dhd) {
        if (!(dhd.getLevel() instanceof ServerLevel) || !(dhd instanceof JourneyDhdAccess access)) {
            return;
        }
        SGJourneyBlockEntityDHD<?> source = dhd.getDHD();
        if (source == null) {
            return;
        }

        AutoCache.Receiver<DHD, DHDControlledStargate> receiver = source.receiverCache();
        // Every 20 game ticks the receiver cache is marked dirty in both directions, so that it
        // re-resolves.
        if (dhd.getLevel().getGameTime() % 20 == 0) {
            receiver.markDirtyTwoWays();
        }

        DHDControlledStargate control = receiver.get();
        GateBlockEntity gate = physicalGate(control);
        // The saved link is dropped in three cases: SG-Journey picked some other stargate, the
        // saved chunk is loaded without a mod gate, or the saved gate is now out of range. A gate
        // that is unloaded but still in range keeps its link.
        if (gate == null) {
            BlockPos previous = access.sgmobs$gate();
            if (previous != null && (control != null
                    || ((ServerLevel) dhd.getLevel()).hasChunkAt(previous)
                    || dhd.getBlockPos().distSqr(previous) > dhd.getMaxConnectionDistanceSqr())) {
                unlink(dhd);
            }
            return;
        }

        syncNativeController(gate, source);
        // A changed close revision means the gate closed since the last sync. The DHD then stores
        // the new revision and is reset to an empty address. Otherwise an update is pushed only
        // when the centre button disagrees with whether the gate is connected or loading a
        // destination.
        boolean closed = access.sgmobs$revision() != gate.dhdCloseRevision();
        boolean active = gate.connection() != null || gate.loadingDestination();
        if (closed) {
            access.sgmobs$revision(gate.dhdCloseRevision());
            ((AbstractDHDEntity) dhd).updateDHD(control, new Address.Mutable(), false);
        } else if (active != dhd.isCenterButtonEngaged()) {
            control.updateDHD(source);
        }
    }

    /**
     * Reports a dial result to the gate's linked native DHD, if there is one.
     */
    static void dialResult(GateBlockEntity gate, StargateInfo.Feedback feedback, GateAddress input) {
        // The gate's stored interface details are reused when their feedback matches; otherwise a
        // message is built from the feedback. The dial attempt is recorded with the input symbols.
        AbstractDHDEntity<?> dhd = controller(gate);
        if (dhd == null) {
            return;
        }
        StargateInfo.FeedbackMessage message = gate.interfaceDetails().feedback() == feedback
                ? gate.interfaceDetails()
                : feedback.withInfo();
        dhd.onDialAttempt(message, new Address.Immutable(input.symbols()));
        // Only errors are shown to nearby players.
        if (feedback.isError()) {
            dhd.sendMessageToNearbyPlayers(message.getMessageComponent(), 5);
        }
    }
}
