/*
 * Runs the server side of a dial-home-device panel block. It holds the entered symbol input, the
 * energy and hardware components, and a link to one gate block entity. Each tick it retries the
 * gate lookup, charges the linked gate, may auto-close it, and shares the current entry with it.
 * Player presses reach action as numeric ids, while findGate or selectGate decide which gate is
 * linked. That link is re-resolved through loadedLinkedGate on every use, and gate close revisions
 * clear the entry. State is saved to NBT, sent to clients through the update tag, and exposed to
 * menus through the data field.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;
import com.welbelix.wayfarer.core.DhdInput;
import com.welbelix.wayfarer.core.DhdStyle;
import com.welbelix.wayfarer.core.GateSymbols;
import com.welbelix.wayfarer.core.SupergateDhdRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.config.CommonDHDConfig;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

public final class DhdBlockEntity extends BlockEntity {
    public static final int RANGE = 16;
    private final DhdComponents components = new DhdComponents(this);
    /**
     * Same object as the components' energy storage, so what power draws or transfers is what the
     * components tick and save.
     */
    public final SGJourneyEnergy power = components.energyStorage;
    /**
     * True only while loadAdditional restores the components, so callbacks they fire into
     * componentsChanged are ignored during the load.
     */
    private boolean loadingComponents;
    /**
     * Energy value last pushed to clients; tick syncs again only when the stored amount differs at
     * a once-per-second check.
     */
    private long lastEnergySync = -1;
    /**
     * Close revision of the linked gate last acted on. -1 means none has been observed, so the
     * next observation adopts the gate's revision without clearing input.
     */
    private long seenCloseRevision = -1;
    /**
     * Set when a save had a symbol version below 1; onLoad then marks the entity dirty so the
     * converted keys are written back with version 1.
     */
    private boolean symbolMigrationPending;
    private final DhdInput input;
    private BlockPos linked;
    private net.minecraft.resources.ResourceLocation linkedDimension;
    /**
     * Set by selectGate. While it is set, a non-remote findGate on a supergate controller keeps
     * the current link instead of searching.
     */
    private boolean pinnedGate;
    /**
     * Numeric panel code read through displayStatus: 1 when no gate resolves, 3 when a push fails
     * or the entry is incomplete, 22 when button energy is short, 24 to 28 for iris outcomes. A
     * dial stores whatever dialFromDhd returns.
     */
    private int status;
    /**
     * Starts at -100 so the 80-tick throttle in fail lets the first failure sound play even at
     * game time 0 (0 - -100 = 100).
     */
    private long lastFail = -100;
    /**
     * Game time until which displayStatus shows the local status instead of gate feedback;
     * irisAction sets it 60 ticks ahead.
     */
    private long irisFeedbackUntil;

    public DhdComponents hardware() { return components; }
    /**
     * Re-runs the lookup without a player. If the current link still resolves, findGate only
     * checks its close revision and returns; a new search happens only when the link has become
     * invalid, for example after the range shrank.
     */
    public void componentsChanged() {
        if (loadingComponents) return;
        if (level instanceof ServerLevel) {
            // Any range/material capability change takes effect without requiring the
            // player to press the lookup button again.
            findGate(null, false);
            GateBlockEntity gate = loadedLinkedGate();
            if (gate != null) {
                JourneyGate adapter = JourneyNetworkBridge.find(gate);
                if (adapter != null) adapter.interfaceDhdChanged();
            }
        }
        synchronizeState();
    }
    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // The components get the level too, because they run their own logic against the world.
        components.setLevel(level);
    }
    /**
     * Used squared: callers compare gateDistance against range()*range(), so a range of 16 accepts
     * a gate at a squared distance of at most 256.
     */
    public double range() { return supergateController() ? 150.0 : components.getMaxConnectionDistance(); }
    public boolean supergateController() { return getBlockState().is(Wayfarer.PUDDLE_JUMPER_DHD.get()); }
    /**
     * Returns a squared distance, which is why horizontalDistance takes its square root. Supergate
     * controllers measure it with their own space helper.
     */
    private double gateDistance(BlockPos pos) {
        return supergateController() ? SupergateDhdSpace.distance(level, worldPosition, pos)
                : MountedControlDevices.distance(level, worldPosition, pos);
    }
    /**
     * Regular DHDs accept players within 64 blocks of the control link. Supergate controllers use
     * their own proximity rule.
     */
    public boolean playerNear(Player player) {
        return supergateController() ? SupergateDhdSpace.playerNear(player, level, worldPosition)
                : SupergateControlLinks.playerNear(player, level, worldPosition, 64.0);
    }
    /**
     * Only the Pegasus style has its own cost; every other style, including Asgard and supergate
     * controllers, pays the Milky Way cost.
     */
    private long buttonCost() {
        return pegasus()
                ? CommonDHDConfig.pegasus_dhd_button_press_energy_cost.get()
                : CommonDHDConfig.milky_way_dhd_button_press_energy_cost.get();
    }
    /**
     * Checks, using the true flag, whether the full cost is available. The real draw with false
     * happens later in consumeButton, and only once the press has passed its other checks. A
     * shortfall sets status 22 and plays the throttled failure sound.
     */
    private boolean buttonEnergy() {
        if (!StargateConnection.REQUIRE_ENERGY) return true;
        if (power.depleteEnergy(buttonCost(), true) < buttonCost()) {
            status = 22;
            fail();
            return false;
        }
        return true;
    }
    private void consumeButton() {
        if (StargateConnection.REQUIRE_ENERGY) power.depleteEnergy(buttonCost(), false);
    }

    /**
     * Order matters: power ticks first, then the link is resolved (retried every 20 ticks if
     * missing), then energy flows to the gate, auto-close runs, the entry is shared, and energy is
     * synced at most once a second.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, DhdBlockEntity dhd) {
        dhd.components.tickPower();
        // Retry the gate lookup once a second while no gate is linked.
        GateBlockEntity linkedGate = dhd.loadedLinkedGate();
        if (linkedGate == null && level.getGameTime() % 20 == 0) {
            dhd.findGate(null, false);
            linkedGate = dhd.loadedLinkedGate();
        }
        // Transfers only while the DHD holds at least its reserve. The amount is the gate's
        // shortfall to the target, capped by the transfer rate: with a target of 1000, a gate at
        // 700 and a rate of 100, min(300, 100) moves 100. A gate already at 1200 gets 0.
        if (linkedGate != null && dhd.power.getTrueEnergyStored()
                >= GateEnergy.reserve(dhd.power.getTrueMaxEnergyStored())) {
            long needed = Math.min(
                    Math.max(0, dhd.components.getEnergyTarget()
                            - linkedGate.power().getTrueEnergyStored()),
                    Math.max(0, dhd.components.maxEnergyTransfer()));
            GateEnergy.transfer(dhd.power, linkedGate.power(), needed);
        }
        // Auto-close is off at 0 ticks. Otherwise it disconnects a travel-ready, interface-used
        // gate once its last-traveler count exceeds the configured ticks.
        if (linkedGate != null && dhd.components.autocloseTicks() > 0
                && linkedGate.travelReady() && linkedGate.interfaceUsed()
                && linkedGate.interfaceLastTraveler() > dhd.components.autocloseTicks()) {
            GateNetwork.disconnect(linkedGate);
        }
        // Share the in-progress entry with the linked gate.
        if (linkedGate != null) linkedGate.directSelection(pos, dhd.input.snapshot());
        long stored = dhd.power.getTrueEnergyStored();
        if (level.getGameTime() % 20 == 0 && stored != dhd.lastEnergySync) {
            dhd.lastEnergySync = stored;
            dhd.synchronizeState();
        }
    }
    /**
     * The old gate is resolved before the fields are cleared, because loadedLinkedGate needs
     * linked. It then drops this DHD's preview and registration.
     */
    void unlink() {
        GateBlockEntity old = loadedLinkedGate();
        linked = null;
        linkedDimension = null;
        if (old != null) {
            old.clearPreview(worldPosition);
            old.forgetDhd(this);
        }
    }
    public DhdBlockEntity(BlockPos pos, BlockState state) {
        super(Wayfarer.DHD_ENTITY.get(), pos, state);
        // The 39 matches action's symbol id bound (ids 0 to 38).
        input = new DhdInput(39);
    }

    public boolean asgard() { return getBlockState().is(Wayfarer.ASGARD_DHD.get()); }
    public boolean pegasus() { return getBlockState().is(Wayfarer.PEGASUS_DHD.get()); }
    /**
     * The supergate check comes first, so a puddle-jumper block is never classed as another style.
     */
    public DhdStyle style() {
        return supergateController() ? DhdStyle.PUDDLE_JUMPER
                : asgard() ? DhdStyle.ASGARD
                : pegasus() ? DhdStyle.PEGASUS : DhdStyle.MILKY_WAY;
    }
    private boolean compatible(GateBlockEntity gate) {
        // Supergate controllers accept any functional gate; other DHDs only gates
        // their style accepts.
        return gate.functional() && (supergateController()
                || style().accepts(gate.milkyWay(), gate.pegasus(), gate.universe()));
    }
    public int count() { return input.size(); }
    public int key(int index) { return input.get(index); }
    public boolean selected(int key) {
        for (int i = 0; i < input.size(); i++) if (input.get(i) == key) return true;
        return false;
    }
    /**
     * Priority: an unexpired iris message first, then any nonzero gate connection status, then the
     * energy shortfall code 22, then 23 when the gate reports not enough power, else the stored
     * status.
     */
    private int displayStatus() {
        // Iris confirmations are local DHD-panel state with an expiry time. Keep
        // them visible instead of replacing them immediately with the paired gate's
        // generic synchronized feedback.
        if (level != null && level.getGameTime() < irisFeedbackUntil) return status;
        GateBlockEntity gate = loadedLinkedGate();
        int mapped = gate == null ? 0
                : gate.connectionStatus();
        if (mapped != 0) return mapped;
        if (status == 22) return status;
        return gate != null && gate.interfaceFeedback() == net.povstalec.sgjourney.common.sgjourney.StargateInfo.Feedback.NOT_ENOUGH_POWER
                ? 23 : status;
    }

    boolean interfaceLinkedTo(GateBlockEntity gate) {
        return loadedLinkedGate() == gate;
    }

    /**
     * Only supergate controllers are bound to a dimension. A missing dimension counts as the same
     * world, so links from older saves keep working.
     */
    private boolean sameLinkedWorld() {
        return !supergateController() || linkedDimension == null
                || level != null && linkedDimension.equals(level.dimension().location());
    }
    /**
     * Returns null on the client, for an unloaded chunk, or for a gate now out of range or
     * incompatible. Each successful resolve also registers this DHD with the gate, and this runs
     * every tick and on every data read.
     */
    GateBlockEntity loadedLinkedGate() {
        if (!sameLinkedWorld() || linked == null || !(level instanceof ServerLevel)
                || !level.hasChunkAt(linked)
                || gateDistance(linked) > range() * range()) return null;
        if (level.getBlockEntity(linked) instanceof GateBlockEntity gate
                && compatible(gate)) {
            gate.noteDhd(this);
            return gate;
        }
        return null;
    }
    /**
     * Adds the player's permission on the linked position to the plain resolve.
     */
    private GateBlockEntity gate(Player player) {
        GateBlockEntity gate = loadedLinkedGate();
        return gate == null || !level.mayInteract(player, linked) ? null : gate;
    }
    /**
     * Acts at most once per revision, so a close reported both by callback and by observation
     * clears the input only once.
     */
    private void resetForCloseRevision(long revision) {
        if (seenCloseRevision == revision) return;
        seenCloseRevision = revision;
        input.clear();
        status = 0;
        synchronizeState();
    }

    private void observeGateCloseRevision(GateBlockEntity gate) {
        long revision = gate.dhdCloseRevision();
        if (seenCloseRevision < 0) {
            // Initial link/migration. A gate that was already closed must not erase
            // the player's in-progress DHD input merely because it was observed.
            seenCloseRevision = revision;
            setChanged();
        } else if (seenCloseRevision != revision) {
            // The linked gate completed a close since the last observation.
            resetForCloseRevision(revision);
        }
    }

    /**
     * Clears the entered input when the linked gate reports a close.
     */
    public void linkedGateClosed(BlockPos source, long revision) {
        // Ignored unless the report comes from the currently linked, resolvable gate. A close of
        // some other gate never clears this panel.
        if (!(level instanceof ServerLevel) || !source.equals(linked)
                || loadedLinkedGate() == null) return;
        resetForCloseRevision(revision);
    }

    /** Server-only observation of a linked gate that became available. */
    public void linkedGateAvailable(GateBlockEntity gate) {
        // The range test is written as a negated <= so that a NaN distance is also rejected.
        if (!(level instanceof ServerLevel) || !sameLinkedWorld() || !compatible(gate)
                || !gate.getBlockPos().equals(linked)
                || !(gateDistance(linked) <= range() * range())) return;
        observeGateCloseRevision(gate);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Saves without a dimension get the current one, which is then written out on the next
        // save.
        if (level instanceof ServerLevel && linked != null && linkedDimension == null) {
            linkedDimension = level.dimension().location();
            setChanged();
        }
        if (level instanceof ServerLevel && symbolMigrationPending) {
            setChanged();
            symbolMigrationPending = false;
        }
        GateBlockEntity gate = loadedLinkedGate();
        if (gate != null) observeGateCloseRevision(gate);
    }

    /**
     * The remote flag forces a new search even when the current link still resolves. Without it, a
     * valid link, or a pinned supergate link, is kept and the method returns early.
     */
    public void findGate(Player player, boolean remote) {
        if (!(level instanceof ServerLevel server)) return;
        GateBlockEntity previous = player == null ? loadedLinkedGate() : gate(player);
        if (previous != null) {
            observeGateCloseRevision(previous);
            if (!remote) return;
        }
        // A pinned supergate selection is kept even while its gate is unavailable.
        if (supergateController() && pinnedGate && !remote) {
            if (status != 1) {
                status = 1;
                synchronizeState();
            }
            return;
        }
        BlockPos oldLinked = linked;
        net.minecraft.resources.ResourceLocation oldDimension = linkedDimension;
        GateBlockEntity oldGate = loadedLinkedGate();
        // Cleared before searching, so the position tie-break starts empty and a search with no
        // candidate leaves no link.
        linked = null;
        double nearest = Double.POSITIVE_INFINITY;
        if (supergateController()) {
            List<GateBlockEntity> gates = selectableGates(player);
            if (!gates.isEmpty()) {
                // Remote presses cycle through the ordered list. With gates [A, B, C] and C
                // linked, (2 + 1) % 3 = 0 selects A. An old link not in the list falls back to
                // index 0, the nearest gate.
                int next = 0;
                if (remote && oldLinked != null) {
                    for (int i = 0; i < gates.size(); i++)
                        if (oldLinked.equals(gates.get(i).getBlockPos())) {
                            next = (i + 1) % gates.size();
                            break;
                        }
                }
                linked = gates.get(next).getBlockPos().immutable();
            }
        } else for (GateBlockEntity stargate : GateNetwork.loadedGates(server)) {
            if (!compatible(stargate)) continue;
            BlockPos candidate = stargate.getBlockPos();
            double distance = gateDistance(candidate);
            // Player lookups only consider gates the player may interact with.
            if (distance <= range() * range()
                    && (player == null || server.mayInteract(player, candidate))
                    && (distance < nearest || distance == nearest
                    && (linked == null || candidate.asLong() < linked.asLong()))) {
                nearest = distance;
                linked = candidate.immutable();
            }
        }
        // Bind the selected gate's dimension before resolving it.
        linkedDimension = linked == null ? null : level.dimension().location();
        // Resolved only after the dimension is set, because loadedLinkedGate rejects supergate
        // links whose dimension does not match.
        GateBlockEntity found = loadedLinkedGate();
        // A supergate controller that changed gate or dimension drops the partial entry, so it is
        // not carried over to another gate.
        if (supergateController() && (!Objects.equals(oldLinked, linked)
                || !Objects.equals(oldDimension, linkedDimension))) {
            input.clear();
            status = 0;
        }
        if (supergateController() && remote && player != null && linked != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.sgjourney_mobs.supergate_dhd_link",
                    linked.getX(), linked.getY(), linked.getZ()), false);
        }
        if (oldGate != null && oldGate != found) {
            oldGate.clearPreview(worldPosition);
            oldGate.forgetDhd(this);
        }
        // With no gate the revision returns to -1, so the next link adopts its gate's revision. A
        // new link, or one not yet observed, adopts the current revision so that past closes do
        // not clear fresh input.
        if (found == null) {
            seenCloseRevision = -1;
        } else if (!Objects.equals(oldLinked, linked)
                || !Objects.equals(oldDimension, linkedDimension)
                || seenCloseRevision < 0) {
            seenCloseRevision = found.dhdCloseRevision();
        }
        status = linked == null ? 1 : 0;
        synchronizeState();
    }
    /** Range-independent supergate selection; performs no lookup. */
    public BlockPos selectedGatePosition() {
        // Returns the stored position even when it is unloaded or out of range; it is null only
        // when a supergate link points to another dimension.
        return sameLinkedWorld() ? linked : null;
    }
    /**
     * Supergate controller candidates, ordered by distance and then by position.
     */
    public List<GateBlockEntity> selectableGates(Player player) {
        if (!supergateController() || !(level instanceof ServerLevel server)) return List.of();
        ArrayList<GateBlockEntity> result = new ArrayList<>();
        IdentityHashMap<GateBlockEntity, Double> distances = new IdentityHashMap<>();
        for (GateBlockEntity stargate : GateNetwork.loadedGates(server)) {
            if (!compatible(stargate)) continue;
            double distance = gateDistance(stargate.getBlockPos());
            // Candidates are filtered by SupergateDhdRange rather than range(). Distances are
            // cached in an identity map so the sort does not recompute them.
            if (SupergateDhdRange.contains(distance)
                    && (player == null || server.mayInteract(player, stargate.getBlockPos()))) {
                result.add(stargate);
                distances.put(stargate, distance);
            }
        }
        // The BlockPos tie-breaker keeps the order deterministic.
        result.sort(Comparator.comparingDouble((GateBlockEntity gate) -> distances.get(gate))
                .thenComparingLong(gate -> gate.getBlockPos().asLong()));
        return result;
    }
    public double horizontalDistance(GateBlockEntity stargate) {
        return Math.sqrt(gateDistance(stargate.getBlockPos()));
    }
    /** Pins the supergate controller to the chosen gate. */
    public boolean selectGate(Player player, BlockPos gate) {
        // Only gates in the player's current selectable list can be chosen, so permission and
        // range rules match the list the player was shown.
        if (!player.mayBuild() || !playerNear(player)
                || !MountedControlDevices.mayInteract(level, player, worldPosition)) return false;
        GateBlockEntity chosen = null;
        for (GateBlockEntity candidate : selectableGates(player)) {
            if (candidate.getBlockPos().equals(gate)) {
                chosen = candidate;
                break;
            }
        }
        if (chosen == null || !SupergateDhdRange.contains(gateDistance(chosen.getBlockPos()))) {
            return false;
        }
        GateBlockEntity old = loadedLinkedGate();
        // Pinning happens even when the gate is unchanged. Input is cleared and the revision
        // adopted only when the position or dimension changes.
        boolean changed = !gate.equals(linked) || !sameLinkedWorld();
        pinnedGate = true;
        linkedDimension = level.dimension().location();
        if (changed) {
            if (old != null) {
                old.clearPreview(worldPosition);
                old.forgetDhd(this);
            }
            input.clear();
            linked = gate.immutable();
            seenCloseRevision = chosen.dhdCloseRevision();
        }
        status = 0;
        chosen.noteDhd(this);
        chosen.directSelection(worldPosition, input.snapshot());
        synchronizeState();
        return true;
    }
    /**
     * Ids 0 to 38 push symbols, 100 to 105 are commands, and 106 to 108 drive the iris. Unknown
     * ids return without syncing.
     */
    public void action(Player player, int id) {
        if (level == null || level.isClientSide || !player.mayBuild()
                || !MountedControlDevices.mayInteract(level, player, worldPosition)
                || !playerNear(player)) return;
        if (id >= 0 && id < 39) {
            if (!buttonEnergy()) {
                synchronizeState();
                return;
            }
            // A rejected push sets status 3 and draws no energy. A successful one pays, plays the
            // press sound, and resets the gate's feedback to NONE.
            boolean ok = input.push(id);
            status = ok ? 0 : 3;
            if (ok) {
                consumeButton();
                GateAudio.dhd(this, false);
                GateBlockEntity gate = loadedLinkedGate();
                if (gate != null) gate.interfaceFeedback(
                        net.povstalec.sgjourney.common.sgjourney.StargateInfo.Feedback.NONE);
            }
            GateBlockEntity gate = loadedLinkedGate();
            if (gate != null) gate.directSelection(worldPosition, input.snapshot());
            synchronizeState();
            return;
        }
        if (id >= 106 && id <= 108) {
            irisAction(player, id);
            return;
        }
        switch (id) {
            // Dials with the entry as it stands. Energy is drawn only when a dial is actually
            // attempted, not when the gate is missing or the entry is incomplete.
            case 100 -> {
                if (!buttonEnergy()) {
                    synchronizeState();
                    return;
                }
                GateAudio.dhd(this, true);
                findGate(player, false);
                GateBlockEntity gate = gate(player);
                if (gate == null) {
                    status = 1;
                    fail();
                } else if (!input.complete()) {
                    status = 3;
                    fail();
                } else {
                    consumeButton();
                    status = gate.dialFromDhd(player, input.snapshot());
                    components.onDialAttempt(gate.interfaceDetails(),
                            new net.povstalec.sgjourney.common.sgjourney.Address.Immutable(input.snapshot()));
                    // Statuses 4 and 18 are not failures.
                    if (status != 4 && status != 18) fail();
                }
            }
            case 101 -> {
                GateBlockEntity interfaced = gate(player);
                // Checked before the energy test, so a refused disconnect returns without cost,
                // status change or sync.
                if (interfaced != null && interfaced.rejectIncomingDisconnect(player)) return;
                if (!buttonEnergy()) {
                    synchronizeState();
                    return;
                }
                if (interfaced != null && interfaced.dhdBusy()) {
                    consumeButton();
                    GateAudio.dhd(this, true);
                    interfaced.closeFromDhd(player);
                    status = 0;
                } else status = 1;
            }
            // Back and clear are free and need no linked gate.
            case 102 -> {
                input.back();
                status = 0;
            }
            case 103 -> {
                input.clear();
                status = 0;
            }
            // Forced search; supergate controllers select their gate through selectGate.
            case 104 -> {
                // findGate syncs by itself, so this case returns without the shared tail.
                if (!supergateController()) findGate(player, true);
                return;
            }
            case 105 -> {
                findGate(player, false);
                GateBlockEntity gate = gate(player);
                if (gate != null) gate.showAddress(player);
                else {
                    status = 1;
                    fail();
                }
                synchronizeState();
                return;
            }
            default -> { return; }
        }
        // Shared tail for ids 100 to 103: the gate gets the new entry, then clients are updated.
        GateBlockEntity gate = loadedLinkedGate();
        if (gate != null) gate.directSelection(worldPosition, input.snapshot());
        synchronizeState();
    }

    private void irisAction(Player player, int id) {
        findGate(player, false);
        GateBlockEntity linkedGate = gate(player);
        if (linkedGate == null) status = 1;
        else if (!linkedGate.irisInfo().hasIris()) {
            status = 24;
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.wayfarer.iris_missing"), true);
        } else {
            // Id 106 opens, 107 closes and 108 sets idle. Accepted commands report 26, 27 or 28,
            // rejected ones report 25, and a gate without an iris reports 24.
            IrisInfo.IrisMotion motion = id == 106 ? IrisInfo.IrisMotion.OPENING_COMPUTER
                    : id == 107 ? IrisInfo.IrisMotion.CLOSING_COMPUTER
                    : IrisInfo.IrisMotion.IDLE;
            boolean accepted = linkedGate.irisInfo().playerControl(player, motion);
            status = accepted ? (id == 106 ? 26 : id == 107 ? 27 : 28) : 25;
        }
        // Keeps the iris result on the panel for 60 ticks, ahead of gate feedback in
        // displayStatus.
        irisFeedbackUntil = level.getGameTime() + 60L;
        synchronizeState();
    }
    private void fail() {
        // Throttled: at most one failure sound per 80 ticks, however many failures happen.
        if (level instanceof ServerLevel server && server.getGameTime() - lastFail >= 80) {
            lastFail = server.getGameTime();
            GateAudio.dhdFailure(this);
        }
    }
    private void synchronizeState() {
        setChanged();
        // Flag 2 sends the block update to clients, which then receive getUpdateTag's full state.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Components", components.save(registries));
        // Energy is written both inside the components and on its own; the separate value is only
        // read back for saves without a Components entry.
        tag.putLong("DhdEnergy", power.getTrueEnergyStored());
        tag.putIntArray("Keys", input.snapshot());
        // Symbol encoding version of the stored keys.
        tag.putInt("DhdSymbolsVersion", 1);
        tag.putBoolean("PinnedGate", pinnedGate);
        tag.putLong("SeenDhdCloseRevision", seenCloseRevision);
        if (linked != null) {
            tag.putLong("LinkedGate", linked.asLong());
            if (linkedDimension != null) tag.putString("LinkedGateDimension", linkedDimension.toString());
        }
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Suppress componentsChanged while the components are restored.
        loadingComponents = true;
        try {
            // Legacy saves with no Components entry start from an empty compound, then take their
            // energy from DhdEnergy.
            if (tag.contains("Components", Tag.TAG_COMPOUND)) components.load(tag.getCompound("Components"), registries);
            else {
                components.load(new CompoundTag(), registries);
                power.setEnergyNoUpdate(tag.getLong("DhdEnergy"));
            }
        } finally { loadingComponents = false; }
        // The version is read before the keys are converted, since GateSymbols converts keys
        // according to the stored version.
        symbolMigrationPending = tag.getInt("DhdSymbolsVersion") < 1;
        // Keys from older symbol versions are converted by GateSymbols.
        input.load(GateSymbols.loadDhdKeys(tag.getIntArray("Keys"), asgard(),
                tag.getInt("DhdSymbolsVersion")));
        // Values below -1 are clamped to -1, the "not yet observed" state.
        seenCloseRevision = tag.contains("SeenDhdCloseRevision")
                ? Math.max(-1, tag.getLong("SeenDhdCloseRevision")) : -1;
        // Older saves may lack the dimension; onLoad fills it in for a linked gate.
        linkedDimension = tag.contains("LinkedGateDimension")
                ? net.minecraft.resources.ResourceLocation.tryParse(tag.getString("LinkedGateDimension"))
                : null;
        pinnedGate = tag.getBoolean("PinnedGate");
        linked = tag.contains("LinkedGate") ? BlockPos.of(tag.getLong("LinkedGate")) : null;
        // The status is not saved, so every load starts with a blank panel code.
        status = 0;
    }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives the same data as a save, including keys, link and components.
        return saveWithoutMetadata(registries);
    }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Slot layout: 0 style, 1 entry length, 2 to 10 entry keys, 11 panel status, 12 to 15 DHD
     * energy, 16 to 19 gate energy, 20 iris progress plus 1 (0 when there is no iris), 21 iris
     * motion ordinal, 22 the supergate flag. Writes are ignored.
     */
    public final ContainerData data = new ContainerData() {
        @Override public int get(int id) {
            if (id == 22) return supergateController() ? 1 : 0;
            if (id == 20) {
                GateBlockEntity gate = loadedLinkedGate();
                return gate == null || !gate.irisInfo().hasIris()
                        ? 0 : gate.irisInfo().getIrisProgress() + 1;
            }
            if (id == 21) {
                GateBlockEntity gate = loadedLinkedGate();
                return gate == null ? 0 : gate.irisInfo().getIrisMotion().ordinal();
            }
            if (id >= 12 && id < 20) {
                GateBlockEntity gate = loadedLinkedGate();
                long value = id < 16 ? power.getTrueEnergyStored()
                        : gate == null ? 0 : gate.power().getTrueEnergyStored();
                // Each long is split into four 16-bit parts, lowest first. For 0x0001000200030004,
                // id 12 shifts by 0 and gives 0x0004; id 13 shifts by 16 and gives 0x0003.
                return (int) (value >>> (id < 16 ? id - 12 : id - 16) * 16) & 0xFFFF;
            }
            return id == 0 ? style().id() : id == 1 ? input.size() : id == 11 ? displayStatus()
                    : id >= 2 && id < 11 ? input.get(id - 2) : 0;
        }
        @Override public void set(int id, int value) {}
        @Override public int getCount() { return 23; }
    };
}
