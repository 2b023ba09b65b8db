/*
 * Adapts a wayfarer gate block entity to SGJourney's stargate model, so the SGJourney network can
 * dial it, connect it, draw power from it and send travelers through it. Each call reaches the
 * live block entity through physical(), which accepts it only when dimension, position and network
 * id all match. When it is absent, the cached center, radius, supergate flag and facing are used
 * instead, and these are saved to NBT. A connection runs tryConnect, then connectStargate, which
 * records the session, adopts the dialing address, takes chunk tickets and starts the link on the
 * block entity. The doWhile callbacks then check the session, doWormhole and receiveTraveler move
 * entities, and resetStargate clears session, state and tickets.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.DialingStyle;
import com.welbelix.wayfarer.core.DialingTimeline;
import com.welbelix.wayfarer.core.GateAddress;
import com.welbelix.wayfarer.core.GateTransitMath;
import com.welbelix.wayfarer.core.SupergateOpening;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.povstalec.sgjourney.api.dhd.BlockEntityDHD;
import net.povstalec.sgjourney.api.dhd.DHD;
import net.povstalec.sgjourney.api.stargate.BlockEntityStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.misc.Trinary;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.Wormhole;
import net.povstalec.sgjourney.common.sgjourney.info.AddressFilterInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.SGJourneyStargate;
import net.povstalec.sgjourney.common.sgjourney.stargate.StargateType;

/**
 * Server instances come from the public constructor and have a server. Client instances wrap one
 * block entity and have a null server. Several methods branch on server == null or clientGate !=
 * null, so the same code can answer both sides.
 */
public final class JourneyGate extends SGJourneyStargate
        implements BlockEntityStargate<GateBlockEntity> {
    /**
     * Region ticket type keyed by the session UUID. The same owner must be passed again in
     * releaseTicket, or the ticket stays.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("sgmobs_journey_connection", UUID::compareTo);
    /**
     * Address filters for this gate, written and read along with the rest of its NBT.
     */
    private final AddressFilterInfo filter = new AddressFilterInfo();
    /**
     * Non-null only on client instances. physical() then returns it directly instead of looking
     * the block entity up in the level.
     */
    private final GateBlockEntity clientGate;
    /**
     * Block position used to find the block entity. It is set from the block entity or from the
     * NBT tag.
     */
    private BlockPos position = BlockPos.ZERO;
    /**
     * Must equal the block entity's networkId for matches() to accept it. While null, physical()
     * finds nothing on the server and checkValidity fails.
     */
    private UUID identity;
    /**
     * Id of the SGJourney connection this gate currently holds. It is set in connectStargate and
     * cleared in resetStargate.
     */
    private UUID session;
    /**
     * Owner key of the chunk tickets now held; it is the session that took them. It stays null
     * while no tickets are held.
     */
    private UUID ticketOwner;
    private ChunkPos ticketChunk;
    private Direction facing = Direction.NORTH;
    /**
     * Chunks force-loaded for a supergate, kept so that releaseTicket can unforce exactly these.
     */
    private final Set<ChunkPos> supergateTickets = new HashSet<>();
    /**
     * Stays null until the first updateFromBlockEntity or a load with saved center keys;
     * getPosition then falls back to the block position.
     */
    private Vec3 savedCenter;

    // Falls back to the saved flag while the block entity isn't loaded.
    public boolean supergateEndpoint() {
        GateBlockEntity gate = physical();
        return gate == null ? savedSupergate : gate.supergate();
    }

    /**
     * 2.44 is the radius used for every non-supergate gate here, both when caching and in
     * getInnerRadius. Loaded values are clamped to 0.1..50.
     */
    private double savedRadius = 2.44;
    private boolean savedSupergate;
    /**
     * Address adopted from an active or attempted dial. It is empty when idle, and getAddress
     * returns it in preference to the block entity whenever it is non-empty.
     */
    private Address.Mutable address = new Address.Mutable();
    /**
     * SGJourney connection state. It is set by connectStargate and put back to IDLE by
     * resetStargate; isConnected and getConnectionDirection read it.
     */
    private StargateConnection.State state = StargateConnection.State.IDLE;

    public JourneyGate(StargateType<?> type, MinecraftServer server) {
        super((StargateType) type, server);
        this.clientGate = null;
    }

    /**
     * Client-side constructor. It passes no server, so every method that guards on server == null
     * returns early. It takes level and dimension from the block entity and copies its geometry at
     * once.
     */
    JourneyGate(StargateType<?> type, GateBlockEntity clientGate) {
        super((StargateType) type, null);
        this.clientGate = clientGate;
        this.level = clientGate.getLevel();
        this.dimension = this.level.dimension();
        this.updateFromBlockEntity(clientGate);
    }

    public BlockPos getBlockPos() {
        return this.position;
    }

    @Override
    public GateBlockEntity getStargateBlockEntity() {
        return this.physical();
    }

    @Override
    public Address.Immutable get9ChevronAddress() {
        // Client instances have no network data, so they read the address the block entity
        // carries.
        return this.clientGate == null ? super.get9ChevronAddress()
                : new Address.Immutable(this.clientGate.journeyAddress());
    }

    @Override
    public AddressRegion getAddressRegion() {
        // Without a server, as on client instances, no region is looked up.
        return this.server == null ? null : super.getAddressRegion();
    }

    @Override
    public void updateFromBlockEntity(GateBlockEntity gate) {
        this.position = gate.getBlockPos().immutable();
        this.facing = gate.getBlockState().getValue(GateBlock.FACING);
        // Cache the portal aperture for use while the block entity is unloaded.
        this.savedCenter = gate.portalCenter();
        this.savedRadius = gate.supergate() ? gate.portalRadius() : 2.44;
        this.savedSupergate = gate.supergate();
    }

    /**
     * Refreshes the cache only while the block entity is loaded, then lets any cached controller
     * refresh itself.
     */
    public void update() {
        GateBlockEntity gate = this.physical();
        if (gate != null)
            this.updateFromBlockEntity(gate);
        this.controllerCache().ifCached(DHD::update);
    }

    UUID connectionId() {
        return this.session;
    }

    /**
     * Returns the block entity only while this gate still holds its session in the network,
     * otherwise null.
     */
    GateBlockEntity vehicleGate() {
        return this.owns(this.session) ? this.physical() : null;
    }

    /**
     * Rejects a different gate that now sits at the same position. A missing level, another
     * dimension, another position or a null identity each fail the check.
     */
    boolean matches(GateBlockEntity physical) {
        return physical.getLevel() != null
                && physical.getLevel().dimension().equals(this.dimension)
                && this.position.equals(physical.getBlockPos())
                && this.identity != null
                && this.identity.equals(physical.networkId());
    }

    /**
     * On the server this only looks at loaded block entities and never loads a chunk. loadPhysical
     * is the variant that does.
     */
    private GateBlockEntity physical() {
        if (this.clientGate != null)
            return this.clientGate.isRemoved() ? null : this.clientGate;
        ServerLevel level = this.serverLevel();
        if (level == null)
            return null;
        GateBlockEntity physical = GateNetwork.loaded(level, this.position);
        return physical != null && this.matches(physical) ? physical : null;
    }

    private GateBlockEntity loadPhysical() {
        ServerLevel level = this.serverLevel();
        if (level == null)
            return null;
        // Unless the position lies in the plot, the chunk is loaded first; >> 4 turns block
        // coordinates into chunk coordinates, e.g. x = -17 gives chunk -2.
        if (!SableGateArrival.inPlot(level, this.position))
            level.getChunk(this.position.getX() >> 4, this.position.getZ() >> 4);
        return this.physical();
    }

    private ServerLevel serverLevel() {
        return this.getLevel() instanceof ServerLevel level ? level : null;
    }

    /**
     * True only when the given session equals the held one and the network's connection lists this
     * gate as the dialing or a dialed gate. A null session is false, as is a connection the
     * network no longer knows.
     */
    boolean owns(UUID session) {
        if (session == null || !session.equals(this.session))
            return false;

        StargateConnection connection = StargateNetwork.get(this.server)
                .getConnection(this.session);
        return connection != null
                && (connection.getDialingStargate() == this
                        || connection.getDialedStargates().contains(this));
    }

    // True once the physical gate owns this link and is ready for travel.
    private boolean ready() {
        // Both the link ownership and travelReady are needed. doWormhole checks it on both ends
        // before moving anyone.
        GateBlockEntity gate = this.physical();
        return gate != null && gate.ownsJourneyLink(this.session) && gate.travelReady();
    }

    /**
     * Marks SGJourney's block entity list for saving; on the client there is nothing to mark.
     */
    private void dirty() {
        if (this.server != null)
            BlockEntityList.get(this.server).setDirty();
    }

    /**
     * Removes the radius-2 region ticket and unforces each supergate chunk under the same owner,
     * so it must run before ticketOwner is replaced. The fields are cleared even without a server
     * level, after which those tickets can no longer be removed here.
     */
    private void releaseTicket() {
        ServerLevel level = this.serverLevel();
        if (this.ticketOwner != null && level != null) {
            if (this.ticketChunk != null)
                level.getChunkSource().removeRegionTicket(TICKET, this.ticketChunk, 2, this.ticketOwner);
            for (ChunkPos chunk : this.supergateTickets)
                GateChunkLoading.CONTROLLER.forceChunk(level, this.ticketOwner, chunk.x, chunk.z, false, true);
        }
        this.supergateTickets.clear();
        this.ticketOwner = null;
        this.ticketChunk = null;
    }

    /**
     * Order of fallbacks: live portal center, then the saved center, then the block center raised
     * by GateTransitMath.CENTER_Y.
     */
    @Override
    public Vec3 getPosition() {
        GateBlockEntity gate = this.physical();
        return gate == null
                ? this.savedCenter == null
                        ? new Vec3(this.position.getX() + 0.5, this.position.getY() + GateTransitMath.CENTER_Y, this.position.getZ() + 0.5)
                        : this.savedCenter
                : gate.portalCenter();
    }

    /**
     * Horizontal unit vector of the facing. NORTH has step (0, -1), which gives (0, 0, -1).
     */
    public Vec3 getForward() {
        return new Vec3(this.facing.getStepX(), 0.0, this.facing.getStepZ());
    }

    public Vec3 getUp() {
        return new Vec3(0.0, 1.0, 0.0);
    }

    /**
     * Forward turned a quarter turn in the horizontal plane. For NORTH, stepZ = -1 and stepX = 0
     * give (1, 0, 0).
     */
    public Vec3 getRight() {
        return new Vec3(-this.facing.getStepZ(), 0.0, this.facing.getStepX());
    }

    @Override
    public double getInnerRadius() {
        GateBlockEntity gate = this.physical();
        // Uses the same radius rule as updateFromBlockEntity, with the cached value when the block
        // entity is unloaded.
        return gate == null ? this.savedRadius : gate.supergate() ? gate.portalRadius() : 2.44;
    }

    @Override
    public Address.Mutable getAddress() {
        // Prefer the address adopted from an active connection; otherwise read the physical gate.
        if (!this.address.isEmpty())
            return this.address;
        // When this.address is non-empty or the gate is unloaded, callers receive the field
        // itself, not a copy. Otherwise a new address is built from the dial address while
        // connected, or from the symbols entered so far.
        GateBlockEntity gate = this.physical();
        if (gate == null)
            return this.address;
        if (gate.isConnected())
            return new Address.Mutable(gate.dialAddress().symbols());
        return new Address.Mutable(gate.interfaceInput().stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public boolean isLoaded() {
        return this.physical() != null;
    }

    @Override
    public boolean checkValidity() {
        // A client instance is valid while its block entity exists and reports itself functional.
        if (this.clientGate != null)
            return !this.clientGate.isRemoved() && this.clientGate.functional();

        if (this.getLevel() == null || this.identity == null)
            return false;

        // An unloaded chunk counts as valid because it cannot be checked. In a loaded chunk, a
        // missing or mismatched block entity makes the gate invalid.
        return !this.getLevel().hasChunkAt(this.position) || this.physical() != null;
    }

    @Override
    public boolean isConnected() {
        GateBlockEntity physical = this.physical();
        // A connection made directly on the gate network, without an SGJourney session, still
        // counts as connected.
        return this.state.isConnected() || physical != null && physical.isConnected();
    }

    /**
     * The block entity's incoming flag wins while it is connected; otherwise the SGJourney state
     * decides.
     */
    public StargateConnection.Direction getConnectionDirection() {
        GateBlockEntity gate = this.physical();
        if (gate != null && gate.isConnected())
            return gate.incoming()
                    ? StargateConnection.Direction.INCOMING
                    : StargateConnection.Direction.OUTGOING;
        return this.state.getDirection();
    }

    /**
     * Open only when the block entity is travel-ready and there is either no session or one this
     * gate still holds.
     */
    public boolean isWormholeOpen() {
        GateBlockEntity gate = this.physical();
        return gate != null && gate.travelReady()
                && (this.session == null || this.owns(this.session));
    }

    /**
     * With a session on the server, SGJourney's own count applies. Otherwise the count is
     * connectionAge minus 80, clamped to the int range: age 100 gives 20, age 50 gives 0.
     */
    @Override
    public int getOpenTime() {
        GateBlockEntity gate = this.physical();
        if (gate == null)
            return super.getOpenTime();
        if (gate.journeySession() != null && this.server != null)
            return super.getOpenTime();
        if (!gate.travelReady())
            return 0;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0.0, gate.connectionAge(0.0F) - 80.0));
    }

    @Override
    public int getTimeSinceLastTraveler() {
        GateBlockEntity gate = this.physical();
        return gate == null ? super.getTimeSinceLastTraveler() : gate.interfaceLastTraveler();
    }

    /**
     * Samples a 3 by 3 grid of blocks one block apart around the center, along the right and up
     * axes. Any block with a collision shape obstructs, and so does an unloaded gate.
     */
    @Override
    public boolean isObstructed() {
        if (this.physical() == null)
            return true;
        Vec3 center = this.getPosition();
        Level level = this.getLevel();
        for (int u = -1; u <= 1; u++)
            for (int v = -1; v <= 1; v++) {
                BlockPos pos = BlockPos.containing(center.add(this.getRight().scale(u)).add(0.0, v, 0.0));
                if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
                    return true;
            }
        return false;
    }

    /**
     * Always reports no shielding.
     */
    public float checkStargateShieldingState() {
        return 0.0f;
    }

    /**
     * The energy methods below all delegate to the block entity's power storage and report null or
     * 0 while it is unloaded.
     */
    public IEnergyStorage getEnergyStorage() {
        GateBlockEntity gate = this.physical();
        return gate == null ? null : gate.power();
    }

    public long getEnergyStored() {
        GateBlockEntity gate = this.physical();
        return gate == null ? 0L : gate.power().getTrueEnergyStored();
    }

    public long getEnergyCapacity() {
        GateBlockEntity gate = this.physical();
        return gate == null ? 0L : gate.power().getTrueMaxEnergyStored();
    }

    public boolean canPowerFromOtherSide() {
        return CommonStargateConfig.can_draw_power_from_both_ends.get();
    }

    /**
     * Returns what depleteEnergy reports. With simulate set, that call is asked only for a trial
     * figure.
     */
    public long extractEnergy(long maxExtract, boolean simulate) {
        GateBlockEntity gate = this.physical();
        return gate == null ? 0L : gate.power().depleteEnergy(maxExtract, simulate);
    }

    public long receiveEnergy(long maxReceive, boolean simulate) {
        GateBlockEntity gate = this.physical();
        return gate == null ? 0L : gate.power().receiveLongEnergy(maxReceive, simulate);
    }

    public boolean hasDHD() {
        GateBlockEntity gate = this.physical();
        return gate != null && gate.hasController();
    }

    /**
     * Syncs the native controller first, then pushes the address to show and whether the gate is
     * busy, meaning connected or still loading a destination.
     */
    @Override
    public void updateDHD(DHD dhd) {
        GateBlockEntity gate = this.physical();
        if (gate == null || this.server == null)
            return;
        JourneyDhdBridge.syncNativeController(gate, dhd);
        // The receiving side shows an empty address while connected.
        Address displayed = gate.incoming() && gate.isConnected()
                ? new Address.Mutable() : this.getAddress();
        dhd.updateFromStargate(this, displayed, gate.isConnected() || gate.loadingDestination());
    }

    /**
     * A controller change can change how this gate sorts within its region, so the region is
     * sorted again.
     */
    void interfaceDhdChanged() {
        if (this.getAddressRegionKey() != null)
            StargateNetwork.get(this.server).sortStargatesInRegion(this.getAddressRegionKey());
    }

    /**
     * A controller with a non-empty network set overrides the gate's own networks.
     */
    @Override
    public Set<Integer> getNetworks() {
        GateBlockEntity gate = this.physical();
        AbstractDHDEntity<?> dhd = gate == null ? null : DhdComponents.controller(gate);
        return dhd != null && !dhd.getNetworks().isEmpty() ? dhd.getNetworks()
                : super.getNetworks();
    }

    /**
     * With a restricting controller, the gate is restricted when the two network sets share
     * nothing: {1, 2} against {3} is restricted, {1, 2} against {2} is not.
     */
    @Override
    public boolean isNetworkRestricted(Collection<Integer> controllerNetworks) {
        GateBlockEntity gate = this.physical();
        AbstractDHDEntity<?> dhd = gate == null ? null : DhdComponents.controller(gate);
        return dhd != null && dhd.hasNetworkRestrictions()
                ? Collections.disjoint(this.getNetworks(), controllerNetworks)
                : super.isNetworkRestricted(controllerNetworks);
    }

    /**
     * Always SLOW, for every symbol including the last.
     */
    public StargateInfo.ChevronLockSpeed getChevronLockSpeed(boolean lastSymbol) {
        return StargateInfo.ChevronLockSpeed.SLOW;
    }

    /**
     * Length of the adopted address when GateAddress accepts it as a length, else 7 for timing
     * purposes.
     */
    private int visualLength() {
        int length = this.address.toArray().length;
        return GateAddress.validLength(length) ? length : 7;
    }

    /**
     * Only an incoming gate whose dialing side is also a JourneyGate follows that side's opening
     * tick. Every other case returns the fixed 108.
     */
    @Override
    public int dialedEngageTime(boolean kawoosh) {
        if (this.state == StargateConnection.State.INCOMING_CONNECTION && this.session != null) {
            StargateConnection connection = StargateNetwork.get(this.server)
                    .getConnection(this.session);
            if (connection != null
                    && connection.getDialingStargate() instanceof JourneyGate source)
                // Follow the opening timeline of the dialing gate.
                return source.physical() == null
                        ? DialingTimeline.openingTick(source.visualLength())
                        : source.physical().openingTick();
        }
        return 108;
    }

    @Override
    public void updateFromConnection(StargateConnection connection) {
        // Ignore connections this gate no longer owns.
        if (!this.owns(connection.getID()))
            return;

        super.updateFromConnection(connection);

        GateBlockEntity gate = this.physical();
        if (gate == null)
            return;
        // Incoming or non-mechanical gates take their timing from the connection.
        if (gate.incoming() || !gate.mechanicalDialing()) {
            // The start tick comes from the dialed end's engage time, so both ends agree on when
            // the opening begins.
            int startTick = connection.getDialedStargate().dialedEngageTime(connection.doKawoosh());
            gate.synchronizeJourneyIncoming(connection.getID(), connection.getConnectionTime(), startTick,
                    connection.doKawoosh());
            return;
        }
    }

    /**
     * Own opening tick plus 80, minus the dialed gate's engage time, never below 80. An opening
     * tick of 200 gives 280; with a dialed engage of 108 the result is 172, while an engage of 250
     * would give 30, raised to 80. Without an outgoing session the result is 80.
     */
    public int wormholeEstablishTime(boolean kawoosh) {
        int updatedOwnTotal = (this.physical() == null
                ? DialingTimeline.openingTick(this.visualLength())
                : this.physical().openingTick()) + 80;
        if (this.state == StargateConnection.State.OUTGOING_CONNECTION && this.session != null) {
            StargateConnection connection = StargateNetwork.get(this.server)
                    .getConnection(this.session);
            if (connection != null) {
                int dialedGateOverhead = connection.getDialedStargate().dialedEngageTime(kawoosh);
                int visualEstablishTime = updatedOwnTotal - dialedGateOverhead;
                // Subtract the dialed gate's engage time so both ends open together.
                return Math.max(80, visualEstablishTime);
            }
        }
        return 80;
    }

    /**
     * No controller is involved, so the symbol joins the input directly. Chevron sound is not
     * used.
     */
    public StargateInfo.FeedbackMessage directEngageSymbol(
            int symbol,
            boolean engage,
            StargateInfo.ChevronSound sound) {
        return this.selectSymbol(null, symbol, engage);
    }

    public StargateInfo.FeedbackMessage dhdEngageSymbol(
            DHD dhd,
            int symbol,
            boolean engage,
            StargateInfo.ChevronSound sound) {
        // Only block-entity controllers have a position; any other DHD selects as if direct.
        BlockPos controller = dhd instanceof BlockEntityDHD<?> entity
                ? entity.getBlockPos() : null;
        // The symbol is selected without engaging, so that a final 0 can be routed through
        // dhdEngageStargate, which reports to the DHD itself.
        StargateInfo.FeedbackMessage result = this.selectSymbol(controller, symbol, false);
        if (result.feedback() == StargateInfo.Feedback.SYMBOL_ENCODED && engage
                && symbol == 0) {
            return this.dhdEngageStargate(dhd, true, Dialing.Action.EXECUTE);
        }
        dhd.receiveStargateFeedback(result);
        return result;
    }

    /**
     * Entry rules: symbols 0..38, no repeats, at most nine, nothing after a 0, the 0 only after
     * six or more symbols, and a non-zero symbol never as ninth. With six entered, 0 is accepted;
     * with eight entered, only 0 is.
     */
    private StargateInfo.FeedbackMessage selectSymbol(
            BlockPos controller,
            int symbol,
            boolean engage) {
        GateBlockEntity gate = this.physical();
        if (gate == null || this.server == null)
            return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        if (gate.dhdBusy())
            return StargateInfo.Feedback.ENCODE_WHEN_CONNECTED.withInfo();

        List<Integer> input = gate.interfaceInput();
        if (symbol < 0 || symbol >= 39)
            return StargateInfo.Feedback.SYMBOL_OUT_OF_BOUNDS.withInfo();
        if (input.contains(symbol))
            return StargateInfo.Feedback.SYMBOL_IN_ADDRESS.withInfo();

        int length = input.size();
        if (length >= 9 || !input.isEmpty() && input.getLast() == 0)
            return StargateInfo.Feedback.INVALID_ADDRESS.withInfo();
        // Point of Origin is only legal after at least six symbols.
        if (symbol == 0 && length < 6 || symbol != 0 && length >= 8)
            return StargateInfo.Feedback.INVALID_ADDRESS.withInfo();

        // A direct selection is appended to the input. A controller selection only sends a preview
        // to the block entity and leaves the input list unchanged here.
        if (controller == null) {
            input.add(symbol);
        } else {
            ArrayList<Integer> preview = new ArrayList<>(input);
            preview.add(symbol);
            gate.directSelection(controller, preview.stream().mapToInt(Integer::intValue).toArray());
        }
        if (!engage || symbol != 0)
            return StargateInfo.Feedback.SYMBOL_ENCODED.withInfo();
        return this.engageStargate(true, Dialing.Action.EXECUTE);
    }

    /**
     * A real engage on a connected gate closes it instead. A simulated one falls through and then
     * reports ALREADY_CONNECTED from instaDial.
     */
    public StargateInfo.FeedbackMessage engageStargate(boolean kawoosh, Dialing.Action action) {
        if (this.isConnected() && !action.simulate())
            return this.disconnectStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT.withInfo());

        GateAddress address = this.selectedAddress();
        if (address == null)
            return StargateInfo.Feedback.INVALID_ADDRESS.withInfo();
        return this.instaDial(new Address.Immutable(address.symbols()), kawoosh, action);
    }

    /**
     * Simulated or non-kawoosh engages take the generic SGJourney path. A real kawoosh engage
     * dials through the gate network in direct style and reports the result to the DHD.
     */
    public StargateInfo.FeedbackMessage dhdEngageStargate(
            DHD dhd,
            boolean kawoosh,
            Dialing.Action action) {
        GateBlockEntity gate = this.physical();
        ServerLevel level = this.serverLevel();
        if (gate == null || level == null)
            return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        boolean forwardChevron = action.simulate() || !kawoosh;
        if (forwardChevron)
            return this.engageStargate(kawoosh, action);

        // Engaging while the destination is still loading cancels the dial.
        if (gate.loadingDestination())
            return this.dhdDisconnectStargate(dhd,
                    StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT.withInfo());
        GateAddress address = this.selectedAddress();
        if (address == null) {
            StargateInfo.FeedbackMessage invalid = StargateInfo.Feedback.INVALID_ADDRESS.withInfo();
            dhd.receiveStargateFeedback(invalid);
            return invalid;
        }

        // The feedback is cleared before dialing, so that the default case below sees only an
        // error recorded by this dial.
        gate.requestStyle(DialingStyle.DIRECT);
        gate.interfaceFeedback(StargateInfo.Feedback.NONE);
        int status =
                GateNetwork.get(level).dial(gate, address, null);
        StargateInfo.FeedbackMessage feedback;
        if (status == 18) {
            // The dial is under way; mirror the full address in the interface input.
            gate.interfaceInput().clear();
            for (int symbol : address.symbols()) gate.interfaceInput().add(symbol);
            return StargateInfo.Feedback.NONE.withInfo();
        } else {
            // Statuses without their own case use the gate's recorded error details if it holds an
            // error, else a generic unreachable message.
            feedback = switch (status) {
                case 2 -> StargateInfo.Feedback.ALREADY_CONNECTED.withInfo();
                case 4 -> gate.interfaceDetails();
                case 7 -> StargateInfo.Feedback.SELF_DIAL.withInfo();
                default -> gate.interfaceFeedback().isError() ? gate.interfaceDetails()
                        : StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
            };
        }
        // The block entity, the controller's dial hook and its feedback all receive the same
        // result.
        gate.interfaceFeedback(feedback);

        dhd.onDialAttempt(feedback, new Address.Immutable(address.symbols()));
        dhd.receiveStargateFeedback(feedback);
        return feedback;
    }

    public StargateInfo.FeedbackMessage dhdDisconnectStargate(
            DHD dhd,
            StargateInfo.FeedbackMessage feedback) {
        // Feedback goes to the DHD even when the disconnect was refused.
        StargateInfo.FeedbackMessage result = this.disconnectStargate(feedback);
        dhd.receiveStargateFeedback(result);
        return result;
    }

    /**
     * Appends the point of origin 0 when missing, then lets GateAddress validate. An empty
     * selection or a rejected address yields null.
     */
    private GateAddress selectedAddress() {
        ArrayList<Integer> symbols = new ArrayList<>(this.getAddress().toList());
        if (symbols.isEmpty())
            return null;
        if (symbols.getLast() != 0)
            symbols.add(0);
        try {
            return new GateAddress(symbols.stream().mapToInt(Integer::intValue).toArray());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * The target is placed in this.address for the duration of the dial, because Dialing reads the
     * dialing gate's address through getAddress.
     */
    public StargateInfo.FeedbackMessage instaDial(
            Address target,
            boolean kawoosh,
            Dialing.Action action) {
        if (this.isConnected())
            return StargateInfo.Feedback.ALREADY_CONNECTED.withInfo();
        if (this.server == null || this.physical() == null)
            return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        // A busy gate never starts another dial.
        if (this.physical().dhdBusy())
            return StargateInfo.Feedback.ALREADY_CONNECTED.withInfo();

        // Restore the previous address if the dial was only simulated or didn't connect.
        Address.Mutable previousAddress = this.address;
        this.address = new Address.Mutable(target);
        StargateInfo.FeedbackMessage result = Dialing.dialStargate(
                this.server, this, this.address, kawoosh, false, action);
        // A non-null session after the call means the connection was made, so the address set
        // during the dial is kept.
        if (action.simulate() || this.session == null)
            this.address = previousAddress;
        if (!action.simulate() && this.physical() != null)
            this.physical().interfaceFeedback(result);
        return result;
    }

    /**
     * Loads the destination chunk first, since the dialed gate may be unloaded, then refreshes the
     * block entity's connection state before checking whether it is busy.
     */
    @Override
    public StargateInfo.FeedbackMessage tryConnect(Stargate source,
            Address.Type addressType, boolean kawoosh, Dialing.Action action) {
        GateBlockEntity destination = this.loadPhysical();
        if (destination == null)
            return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        destination.checkConnectionState();
        if (destination.dhdBusy()) {
            destination.logBusy("SGJourney destination");
            return StargateInfo.Feedback.ALREADY_CONNECTED.withInfo();
        }
        // Connections involving a supergate must fit through both openings.
        if (this.physical().supergate()
                || source instanceof JourneyGate own
                && own.physical() != null && own.physical().supergate()) {
            // The source radius and this gate's radius must both satisfy SupergateOpening.permits.
            if (!SupergateOpening.permits(source.getInnerRadius(), this.getInnerRadius()))
                return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        }
        return super.tryConnect(source, addressType, kawoosh, action);
    }

    /**
     * Throws if the destination vanished or became busy since tryConnect; the exception goes back
     * to SGJourney's caller.
     */
    public void connectStargate(StargateConnection connection,
            StargateConnection.State mode) {
        GateBlockEntity physical = this.loadPhysical();
        if (physical == null || physical.dhdBusy())
            throw new IllegalStateException("SGMobs gate became unavailable during connection");
        ServerLevel level = this.serverLevel();
        this.state = mode;
        this.session = connection.getID();
        // Both ends store the dialing gate's address, extended with its point of origin.
        this.address = new Address.Mutable(
                Address.Immutable.extendWithPointOfOrigin(
                        new Address.Immutable(connection.getDialingStargate().getAddress())));
        GateAddress visual;
        try {
            visual = new GateAddress(this.address.toArray());
        } catch (IllegalArgumentException invalid) {
            // An address GateAddress rejects still gets a valid-length demo address, so the block
            // entity can animate.
            visual = GateAddress.demo(this.visualLength());
        }
        // Old tickets go first, while ticketOwner still holds the previous owner key.
        this.releaseTicket();
        this.ticketOwner = this.session;
        boolean host = SableGateArrival.inPlot(physical);
        if (!host) {
            this.ticketChunk = new ChunkPos(this.position);
            // Region ticket of radius 2 centred on the gate's chunk.
            level.getChunkSource().addRegionTicket(TICKET, this.ticketChunk, 2, this.ticketOwner);
        }

        // Keep the whole supergate portal plane loaded while connected.
        if (!host && physical.supergate()) {
            Vec3 center = physical.portalCenter();
            // The range spans half the diameter plus 16 across the portal and 16 along the other
            // axis. Facing NORTH with diameter 40 at x 100.5 gives half-width 36, so blocks
            // 64.5..136.5 become chunks 4..8.
            double halfWidth = ((OriSupergateBlockEntity) physical).diameter() * 0.5 + 16.0;
            int minChunkX = (int) Math.floor(center.x - (this.facing.getAxis() == Direction.Axis.Z ? halfWidth : 16.0)) >> 4;
            int maxChunkX = (int) Math.floor(center.x + (this.facing.getAxis() == Direction.Axis.Z ? halfWidth : 16.0)) >> 4;
            int minChunkZ = (int) Math.floor(center.z - (this.facing.getAxis() == Direction.Axis.X ? halfWidth : 16.0)) >> 4;
            int maxChunkZ = (int) Math.floor(center.z + (this.facing.getAxis() == Direction.Axis.X ? halfWidth : 16.0)) >> 4;
            for (int x = minChunkX; x <= maxChunkX; x++)
                for (int z = minChunkZ; z <= maxChunkZ; z++) {
                    this.supergateTickets.add(new ChunkPos(x, z));
                    GateChunkLoading.CONTROLLER.forceChunk(level, this.ticketOwner, x, z, true, true);
                }
        }
        boolean incoming = mode == StargateConnection.State.INCOMING_CONNECTION;
        // An incoming gate copies the dialing gate's style when that side is a loaded JourneyGate,
        // and uses DIRECT otherwise.
        if (incoming) physical.requestStyle(connection.getDialingStargate() instanceof JourneyGate source
                && source.physical() != null
                ? source.physical().dialingStyle() : DialingStyle.DIRECT);
        physical.beginJourneyLink(this.session, visual, incoming);
        // Any other connection type is reported as intergalactic.
        StargateInfo.Feedback feedback = switch (connection.getConnectionType()) {
            case SYSTEM_WIDE -> StargateInfo.Feedback.CONNECTION_ESTABLISHED_SYSTEM_WIDE;
            case INTERSTELLAR -> StargateInfo.Feedback.CONNECTION_ESTABLISHED_INTERSTELLAR;
            default -> StargateInfo.Feedback.CONNECTION_ESTABLISHED_INTERGALACTIC;
        };
        physical.interfaceFeedback(feedback);
        // A fresh wormhole per connection; the open count and region order change, so the data is
        // saved and the region sorted again.
        this.wormhole = new Wormhole();
        ++this.timesOpened;
        this.dirty();
        if (this.getAddressRegionKey() != null)
            StargateNetwork.get(this.server).sortStargatesInRegion(this.getAddressRegionKey());
    }

    public StargateInfo.FeedbackMessage disconnectStargate(StargateInfo.FeedbackMessage feedback) {
        // Only the dialing side may close a connection.
        GateBlockEntity gate = this.physical();
        if (gate != null && gate.isConnected() && gate.incoming())
            return StargateInfo.Feedback.WRONG_DISCONNECT_SIDE.withInfo();
        return this.bypassDisconnectStargate(feedback);
    }

    @Override
    public StargateInfo.FeedbackMessage bypassDisconnectStargate(StargateInfo.FeedbackMessage feedback) {
        // Client instances cannot close anything.
        if (this.server == null)
            return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        GateBlockEntity gate = this.physical();
        // Connections not tracked by SGJourney are closed directly on the gate network.
        if (this.session == null && gate != null && gate.journeySession() == null
                && (gate.isConnected() || gate.loadingDestination())) {
            // The session stays null here, so no SGJourney reset follows this branch.
            GateNetwork.disconnect(gate);
            gate.interfaceFeedback(feedback);
        } else {
            JourneyNetworkBridge.terminate(this, feedback);
        }
        return feedback;
    }

    /**
     * Clears session, state, address, timers, wormhole and tickets even when the block entity is
     * unloaded. Feedback reaches the block entity only if it still holds the ended session.
     */
    @Override
    public StargateInfo.FeedbackMessage resetStargate(
            StargateInfo.FeedbackMessage feedback) {
        GateBlockEntity physical = this.physical();
        UUID ended = this.session;
        if (physical != null && physical.ownsJourneyLink(ended))
            physical.interfaceFeedback(feedback.feedback());
        this.session = null;
        this.state = StargateConnection.State.IDLE;
        this.address = new Address.Mutable();
        this.connectionTime = 0;
        this.kawooshTime = 0;
        this.openTime = 0;
        this.timeSinceLastTraveler = 0;
        this.wormhole = new Wormhole();
        this.releaseTicket();
        if (physical != null) {
            // Ended may be null here; the block entity receives it as given.
            physical.endJourneyLink(ended);
            // Only clear the selection when no session was active.
            if (ended == null && this.server != null && !physical.dhdBusy()) {
                physical.clearPreview(null);
                physical.interfaceInput().clear();
            }
        }
        this.dirty();
        return feedback;
    }

    /**
     * The three while-callbacks all check that the session is still valid.
     */
    public void doWhileConnecting(StargateConnection connection, boolean incoming,
            int connectionTime) {
        this.validateSession(connection);
    }

    public void doWhileDialed(StargateConnection connection, Address dialedAddress,
            int feedbackTime) {
        this.validateSession(connection);
    }

    public void doWhileConnected(StargateConnection connection, boolean incoming) {
        this.validateSession(connection);
    }

    /**
     * Ends the connection when the session differs from the callback's, the gate is unloaded or
     * the block entity no longer holds the link. An incoming gate that passes prepares its arrival
     * on each check.
     */
    private void validateSession(StargateConnection connection) {
        GateBlockEntity gate = this.physical();
        if (this.session == null || !this.session.equals(connection.getID())
                || gate == null || !gate.ownsJourneyLink(this.session)) {
            JourneyNetworkBridge.terminate(this,
                    StargateInfo.Feedback.CONNECTION_ENDED_BY_NETWORK.withInfo());
        } else if (gate.incoming()) {
            SableGateArrival.prepare(gate);
        }
    }

    public void doWormhole(StargateConnection connection, boolean incoming,
            StargateInfo.WormholeTravel travel) {
        // Nothing moves before the network reports open time or before this end is ready.
        if (!this.owns(connection.getID()) || connection.getOpenTime() <= 0 || !this.ready())
            return;
        GateBlockEntity gate = this.physical();
        if (gate == null || SableGateArrival.inPlot(gate)) return;
        // Wait until the other end is ready as well.
        Stargate destination = incoming ? connection.getDialingStargate() : connection.getDialedStargate();
        if (destination instanceof JourneyGate custom && !custom.ready())
            return;
        Vec3 center = this.getPosition();
        // The search box reaches at least 3 blocks, or radius + 1 when larger: radius 2.44 gives
        // 3.44.
        AABB area = new AABB(center, center)
                .inflate(Math.max(3.0, this.getInnerRadius() + 1.0));
        List<Entity> entities = this.getLevel().getEntities((Entity) null, area,
                entity -> entity.isAlive() && !entity.isRemoved() && !GateVehicleCompat.managed(entity));
        // Use and the traveler timer are updated only when the wormhole reports that travel
        // happened.
        if (this.wormhole.wormholeEntities(this.server, connection, this, destination, travel, entities)) {
            connection.setUsed(true);
            connection.setTimeSinceLastTraveler(0);
        }
    }

    /**
     * Depth is half the entity's extent along the forward axis, and x is capped at -(depth + 0.5).
     * Forward (0, 0, -1) with a 0.6-block depth gives depth 0.3, so x is at most -0.8.
     */
    static Vec3 arrivalRelative(Vec3 relative, AABB bounds, Vec3 forward) {
        double depth = (Math.abs(forward.x) * bounds.getXsize()
                + Math.abs(forward.z) * bounds.getZsize()) * 0.5;
        // Keep the whole body in front of the gate plane.
        return new Vec3(Math.min(relative.x, -(depth + 0.5)), relative.y, relative.z);
    }

    public Entity receiveTraveler(StargateConnection connection,
            Stargate originStargate, Entity entity, Vec3 position, Vec3 velocity,
            Vec3 look) {
        if (!this.owns(connection.getID()) || !this.ready()
                || connection.getOpenTime() <= 0
                || GateVehicleCompat.managed(entity))
            return null;
        GateBlockEntity gate = this.physical();
        if (gate == null) return null;
        AABB bounds = entity.getBoundingBox();
        Vec3 entityArrivalPosition = arrivalRelative(position, bounds, this.getForward());
        // The clamped local position is turned into world space and offset from the portal center.
        Vec3 transformedPos = this.fromStargateCoords(entityArrivalPosition, true, true)
                .add(this.getPosition());
        // Ensure a minimum exit speed out of the gate.
        Vec3 transformedVel = this.fromStargateCoords(
                new Vec3(Math.min(-0.4, velocity.x), velocity.y, velocity.z), false, true);
        Vec3 transformedLook = this.fromStargateCoords(look, false, true);
        // In the plot, only a connected player who rides nothing and carries nothing is accepted;
        // any other entity is refused.
        if (SableGateArrival.inPlot(gate))
            return entity instanceof ServerPlayer player
                    && player.connection != null
                    && !player.isPassenger()
                    && !player.isVehicle()
                            ? this.receivePlayerOnShip(connection, originStargate, gate,
                                    player, transformedPos, transformedVel, transformedLook)
                            : null;
        // On an iris impact the entity is returned without being moved.
        if (gate.irisInfo().impact(entity, transformedPos)) return entity;
        // Check that every entity of the stack fits at the exit.
        for (Entity passenger : entity.getSelfAndPassengers().toList()) {
            // Each passenger's box is shifted by the same offset as the root entity.
            AABB tested = passenger.getBoundingBox().move(transformedPos.subtract(entity.position()));
            if (!GateTransit.clear(this.serverLevel(), passenger, tested)) {
                if (entity instanceof ServerPlayer player)
                    player.displayClientMessage(Component.translatable("message.wayfarer.exit_blocked"), true);
                return null;
            }
        }
        return this.wormhole.receiveTraveler(connection, this.serverLevel(), originStargate,
                this, entity, transformedPos, transformedVel, transformedLook);
    }

    /**
     * The pitch is set before transfer, since exit.pitch() must hold when receiveTraveler runs.
     * Arrival counts only if the same player is in the arrival level within 1.0E-3 squared, about
     * 0.03 blocks, of the exit.
     */
    private Entity receivePlayerOnShip(StargateConnection connection,
            Stargate originStargate, GateBlockEntity gate, ServerPlayer player,
            Vec3 destinationEye, Vec3 velocity, Vec3 look) {
        SableGateArrival arrival = SableGateArrival.prepare(gate);
        if (arrival == null) return null;
        if (gate.irisInfo().impact(player, destinationEye)) return player;

        SableGateArrival.Exit exit = arrival.resolve(player, destinationEye,
                destinationEye, velocity, look);
        if (exit == null) {
            player.displayClientMessage(Component.translatable("message.wayfarer.exit_blocked"), true);
            return null;
        }
        float originalPitch = player.getXRot();
        player.setXRot(exit.pitch());
        boolean committed = false;
        try {
            Entity transferred = this.wormhole.receiveTraveler(connection, arrival.level(), originStargate,
                    this, player, exit.position(), exit.velocity(), exit.look());
            committed = transferred == player && player.serverLevel() == arrival.level()
                    && player.position().distanceToSqr(exit.position()) < 1.0E-3;
            if (!committed) return null;
            exit.arrived(player);
            return transferred;
        } finally {
            // Restore the pitch if the player didn't arrive.
            if (!committed) player.setXRot(originalPitch);
        }
    }

    /**
     * Answers TRUE or DEFAULT, never FALSE, so SGJourney's own policy still applies when this
     * returns DEFAULT.
     */
    public Trinary shouldAutoclose(StargateConnection connection, boolean outgoing) {
        return this.shouldAutoclose(connection) ? Trinary.TRUE : Trinary.DEFAULT;
    }

    public boolean shouldAutoclose(StargateConnection connection) {
        GateBlockEntity gate = this.physical();
        AbstractDHDEntity<?> dhd = gate == null ? null : DhdComponents.controller(gate);
        // Per-controller policy; a zero value leaves the decision to SGJourney.
        return dhd != null && dhd.autocloseTicks() > 0 && connection.used()
                && connection.getTimeSinceLastTraveler()
                > dhd.autocloseTicks();
    }

    public AddressFilterInfo addressFilterInfo() {
        return this.filter;
    }

    /**
     * Resets when the state says connected but the network no longer lists the session.
     */
    void checkNetworkConnection() {
        if (this.state.isConnected()
                && !StargateNetwork.get(this.server).hasConnection(this.session))
            this.resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_NETWORK.withInfo());
    }

    public void tick() {
        this.checkNetworkConnection();
    }

    public void updateInterfaceBlocks(
            AbstractInterfaceEntity.InterfaceType type,
            String event,
            Object... modifiers) {
        // Traveler events are recorded on the block entity; the listed connection events are
        // dropped, and all other events, null included, are forwarded.
        GateBlockEntity gate = this.physical();
        if (gate == null)
            return;
        if ("stargate_deconstructing_entity".equals(event)
                || "stargate_reconstructing_entity".equals(event))
            gate.interfaceTraveler();
        // Connection state events are reported by the gate itself.
        if (event != null && java.util.Set.of(
                "stargate_incoming_connection",
                "stargate_incoming_wormhole",
                "stargate_outgoing_wormhole",
                "stargate_disconnected").contains(event))
            return;
        JourneyInterfaces.event(gate, type, event, modifiers);
    }

    /**
     * The message becomes an interface event, passed as its only modifier.
     */
    public void receiveStargateMessage(String message) {
        this.updateInterfaceBlocks(null, "stargate_message_received", message);
    }

    void interfaceConfigurationChanged() {
        this.dirty();
    }

    boolean interfaceNetwork(int id, boolean enabled) {
        // Boxing selects remove(Object), so the id is removed by value. Data is saved only when
        // the set actually changed.
        boolean changed = enabled ? this.networks.add(id) : this.networks.remove(Integer.valueOf(id));
        if (changed)
            this.dirty();
        return changed;
    }

    void interfaceRestricted(boolean restricted) {
        this.hasNetworkRestrictions = restricted;
        this.dirty();
    }

    boolean interfaceRestricted() {
        return this.hasNetworkRestrictions;
    }

    /**
     * Writes the live geometry when loaded and the cached values otherwise, so a save during
     * unload does not lose them.
     */
    @Override
    public void serializeNBT(CompoundTag tag,
            HolderLookup.Provider provider) {
        super.serializeNBT(tag, provider);
        this.filter.serializeFilters(tag);
        GateBlockEntity gate = this.physical();
        Vec3 position = this.getPosition();
        tag.putDouble("SGMobsCenterX", position.x);
        tag.putDouble("SGMobsCenterY", position.y);
        tag.putDouble("SGMobsCenterZ", position.z);
        tag.putDouble("SGMobsRadius", this.getInnerRadius());
        tag.putBoolean("SGMobsSupergate", gate == null ? this.savedSupergate : gate.supergate());
        tag.putLong("SGMobsPosition", this.position.asLong());
        if (this.identity != null)
            tag.putUUID("SGMobsIdentity", this.identity);
        // Saved so the gate orientation is known while the block entity is unloaded.
        tag.putInt("SGMobsFacing", this.facing.get3DDataValue());
        if (this.session != null)
            tag.putUUID("SGMobsSession", this.session);
    }

    /**
     * Missing center keys leave savedCenter null, a missing radius gives 2.44, and a
     * non-horizontal facing becomes NORTH: a missing facing reads 0, which is DOWN.
     */
    @Override
    public void deserializeNBT(Address.Immutable address, CompoundTag tag,
            HolderLookup.Provider provider) {
        super.deserializeNBT(address, tag, provider);
        this.filter.deserializeFilters(tag);
        this.position = BlockPos.of(tag.getLong("SGMobsPosition"));
        this.savedCenter = tag.contains("SGMobsCenterY")
                ? new Vec3(tag.getDouble("SGMobsCenterX"), tag.getDouble("SGMobsCenterY"), tag.getDouble("SGMobsCenterZ"))
                : null;
        this.savedRadius = tag.contains("SGMobsRadius") ? Math.clamp(tag.getDouble("SGMobsRadius"), 0.1, 50.0) : 2.44;
        this.savedSupergate = tag.getBoolean("SGMobsSupergate");
        this.identity = tag.hasUUID("SGMobsIdentity") ? tag.getUUID("SGMobsIdentity") : null;
        Direction savedFacing = Direction.from3DDataValue(tag.getInt("SGMobsFacing"));
        this.facing = savedFacing.getAxis().isHorizontal() ? savedFacing : Direction.NORTH;
        this.session = tag.hasUUID("SGMobsSession") ? tag.getUUID("SGMobsSession") : null;
    }

}
