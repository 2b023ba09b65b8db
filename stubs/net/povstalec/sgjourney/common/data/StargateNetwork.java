// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

// The gates that can be dialed and the open connections; connections are not kept across restarts.
public class StargateNetwork extends SavedData {
    private static final String FILE_NAME = "sgjourney-stargate_network";

    private final MinecraftServer server;
    private final Map<Address.Immutable, Stargate> stargates = new LinkedHashMap<>();
    private final Map<UUID, StargateConnection> connections = new LinkedHashMap<>();
    private final Map<ResourceKey<AddressRegion>, List<Stargate>> regionOrder = new HashMap<>();

    private boolean loaded;

    public StargateNetwork(MinecraftServer server) {
        this.server = server;
    }

    public static StargateNetwork get(MinecraftServer server) {
        StargateNetwork network = server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> new StargateNetwork(server),
                (tag, provider) -> new StargateNetwork(server), null), FILE_NAME);
        if (!network.loaded) {
            network.loaded = true;
            // Gates saved in the block entity list join the network again.
            for (Stargate stargate : BlockEntityList.get(server).getStargates().values())
                if (stargate.getDimension() != null && stargate.get9ChevronAddress() != null)
                    network.stargates.put(Address.Immutable.extendWithPointOfOrigin(stargate.get9ChevronAddress()), stargate);
        }
        return network;
    }

    public void addStargate(Stargate stargate) {
        if (stargate.get9ChevronAddress() == null)
            return;
        stargates.put(Address.Immutable.extendWithPointOfOrigin(stargate.get9ChevronAddress()), stargate);
        regionOrder.clear();
        setDirty();
    }

    public void removeStargate(Stargate stargate) {
        if (stargate.get9ChevronAddress() != null
                && stargates.remove(Address.Immutable.extendWithPointOfOrigin(stargate.get9ChevronAddress())) != null) {
            regionOrder.clear();
            setDirty();
        }
    }

    public List<net.povstalec.sgjourney.common.sgjourney.stargate.Stargate> getStargatesInDimension(ResourceKey<Level> dimension) {
        List<net.povstalec.sgjourney.common.sgjourney.stargate.Stargate> found = new ArrayList<>();
        for (Stargate stargate : stargates.values())
            if (stargate instanceof net.povstalec.sgjourney.common.sgjourney.stargate.Stargate gate && dimension.equals(gate.getDimension()))
                found.add(gate);
        return found;
    }

    // Gates of a region, most used first.
    public void sortStargatesInRegion(ResourceKey<AddressRegion> region) {
        Universe universe = Universe.get(server);
        List<Stargate> sorted = new ArrayList<>();
        for (Stargate stargate : stargates.values()) {
            AddressRegion own = stargate.getDimension() == null ? null : universe.getAddressRegionFromDimension(stargate.getDimension());
            if (own != null && own.getResourceKey().equals(region))
                sorted.add(stargate);
        }
        sorted.sort(Comparator.comparingInt(Stargate::getTimesOpened).reversed());
        regionOrder.put(region, sorted);
    }

    public Stargate getPreferredStargate(ResourceKey<AddressRegion> region, Stargate except) {
        if (!regionOrder.containsKey(region))
            sortStargatesInRegion(region);
        for (Stargate stargate : regionOrder.get(region))
            if (stargate != except && stargate.checkValidity())
                return stargate;
        return null;
    }

    public void stellarUpdate() {
        Universe.get(server).update(server);
        regionOrder.clear();
    }

    public StargateConnection getConnection(UUID id) {
        return id == null ? null : connections.get(id);
    }

    public Map<UUID, StargateConnection> getConnections() {
        return connections;
    }

    public boolean hasConnection(UUID id) {
        return id != null && connections.containsKey(id);
    }

    public void removeConnection(UUID id) {
        connections.remove(id);
    }

    public StargateInfo.FeedbackMessage createConnection(Stargate source, Stargate target, Address.Type addressType,
            boolean kawoosh, Dialing.Action action) {
        StargateConnection.Type type = StargateConnection.getType(server, source, target);
        if (StargateConnection.REQUIRE_ENERGY && source.getEnergyStored() < type.getEstablishingPowerCost()) {
            boolean shared = source.canPowerFromOtherSide()
                    && source.getEnergyStored() + target.getEnergyStored() >= type.getEstablishingPowerCost();
            if (!shared)
                return StargateInfo.Feedback.NOT_ENOUGH_POWER.withInfo(SGJourneyEnergy.energyToString(type.getEstablishingPowerCost()));
        }
        StargateInfo.Feedback established = switch (type) {
            case SYSTEM_WIDE -> StargateInfo.Feedback.CONNECTION_ESTABLISHED_SYSTEM_WIDE;
            case INTERSTELLAR -> StargateInfo.Feedback.CONNECTION_ESTABLISHED_INTERSTELLAR;
            case INTERGALACTIC -> StargateInfo.Feedback.CONNECTION_ESTABLISHED_INTERGALACTIC;
        };
        if (action.simulate())
            return established.withInfo();
        if (StargateConnection.REQUIRE_ENERGY) {
            long cost = type.getEstablishingPowerCost();
            long paid = source.extractEnergy(cost, false);
            if (paid < cost)
                target.extractEnergy(cost - paid, false);
        }
        StargateConnection connection = new StargateConnection(UUID.randomUUID(), type, source, target, kawoosh);
        connections.put(connection.getID(), connection);
        try {
            source.connectStargate(connection, StargateConnection.State.OUTGOING_CONNECTION);
            target.connectStargate(connection, StargateConnection.State.INCOMING_CONNECTION);
        } catch (RuntimeException failed) {
            connection.terminate(server, StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo());
            return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        }
        source.updateFromConnection(connection);
        target.updateFromConnection(connection);
        return established.withInfo();
    }

    public void tick(MinecraftServer server) {
        for (StargateConnection connection : new ArrayList<>(connections.values()))
            if (connections.containsKey(connection.getID()))
                connection.tick(server);
        for (Stargate stargate : new ArrayList<>(stargates.values()))
            stargate.tick();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        return tag;
    }
}
