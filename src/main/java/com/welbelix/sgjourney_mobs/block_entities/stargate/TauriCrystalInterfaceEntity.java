package com.welbelix.sgjourney_mobs.block_entities.stargate;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkFrequencyDevice;
import com.welbelix.wayfarer.SupergateControlLinks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AdvancedCrystalInterfaceEntity;

/**
 * An advanced crystal interface on a dialing network frequency. Dialing computers on the same
 * frequency use it wirelessly, and a GDO code sent to it asks them to open the iris for the
 * incoming wormhole.
 */
public class TauriCrystalInterfaceEntity extends AdvancedCrystalInterfaceEntity implements DialingNetworkFrequencyDevice {
    private static final String FREQUENCY = "network_frequency";
    private static final String GDO_CODE = "gdo_code";
    /**
     * Dialing computers reach wireless interfaces up to 128 blocks away.
     */
    private static final int GDO_RANGE = 128;

    private int networkFrequency = DEFAULT_FREQUENCY;
    private String gdoCode = "";

    public TauriCrystalInterfaceEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TAURI_CRYSTAL_INTERFACE.get(), pos, state);
    }

    @Override
    public int getNetworkFrequency() {
        return networkFrequency;
    }

    @Override
    public void setNetworkFrequency(int frequency) {
        int clamped = DialingNetworkFrequencyDevice.clampFrequency(frequency);
        if (clamped == networkFrequency) return;
        networkFrequency = clamped;
        sync();
    }

    public String getGdoCode() {
        return gdoCode;
    }

    /**
     * Stores the code and sends it: every dialing computer in range is asked to authorize it.
     * Each computer checks frequency, range and that this is its own gate's interface.
     */
    public void setGdoCode(String code) {
        gdoCode = code == null ? "" : code;
        sync();
        if (!gdoCode.isEmpty()) {
            transmitGdo();
        }
    }

    private void transmitGdo() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Only chunks already loaded are searched; none are loaded by the scan.
        int minX = (worldPosition.getX() - GDO_RANGE) >> 4;
        int maxX = (worldPosition.getX() + GDO_RANGE) >> 4;
        int minZ = (worldPosition.getZ() - GDO_RANGE) >> 4;
        int maxZ = (worldPosition.getZ() + GDO_RANGE) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : java.util.List.copyOf(chunk.getBlockEntities().values())) {
                    if (blockEntity instanceof DialingComputerBlockEntity computer && !computer.isRemoved()) {
                        computer.authorizeGdo(this);
                    }
                }
            }
        }
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        SupergateControlLinks.track(this);
    }

    @Override
    public void setRemoved() {
        SupergateControlLinks.forget(this);
        super.setRemoved();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        networkFrequency = tag.contains(FREQUENCY)
                ? DialingNetworkFrequencyDevice.clampFrequency(tag.getInt(FREQUENCY))
                : DEFAULT_FREQUENCY;
        gdoCode = tag.getString(GDO_CODE);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt(FREQUENCY, networkFrequency);
        tag.putString(GDO_CODE, gdoCode);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The menu reads the frequency and code on the client, so both travel in the update tag.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
}
