// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.stargate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.povstalec.sgjourney.api.dhd.DHD;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.misc.Trinary;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.Wormhole;
import net.povstalec.sgjourney.common.sgjourney.info.AddressFilterInfo;

// Network record of a placed gate block entity; the block entity is looked up at its saved position.
public class SGJourneyBlockEntityStargate<T extends AbstractStargateEntity<?>> extends SGJourneyStargate implements BlockEntityStargate<T> {
    protected BlockPos blockPos = BlockPos.ZERO;
    protected final AddressFilterInfo filter = new AddressFilterInfo();

    public SGJourneyBlockEntityStargate(StargateType<?> type, MinecraftServer server) {
        super(type, server);
    }

    public SGJourneyBlockEntityStargate(AbstractStargateEntity<?> entity) {
        super(StargateType.getType(net.povstalec.sgjourney.common.init.StargateInit.BLOCK_ENTITY_STARGATE_ID),
                entity.getLevel() == null ? null : entity.getLevel().getServer());
        this.address9 = entity.get9ChevronAddress();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getStargateBlockEntity() {
        Level level = getLevel();
        return level != null && level.isLoaded(blockPos) && level.getBlockEntity(blockPos) instanceof AbstractStargateEntity<?> entity
                ? (T) entity : null;
    }

    @Override
    public AbstractStargateEntity<?> getStargateEntity(MinecraftServer server) {
        return getStargateBlockEntity();
    }

    @Override
    public void updateFromBlockEntity(T entity) {
        copyFromBlockEntity(entity);
    }

    public void copyFromBlockEntity(AbstractStargateEntity<?> entity) {
        this.level = entity.getLevel();
        this.dimension = level.dimension();
        this.server = level.getServer();
        this.blockPos = entity.getBlockPos().immutable();
        this.address9 = entity.get9ChevronAddress();
    }

    @Override
    public Wormhole getWormhole() {
        return wormhole;
    }

    @Override
    public Vec3 getPosition() {
        T entity = getStargateBlockEntity();
        return entity == null ? Vec3.atBottomCenterOf(blockPos).add(0, 3.5, 0) : entity.getCenter();
    }

    @Override
    public Vec3 getForward() {
        T entity = getStargateBlockEntity();
        return entity == null ? new Vec3(0, 0, -1) : Vec3.atLowerCornerOf(entity.getDirection().getNormal());
    }

    @Override
    public Vec3 getUp() {
        return new Vec3(0, 1, 0);
    }

    @Override
    public Vec3 getRight() {
        Vec3 forward = getForward();
        return new Vec3(-forward.z, 0, forward.x);
    }

    @Override
    public double getInnerRadius() {
        return 2.5;
    }

    @Override
    public Address.Mutable getAddress() {
        T entity = getStargateBlockEntity();
        return entity == null ? new Address.Mutable() : new Address.Mutable(entity.getAddress());
    }

    @Override
    public boolean isLoaded() {
        return getStargateBlockEntity() != null;
    }

    @Override
    public boolean checkValidity() {
        Level level = getLevel();
        return level != null && (!level.isLoaded(blockPos) || getStargateBlockEntity() != null);
    }

    @Override
    public boolean isConnected() {
        T entity = getStargateBlockEntity();
        return entity != null && entity.isConnected();
    }

    @Override
    public StargateConnection.Direction getConnectionDirection() {
        T entity = getStargateBlockEntity();
        return entity == null || !entity.isConnected() ? StargateConnection.Direction.NONE
                : entity.isDialingOut() ? StargateConnection.Direction.OUTGOING : StargateConnection.Direction.INCOMING;
    }

    @Override
    public boolean isWormholeOpen() {
        return openTime > 0;
    }

    @Override
    public float checkStargateShieldingState() {
        T entity = getStargateBlockEntity();
        return entity instanceof net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity<?> iris
                && iris.irisInfo().isIrisClosed() ? 1.0F : 0.0F;
    }

    @Override
    public IEnergyStorage getEnergyStorage() {
        T entity = getStargateBlockEntity();
        return entity == null ? null : entity.getEnergyStorage();
    }

    @Override
    public long getEnergyStored() {
        T entity = getStargateBlockEntity();
        return entity == null ? 0 : entity.getEnergyStorage().getTrueEnergyStored();
    }

    @Override
    public long getEnergyCapacity() {
        T entity = getStargateBlockEntity();
        return entity == null ? 0 : entity.getEnergyCapacity();
    }

    @Override
    public boolean canPowerFromOtherSide() {
        return net.povstalec.sgjourney.common.config.CommonStargateConfig.can_draw_power_from_both_ends.get();
    }

    @Override
    public long extractEnergy(long amount, boolean simulate) {
        T entity = getStargateBlockEntity();
        return entity == null ? 0 : entity.getEnergyStorage().depleteEnergy(amount, simulate);
    }

    @Override
    public long receiveEnergy(long amount, boolean simulate) {
        T entity = getStargateBlockEntity();
        return entity == null ? 0 : entity.getEnergyStorage().receiveLongEnergy(amount, simulate);
    }

    @Override
    public boolean hasDHD() {
        return controllerCache.getCached() != null;
    }

    @Override
    public void updateDHD(DHD dhd) {
        T entity = getStargateBlockEntity();
        dhd.updateFromStargate(this, entity == null ? new Address.Mutable() : entity.getAddress(), isConnected());
    }

    @Override
    public int dialedEngageTime(boolean kawoosh) {
        return 0;
    }

    @Override
    public int wormholeEstablishTime(boolean kawoosh) {
        return kawoosh ? 40 : 20;
    }

    @Override
    public StargateInfo.FeedbackMessage directEngageSymbol(int symbol, boolean engage, StargateInfo.ChevronSound sound) {
        T entity = getStargateBlockEntity();
        return entity == null ? StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo() : entity.directEngageSymbol(symbol, engage);
    }

    @Override
    public StargateInfo.FeedbackMessage engageStargate(boolean kawoosh, Dialing.Action action) {
        T entity = getStargateBlockEntity();
        return entity == null ? StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo()
                : entity.instaDial(Address.Immutable.extendWithPointOfOrigin(new Address.Immutable(entity.getAddress())), kawoosh, action);
    }

    @Override
    public StargateInfo.FeedbackMessage instaDial(Address address, boolean kawoosh, Dialing.Action action) {
        T entity = getStargateBlockEntity();
        return entity == null ? StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo() : entity.instaDial(address, kawoosh, action);
    }

    @Override
    public void connectStargate(StargateConnection connection, StargateConnection.State state) {
        T entity = getStargateBlockEntity();
        if (entity == null)
            throw new IllegalStateException("Stargate block entity is not loaded");
        entity.connect(connection, state);
        wormhole = new Wormhole();
        timesOpened++;
    }

    @Override
    public StargateInfo.FeedbackMessage disconnectStargate(StargateInfo.FeedbackMessage feedback) {
        T entity = getStargateBlockEntity();
        if (entity != null && entity.isConnected() && !entity.isDialingOut())
            return StargateInfo.Feedback.WRONG_DISCONNECT_SIDE.withInfo();
        return bypassDisconnectStargate(feedback);
    }

    @Override
    public StargateInfo.FeedbackMessage bypassDisconnectStargate(StargateInfo.FeedbackMessage feedback) {
        T entity = getStargateBlockEntity();
        StargateConnection connection = entity == null || server == null ? null
                : net.povstalec.sgjourney.common.data.StargateNetwork.get(server).getConnection(entity.getConnectionID());
        if (connection != null)
            connection.terminate(server, feedback);
        else
            resetStargate(feedback);
        return feedback;
    }

    @Override
    public StargateInfo.FeedbackMessage resetStargate(StargateInfo.FeedbackMessage feedback) {
        connectionTime = kawooshTime = openTime = timeSinceLastTraveler = 0;
        T entity = getStargateBlockEntity();
        if (entity != null)
            entity.resetStargate(feedback);
        return feedback;
    }

    @Override
    public void doWormhole(StargateConnection connection, boolean incoming, StargateInfo.WormholeTravel travel) {
        T entity = getStargateBlockEntity();
        if (entity == null || !(getLevel() instanceof ServerLevel level))
            return;
        Vec3 center = getPosition();
        java.util.List<Entity> entities = level.getEntities((Entity) null,
                new net.minecraft.world.phys.AABB(center, center).inflate(getInnerRadius() + 1.0), Entity::isAlive);
        net.povstalec.sgjourney.api.stargate.Stargate destination = incoming ? connection.getDialingStargate() : connection.getDialedStargate();
        if (wormhole.wormholeEntities(server, connection, this, destination, travel, entities)) {
            connection.setUsed(true);
            connection.setTimeSinceLastTraveler(0);
        }
    }

    @Override
    public Entity receiveTraveler(StargateConnection connection, net.povstalec.sgjourney.api.stargate.Stargate origin, Entity traveler,
            Vec3 position, Vec3 velocity, Vec3 look) {
        if (!(getLevel() instanceof ServerLevel level))
            return null;
        Vec3 relative = new Vec3(Math.min(position.x, -1.0), position.y, position.z);
        T entity = getStargateBlockEntity();
        if (entity instanceof net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity<?> iris && iris.irisInfo().isIrisClosed()) {
            traveler.discard();
            return null;
        }
        return wormhole.receiveTraveler(connection, level, origin, this, traveler, fromStargateCoords(relative, true).add(getPosition()),
                fromStargateCoords(velocity, false), fromStargateCoords(look, false));
    }

    @Override
    public Trinary shouldAutoclose(StargateConnection connection, boolean outgoing) {
        return shouldAutoclose(connection) ? Trinary.TRUE : Trinary.DEFAULT;
    }

    @Override
    public boolean shouldAutoclose(StargateConnection connection) {
        return false;
    }

    @Override
    public AddressFilterInfo addressFilterInfo() {
        return filter;
    }

    @Override
    public void tick() {
    }

    @Override
    public void serializeNBT(CompoundTag tag, HolderLookup.Provider provider) {
        super.serializeNBT(tag, provider);
        tag.putLong("BlockPos", blockPos.asLong());
        filter.serializeFilters(tag);
    }

    @Override
    public void deserializeNBT(Address.Immutable address, CompoundTag tag, HolderLookup.Provider provider) {
        super.deserializeNBT(address, tag, provider);
        blockPos = BlockPos.of(tag.getLong("BlockPos"));
        filter.deserializeFilters(tag);
    }
}
