/*
 * Implements a dialing-only Stargate that exists outside any world. It has no level, sits at the
 * origin of the fixed "sgjourney_mobs:raid_origin" dimension key, draws unlimited energy and
 * refuses every manual dialing request. Its own state is the address to dial and the hold
 * duration, both set by prepare, plus the connection UUID set when a connection is attached. The
 * 9-chevron id arrives only through deserializeNBT. The wormhole timers and closing are read from
 * and delegated to RaidGateBridge, which maps this gate to its live StargateConnection.
 */
package com.welbelix.sgjourney_mobs.stargate;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.misc.Trinary;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.info.AddressFilterInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.StargateType;

public final class RaidSourceGate implements Stargate {
    /**
     * getDimension returns this key while getLevel always returns null.
     */
    private static final ResourceKey<Level> ORIGIN = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "raid_origin"));
    // Bottomless energy source: any extraction succeeds, nothing can be inserted.
    private static final IEnergyStorage RAID_ENERGY = new IEnergyStorage() {
        public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }
        // Negative requests clamp to zero, so 500 yields 500 and -5 yields 0. No amount is
        // tracked, so repeated extraction never lowers the reported store.
        public int extractEnergy(int maxExtract, boolean simulate) { return Math.max(0, maxExtract); }
        public int getEnergyStored() { return Integer.MAX_VALUE; }
        public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
        public boolean canExtract() { return true; }
        public boolean canReceive() { return false; }
    };

    private final StargateType<?> type;
    private final MinecraftServer server;
    private final AddressFilterInfo filter = new AddressFilterInfo();
    /**
     * Assigned only in deserializeNBT. Until then checkValidity is false and both address getters
     * return null.
     */
    private Address.Immutable id;
    /**
     * The address this gate reports as dialed. prepare replaces it and resetStargate empties it.
     */
    private Address.Mutable address = new Address.Mutable();
    /**
     * Non-null exactly while isConnected is true. connectStargate sets it and resetStargate clears
     * it.
     */
    private UUID connectionId;
    /**
     * Hold length in ticks. It defaults to 900, and both prepare and deserializeNBT raise values
     * below 20 to 20.
     */
    private int duration = 900;

    public RaidSourceGate(StargateType<?> type, MinecraftServer server) { this.type = type; this.server = server; }
    /**
     * Copies the destination into a fresh mutable address. A holdTicks of 5 becomes 20, while 600
     * stays 600.
     */
    void prepare(Address destination, int holdTicks) { address = new Address.Mutable(destination); duration = Math.max(20, holdTicks); }
    UUID connectionId() { return connectionId; }

    public StargateType<?> getStargateType() { return type; }
    public MinecraftServer getServer() { return server; }
    @Override public Address.Immutable get9ChevronAddress() { return id; }
    @Override public ResourceKey<Level> getDimension() { return ORIGIN; }
    @Override public ServerLevel getLevel() { return null; }
    public AddressRegion getAddressRegion() { return null; }
    @Override public Vec3 getPosition() { return Vec3.ZERO; }
    public Vec3 getForward() { return new Vec3(0, 0, 1); }
    public Vec3 getUp() { return new Vec3(0, 1, 0); }
    public Vec3 getRight() { return new Vec3(1, 0, 0); }
    @Override public double getInnerRadius() { return 2.5; }
    public boolean hasDHD() { return false; }
    public int getTimesOpened() { return 0; }
    public boolean hasNetworkRestrictions() { return false; }
    @Override public Address.Mutable getAddress() { return address; }
    /**
     * The same id is returned whatever region or address type is asked for.
     */
    @Override public Address.Immutable getConnectionAddress(AddressRegion requester, Address.Type type) { return id; }
    @Override public boolean isConnected() { return connectionId != null; }
    /**
     * OUTGOING whenever a connection ID is held, and NONE otherwise.
     */
    public StargateConnection.Direction getConnectionDirection() { return isConnected() ? StargateConnection.Direction.OUTGOING : StargateConnection.Direction.NONE; }
    public boolean isWormholeOpen() { return getOpenTime() > 0; }
    @Override public boolean isObstructed() { return false; }
    @Override public boolean checkValidity() { return id != null; }
    @Override public boolean isLoaded() { return true; }
    public float checkStargateShieldingState() { return 0; }
    public IEnergyStorage getEnergyStorage() { return RAID_ENERGY; }
    public long getEnergyStored() { return Long.MAX_VALUE; }
    public long getEnergyCapacity() { return Long.MAX_VALUE; }
    public boolean canPowerFromOtherSide() { return false; }
    public long extractEnergy(long amount, boolean simulate) { return Math.max(0, amount); }
    public long receiveEnergy(long amount, boolean simulate) { return 0; }
    /**
     * Each timer reads the connection that RaidGateBridge resolves for this gate and reports 0
     * when none is found.
     */
    public int getConnectionTime() { StargateConnection c = RaidGateBridge.connection(this); return c == null ? 0 : c.getConnectionTime(); }
    public int getKawooshTime() { StargateConnection c = RaidGateBridge.connection(this); return c == null ? 0 : c.getKawooshTime(); }
    public int getOpenTime() { StargateConnection c = RaidGateBridge.connection(this); return c == null ? 0 : c.getOpenTime(); }
    public int getTimeSinceLastTraveler() { StargateConnection c = RaidGateBridge.connection(this); return c == null ? 0 : c.getTimeSinceLastTraveler(); }
    @Override public int dialedEngageTime(boolean engagingSymbols) { return 0; }
    public int wormholeEstablishTime(boolean fastDial) { return 0; }
    public boolean requiresEnergyBypass(int energy) { return false; }
    /**
     * Reports TRUE once the closing threshold below is reached, and DEFAULT otherwise.
     */
    public Trinary shouldAutoclose(StargateConnection connection, boolean queuedEngage) { return shouldAutoclose(connection) ? Trinary.TRUE : Trinary.DEFAULT; }
    /**
     * The threshold adds a 40-tick margin to the duration: with the default 900, autoclose applies
     * from open time 940 on.
     */
    public boolean shouldAutoclose(StargateConnection connection) { return connection.getOpenTime() >= duration + 40L; }

    public void connectStargate(StargateConnection connection, StargateConnection.State role) {
        // Any role other than OUTGOING_CONNECTION throws, so this gate can only be the dialing
        // side.
        if (role != StargateConnection.State.OUTGOING_CONNECTION) throw new IllegalArgumentException("Raid origin cannot receive connections");
        connectionId = connection.getID(); RaidGateBridge.markDirty(server);
    }

    /**
     * Normal and bypass disconnects both go through RaidGateBridge.close and hand back the
     * feedback unchanged.
     */
    public StargateInfo.FeedbackMessage disconnectStargate(StargateInfo.FeedbackMessage feedback) { return bypassDisconnectStargate(feedback); }
    @Override public StargateInfo.FeedbackMessage bypassDisconnectStargate(StargateInfo.FeedbackMessage feedback) { RaidGateBridge.close(this, feedback); return feedback; }
    /**
     * Resetting drops the connection and the dialed address but keeps the id and the duration.
     */
    public StargateInfo.FeedbackMessage resetStargate(StargateInfo.FeedbackMessage feedback) { connectionId = null; address = new Address.Mutable(); RaidGateBridge.markDirty(server); return feedback; }
    public StargateInfo.FeedbackMessage instaDial(Address prefix, boolean toDHD, Dialing.Action fallback) { return denied(); }
    public StargateInfo.FeedbackMessage directEngageSymbol(int symbol, boolean highlight, StargateInfo.ChevronSound sound) { return denied(); }
    public StargateInfo.FeedbackMessage engageStargate(boolean fastDial, Dialing.Action fallback) { return denied(); }
    @Override public StargateInfo.FeedbackMessage tryConnect(Stargate origin, Address.Type type, boolean display, Dialing.Action fallback) { return denied(); }
    /**
     * Every manual dialing entry point above returns this same feedback.
     */
    private static StargateInfo.FeedbackMessage denied() { return StargateInfo.Feedback.TARGET_OUTSIDE_STARGATE_NETWORK.withInfo(); }
    public void doWormhole(StargateConnection c, boolean scheduled, StargateInfo.WormholeTravel no) {}
    public Entity receiveTraveler(StargateConnection c, Stargate origin, Entity traveler, Vec3 relPos, Vec3 relSpeed, Vec3 relRot) { return null; }
    public AddressFilterInfo addressFilterInfo() { return filter; }
    public void tick() {}

    /**
     * Only the duration and the connection UUID are written; the id is supplied again by the
     * caller on load.
     */
    public void serializeNBT(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("RaidDuration", duration);
        if (connectionId != null) tag.putUUID("RaidConnection", connectionId);
    }

    public void deserializeNBT(Address.Immutable address, CompoundTag tag, HolderLookup.Provider registries) {
        // A missing RaidDuration falls back to 900, and stored values below 20 are raised to 20. A
        // missing UUID leaves the gate disconnected.
        id = address; duration = Math.max(20, tag.contains("RaidDuration") ? tag.getInt("RaidDuration") : 900);
        connectionId = tag.hasUUID("RaidConnection") ? tag.getUUID("RaidConnection") : null;
    }
}
