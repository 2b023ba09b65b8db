// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings;

import net.minecraft.core.BlockPos;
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
import net.povstalec.sgjourney.api.transporter.BlockEntityTransporter;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.sgjourney.TransporterConnection;
import net.povstalec.sgjourney.common.sgjourney.TransporterID;
import net.povstalec.sgjourney.common.sgjourney.Transporting;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

// Network record of a ring platform, found again through its block position.
public abstract class BlockEntityTransportRings<T extends AbstractTransportRingsEntity<?>> implements BlockEntityTransporter<T> {
    protected final MinecraftServer server;
    protected TransporterID id;
    protected ResourceKey<Level> dimension;
    protected BlockPos blockPos = BlockPos.ZERO;

    protected BlockEntityTransportRings(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void loadFromBlockEntity(AbstractTransportRingsEntity<?> entity) {
        this.id = entity.getID();
        this.dimension = entity.getLevel().dimension();
        this.blockPos = entity.getBlockPos().immutable();
    }

    @Override
    public ServerLevel getLevel() {
        return server == null || dimension == null ? null : server.getLevel(dimension);
    }

    @Override
    public boolean isLoaded() {
        ServerLevel level = getLevel();
        return level != null && level.isLoaded(blockPos) && getTransporterEntity(server) != null;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public TransporterID getID() {
        return id;
    }

    @Override
    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    @Override
    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public AbstractTransportRingsEntity<?> getTransporterEntity(MinecraftServer server) {
        ServerLevel level = getLevel();
        return level != null && level.getBlockEntity(blockPos) instanceof AbstractTransportRingsEntity<?> rings ? rings : null;
    }

    @Override
    public Vec3 getPosition() {
        return blockPos.getCenter();
    }

    @Override
    public Vec3 transportPos() {
        AbstractTransportRingsEntity<?> rings = getTransporterEntity(server);
        return rings == null ? null : Vec3.atCenterOf(rings.transportPos());
    }

    @Override
    public double getInnerRadius() {
        return 2.0;
    }

    @Override
    public boolean receiveTraveler(TransporterConnection connection, Transporter source, Entity traveler, Vec3 relativePosition,
            Vec3 motion, Vec3 look) {
        Vec3 base = transportPos();
        ServerLevel level = getLevel();
        if (base == null || level == null)
            return false;
        return Transporting.recursivePassengerTeleport(connection, level, (net.povstalec.sgjourney.api.transporter.Transporter) source, this,
                traveler, fromTransporterCoords(relativePosition, true).add(base), fromTransporterCoords(motion, false),
                fromTransporterCoords(look, false)) != null;
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", getClass().getSimpleName());
        if (id != null)
            tag.putUUID("id", id.uuid());
        if (dimension != null)
            tag.putString("dimension", dimension.location().toString());
        tag.putLong("pos", blockPos.asLong());
        return tag;
    }

    public void load(CompoundTag tag) {
        id = tag.hasUUID("id") ? new TransporterID(tag.getUUID("id")) : null;
        ResourceLocation location = ResourceLocation.tryParse(tag.getString("dimension"));
        dimension = location == null ? null : ResourceKey.create(Registries.DIMENSION, location);
        blockPos = BlockPos.of(tag.getLong("pos"));
    }
}
