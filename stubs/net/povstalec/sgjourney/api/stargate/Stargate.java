// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.api.stargate;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.misc.Trinary;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.info.AddressFilterInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.StargateType;

public interface Stargate {
    BlockCapability<Stargate, Direction> STARGATE_CAPABILITY_BLOCK = BlockCapability.createSided(
            ResourceLocation.fromNamespaceAndPath("sgjourney", "stargate"), Stargate.class);

    StargateType<?> getStargateType();

    MinecraftServer getServer();

    Address.Immutable get9ChevronAddress();

    ResourceKey<Level> getDimension();

    Level getLevel();

    AddressRegion getAddressRegion();

    Vec3 getPosition();

    Vec3 getForward();

    Vec3 getUp();

    Vec3 getRight();

    double getInnerRadius();

    boolean hasDHD();

    int getTimesOpened();

    boolean hasNetworkRestrictions();

    Address.Mutable getAddress();

    Address.Immutable getConnectionAddress(AddressRegion requester, Address.Type type);

    boolean isConnected();

    StargateConnection.Direction getConnectionDirection();

    boolean isWormholeOpen();

    boolean isObstructed();

    boolean checkValidity();

    boolean isLoaded();

    float checkStargateShieldingState();

    IEnergyStorage getEnergyStorage();

    long getEnergyStored();

    long getEnergyCapacity();

    boolean canPowerFromOtherSide();

    long extractEnergy(long amount, boolean simulate);

    long receiveEnergy(long amount, boolean simulate);

    int getConnectionTime();

    int getKawooshTime();

    int getOpenTime();

    int getTimeSinceLastTraveler();

    int dialedEngageTime(boolean kawoosh);

    int wormholeEstablishTime(boolean kawoosh);

    boolean requiresEnergyBypass(int openTime);

    Trinary shouldAutoclose(StargateConnection connection, boolean outgoing);

    boolean shouldAutoclose(StargateConnection connection);

    void connectStargate(StargateConnection connection, StargateConnection.State state);

    StargateInfo.FeedbackMessage disconnectStargate(StargateInfo.FeedbackMessage feedback);

    StargateInfo.FeedbackMessage bypassDisconnectStargate(StargateInfo.FeedbackMessage feedback);

    StargateInfo.FeedbackMessage resetStargate(StargateInfo.FeedbackMessage feedback);

    StargateInfo.FeedbackMessage instaDial(Address address, boolean kawoosh, Dialing.Action action);

    StargateInfo.FeedbackMessage directEngageSymbol(int symbol, boolean engage, StargateInfo.ChevronSound sound);

    StargateInfo.FeedbackMessage engageStargate(boolean kawoosh, Dialing.Action action);

    StargateInfo.FeedbackMessage tryConnect(Stargate source, Address.Type type, boolean kawoosh, Dialing.Action action);

    void doWormhole(StargateConnection connection, boolean incoming, StargateInfo.WormholeTravel travel);

    Entity receiveTraveler(StargateConnection connection, Stargate origin, Entity traveler, Vec3 position, Vec3 velocity, Vec3 look);

    AddressFilterInfo addressFilterInfo();

    void tick();

    void serializeNBT(CompoundTag tag, HolderLookup.Provider provider);

    void deserializeNBT(Address.Immutable address, CompoundTag tag, HolderLookup.Provider provider);

    default void doWhileConnecting(StargateConnection connection, boolean incoming, int connectionTime) {
    }

    default void doWhileDialed(StargateConnection connection, Address dialedAddress, int feedbackTime) {
    }

    default void doWhileConnected(StargateConnection connection, boolean incoming) {
    }

    default void updateFromConnection(StargateConnection connection) {
    }

    default void updateInterfaceBlocks(AbstractInterfaceEntity.InterfaceType type, String event, Object... modifiers) {
    }

    default void receiveStargateMessage(String message) {
    }

    default StargateInfo.ChevronLockSpeed getChevronLockSpeed(boolean lastSymbol) {
        return StargateInfo.ChevronLockSpeed.SLOW;
    }

    // Gate-local frame: x against forward (forward points out of the front, so the front is at negative x), y along up,
    // z along right; positions are taken relative to the center.
    default Vec3 toStargateCoords(Vec3 vector, boolean position) {
        return new Vec3(-vector.dot(getForward()), vector.dot(getUp()), vector.dot(getRight()));
    }

    default Vec3 fromStargateCoords(Vec3 vector, boolean position) {
        return getForward().scale(-vector.x).add(getUp().scale(vector.y)).add(getRight().scale(vector.z));
    }
}
