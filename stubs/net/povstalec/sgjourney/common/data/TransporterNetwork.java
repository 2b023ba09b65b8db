// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.TransporterConnection;
import net.povstalec.sgjourney.common.sgjourney.TransporterID;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.BlockEntityTransportRings;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.ancient.AncientBlockEntityTransportRings;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.goauld.GoauldBlockEntityTransportRings;

// Every ring platform by id, and the running ring transports.
public class TransporterNetwork extends SavedData {
    private static final String FILE_NAME = "sgjourney-transporter_network";

    private final MinecraftServer server;
    private final Map<TransporterID, Transporter> transporters = new LinkedHashMap<>();
    private final Map<UUID, TransporterConnection> connections = new LinkedHashMap<>();

    public TransporterNetwork(MinecraftServer server) {
        this.server = server;
    }

    public static TransporterNetwork get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> new TransporterNetwork(server),
                (tag, provider) -> load(server, tag), null), FILE_NAME);
    }

    public static TransporterNetwork get(ServerLevel level) {
        return get(level.getServer());
    }

    private static TransporterNetwork load(MinecraftServer server, CompoundTag tag) {
        TransporterNetwork network = new TransporterNetwork(server);
        ListTag list = tag.getList("transporters", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag data = list.getCompound(i);
            BlockEntityTransportRings<?> rings = "AncientBlockEntityTransportRings".equals(data.getString("type"))
                    ? new AncientBlockEntityTransportRings(server) : new GoauldBlockEntityTransportRings(server);
            rings.load(data);
            if (rings.getID() != null)
                network.transporters.put(rings.getID(), rings);
        }
        return network;
    }

    public List<Transporter> getTransportersInDimension(ResourceKey<Level> dimension) {
        List<Transporter> found = new ArrayList<>();
        for (Transporter transporter : transporters.values())
            if (dimension.equals(transporter.getDimension()))
                found.add(transporter);
        return found;
    }

    public List<Transporter> getTransportersInRegion(ResourceKey<AddressRegion> region) {
        List<Transporter> found = new ArrayList<>();
        Universe universe = Universe.get(server);
        for (Transporter transporter : transporters.values())
            if (transporter.getDimension() != null && region != null
                    && region.equals(universe.getAddressRegionKeyFromDimension(transporter.getDimension())))
                found.add(transporter);
        return found;
    }

    public Transporter getTransporter(TransporterID id) {
        return id == null ? null : transporters.get(id);
    }

    public void removeTransporter(TransporterID id) {
        if (id != null && transporters.remove(id) != null)
            setDirty();
    }

    public void removeTransporter(Transporter transporter) {
        removeTransporter(transporter.getID());
    }

    public void addTransporterEntity(AbstractTransportRingsEntity<?> entity) {
        if (entity.getID() == null || !entity.getID().isValid())
            entity.setID(TransporterID.random());
        BlockEntityTransportRings<?> rings = entity.createTransporter(server);
        rings.loadFromBlockEntity(entity);
        transporters.put(rings.getID(), rings);
        setDirty();
    }

    public TransporterConnection createConnection(net.povstalec.sgjourney.api.transporter.Transporter from,
            net.povstalec.sgjourney.api.transporter.Transporter to) {
        for (TransporterConnection connection : connections.values())
            if (connection.getTransporterA() == from || connection.getTransporterB() == from
                    || connection.getTransporterA() == to || connection.getTransporterB() == to)
                return null;
        TransporterConnection connection = new TransporterConnection(UUID.randomUUID(), from, to);
        connections.put(connection.getID(), connection);
        return connection;
    }

    public void removeConnection(UUID id) {
        connections.remove(id);
    }

    public void tick(MinecraftServer server) {
        for (TransporterConnection connection : new ArrayList<>(connections.values()))
            connection.tick(server);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Transporter transporter : transporters.values())
            if (transporter instanceof BlockEntityTransportRings<?> rings)
                list.add(rings.save(provider));
        tag.put("transporters", list);
        return tag;
    }
}
