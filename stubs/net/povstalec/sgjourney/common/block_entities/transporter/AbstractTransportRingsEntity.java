// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.transporter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.block_entities.transporter_controller.TransporterControllerEntity;
import net.povstalec.sgjourney.common.blocks.transporter.AbstractTransportRingsBlock;
import net.povstalec.sgjourney.common.misc.AutoCache;
import net.povstalec.sgjourney.common.sgjourney.TransporterInfo;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.BlockEntityTransportRings;

// A ring platform: rises transportHeight blocks, swaps travellers at the transport tick, then settles.
public abstract class AbstractTransportRingsEntity<T extends BlockEntityTransportRings<?>> extends AbstractTransporterEntity<T> {
    public final AutoCache.Sender<AbstractTransportRingsEntity<?>, TransporterControllerEntity> controllerCache = new AutoCache.Sender<>();
    public int emptySpace = 4;
    public int transportHeight = 4;
    protected boolean connected;
    protected int ticks;
    protected int progress = -1;
    protected Set<Integer> networks = new HashSet<>();

    public AbstractTransportRingsEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (!connected)
            ticks = 0;
        setChanged();
    }

    public boolean canTransport() {
        return !connected && !isRemoved();
    }

    public void updateTicks(int timeUntilTransport, int ticks) {
        this.ticks = ticks;
        this.progress = Math.min(ticks, timeUntilTransport);
    }

    public int getTimeUntilTransport() {
        return transportHeight + 33;
    }

    public int getTransportHeight() {
        return transportHeight;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    // Travellers stand on the side the rings face.
    @Override
    public BlockPos transportPos() {
        BlockState state = getBlockState();
        return state.hasProperty(AbstractTransportRingsBlock.FACING) ? worldPosition.relative(state.getValue(AbstractTransportRingsBlock.FACING))
                : worldPosition.above();
    }

    public List<Entity> entitiesToTransport() {
        if (level == null)
            return List.of();
        BlockPos base = transportPos();
        AABB area = new AABB(base.getX() - 1.5, base.getY(), base.getZ() - 1.5, base.getX() + 2.5, base.getY() + 3, base.getZ() + 2.5);
        return level.getEntitiesOfClass(Entity.class, area, entity -> entity.isAlive() && !entity.isPassenger());
    }

    public void bypassDisconnectTransporter(TransporterInfo.Feedback feedback) {
        setConnected(false);
        setProgress(-1);
    }

    public double maxTransportRange() {
        return 128.0;
    }

    public double energyReach() {
        return maxTransportRange();
    }

    public Collection<Integer> getCachedNetworks() {
        return networks;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AbstractTransportRingsEntity<?> rings) {
        if (level.isClientSide())
            return;
        if (!rings.getID().isValid() || rings.getTransporter() == null) {
            rings.addTransporterToNetwork();
            rings.updateTransporter();
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        emptySpace = tag.contains("EmptySpace") ? tag.getInt("EmptySpace") : 4;
        transportHeight = tag.contains("TransportHeight") ? tag.getInt("TransportHeight") : 4;
        connected = tag.getBoolean("Connected");
        ticks = tag.getInt("Ticks");
        progress = tag.contains("Progress") ? tag.getInt("Progress") : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("EmptySpace", emptySpace);
        tag.putInt("TransportHeight", transportHeight);
        tag.putBoolean("Connected", connected);
        tag.putInt("Ticks", ticks);
        tag.putInt("Progress", progress);
    }
}
