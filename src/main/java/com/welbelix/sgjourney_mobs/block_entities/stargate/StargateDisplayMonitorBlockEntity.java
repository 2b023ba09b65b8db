/*
 * Polls the dialing network on one frequency from the server tick and mirrors what it hears into
 * this block entity, where the monitor menu and the client read it. serverTick polls on one tick
 * in four and compares the reception with the stored link state and snapshot. Only when they
 * differ does it replace both, mark the block dirty and push a block update. That update carries
 * the full saved tag through getUpdateTag, so saveAdditional and loadAdditional are also the
 * client sync format and must stay field-for-field symmetric. Changing the frequency clears the
 * stored data at once, so nothing from the old frequency stays on screen.
 */
package com.welbelix.sgjourney_mobs.block_entities.stargate;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.menu.StargateDisplayMonitorMenu;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkFrequencyDevice;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkManager;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StargateDisplayMonitorBlockEntity extends BlockEntity implements MenuProvider, DialingNetworkFrequencyDevice {
    /**
     * NBT keys shared by saveAdditional and loadAdditional. Renaming one means tags saved under
     * the old key load as 0, false or empty.
     */
    private static final String NETWORK_FREQUENCY = "network_frequency";
    private static final String LINK_STATE = "link_state";
    private static final String STATUS = "status";
    private static final String INTERFACE_TIER = "interface_tier";
    private static final String ENERGY_STORED = "energy_stored";
    private static final String ENERGY_TARGET = "energy_target";
    private static final String CONNECTED = "connected";
    private static final String OUTGOING = "outgoing";
    private static final String WORMHOLE_OPEN = "wormhole_open";
    private static final String CHEVRONS = "chevrons";
    private static final String OPEN_TIME = "open_time";
    private static final String IRIS_STATE = "iris_state";
    private static final String IRIS_DURABILITY = "iris_durability";
    private static final String IRIS_MAX_DURABILITY = "iris_max_durability";
    private static final String DESTINATION = "destination";
    private static final String ADDRESS = "address";
    private static final String POINT_OF_ORIGIN = "point_of_origin";
    private static final String SYMBOLS = "symbols";

    /**
     * Default frequency. loadAdditional uses the same DEFAULT_FREQUENCY as its fallback.
     */
    private int networkFrequency = DEFAULT_FREQUENCY;
    /**
     * Until a poll returns something different, the monitor reports SIGNAL_LOST with an empty
     * snapshot.
     */
    private DialingNetworkManager.LinkState linkState = DialingNetworkManager.LinkState.SIGNAL_LOST;
    private DialingNetworkManager.Snapshot snapshot = DialingNetworkManager.Snapshot.empty();
    // Spreads monitor polling across the 4-tick cycle based on position
    private int tickOffset;

    public StargateDisplayMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STARGATE_DISPLAY_MONITOR.get(), pos, state);
        // floorMod keeps the offset in 0..3 even for a negative hash: a hash of -7 gives 1, while
        // -7 % 4 would give -3, a value the check in serverTick could never match.
        tickOffset = Math.floorMod(pos.hashCode(), 4);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StargateDisplayMonitorBlockEntity be) {
        // Only the server polls; client copies get their data from update packets.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // With tickOffset 2 the poll runs at game times 2, 6, 10 and so on. floorMod also keeps
        // the cast game time in 0..3 if the int cast wraps negative.
        if (Math.floorMod((int) serverLevel.getGameTime(), 4) != be.tickOffset) {
            return;
        }

        DialingNetworkManager.Reception reception = DialingNetworkManager.receive(
                serverLevel.dimension(),
                be.networkFrequency,
                serverLevel.getGameTime()
        );

        // Skipping unchanged receptions avoids marking the chunk dirty and sending a packet on
        // every poll.
        if (be.sameReception(reception)) {
            return;
        }

        be.linkState = reception.state();
        // A copy() of the snapshot is stored, not the reception's own reference.
        be.snapshot = reception.snapshot().copy();
        be.setChanged();
        // This sync call makes the game build getUpdatePacket and send it to clients, which then
        // run loadAdditional on the tag.
        serverLevel.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
    }

    /**
     * Compares field by field; the address array needs Arrays.equals because == on arrays compares
     * references. A field added to Snapshot but not checked here would not sync until some other
     * field changed.
     */
    private boolean sameReception(DialingNetworkManager.Reception reception) {
        DialingNetworkManager.Snapshot next = reception.snapshot();
        return linkState == reception.state()
                && snapshot.status() == next.status()
                && snapshot.interfaceTier() == next.interfaceTier()
                && snapshot.energyStored() == next.energyStored()
                && snapshot.energyTarget() == next.energyTarget()
                && snapshot.connected() == next.connected()
                && snapshot.outgoing() == next.outgoing()
                && snapshot.wormholeOpen() == next.wormholeOpen()
                && snapshot.chevronsEngaged() == next.chevronsEngaged()
                && snapshot.openTime() == next.openTime()
                && snapshot.irisState() == next.irisState()
                && snapshot.irisDurability() == next.irisDurability()
                && snapshot.irisMaxDurability() == next.irisMaxDurability()
                && snapshot.destinationName().equals(next.destinationName())
                && java.util.Arrays.equals(snapshot.address(), next.address())
                && snapshot.pointOfOrigin().equals(next.pointOfOrigin())
                && snapshot.symbols().equals(next.symbols());
    }

    public DialingNetworkManager.LinkState getLinkState() {
        return linkState;
    }

    public DialingNetworkManager.Snapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public int getNetworkFrequency() {
        return networkFrequency;
    }

    @Override
    public void setNetworkFrequency(int frequency) {
        // Clamping first means a request that clamps to the current frequency counts as no change.
        int clamped = DialingNetworkFrequencyDevice.clampFrequency(frequency);
        if (networkFrequency == clamped) {
            return;
        }
        networkFrequency = clamped;
        // Resetting to SIGNAL_LOST and an empty snapshot drops the old frequency's data; the next
        // poll that receives anything will differ and refill it.
        linkState = DialingNetworkManager.LinkState.SIGNAL_LOST;
        snapshot = DialingNetworkManager.Snapshot.empty();
        setChanged();
        // level is null before the block entity is placed, and only the server sends block
        // updates.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.sgjourney_mobs.stargate_display_monitor");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new StargateDisplayMonitorMenu(containerId, inventory, this);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's payload comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the same tag as a save, so every snapshot field reaches the client.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key falls back to the default. A stored value is clamped again, so an
        // out-of-range number in a tag cannot get in.
        networkFrequency = tag.contains(NETWORK_FREQUENCY)
                ? DialingNetworkFrequencyDevice.clampFrequency(tag.getInt(NETWORK_FREQUENCY))
                : DEFAULT_FREQUENCY;
        // The link state is stored as an ordinal; enumValue maps an out-of-range number back to
        // SIGNAL_LOST.
        linkState = enumValue(DialingNetworkManager.LinkState.values(), tag.getInt(LINK_STATE), DialingNetworkManager.LinkState.SIGNAL_LOST);
        // Absent keys read as 0, false, an empty string or an empty array from the CompoundTag
        // getters, so a tag without snapshot data yields a zeroed snapshot.
        snapshot = new DialingNetworkManager.Snapshot(
                DialingComputerBlockEntity.ComputerStatus.fromId(tag.getInt(STATUS)),
                tag.getInt(INTERFACE_TIER),
                tag.getLong(ENERGY_STORED),
                tag.getLong(ENERGY_TARGET),
                tag.getBoolean(CONNECTED),
                tag.getBoolean(OUTGOING),
                tag.getBoolean(WORMHOLE_OPEN),
                tag.getInt(CHEVRONS),
                tag.getInt(OPEN_TIME),
                tag.getInt(IRIS_STATE),
                tag.getInt(IRIS_DURABILITY),
                tag.getInt(IRIS_MAX_DURABILITY),
                tag.getString(DESTINATION),
                tag.getIntArray(ADDRESS),
                tag.getString(POINT_OF_ORIGIN),
                tag.getString(SYMBOLS)
        );
    }

    /**
     * Returns values[ordinal] when ordinal is in 0..length-1; for example -1, or any value equal
     * to or above the array length, returns fallback.
     */
    private static <T> T enumValue(T[] values, int ordinal, T fallback) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(NETWORK_FREQUENCY, networkFrequency);
        // Ordinals tie saved data to enum order; reordering LinkState changes what existing saves
        // and packets mean.
        tag.putInt(LINK_STATE, linkState.ordinal());
        // Status is written as its ordinal and read back through ComputerStatus.fromId.
        tag.putInt(STATUS, snapshot.status().ordinal());
        tag.putInt(INTERFACE_TIER, snapshot.interfaceTier());
        tag.putLong(ENERGY_STORED, snapshot.energyStored());
        tag.putLong(ENERGY_TARGET, snapshot.energyTarget());
        tag.putBoolean(CONNECTED, snapshot.connected());
        tag.putBoolean(OUTGOING, snapshot.outgoing());
        tag.putBoolean(WORMHOLE_OPEN, snapshot.wormholeOpen());
        tag.putInt(CHEVRONS, snapshot.chevronsEngaged());
        tag.putInt(OPEN_TIME, snapshot.openTime());
        tag.putInt(IRIS_STATE, snapshot.irisState());
        tag.putInt(IRIS_DURABILITY, snapshot.irisDurability());
        tag.putInt(IRIS_MAX_DURABILITY, snapshot.irisMaxDurability());
        tag.putString(DESTINATION, snapshot.destinationName());
        tag.putIntArray(ADDRESS, snapshot.address());
        tag.putString(POINT_OF_ORIGIN, snapshot.pointOfOrigin());
        tag.putString(SYMBOLS, snapshot.symbols());
        super.saveAdditional(tag, registries);
    }
}
