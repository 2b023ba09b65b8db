// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.transporter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.sgjourney.TransporterID;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.BlockEntityTransportRings;

// A transporter block: an id in the transporter network and a point above it where travellers appear.
public abstract class AbstractTransporterEntity<T extends BlockEntityTransportRings<?>> extends BlockEntity {
    private static final TicketType<ChunkPos> TICKET = TicketType.create("sgjourney_transporter",
            java.util.Comparator.comparingInt((ChunkPos chunk) -> chunk.x).thenComparingInt(chunk -> chunk.z));
    protected TransporterID id = new TransporterID(null);
    protected T transporter;

    public AbstractTransporterEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TransporterID getID() {
        return id;
    }

    public void setID(TransporterID id) {
        this.id = id == null ? new TransporterID(null) : new TransporterID(id.uuid());
        this.transporter = null;
        setChanged();
    }

    public abstract T createTransporter(net.minecraft.server.MinecraftServer server);

    @SuppressWarnings("unchecked")
    public T getTransporter() {
        if (transporter == null && level instanceof ServerLevel serverLevel)
            transporter = TransporterNetwork.get(serverLevel).getTransporter(id) instanceof BlockEntityTransportRings<?> found
                    ? (T) found : null;
        return transporter;
    }

    public void addTransporterToNetwork() {
        if (level instanceof ServerLevel serverLevel)
            TransporterNetwork.get(serverLevel).addTransporterEntity((AbstractTransportRingsEntity<?>) this);
        transporter = null;
    }

    public void updateTransporter() {
        T current = getTransporter();
        if (current != null && this instanceof AbstractTransportRingsEntity<?> rings)
            current.loadFromBlockEntity(rings);
    }

    public void removeTransporterFromNetwork() {
        if (level instanceof ServerLevel serverLevel)
            TransporterNetwork.get(serverLevel).removeTransporter(id);
        transporter = null;
    }

    public BlockPos transportPos() {
        return worldPosition.above();
    }

    // Keeps the platform's chunk loaded while a transport runs.
    public void loadChunk(boolean load) {
        if (level instanceof ServerLevel serverLevel) {
            ChunkPos chunk = new ChunkPos(worldPosition);
            if (load)
                serverLevel.getChunkSource().addRegionTicket(TICKET, chunk, 2, chunk);
            else
                serverLevel.getChunkSource().removeRegionTicket(TICKET, chunk, 2, chunk);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        id = new TransporterID(tag.hasUUID("ID") ? tag.getUUID("ID") : null);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (id.isValid())
            tag.putUUID("ID", id.uuid());
    }
}
