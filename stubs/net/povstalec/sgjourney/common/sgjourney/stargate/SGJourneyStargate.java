// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.stargate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.api.dhd.DHD;
import net.povstalec.sgjourney.api.stargate.DHDControlledStargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.data.Universe;
import net.povstalec.sgjourney.common.misc.AutoCache;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.Wormhole;

// Network record of a gate: identity, dimension, timers and networks; subclasses supply the physical side.
public abstract class SGJourneyStargate implements Stargate, DHDControlledStargate {
    protected final StargateType<?> type;
    protected Level level;
    protected ResourceKey<Level> dimension;
    protected MinecraftServer server;
    protected Wormhole wormhole = new Wormhole();
    protected Address.Immutable address9 = new Address.Immutable(new int[0]);
    protected int timesOpened;
    protected int connectionTime;
    protected int kawooshTime;
    protected int openTime;
    protected int timeSinceLastTraveler;
    protected Set<Integer> networks = new HashSet<>();
    protected boolean hasNetworkRestrictions;
    protected final AutoCache.Sender<DHDControlledStargate, DHD> controllerCache = new AutoCache.Sender<>();

    public SGJourneyStargate(StargateType<?> type, MinecraftServer server) {
        this.type = type;
        this.server = server;
    }

    @Override
    public StargateType<?> getStargateType() {
        return type;
    }

    public StargateInfo.Gen getGeneration() {
        return type == null ? StargateInfo.Gen.NONE : type.getGeneration();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public Level getLevel() {
        if (level == null && server != null && dimension != null)
            level = server.getLevel(dimension);
        return level;
    }

    @Override
    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    @Override
    public Address.Immutable get9ChevronAddress() {
        return address9;
    }

    @Override
    public AddressRegion getAddressRegion() {
        return server == null || dimension == null ? null : Universe.get(server).getAddressRegionFromDimension(dimension);
    }

    public ResourceKey<AddressRegion> getAddressRegionKey() {
        AddressRegion region = getAddressRegion();
        return region == null ? null : region.getResourceKey();
    }

    @Override
    public Address.Immutable getConnectionAddress(AddressRegion requester, Address.Type addressType) {
        AddressRegion own = getAddressRegion();
        if (addressType == Address.Type.ADDRESS_9_CHEVRON || own == null)
            return address9;
        if (addressType == Address.Type.ADDRESS_7_CHEVRON && (requester == null || requester.getGalaxy().equals(own.getGalaxy())))
            return Address.Immutable.extendWithPointOfOrigin(own.getGalacticAddress());
        return Address.Immutable.extendWithPointOfOrigin(own.getExtragalacticAddress());
    }

    @Override
    public int getTimesOpened() {
        return timesOpened;
    }

    @Override
    public int getConnectionTime() {
        return connectionTime;
    }

    @Override
    public int getKawooshTime() {
        return kawooshTime;
    }

    @Override
    public int getOpenTime() {
        return openTime;
    }

    @Override
    public int getTimeSinceLastTraveler() {
        return timeSinceLastTraveler;
    }

    @Override
    public boolean requiresEnergyBypass(int openTime) {
        return openTime > CommonStargateConfig.max_wormhole_open_time.get() * 20;
    }

    @Override
    public boolean hasNetworkRestrictions() {
        return hasNetworkRestrictions;
    }

    public Set<Integer> getNetworks() {
        return networks;
    }

    public boolean isNetworkRestricted(Collection<Integer> otherNetworks) {
        return hasNetworkRestrictions && Collections.disjoint(getNetworks(), otherNetworks);
    }

    @Override
    public AutoCache.Sender<DHDControlledStargate, DHD> controllerCache() {
        return controllerCache;
    }

    public boolean isObstructed(MinecraftServer server) {
        AbstractStargateEntity<?> entity = getStargateEntity(server);
        return entity != null && entity.isObstructed();
    }

    @Override
    public boolean isObstructed() {
        return isObstructed(server);
    }

    public AbstractStargateEntity<?> getStargateEntity(MinecraftServer server) {
        return null;
    }

    public void updateFromConnection(StargateConnection connection) {
        connectionTime = connection.getConnectionTime();
        kawooshTime = connection.getKawooshTime();
        openTime = connection.getOpenTime();
        timeSinceLastTraveler = connection.getTimeSinceLastTraveler();
    }

    @Override
    public StargateInfo.FeedbackMessage tryConnect(net.povstalec.sgjourney.api.stargate.Stargate source, Address.Type addressType,
            boolean kawoosh, Dialing.Action action) {
        if (isConnected())
            return StargateInfo.Feedback.ALREADY_CONNECTED.withInfo();
        if (!checkValidity())
            return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        if (source instanceof SGJourneyStargate other && hasNetworkRestrictions && isNetworkRestricted(other.getNetworks()))
            return StargateInfo.Feedback.TARGET_OUTSIDE_STARGATE_NETWORK.withInfo();
        if (!addressFilterInfo().isAddressAllowed(source.get9ChevronAddress()))
            return StargateInfo.Feedback.TARGET_OUTSIDE_STARGATE_NETWORK.withInfo();
        return Dialing.connectStargates(server, source, this, addressType, kawoosh, action);
    }

    public Vec3 fromStargateCoords(Vec3 vector, boolean position, boolean rotate) {
        return rotate ? fromStargateCoords(vector, position) : vector;
    }

    @Override
    public void serializeNBT(CompoundTag tag, HolderLookup.Provider provider) {
        if (type != null && type.getId() != null)
            tag.putString("stargate_type", type.getId().toString());
        if (dimension != null)
            tag.putString("Dimension", dimension.location().toString());
        tag.putInt("TimesOpened", timesOpened);
        tag.putIntArray("Networks", networks.stream().mapToInt(Integer::intValue).toArray());
        tag.putBoolean("RestrictNetwork", hasNetworkRestrictions);
    }

    @Override
    public void deserializeNBT(Address.Immutable address, CompoundTag tag, HolderLookup.Provider provider) {
        this.address9 = address;
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        if (dimension != null) {
            this.dimension = ResourceKey.create(Registries.DIMENSION, dimension);
            this.level = server == null ? null : server.getLevel(this.dimension);
        }
        timesOpened = tag.getInt("TimesOpened");
        networks = new HashSet<>();
        for (int network : tag.getIntArray("Networks"))
            networks.add(network);
        hasNetworkRestrictions = tag.getBoolean("RestrictNetwork");
    }
}
