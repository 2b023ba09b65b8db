/*
 * Drives one gate block through its dial, open, close and cancel timeline, saves that state to NBT
 * and mirrors it to clients. Requests arrive through interact, dialFromDhd, dialFromComputer, DHD
 * preview calls and the journey and raid session methods; beginConnection stamps the start tick,
 * and the static tick advances the state every game tick, latching the opening, ending closes and
 * cancels after fixed tick counts, and running kawoosh damage and transit while open. Timing is
 * held as game-time stamps (started, openedAt, closeStarted, cancelStarted, each -1 when unset),
 * and getters such as litMask and ringAngle turn their ages into animation values. When a session
 * ends, finishDhdSession bumps a revision and tells remembered and nearby DHDs. Changes made by
 * dialing, previews and the tick go through synchronize, which marks the entity dirty and sends a
 * block update carrying the full saved tag.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.DialingStyle;
import com.welbelix.wayfarer.core.DialingTimeline;
import com.welbelix.wayfarer.core.GateAddress;
import com.welbelix.wayfarer.core.GateConnection;
import com.welbelix.wayfarer.core.GateDirectory;
import com.welbelix.wayfarer.core.GateRouteDirectory;
import com.welbelix.wayfarer.core.GateTransitMath;
import com.welbelix.wayfarer.core.KawooshVolume;
import com.welbelix.wayfarer.core.MilkyWayDialing;
import com.welbelix.wayfarer.core.SupergateOpening;
import com.welbelix.wayfarer.core.WormholeTimeline;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.StargateType;

public class GateBlockEntity extends BlockEntity implements IrisInfo.Interface {
    /**
     * Created with a back-reference to this gate; tick calls tickIris on the server, and its data
     * is written first in saveAdditional and read first in loadAdditional.
     */
    private final GateIris iris = new GateIris(this);

    @Override
    public GateIris irisInfo() {
        return this.iris;
    }

    /**
     * Per-cell block-state overrides keyed by (u, v), saved under PedestalCamouflage and sent to
     * clients with the rest of the tag.
     */
    private final GateCamouflageData camouflage = new GateCamouflageData();

    public BlockState appearance(int u, int v) {
        return this.camouflage.get(u, v);
    }

    /**
     * Only the server changes camouflage, and only for cells GateCamouflage marks eligible; a null
     * appearance skips the validity check and is passed to the store as is, and each accepted
     * change is synchronized so clients redraw it.
     */
    public void setAppearance(int u, int v, BlockState appearance) {
        if (this.level == null || this.level.isClientSide
                || !GateCamouflage.eligible(u, v)
                || appearance != null && !GateCamouflage.validAppearance(appearance)) {
            return;
        }
        this.camouflage.set(u, v, appearance);
        this.synchronize();
    }

    public Map<GateStructure.Cell, BlockState> appearances() {
        return this.camouflage.entries();
    }

    /**
     * Symbols used by the ring-angle math; starts as the seven-symbol demo address and is replaced
     * by beginConnection, previews and loading.
     */
    private GateAddress address = GateAddress.demo(7);
    public GateAddress dialAddress() {
        return this.address;
    }

    /**
     * The family checks compare the current block state with the registered gate blocks, so the
     * answer follows whatever block this entity currently sits in.
     */
    public boolean pegasus() {
        return this.getBlockState().is(Wayfarer.PEGASUS_GATE.get());
    }

    public boolean universe() {
        return this.getBlockState().is(Wayfarer.UNIVERSE_GATE.get());
    }

    public boolean milkyWay() {
        return this.getBlockState().is(Wayfarer.MILKY_WAY_GATE.get());
    }

    /**
     * Server-side reconciliation, run every tick and again on load. After the journey bridge
     * check, a loading flag no longer backed by a universe request is finished, and a connection
     * left with no journey or raid session, no held request and no live network entry is cleared
     * and then stopped, which starts a close or cancel animation from the remaining stamps. The
     * last step ends any close or cancel that has run its full length.
     */
    public void checkConnectionState() {
        if (!(this.level instanceof ServerLevel server) || !this.functional()) {
            return;
        }
        JourneyNetworkBridge.checkConnectionState(this);
        if (this.loading && !GateUniverse.get(server.getServer()).holdsRequest(this)) {
            this.finishLoading();
        }
        if (this.connection != null && this.journeySession == null && this.raidSession == null
                && !GateUniverse.get(server.getServer()).holdsRequest(this) && !GateNetwork.live(this)) {
            LogUtils.getLogger().info("Resetting missing direct gate connection: {}", this.busyDetails());
            this.clearConnection();
            this.stopConnection();
        }
        this.finishElapsedClose(this.level.getGameTime());
    }

    /**
     * Builds a one-line state summary for logs; the native session fields come from the journey
     * adapter and read null when no adapter is found.
     */
    private String busyDetails() {
        JourneyGate adapter = JourneyNetworkBridge.find(this);
        return "dimension=" + (this.level == null ? "none" : this.level.dimension().location())
                + ", pos=" + this.worldPosition
                + ", supergate=" + this.supergate()
                + ", phase=" + this.connectionStatus()
                + ", loading=" + this.loading
                + ", running=" + this.running()
                + ", latched=" + this.latched
                + ", closing=" + (this.closeStarted >= 0L)
                + ", cancelling=" + this.cancelling()
                + ", physicalSession=" + (this.connection == null ? null : this.connection.session())
                + ", nativeSession=" + (adapter == null ? null : adapter.connectionId())
                + ", nativeOwned=" + (adapter != null && adapter.owns(adapter.connectionId()));
    }

    /**
     * Logs only when the level is a ServerLevel; client-side calls do nothing.
     */
    public void logBusy(String context) {
        if (this.level instanceof ServerLevel) {
            LogUtils.getLogger().info("SG Mobs gate busy [{}]: {}", context, this.busyDetails());
        }
    }

    /**
     * True while any stage of a dial is under way: loading a destination, dialing, latched,
     * cancelling or closing. Previews and raid openings are refused while this holds, and
     * closeFromDhd requires it.
     */
    public boolean dhdBusy() {
        return this.loading || this.running() || this.latched || this.cancelling() || this.closeStarted >= 0L;
    }

    /**
     * Interface state shared with the journey integration: positions of attached interfaces, the
     * symbols currently entered, and an observer ticked on the server. The accessors below return
     * these collections themselves, not copies, so callers change them in place.
     */
    private final Set<BlockPos> interfacePositions = new HashSet<>();
    private final List<Integer> interfaceInput = new ArrayList<>();
    private final JourneyInterfaces.Observer interfaceObserver = new JourneyInterfaces.Observer();
    /**
     * Last feedback and its detailed message; both overloads of interfaceFeedback set the two
     * together.
     */
    private StargateInfo.Feedback interfaceFeedback = StargateInfo.Feedback.NONE;
    private StargateInfo.FeedbackMessage interfaceDetailedFeedback = StargateInfo.Feedback.NONE.withInfo();
    /**
     * Game tick of the last recorded traveler, or -1 when none has passed since the current
     * connection began; beginConnection resets it.
     */
    private long interfaceTraveler = -1L;

    Set<BlockPos> interfacePositions() {
        return this.interfacePositions;
    }

    List<Integer> interfaceInput() {
        return this.interfaceInput;
    }

    public boolean incoming() {
        return this.receiving;
    }

    boolean interfaceConnected() {
        return this.connection != null;
    }

    public boolean isConnected() {
        return this.interfaceConnected();
    }

    public boolean isWormholeOpen() {
        return this.travelReady();
    }

    StargateInfo.Feedback interfaceFeedback() {
        return this.interfaceFeedback;
    }

    void interfaceFeedback(StargateInfo.Feedback feedback) {
        this.interfaceFeedback = feedback;
        this.interfaceDetailedFeedback = feedback.withInfo();
    }

    void interfaceFeedback(StargateInfo.FeedbackMessage feedback) {
        this.interfaceFeedback = feedback.feedback();
        this.interfaceDetailedFeedback = feedback;
    }

    StargateInfo.FeedbackMessage interfaceDetails() {
        return this.interfaceDetailedFeedback;
    }

    /**
     * Ticks since the last traveler, clamped into the int range, or 0 when none is recorded. A
     * traveler at tick 1000 read at tick 1250 gives 250.
     */
    public int interfaceLastTraveler() {
        return this.interfaceTraveler < 0L
                ? 0
                : (int) Math.min(Integer.MAX_VALUE, Math.max(0L, this.level.getGameTime() - this.interfaceTraveler));
    }

    void interfaceTraveler() {
        this.interfaceTraveler = this.level.getGameTime();
    }

    /**
     * Energy store sized from the common stargate config; the stored amount is saved as GateEnergy
     * and restored through setEnergyNoUpdate.
     */
    private final SGJourneyEnergy power = GateEnergy.storage(
            this,
            CommonStargateConfig.stargate_energy_capacity.get(),
            CommonStargateConfig.stargate_energy_max_receive.get(),
            true);

    /**
     * Position of a linked native DHD, saved as NativeDhd; the setter below marks the entity dirty
     * only when the value actually changes.
     */
    private BlockPos nativeDhdPosition;
    /**
     * Positions of this mod's DHDs that have announced themselves; used to find hardware, to
     * answer hasController and to send close and availability notices.
     */
    private final Set<BlockPos> ownDhdPositions = new HashSet<>();
    /**
     * Energy value last pushed to clients; tick compares against it every 20 ticks, so an energy
     * change causes at most one sync per 20 ticks.
     */
    private long lastEnergySync = -1L;

    public SGJourneyEnergy power() {
        return this.power;
    }

    public boolean interfaceUsed() {
        return this.interfaceTraveler >= 0L;
    }

    BlockPos nativeDhdPosition() {
        return this.nativeDhdPosition;
    }

    void nativeDhdPosition(BlockPos pos) {
        if (!Objects.equals(pos, this.nativeDhdPosition)) {
            this.nativeDhdPosition = pos;
            this.setChanged();
        }
    }

    /**
     * Stores an immutable copy so a mutable BlockPos passed in cannot alter the set's entries, and
     * tells the journey adapter only when the set actually gained the position.
     */
    void noteDhd(DhdBlockEntity dhd) {
        if (this.ownDhdPositions.add(dhd.getBlockPos().immutable())) {
            JourneyGate adapter = JourneyNetworkBridge.find(this);
            if (adapter != null) {
                adapter.interfaceDhdChanged();
            }
        }
    }

    /**
     * Mirror of noteDhd: the adapter hears about the change only if the position was present.
     */
    void forgetDhd(DhdBlockEntity dhd) {
        if (this.ownDhdPositions.remove(dhd.getBlockPos())) {
            JourneyGate adapter = JourneyNetworkBridge.find(this);
            if (adapter != null) {
                adapter.interfaceDhdChanged();
            }
        }
    }

    /**
     * Returns the hardware of the first remembered DHD that is in a loaded chunk and still linked
     * to this gate, or null without a level or a match. Iterates over a snapshot because
     * hasController removes from the same set.
     */
    DhdComponents ownDhdComponents() {
        if (this.level == null) {
            return null;
        }
        for (BlockPos pos : java.util.List.copyOf(this.ownDhdPositions)) {
            if (this.level.hasChunkAt(pos)
                    && this.level.getBlockEntity(pos) instanceof DhdBlockEntity dhd
                    && dhd.interfaceLinkedTo(this)) {
                return dhd.hardware();
            }
        }
        return null;
    }

    /**
     * A native controller found by the DHD bridge answers at once. Otherwise remembered positions
     * are checked: those in unloaded chunks are skipped and kept, while loaded positions no longer
     * holding a DHD linked here are pruned, which the snapshot copy allows during the loop.
     */
    boolean hasController() {
        if (JourneyDhdBridge.controller(this) != null) {
            return true;
        }
        for (BlockPos pos : java.util.List.copyOf(this.ownDhdPositions)) {
            if (!this.level.hasChunkAt(pos)) {
                continue;
            }
            if (this.level.getBlockEntity(pos) instanceof DhdBlockEntity dhd) {
                if (dhd.interfaceLinkedTo(this)) {
                    return true;
                }
            }
            this.ownDhdPositions.remove(pos);
        }
        return false;
    }

    /**
     * dialStyle is the style of the current or last dial, set by beginConnection and previews;
     * requestedStyle is a one-shot request that beginConnection consumes and resets to DIRECT.
     * directCount is how many symbols a DIRECT dial shows as encoded, and openingDelay pins the
     * opening tick at connection start, -1 meaning derive it on demand.
     */
    private DialingStyle dialStyle = DialingStyle.MECHANICAL;
    private DialingStyle requestedStyle = DialingStyle.DIRECT;
    private int directCount;
    private int openingDelay = -1;
    /**
     * DHD that owns the current direct preview; null when no preview is shown.
     */
    private BlockPos previewOwner;
    private UUID networkId;

    /**
     * Null-safe reads: a null field falls back to MECHANICAL for the current dial and to DIRECT
     * for a request.
     */
    public DialingStyle dialingStyle() {
        return this.dialStyle == null ? DialingStyle.MECHANICAL : this.dialStyle;
    }

    DialingStyle requestedStyle() {
        return this.requestedStyle == null ? DialingStyle.DIRECT : this.requestedStyle;
    }

    void requestStyle(DialingStyle style) {
        this.requestedStyle = style;
    }

    /**
     * Supergates never dial mechanically, whatever style is stored.
     */
    public boolean mechanicalDialing() {
        return this.dialingStyle() == DialingStyle.MECHANICAL && !this.supergate();
    }

    /**
     * Tick offset from started at which the wormhole opens. The value pinned by beginConnection is
     * preferred so later style changes cannot move the opening; otherwise it comes from the style
     * and address length, with supergates always using DIRECT timing.
     */
    int openingTick() {
        if (this.openingDelay >= 0) {
            return this.openingDelay;
        }
        return (this.supergate() ? DialingStyle.DIRECT : this.dialingStyle()).openingTick(this.length);
    }

    /**
     * The opening sound starts GateAudio.openingLead ticks before the opening itself.
     */
    private int openingSoundTick() {
        return this.openingTick() - GateAudio.openingLead(this);
    }

    /**
     * DIRECT dials report the stored count capped at the address length; mechanical dials count
     * the lit bits of the timeline mask at the current progress, so a mask with bits 1, 2 and 4
     * set gives 3. A mechanical gate without a connection reports 0.
     */
    public int encodedCount() {
        if (this.dialingStyle() == DialingStyle.DIRECT) {
            return Math.min(this.length, this.directCount);
        }
        return this.connection == null ? 0 : Integer.bitCount(DialingTimeline.litMask(
                this.length, this.elapsed(0.0F)));
    }

    /**
     * Ignored while a connection exists, when no preview is shown, or when a non-null owner
     * differs from the preview owner; a null owner clears any owner's preview.
     */
    void clearPreview(BlockPos owner) {
        if (this.connection != null || this.previewOwner == null
                || owner != null && !this.previewOwner.equals(owner)) {
            return;
        }
        GateAudio.clear(this);
        this.previewOwner = null;
        this.directCount = 0;
        this.interfaceInput.clear();
        this.synchronize();
    }

    /**
     * Shows the symbols a DHD has selected so far without dialing. An empty selection clears the
     * preview, and one DialingStyle.preview rejects is ignored. A repeat of the same owner, count
     * and symbols returns early so no sound replays. Only newly added symbols are reported to the
     * interfaces: with 2 already shown and 4 selected, chevrons 3 and 4 are reported.
     */
    void directSelection(BlockPos owner, int[] symbols) {
        if (this.level == null || this.level.isClientSide || this.dhdBusy()) {
            return;
        }
        if (symbols.length == 0) {
            this.clearPreview(owner);
            return;
        }
        GateAddress display;
        try {
            display = DialingStyle.preview(symbols);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        if (this.previewOwner != null && this.previewOwner.equals(owner)
                && this.directCount == symbols.length
                && java.util.Arrays.equals(this.address.symbols(), display.symbols())) {
            return;
        }
        // Symbols already shown for this owner; a different or absent owner counts from zero,
        // which also primes the audio below.
        int old = this.previewOwner != null && this.previewOwner.equals(owner) ? this.directCount : 0;
        this.address = display;
        this.length = display.length();
        this.dialStyle = DialingStyle.DIRECT;
        this.previewOwner = owner.immutable();
        this.directCount = symbols.length;
        this.interfaceInput.clear();
        for (int symbol : symbols) this.interfaceInput.add(symbol);
        if (this.directCount > old) {
            if (old == 0) GateAudio.prime(this);
            for (int i = old; i < this.directCount; i++) {
                JourneyInterfaces.chevron(this, i + 1, this.address.symbol(i));
            }
            // One chevron sound per update, for the slot of the newest symbol taken from the
            // chevron order for this address length.
            if (this.chevronAudio())
                GateAudio.play(this, GateAudio.chevronId(
                        this, false, true, DialingTimeline.chevronOrder(this.length)
                        [Math.min(this.length, this.directCount) - 1]), 1.1F);
        }
        this.synchronize();
    }

    /**
     * Address last reported by the journey integration (saved as JourneyAddress), the journey and
     * raid sessions that own the current connection, and a client-side adapter built lazily by
     * journeyCapability.
     */
    private int[] journeyAddress = new int[0];
    private UUID journeySession;
    private JourneyGate clientJourneyCapability;
    private UUID raidSession;

    /**
     * The server gets the adapter from the network bridge; the client builds its own JourneyGate
     * once from the type registered for this gate's family and caches it. When that type is not
     * registered it returns null and tries again on the next call.
     */
    JourneyGate journeyCapability() {
        if (this.level == null || this.isRemoved() || !this.functional()) {
            return null;
        }
        if (this.level instanceof ServerLevel) {
            return JourneyNetworkBridge.find(this);
        }
        if (this.clientJourneyCapability == null) {
            StargateType<?> type = StargateType.getType(JourneyGateRegistration
                    .id(JourneyGateRegistration.family(this)));
            if (type == null) return null;
            this.clientJourneyCapability = new JourneyGate(type, this);
        }
        return this.clientJourneyCapability;
    }

    /**
     * Copies on the way out and in so no caller shares the stored array; the setter marks dirty
     * only on a real change.
     */
    int[] journeyAddress() {
        return this.journeyAddress.clone();
    }

    void journeyAddress(int[] value) {
        if (!Arrays.equals(value, this.journeyAddress)) {
            this.journeyAddress = value.clone();
            this.setChanged();
        }
    }

    UUID journeySession() {
        return this.journeySession;
    }

    /**
     * A journey link is owned only when the session matches both the stored journey session and
     * the connection's session, and the gate is neither closing nor cancelling.
     */
    boolean ownsJourneyLink(UUID session) {
        return session != null && session.equals(this.journeySession) && this.connection != null
                && session.equals(this.connection.session()) && this.closeStarted < 0L && !this.cancelling();
    }

    /**
     * Records the session first; since beginConnection clears the close and cancel stamps,
     * ownsJourneyLink holds as soon as the connection is set. The connection is built from the
     * session, a fresh random UUID and this gate's own packed position.
     */
    void beginJourneyLink(UUID session, GateAddress selected, boolean incoming) {
        this.journeySession = session;
        this.beginConnection(selected, new GateConnection(
                session, UUID.randomUUID(), this.worldPosition.asLong(), incoming), this.level.getGameTime());
    }

    /**
     * Aligns a journey-driven connection with the peer's timing, skipped unless this gate owns the
     * session and is receiving or not dialing mechanically. The opening tick is now minus
     * connectionTicks plus kawooshStart; without a kawoosh the gate counts as opened 80 ticks ago.
     * Before opening, started is back-dated to the same fraction: connectionTicks 30, kawooshStart
     * 70 and an opening tick of 140 put started at now minus 60. Only changed values trigger a
     * sync.
     */
    void synchronizeJourneyIncoming(UUID session, int connectionTicks, int kawooshStart, boolean kawoosh) {
        if (!this.ownsJourneyLink(session) || !this.receiving && this.mechanicalDialing() || this.level == null) {
            return;
        }
        long now = this.level.getGameTime();
        long opening = now - connectionTicks + kawooshStart;
        if (!kawoosh) opening = now - 80L;
        boolean changed = false;
        if (this.receiving && this.dialingStyle() == DialingStyle.DIRECT) {
            // Incoming DIRECT gates light symbols in proportion to progress: length 7,
            // connectionTicks 30 and kawooshStart 70 give 30 * 7 / 70 = 3. The incoming sound
            // plays only when exactly one more symbol lights before the kawoosh.
            int count = kawoosh ? Math.min(this.length,
                    (int) ((long) Math.max(0, connectionTicks) * this.length / Math.max(1, kawooshStart))) : this.length;
            if (this.directCount != count) {
                if (count == this.directCount + 1 && kawoosh && connectionTicks <= kawooshStart) GateAudio.incoming(this);
                this.directCount = count;
                changed = true;
            }
        }
        if (now >= opening) {
            if (this.openedAt != opening || this.started >= 0L || !this.latched) {
                this.openedAt = opening;
                this.started = -1L;
                this.latched = true;
                // Moves the cursor to the last chevron sound event, two per symbol, so tick
                // replays none after the jump.
                this.chevronSoundCursor = this.length * 2 - 1;
                changed = true;
            }
        } else {
            long visualStart = now - Math.floorDiv((long) connectionTicks * this.openingTick(),
                    Math.max(1, kawooshStart));
            if (this.started != visualStart || this.openedAt >= 0L || this.latched) {
                this.started = visualStart;
                this.openedAt = -1L;
                this.latched = false;
                changed = true;
            }
        }
        // The opening sound is due openingLead ticks before opening and is marked played either
        // way, but it is heard only when the sync lands within one tick of that moment, so a late
        // sync stays silent.
        if (!this.openingSoundPlayed && now >= opening - GateAudio.openingLead(this)) {
            this.openingSoundPlayed = true;
            changed = true;
            if (kawoosh && now - (opening - GateAudio.openingLead(this)) <= 1L && this.level instanceof ServerLevel server)
                GateAudio.opening(this);
        }
        if (changed) this.synchronize();
    }

    /**
     * Foreign sessions are ignored. If the connection now belongs to another session, only the
     * journey reference is dropped; otherwise the connection is cleared and a close or cancel
     * started.
     */
    void endJourneyLink(UUID session) {
        if (session == null || !session.equals(this.journeySession)) return;
        if (this.connection != null && !session.equals(this.connection.session())) {
            this.journeySession = null;
            this.setChanged();
            return;
        }
        this.clearConnection();
        this.stopConnection();
        this.synchronize();
    }

    /**
     * Game tick at which tick disconnects a raid connection, -1 when none is active.
     */
    private long raidDeadline = -1L;

    /**
     * Opens an incoming connection on the server for a raid session, refusing when busy or given a
     * null session. The deadline adds 900 ticks, the duration (at least 20) and 100 more: duration
     * 10 at tick 5000 gives 5000 + 900 + 20 + 100 = 6020.
     */
    public boolean beginRaidIncoming(UUID session, int duration) {
        if (!(this.level instanceof ServerLevel server) || this.dhdBusy() || session == null) {
            return false;
        }
        this.raidSession = session;
        this.raidDeadline = server.getGameTime() + 900L + Math.max(20, duration) + 100L;
        this.beginConnection(GateAddress.demo(7), new GateConnection(
                session, UUID.randomUUID(), this.worldPosition.asLong(), true), server.getGameTime());
        return true;
    }

    /**
     * Requires the session to match both the raid session and the connection, the gate to be
     * receiving, and no close or cancel under way; tick relies on this to keep an owned raid
     * connection without a network entry.
     */
    public boolean ownsRaidIncoming(UUID session) {
        return session != null
                && session.equals(this.raidSession)
                && this.connection != null
                && session.equals(this.connection.session())
                && this.receiving
                && this.closeStarted < 0L
                && !this.cancelling();
    }

    public boolean raidIncomingReady(UUID session) {
        return this.ownsRaidIncoming(session) && this.travelReady();
    }

    /**
     * Only the owning session can end the raid connection, and only on the server.
     */
    public void endRaidIncoming(UUID session) {
        if (this.ownsRaidIncoming(session) && this.level instanceof ServerLevel) {
            GateNetwork.disconnect(this);
        }
    }

    /**
     * connection is the current link or null and receiving marks it incoming; loading is set while
     * a destination is resolved. dhdCloseRevision counts ended sessions for DHDs, and
     * dhdCloseNotified keeps completeDhdClose from notifying twice per close.
     */
    private GateConnection connection;
    private boolean receiving;
    private boolean loading;
    private long dhdCloseRevision;
    private boolean dhdCloseNotified;

    boolean loadingDestination() {
        return this.loading;
    }

    void beginLoading() {
        this.loading = true;
        this.synchronize();
    }

    /**
     * Ending a load also ends the DHD session, so linked DHDs receive a closed notice.
     */
    void finishLoading() {
        this.loading = false;
        this.finishDhdSession();
        this.synchronize();
    }

    /**
     * A connection with an empty peer dimension counts as same-dimension.
     */
    boolean crossDimensionConnection() {
        return this.connection != null && this.level != null
                && !this.connection.peerDimension().isEmpty()
                && !this.connection.peerDimension().equals(this.level.dimension().location().toString());
    }

    UUID networkId() {
        return this.networkId;
    }

    /**
     * The id must be non-null; the entity is marked dirty only when it changes.
     */
    void networkId(UUID id) {
        if (!id.equals(this.networkId)) {
            this.networkId = id;
            this.setChanged();
        }
    }

    GateConnection connection() {
        return this.connection;
    }

    /**
     * Drops the link and everything tied to it, including previews and sessions, but leaves the
     * timeline stamps, so a following stopConnection can still animate a close or cancel.
     */
    void clearConnection() {
        this.interfaceInput.clear();
        this.directCount = 0;
        this.previewOwner = null;
        this.journeySession = null;
        this.connection = null;
        this.raidSession = null;
        this.raidDeadline = -1L;
    }

    /**
     * Picks one code by precedence: loading, cancelling, closing, no connection, open and
     * travel-ready split by dimension and direction, open but not ready, then dialing split by
     * direction. An outgoing, travel-ready, same-dimension link reports 9; an incoming link not
     * yet open reports 10.
     */
    public int connectionStatus() {
        return this.loading ? 18 : this.cancelling() ? 14 : this.closeStarted >= 0L ? 13
                : this.connection == null ? 0
                : this.openedAt >= 0L
                ? this.travelReady() ? (this.crossDimensionConnection() ? this.receiving ? 21 : 20
                : this.receiving ? 16 : 9) : 15
                : this.receiving ? 10 : 4;
    }

    /**
     * Server only. Registers the gate in the network directory, records its routed and direct
     * addresses in the universe directory, and sends the energy line and both addresses before the
     * journey bridge adds its own.
     */
    public void showAddress(Player player) {
        if (this.level instanceof ServerLevel server) {
            GateDirectory.Entry entry = GateNetwork.get(server).register(this);
            GateRouteDirectory.Route route = GateUniverse.get(server.getServer())
                    .remember(server, entry);
            player.sendSystemMessage(Component.literal("Gate energy: "
                    + SGJourneyEnergy.energyToString(this.power.getTrueEnergyStored())
                    + " / "
                    + SGJourneyEnergy.energyToString(this.power.getTrueMaxEnergyStored())));
            sendAddress(player, "message.wayfarer.address", route.address(),
                    ChatFormatting.GOLD);
            GateRouteDirectory.Route direct = GateUniverse.get(server.getServer())
                    .rememberDirect(GateUniverse.endpoint(this), entry);
            sendAddress(player, "message.wayfarer.direct_address", direct.address(),
                    ChatFormatting.AQUA);
            JourneyNetworkBridge.showAddresses(this, player);
        }
    }

    /**
     * Pads each symbol to two digits and joins them with dashes, so 5, 12 and 3 read 05-12-03;
     * clicking the text copies it to the clipboard.
     */
    private static void sendAddress(Player player, String key, GateAddress address,
                                    ChatFormatting color) {
        StringBuilder text = new StringBuilder();
        for (int symbol : address.symbols()) {
            if (text.length() > 0) text.append('-');
            text.append(String.format(Locale.ROOT, "%02d", symbol));
        }
        MutableComponent copy = Component.literal(text.toString()).withStyle(style -> style
                .withColor(color)
                .withClickEvent(new ClickEvent(
                        ClickEvent.Action.COPY_TO_CLIPBOARD, text.toString())));
        player.sendSystemMessage(Component.translatable(key, copy));
    }

    /**
     * DHD dials request DIRECT style and computer dials MECHANICAL; both go through dialSelected.
     */
    public int dialFromDhd(Player player, int[] symbols) {
        return this.dialSelected(player, symbols, DialingStyle.DIRECT);
    }

    public int dialFromComputer(Player player, int[] symbols) {
        return this.dialSelected(player, symbols, DialingStyle.MECHANICAL);
    }

    /**
     * Returns 3 when the player may not build or interact here or the symbols do not form a valid
     * address; otherwise returns what the network's dial reports. The requested style lives only
     * for the dial call and is restored to DIRECT in finally, so a throwing dial leaves no request
     * behind. Fake players dial with a null initiator.
     */
    private int dialSelected(Player player, int[] symbols, DialingStyle style) {
        if (!(this.level instanceof ServerLevel server)
                || !player.mayBuild()
                || !this.level.mayInteract(player, this.worldPosition)) {
            return 3;
        }
        GateAddress selected;
        try {
            selected = new GateAddress(symbols);
        } catch (IllegalArgumentException e) {
            return 3;
        }
        this.requestStyle(this.supergate() ? DialingStyle.DIRECT : style);
        UUID initiator = player instanceof FakePlayer ? null : player.getUUID();
        try {
            return GateNetwork.get(server).dial(this, selected, initiator);
        } finally {
            this.requestStyle(DialingStyle.DIRECT);
        }
    }

    /**
     * Counts the dial as started for the codes connectionStatus gives while loading (18) and for
     * an outgoing link not yet open (4).
     */
    public boolean startFromDhd(Player player, int[] symbols) {
        int status = this.dialFromDhd(player, symbols);
        return status == 4 || status == 18;
    }

    /**
     * Uses the pending requested style, which the overload below then resets to DIRECT.
     */
    void beginConnection(GateAddress selected, GateConnection link, long now) {
        this.beginConnection(selected, link, now, this.requestedStyle());
    }

    /**
     * Starts a fresh timeline at now. The opening tick is pinned from the given style, supergates
     * are forced to DIRECT, and an outgoing DIRECT dial shows every symbol at once while an
     * incoming one starts at zero for tick to count up. All close, cancel and sound markers are
     * reset; feedback is system-wide for an empty peer dimension and interstellar otherwise.
     */
    void beginConnection(GateAddress selected, GateConnection link, long now, DialingStyle style) {
        this.openingDelay = style.openingTick(selected.length());
        this.dialStyle = this.supergate() ? DialingStyle.DIRECT : style;
        this.requestedStyle = DialingStyle.DIRECT;
        this.directCount = this.dialStyle == DialingStyle.DIRECT && !link.incoming()
                ? selected.length() : 0;
        this.previewOwner = null;
        this.interfaceInput.clear();
        this.interfaceTraveler = -1L;
        this.interfaceFeedback = link.peerDimension().isEmpty()
                ? StargateInfo.Feedback.CONNECTION_ESTABLISHED_SYSTEM_WIDE
                : StargateInfo.Feedback.CONNECTION_ESTABLISHED_INTERSTELLAR;
        this.loading = false;
        this.address = selected;
        this.length = selected.length();
        this.connection = link;
        this.receiving = link.incoming();
        this.started = now;
        this.cancelStarted = -1L;
        this.cancelElapsed = 0.0;
        this.openedAt = -1L;
        this.closeStarted = -1L;
        this.openingSoundPlayed = false;
        this.chevronSoundCursor = -1;
        this.latched = false;
        this.dhdCloseNotified = false;
        GateAudio.begin(this);
        this.synchronize();
    }

    /**
     * Opened links start the close timeline; dialing or latched links are cancelled; a gate
     * already closing or cancelling is left untouched and not resynchronized. A gate in none of
     * these states only syncs.
     */
    void stopConnection() {
        if (this.closeStarted >= 0L || this.cancelling()) {
            return;
        } else if (this.openedAt >= 0L) {
            this.closeStarted = this.level.getGameTime();
            this.dhdCloseNotified = false;
            GateAudio.closing(this);
        } else if (this.running() || this.latched) {
            this.beginCancel();
        }
        this.synchronize();
    }

    /**
     * The receiving side may not disconnect: the player gets the wrong-side message on the action
     * bar, and true tells the caller the request was refused.
     */
    public boolean rejectIncomingDisconnect(Player player) {
        if (!this.incoming()) return false;
        player.displayClientMessage(StargateInfo.Feedback.WRONG_DISCONNECT_SIDE.withInfo()
                .getMessageComponent(), true);
        return true;
    }

    /**
     * Server only, for players allowed to build and interact here, only while busy and not
     * receiving; the close itself goes through the network disconnect.
     */
    public void closeFromDhd(Player player) {
        if (!(this.level instanceof ServerLevel)
                || !player.mayBuild()
                || !this.level.mayInteract(player, this.worldPosition)
                || !this.dhdBusy()
                || this.rejectIncomingDisconnect(player)) {
            return;
        }
        GateNetwork.disconnect(this);
    }

    /**
     * Unregisters from the network, runs the interface observer once more, then sends DHDs a
     * closed notice.
     */
    public void removedFromNetwork() {
        if (this.level instanceof ServerLevel server) {
            GateNetwork.get(server).remove(this);
            interfaceObserver.tick(this);
            finishDhdSession();
        }
    }

    /**
     * Revision DHDs receive with each closed notice; it advances once per ended session.
     */
    public long dhdCloseRevision() {
        return this.dhdCloseRevision;
    }

    /**
     * started is the tick dialing began, openedAt the tick the wormhole opened, closeStarted and
     * cancelStarted mark those animations, each -1 when unset. cancelElapsed freezes dial progress
     * at cancel time, latched means dialing finished, and chevronSoundCursor is the last chevron
     * sound event already handled.
     */
    private int length = 7;
    private int chevronSoundCursor = -1;
    private long started = -1L;
    private long openedAt = -1L;
    private long closeStarted = -1L;
    private long cancelStarted = -1L;
    private double cancelElapsed;
    private boolean latched;
    private boolean openingSoundPlayed;
    /**
     * Helpers for kawoosh damage and for carrying entities through an open outgoing wormhole; tick
     * creates them on demand and drops them outside those windows.
     */
    private KawooshDamage kawooshDamage;
    private GateTransit gateTransit;
    private Vec3 portalCenter;
    private GateTransitMath.Frame portalFrame;

    /**
     * Ready only when a connection exists and the wormhole timeline, given the open and closing
     * ages (-1 when unset), reports the idle phase.
     */
    boolean travelReady() {
        return this.connection != null
                && WormholeTimeline.phase(this.connectionAge(0.0F), this.closingAge(0.0F))
                == WormholeTimeline.Phase.IDLE;
    }

    boolean outgoingTravelReady() {
        return !this.receiving && this.travelReady();
    }

    /**
     * Uses the registered gate entity type; the protected constructor lets a subclass supply its
     * own.
     */
    public GateBlockEntity(BlockPos pos, BlockState state) {
        this(Wayfarer.GATE_ENTITY.get(), pos, state);
    }

    protected GateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Default portal center is the block's horizontal middle, CENTER_Y above its base, with
        // the standard radius.
        this.cachePortalGeometry(new Vec3(
                pos.getX() + 0.5,
                pos.getY() + GateTransitMath.CENTER_Y,
                pos.getZ() + 0.5),
                GateTransitMath.RADIUS);
    }

    /**
     * The frame origin lowers the center by CENTER_Y again and takes the facing's X and Z steps as
     * orientation. It reads the facing from the current block state, so that state must carry
     * GateBlock.FACING.
     */
    protected final void cachePortalGeometry(Vec3 center, double radius) {
        this.portalCenter = center;
        Direction facing = this.getBlockState().getValue(GateBlock.FACING);
        this.portalFrame = new GateTransitMath.Frame(
                center.x,
                center.y - GateTransitMath.CENTER_Y,
                center.z,
                facing.getStepX(),
                facing.getStepZ(),
                radius);
    }

    public Vec3 portalCenter() {
        return this.portalCenter;
    }

    public GateTransitMath.Frame portalFrame() {
        return this.portalFrame;
    }

    public double portalRadius() {
        return this.portalFrame.radius();
    }

    /**
     * Overridable defaults: an ordinary gate is not a supergate, is always functional and plays
     * chevron audio.
     */
    public boolean supergate() {
        return false;
    }

    public boolean functional() {
        return true;
    }

    /**
     * Two ordinary gates always accept each other; when either is a supergate, SupergateOpening
     * decides from both portal radii.
     */
    public boolean acceptsDestination(GateBlockEntity target) {
        return (!this.supergate() && !target.supergate())
                || SupergateOpening.permits(this.portalRadius(), target.portalRadius());
    }

    protected boolean chevronAudio() {
        return true;
    }

    public int addressLength() {
        return length;
    }

    /**
     * Dial progress in ticks. DIRECT dials report a finished dial of length * 98, 686 for seven
     * symbols; a cancel reports its frozen value, a latched dial the full value, a running dial
     * the ticks since started plus the partial tick, otherwise 0.
     */
    public double elapsed(float partial) {
        if (this.dialingStyle() == DialingStyle.DIRECT) return this.length * 98;
        return this.cancelling() ? this.cancelElapsed
                : this.latched ? this.length * 98
                : this.started >= 0L && this.level != null
                ? Math.max(0.0F, this.level.getGameTime() - this.started + partial) : 0.0;
    }

    /**
     * Ages in ticks plus the render partial, never negative while set, and -1 when the stamp is
     * unset or there is no level.
     */
    public double connectionAge(float partial) {
        return this.openedAt >= 0L && this.level != null
                ? Math.max(0.0F, this.level.getGameTime() - this.openedAt + partial) : -1.0;
    }

    public double closingAge(float partial) {
        return this.closeStarted >= 0L && this.level != null
                ? Math.max(0.0F, this.level.getGameTime() - this.closeStarted + partial) : -1.0;
    }

    public boolean running() {
        return this.started >= 0L;
    }

    public boolean cancelling() {
        return this.cancelStarted >= 0L;
    }

    public double cancelAge(float partial) {
        return this.cancelStarted >= 0L && this.level != null
                ? Math.max(0.0F, this.level.getGameTime() - this.cancelStarted + partial) : -1.0;
    }

    /**
     * Only outgoing mechanical dials on gates that are neither Pegasus nor Universe animate locks.
     * Milky Way gates lock only chevron 0 through the top-lock curve, faded out during a cancel;
     * other gates take each chevron's progress from the shared timeline, using the cancel curve
     * while cancelling.
     */
    public double lockProgress(int chevron, float partial) {
        if (!this.mechanicalDialing() || this.receiving || this.pegasus() || this.universe()) {
            return 0.0;
        }
        if (this.milkyWay()) return chevron == 0 ? MilkyWayDialing.topLock(
                this.length, this.cancelling() ? this.cancelElapsed : this.elapsed(partial))
                * (this.cancelling() ? DialingTimeline.cancelLightFade(this.cancelAge(partial)) : 1.0) : 0.0;
        return this.cancelling()
                ? DialingTimeline.cancelLockProgress(
                this.length, chevron, this.cancelElapsed, this.cancelAge(partial))
                : DialingTimeline.lockProgress(this.length, chevron, this.elapsed(partial));
    }

    /**
     * Outgoing Milky Way dials use their own lighting sequence; incoming dials and other families
     * use the shared timeline.
     */
    private int dialLitMask(double time) {
        return this.milkyWay() && !this.receiving
                ? MilkyWayDialing.litMask(this.length, time)
                : DialingTimeline.litMask(this.length, time);
    }

    /**
     * DIRECT dials light the first directCount symbols. Lights go out 8 ticks into a cancel or 16
     * ticks into a close; mechanical dials light from the frozen progress while cancelling and
     * from live progress otherwise.
     */
    public int litMask(float partial) {
        if (this.dialingStyle() == DialingStyle.DIRECT) {
            return this.cancelAge(partial) >= 8.0 || this.closingAge(partial) >= 16.0 ? 0
                    : DialingStyle.mask(this.length, this.directCount);
        }
        if (this.cancelling()) {
            return this.cancelAge(partial) >= 8.0 ? 0 : this.dialLitMask(this.cancelElapsed);
        }
        return this.closingAge(partial) >= 16.0 ? 0 : this.dialLitMask(this.elapsed(partial));
    }

    public double lightFade(float partial) {
        return this.cancelling() ? DialingTimeline.cancelLightFade(this.cancelAge(partial)) : 1.0;
    }

    /**
     * Only outgoing mechanical dials return the ring: during a cancel per the cancel curve, or
     * during a close with its age measured from 16 ticks in.
     */
    public boolean returning(float partial) {
        if (!this.mechanicalDialing() || this.receiving) return false;
        if (this.cancelling()) return DialingTimeline.cancelReturning(this.cancelAge(partial));
        return this.closeStarted >= 0L && DialingTimeline.returning(this.closingAge(partial) - 16.0);
    }

    /**
     * Pegasus gates never move the ring; otherwise it moves while returning or during the moving
     * parts of a running dial.
     */
    public boolean ringMoving(float partial) {
        return this.mechanicalDialing() && !this.pegasus() && !this.receiving
                && (this.returning(partial) || this.running() && DialingTimeline.ringMoving(
                this.length, this.elapsed(partial)));
    }

    /**
     * Ticks left in the current ring move, counted from 32: a dial 110 ticks in has 110 % 98 = 12,
     * leaving 20. Cancels count from 8 ticks after they began and returns from 16 ticks after the
     * close began.
     */
    public double ringMovementRemaining(float partial) {
        if (this.cancelling()) return 32.0 - (this.cancelAge(partial) - 8.0);
        return this.returning(partial) ? 32.0 - (this.closingAge(partial) - 16.0)
                : 32.0 - (this.elapsed(partial) % 98.0);
    }

    /**
     * Zero for non-mechanical, Pegasus and incoming gates; otherwise the cancel curve, the
     * homeward curve once a close is 16 ticks old, or the dial timeline.
     */
    public double ringAngle(float partial) {
        if (!this.mechanicalDialing() || this.pegasus()) {
            return 0.0;
        }
        if (this.receiving) return 0.0;
        if (this.cancelling()) return DialingTimeline.cancelRingAngle(
                this.address, this.cancelElapsed, this.cancelAge(partial));
        double closing = this.closingAge(partial);
        return closing >= 16.0 ? DialingTimeline.homeAngle(this.address, closing - 16.0)
                : DialingTimeline.ringAngle(this.address, this.elapsed(partial));
    }

    /**
     * Server-side use by a player allowed to build here. Sneaking shows the addresses; a loading
     * gate is disconnected; a cancelling or closing gate only reports its state; the incoming side
     * is refused; a running or latched gate is disconnected with a matching message; an idle gate
     * shows its addresses and points to the DHD.
     */
    public void interact(Player player) {
        if (this.level == null || this.level.isClientSide
                || !player.mayBuild()
                || !this.level.mayInteract(player, this.worldPosition)) {
            return;
        }

        if (player.isShiftKeyDown()) {
            this.showAddress(player);
            return;
        }

        if (this.loading) {
            GateNetwork.disconnect(this);
            return;
        }

        if (this.cancelling()) {
            player.displayClientMessage(Component.translatable(
                    "message.wayfarer.cancelling"), true);
        } else if (this.closeStarted >= 0L) {
            player.displayClientMessage(Component.translatable(
                    this.closingAge(0.0F) >= 16.0
                            ? "message.wayfarer.returning"
                            : "message.wayfarer.closing"), true);
        } else if (!this.rejectIncomingDisconnect(player)) {
            if (this.running() || this.latched) {
                GateNetwork.disconnect(this);
                player.displayClientMessage(Component.translatable(this.openedAt >= 0L
                        ? "message.wayfarer.closing"
                        : "message.wayfarer.cancelling"), true);
            } else {
                this.showAddress(player);
                player.displayClientMessage(Component.translatable(
                        "message.wayfarer.use_dhd"), true);
            }
        }
    }

    /**
     * Server only and once per cancel. Progress is captured before started and latched are
     * cleared, because elapsed reads them; the remaining stamps and kawoosh damage are then
     * cleared so only the cancel animation runs.
     */
    private void beginCancel() {
        if (this.cancelling() || !(this.level instanceof ServerLevel server)) {
            return;
        }
        this.cancelElapsed = this.elapsed(0.0F);
        this.cancelStarted = this.level.getGameTime();
        this.started = -1L;
        this.openedAt = -1L;
        this.closeStarted = -1L;
        this.latched = false;
        this.kawooshDamage = null;
        GateAudio.failure(this);
    }

    /**
     * Returns the gate to idle: audio, sessions, connection and every timeline marker are cleared,
     * while address, length, dial style, loading flag and journey address are kept.
     */
    private void reset() {
        GateAudio.clear(this);
        this.openingDelay = -1;
        this.directCount = 0;
        this.previewOwner = null;
        this.requestedStyle = DialingStyle.DIRECT;
        this.journeySession = null;
        this.raidSession = null;
        this.raidDeadline = -1L;
        this.gateTransit = null;
        this.connection = null;
        this.receiving = false;
        this.dhdCloseNotified = false;
        this.cancelStarted = -1L;
        this.cancelElapsed = 0.0;
        this.started = -1L;
        this.openedAt = -1L;
        this.closeStarted = -1L;
        this.latched = false;
        this.openingSoundPlayed = false;
        this.chevronSoundCursor = -1;
    }

    /**
     * Ends a close or cancel once connection and sessions are gone. Cancels finish after 40 ticks
     * and closes after 48, and a stamp later than now does not count. A cancel ends the DHD
     * session directly; a close goes through completeDhdClose, which notifies only if it has not
     * already.
     */
    boolean finishElapsedClose(long now) {
        if (this.loading || this.connection != null || this.journeySession != null || this.raidSession != null) return false;
        boolean cancelled = this.cancelStarted >= 0L && now >= this.cancelStarted
                && now - this.cancelStarted >= 40L;
        boolean closed = this.closeStarted >= 0L && now >= this.closeStarted
                && now - this.closeStarted >= 48L;
        if (!cancelled && !closed) return false;
        if (cancelled) this.finishDhdSession();
        else this.completeDhdClose(now);
        this.reset();
        this.synchronize();
        return true;
    }

    /**
     * Runs on load after registration. State is kept when loading, or when a non-raid connection
     * is still backed by a universe request or a live network entry; raid connections and anything
     * else are torn down.
     */
    void restoreLoadedConnectionState() {
        this.checkConnectionState();
        boolean active = this.loading
                || this.connection != null
                && this.raidSession == null
                && (GateUniverse.get(((ServerLevel) this.level).getServer()).holdsRequest(this)
                || GateNetwork.live(this));
        if (active) return;
        this.resetLoadedEffects();
    }

    /**
     * Does nothing for a gate with no connection, no session and no busy stage; otherwise
     * disconnects, clears, sends DHDs a closed notice and resets.
     */
    void resetLoadedEffects() {
        if (this.connection == null && this.journeySession == null
                && this.raidSession == null && !this.dhdBusy()) return;
        GateNetwork.disconnect(this);
        this.clearConnection();
        this.finishDhdSession();
        this.reset();
        this.synchronize();
    }

    /**
     * Notifies DHDs once per close, 16 ticks after it began; returns true only on the call that
     * notifies, so tick knows to sync.
     */
    private boolean completeDhdClose(long now) {
        if (this.closeStarted < 0L || this.dhdCloseNotified
                || now - this.closeStarted < 16L) return false;
        this.dhdCloseNotified = true;
        this.finishDhdSession();
        return true;
    }

    /**
     * Each ended session gets a new revision, wrapping from Long.MAX_VALUE to 0, which is sent
     * with the closed notice.
     */
    private void finishDhdSession() {
        this.dhdCloseRevision = this.dhdCloseRevision == Long.MAX_VALUE
                ? 0L : this.dhdCloseRevision + 1L;
        this.notifyLinkedDhds(true);
    }

    // Notifies the remembered DHDs first, then any other DHD within range in loaded chunks.
    private void notifyLinkedDhds(boolean closed) {
        if (!(this.level instanceof ServerLevel server)) return;
        Set<BlockPos> notified = new HashSet<>();
        for (BlockPos pos : List.copyOf(this.ownDhdPositions)) {
            if (this.level.hasChunkAt(pos)
                    && this.level.getBlockEntity(pos)
                    instanceof DhdBlockEntity dhd) {
                if (closed) dhd.linkedGateClosed(this.worldPosition, this.dhdCloseRevision);
                else dhd.linkedGateAvailable(this);
                notified.add(pos);
            }
        }
        // The chunk span covers range blocks each side, subtracting before shifting: a gate at x =
        // 100 spans (84 >> 4) = 5 to (116 >> 4) = 7. getChunkNow returns null for chunks not
        // loaded, so the scan loads none, and the squared-distance test limits it to 16 blocks
        // while skipping DHDs already notified above.
        int range = 16;
        for (int cx = this.worldPosition.getX() - range >> 4;
             cx <= (this.worldPosition.getX() + range >> 4); cx++) {
            for (int cz = this.worldPosition.getZ() - range >> 4;
                 cz <= (this.worldPosition.getZ() + range >> 4); cz++) {
                LevelChunk chunk = server.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof DhdBlockEntity dhd
                            && !notified.contains(dhd.getBlockPos())
                            && this.worldPosition.distSqr(dhd.getBlockPos()) <= range * range) {
                        if (closed) dhd.linkedGateClosed(
                                this.worldPosition, this.dhdCloseRevision);
                        else dhd.linkedGateAvailable(this);
                    }
                }
            }
        }
    }

    /**
     * On the server the gate registers with the network, restores or tears down its loaded
     * connection, clears a leftover preview when idle, registers with the journey bridge and
     * refreshes capabilities. The availability notice only acts on the server, since
     * notifyLinkedDhds returns elsewhere.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level instanceof ServerLevel server) {
            GateNetwork.get(server).register(this);
            this.restoreLoadedConnectionState();
            if (this.connection == null) {
                this.clearPreview(null);
            }
            JourneyNetworkBridge.register(this);
            this.invalidateCapabilities();
        }
        this.notifyLinkedDhds(false);
    }

    /**
     * Runs on both sides. Server-only steps come first (preview check, reconciliation, iris,
     * energy, interfaces, forced disconnects); then stamps are clamped and the cancel, chevron
     * sounds, opening and close advance on both sides; kawoosh damage, transit and vehicles follow
     * on the server. A cancelling gate returns early, and one sync at the end covers all changes.
     */
    @SuppressWarnings("deprecation")
    public static void tick(Level level, BlockPos pos, BlockState state, GateBlockEntity gate) {
        long now = level.getGameTime();
        boolean changed = false;
        // The gate runs its own opening when no journey session drives it or when it dials out
        // mechanically; otherwise synchronizeJourneyIncoming sets the opening.
        boolean localOpening = gate.journeySession == null || !gate.receiving && gate.mechanicalDialing();
        // Every 20 ticks on the server, a preview whose owner is no longer a DHD linked to this
        // gate, either this mod's or a native one, is cleared.
        if (level instanceof ServerLevel && gate.previewOwner != null && !gate.dhdBusy()
                && now % 20L == 0L) {
            BlockEntity owner = level.hasChunkAt(gate.previewOwner)
                    ? level.getBlockEntity(gate.previewOwner) : null;
            boolean valid = owner instanceof DhdBlockEntity dhd
                    && dhd.interfaceLinkedTo(gate)
                    || owner instanceof AbstractDHDEntity nativeDhd
                    && JourneyDhdBridge.linked(nativeDhd) == gate;
            if (!valid) gate.clearPreview(null);
        }
        // Incoming DIRECT gates without a journey session light symbols in step with their own
        // opening: 50 ticks into a 9-symbol dial with an opening tick of 90 gives 50 * 9 / 90 = 5.
        if (gate.receiving && gate.journeySession == null
                && gate.dialingStyle() == DialingStyle.DIRECT && gate.started >= 0L) {
            int count = Math.min(gate.length, (int) (Math.max(0L, now - gate.started)
                    * gate.length / Math.max(1, gate.openingTick())));
            if (count != gate.directCount) {
                if (count == gate.directCount + 1) GateAudio.incoming(gate);
                gate.directCount = count;
                changed = true;
            }
        }
        if (level instanceof ServerLevel) {
            gate.checkConnectionState();
            gate.iris.tickIris();
            GateEnergy.legacyTick(gate);
            gate.interfaceObserver.tick(gate);
            long energy = gate.power.getTrueEnergyStored();
            // Stored energy is synced at most every 20 ticks, and only when it changed.
            if (now % 20L == 0L && energy != gate.lastEnergySync) {
                gate.lastEnergySync = energy;
                changed = true;
            }
        }
        // Drops a connection the network no longer holds, unless it is a raid connection this gate
        // still owns.
        if (level instanceof ServerLevel && gate.connection != null
                && !gate.ownsRaidIncoming(gate.raidSession)
                && !GateNetwork.live(gate)) {
            GateNetwork.disconnect(gate);
        }
        // Raid connections are cut at their deadline.
        if (level instanceof ServerLevel && gate.raidSession != null
                && now >= gate.raidDeadline) {
            GateNetwork.disconnect(gate);
        }
        // Stamps later than now are pulled back to now so every age derived from them stays
        // non-negative.
        if (gate.started > now) {
            gate.started = now;
            changed = true;
        }
        if (gate.openedAt > now) {
            gate.openedAt = now;
            changed = true;
        }
        if (gate.closeStarted > now) {
            gate.closeStarted = now;
            changed = true;
        }
        if (gate.cancelStarted > now) {
            gate.cancelStarted = now;
            changed = true;
        }
        // After 40 ticks the cancel ends the DHD session and resets; until then nothing else in
        // this tick runs.
        if (gate.cancelling()) {
            if (now - gate.cancelStarted >= 40L) {
                gate.finishDhdSession();
                gate.reset();
                changed = true;
            }
            if (changed) {
                gate.synchronize();
            }
            return;
        }
        // Chevron sounds for a running mechanical dial: the cursor handles each event once, a
        // sound plays only if its event is at most one tick old, and receiving gates play only odd
        // events.
        if (gate.started >= 0L && gate.openedAt < 0L && gate.closeStarted < 0L && gate.mechanicalDialing()) {
            long elapsed = now - gate.started;
            int event = DialingTimeline.chevronSoundEvent(gate.length, elapsed);
            if (event > gate.chevronSoundCursor) {
                gate.chevronSoundCursor = event;
                changed = true;
                long soundAge = elapsed - DialingTimeline.chevronSoundTick(event);
                if (gate.chevronAudio() && level instanceof ServerLevel server
                        && soundAge <= 1L && (!gate.receiving || (event & 1) == 1)) {
                    // Places the sound on the ring, slots 40 degrees apart: chevron 3 at 120
                    // degrees gives x = sin(120°) * 3 ≈ 2.60 and y = (58 + cos(120°) * 48) / 16 =
                    // 2.125 blocks; x is turned sideways by the facing and the point moved 0.375
                    // forward.
                    int chevron = gate.milkyWay() && !gate.receiving
                            ? 0 : DialingTimeline.chevronOrder(gate.length)[event / 2];
                    double angle = Math.toRadians(chevron * 40.0);
                    double x = Math.sin(angle) * 3.0;
                    double y = (58.0 + Math.cos(angle) * 48.0) / 16.0;
                    Direction facing = state.getValue(GateBlock.FACING);
                    double wx = pos.getX() + 0.5 - facing.getStepZ() * x + facing.getStepX() * 0.375;
                    double wz = pos.getZ() + 0.5 + facing.getStepX() * x + facing.getStepZ() * 0.375;
                    // Universe gates get a null incoming sound id, which is passed on to play as
                    // is.
                    String sound = gate.receiving
                            ? gate.universe() ? null : gate.pegasus() ? "pegasus_incoming" : "gate_incoming"
                            : GateAudio.chevronId(gate, (event & 1) == 0, false, chevron);
                    GateAudio.play(level, new Vec3(wx, pos.getY() + y, wz), sound, 1.5F);
                }
            }
        }
        // The opening sound is marked once and heard only when this tick is at most one late.
        if (localOpening && gate.started >= 0L && !gate.openingSoundPlayed) {
            long soundAt = gate.started + gate.openingSoundTick();
            if (now >= soundAt) {
                gate.openingSoundPlayed = true;
                changed = true;
                if (level instanceof ServerLevel server && now - soundAt <= 1L)
                    GateAudio.opening(gate);
            }
        }
        // The opening time is set to exactly started + openingTick rather than now, so a late tick
        // does not shift the open age.
        if (localOpening && gate.started >= 0L && now - gate.started >= gate.openingTick()) {
            gate.openedAt = gate.started + gate.openingTick();
            gate.started = -1L;
            gate.latched = true;
            changed = true;
        }
        // A latched gate without an opening time gets one 80 ticks in the past, the same
        // back-dating synchronizeJourneyIncoming uses without a kawoosh.
        if (gate.latched && gate.openedAt < 0L) {
            gate.openedAt = now - 80L;
            changed = true;
        }
        // A close notifies DHDs 16 ticks in and resets at 48 ticks.
        if (gate.completeDhdClose(now)) changed = true;
        if (gate.closeStarted >= 0L && now - gate.closeStarted >= 48L) {
            gate.reset();
            changed = true;
        }
        // Kawoosh damage runs on the server while open, not closing, with the iris open and the
        // open age inside the kawoosh window; the helper is dropped otherwise so the next opening
        // starts fresh.
        if (level instanceof ServerLevel server && gate.openedAt >= 0L
                && gate.closeStarted < 0L && !gate.irisInfo().isIrisClosed()
                && KawooshVolume.active(now - gate.openedAt)) {
            if (gate.kawooshDamage == null) gate.kawooshDamage = new KawooshDamage();
            gate.kawooshDamage.tick(server, gate, now - gate.openedAt);
        } else {
            gate.kawooshDamage = null;
        }
        // Only an outgoing open connection with a resolvable peer carries entities; the transit
        // helper is discarded whenever that stops holding.
        if (level instanceof ServerLevel server && gate.connection != null
                && !gate.receiving && gate.openedAt >= 0L && gate.closeStarted < 0L) {
            GateBlockEntity destination = GateNetwork.peer(gate);
            if (destination != null) {
                if (gate.gateTransit == null) gate.gateTransit = new GateTransit();
                gate.gateTransit.tick(server, gate, destination);
            } else {
                gate.gateTransit = null;
            }
        } else {
            gate.gateTransit = null;
        }
        if (level instanceof ServerLevel) GateVehicleCompat.tick(gate);
        if (changed) gate.synchronize();
    }

    /**
     * Marks the data dirty and, with a level, sends a block update with flag 2 so clients receive
     * the update packet built from getUpdateTag.
     */
    void synchronize() {
        this.setChanged();
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    /**
     * Optional values are written only when set; loadAdditional reads a missing key as unset or as
     * its default.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        this.iris.save(tag, regs);
        tag.putInt("DialingOpeningTicks", this.openingDelay);
        tag.putString("DialingStyle", this.dialingStyle().name());
        tag.putInt("DirectEncodedCount", this.directCount);
        if (this.previewOwner != null) tag.putLong("DirectPreviewOwner", this.previewOwner.asLong());
        tag.putLong("GateEnergy", this.power.getTrueEnergyStored());
        if (this.nativeDhdPosition != null) {
            tag.putLong("NativeDhd", this.nativeDhdPosition.asLong());
        }
        tag.putIntArray("JourneyAddress", this.journeyAddress);
        if (this.journeySession != null) tag.putUUID("JourneySession", this.journeySession);
        if (this.raidSession != null) {
            tag.putUUID("RaidSession", this.raidSession);
            tag.putLong("RaidDeadline", this.raidDeadline);
        }
        tag.putBoolean("LoadingDestination", this.loading);
        if (this.networkId != null) {
            tag.putUUID("NetworkId", this.networkId);
        }
        tag.putBoolean("Receiving", this.receiving);
        if (this.connection != null) {
            tag.putUUID("ConnectionSession", this.connection.session());
            tag.putUUID("ConnectionPeer", this.connection.peerId());
            tag.putLong("ConnectionPosition", this.connection.peerPosition());
            tag.putString("ConnectionDimension", this.connection.peerDimension());
        }
        tag.putLong("DhdCloseRevision", this.dhdCloseRevision);
        tag.putBoolean("DhdCloseNotified", this.dhdCloseNotified);
        tag.put("PedestalCamouflage", this.camouflage.save());
        tag.putIntArray("DialAddress", this.address.symbols());
        super.saveAdditional(tag, regs);
        tag.putInt("AddressLength", this.length);
        tag.putLong("DemoStarted", this.started);
        tag.putBoolean("Latched", this.latched);
        tag.putLong("OpenedAt", this.openedAt);
        tag.putLong("CloseStarted", this.closeStarted);
        tag.putBoolean("OpeningSoundPlayed", this.openingSoundPlayed);
        tag.putInt("ChevronSoundCursor", this.chevronSoundCursor);
        tag.putLong("CancelStarted", this.cancelStarted);
        tag.putDouble("CancelElapsed", this.cancelElapsed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        this.iris.load(tag, regs);
        // Saved values are clamped into the ranges the code expects: opening delay -1 to 2000,
        // direct count 0 to 9, sound cursor -1 to 17, stamps at least -1, revision at least 0, and
        // cancel progress between 0 and the full opening tick for the length.
        this.openingDelay = tag.contains("DialingOpeningTicks")
                ? Math.max(-1, Math.min(2000,
                tag.getInt("DialingOpeningTicks"))) : -1;
        this.dialStyle = DialingStyle.saved(tag.getString("DialingStyle"));
        this.directCount = Math.max(0, Math.min(9, tag.getInt("DirectEncodedCount")));
        this.previewOwner = tag.contains("DirectPreviewOwner")
                ? BlockPos.of(tag.getLong("DirectPreviewOwner")) : null;
        this.power.setEnergyNoUpdate(tag.getLong("GateEnergy"));
        this.nativeDhdPosition = tag.contains("NativeDhd")
                ? BlockPos.of(tag.getLong("NativeDhd")) : null;
        this.journeyAddress = tag.getIntArray("JourneyAddress");
        this.journeySession = tag.hasUUID("JourneySession")
                ? tag.getUUID("JourneySession") : null;
        this.raidSession = tag.hasUUID("RaidSession") ? tag.getUUID("RaidSession") : null;
        this.raidDeadline = tag.getLong("RaidDeadline");
        this.loading = tag.getBoolean("LoadingDestination");
        this.networkId = tag.hasUUID("NetworkId") ? tag.getUUID("NetworkId") : null;
        this.receiving = tag.getBoolean("Receiving");
        // A connection is rebuilt only when both session and peer ids are present; its direction
        // comes from the Receiving flag.
        this.connection = tag.hasUUID("ConnectionSession") && tag.hasUUID("ConnectionPeer")
                ? new GateConnection(tag.getUUID("ConnectionSession"),
                tag.getUUID("ConnectionPeer"), tag.getLong("ConnectionPosition"),
                this.receiving, tag.getString("ConnectionDimension")) : null;
        this.dhdCloseRevision = Math.max(0L, tag.getLong("DhdCloseRevision"));
        this.dhdCloseNotified = tag.getBoolean("DhdCloseNotified");
        this.camouflage.load(tag.getCompound("PedestalCamouflage"));
        super.loadAdditional(tag, regs);
        // An invalid length falls back to 7, and an address that cannot be parsed or does not
        // match the length becomes the demo address of that length.
        int saved = tag.getInt("AddressLength");
        this.length = GateAddress.validLength(saved) ? saved : 7;
        this.started = tag.contains("DemoStarted") ? Math.max(-1L, tag.getLong("DemoStarted")) : -1L;
        this.latched = tag.getBoolean("Latched");
        this.openedAt = tag.contains("OpenedAt") ? Math.max(-1L, tag.getLong("OpenedAt")) : -1L;
        this.closeStarted = tag.contains("CloseStarted") ? Math.max(-1L, tag.getLong("CloseStarted")) : -1L;
        this.openingSoundPlayed = tag.getBoolean("OpeningSoundPlayed");
        this.chevronSoundCursor = tag.contains("ChevronSoundCursor")
                ? Math.max(-1, Math.min(17, tag.getInt("ChevronSoundCursor"))) : -1;
        this.cancelStarted = tag.contains("CancelStarted")
                ? Math.max(-1L, tag.getLong("CancelStarted")) : -1L;
        double savedCancel = tag.getDouble("CancelElapsed");
        this.cancelElapsed = Double.isFinite(savedCancel)
                ? Math.max(0.0, Math.min(
                DialingTimeline.openingTick(this.length), savedCancel)) : 0.0;

        try {
            this.address = new GateAddress(tag.getIntArray("DialAddress"));
            if (this.address.length() != this.length) this.address = GateAddress.demo(this.length);
        } catch (IllegalArgumentException e) {
            this.address = GateAddress.demo(this.length);
        }

        // Normalizes the stamps to one stage: a cancel clears everything else, a latched gate has
        // no running dial, and a gate not latched has no open or close time.
        if (this.cancelling()) {
            this.started = this.openedAt = this.closeStarted = -1L;
            this.latched = false;
        } else if (this.latched) {
            this.started = -1L;
        } else {
            this.openedAt = this.closeStarted = -1L;
        }
    }

    /**
     * Clients receive the full saved data, so every field written by saveAdditional is mirrored.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
        return this.saveWithoutMetadata(regs);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
