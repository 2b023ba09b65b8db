package com.welbelix.sgjourney_mobs.block_entities.transporter;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.compat.rings.RingDiscovery;
import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;
import com.welbelix.sgjourney_mobs.network.ClientboundTauriRingPanelUpdatePacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.block_entities.transporter_controller.TransporterControllerEntity;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.misc.TransporterControllerButton;
import net.povstalec.sgjourney.common.sgjourney.TransporterConnection;
import net.povstalec.sgjourney.common.sgjourney.TransporterID;
import net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

import org.jetbrains.annotations.Nullable;

/**
 * The Tau'ri ring panel. It links to the nearest ring platform and offers up to six destination
 * buttons, the reachable rings nearest first, each with an optional label the players give it.
 * The list is refreshed while the panel ticks, and open panel screens get every refresh.
 */
public class TauriRingPanelEntity extends TransporterControllerEntity implements MenuProvider {
    public static final int BUTTONS = 6;
    public static final int ENERGY_CAPACITY = 100_000;
    public static final int MAX_RECEIVE = 5_000;

    private static final String CUSTOM_LABELS = "custom_labels";
    private static final String ENERGY = "energy";
    private static final String BUTTON_LIST = "buttons";
    private static final String ID = "id";
    private static final String ENABLED = "enabled";
    private static final String POS = "pos";

    /**
     * Written by the server before each update and by the client from the update packet. The
     * three lists run in button order; the label list always has BUTTONS entries, "" meaning the
     * ring's own name.
     */
    public List<BlockPos> ringsPos = new ArrayList<>();
    public List<Component> ringsName = new ArrayList<>();
    public List<String> ringCustomLabels = new ArrayList<>(Collections.nCopies(BUTTONS, ""));

    /**
     * On the server the targets are the live transporters; on the client they are null and the
     * buttons come from the menu state.
     */
    private final List<TransporterControllerButton<Transporter>> buttons = new ArrayList<>();
    /**
     * Labels follow the destination's transporter ID, so they stay with a ring when the order
     * changes.
     */
    private final Map<UUID, String> customLabels = new HashMap<>();
    private int energy;

    /**
     * Takes power in and hands it on to the linked rings; nothing can draw it out.
     */
    private final IEnergyStorage energyStorage = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int received = Math.max(0, Math.min(Math.min(MAX_RECEIVE, maxReceive), ENERGY_CAPACITY - energy));
            if (received > 0 && !simulate) {
                energy += received;
                setChanged();
            }
            return received;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return ENERGY_CAPACITY;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public TauriRingPanelEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TAURI_RING_PANEL.get(), pos, state);
    }

    /**
     * The controller tick keeps the ring link current; then stored power goes to the rings.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, TauriRingPanelEntity panel) {
        TransporterControllerEntity.tick(level, pos, state, panel);
        if (!level.isClientSide()) {
            panel.chargeRings();
        }
    }

    private void chargeRings() {
        AbstractTransportRingsEntity<?> rings = transporterCache.get();
        if (energy <= 0 || rings == null || level == null) return;
        IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, rings.getBlockPos(), null);
        if (target == null || !target.canReceive()) return;
        int sent = target.receiveEnergy(energy, false);
        if (sent > 0) {
            energy -= sent;
            setChanged();
        }
    }

    public IEnergyStorage getEnergyHandler(@Nullable Direction side) {
        return energyStorage;
    }

    @Nullable
    public TransporterControllerButton<?> getButtonAt(int index) {
        return index >= 0 && index < buttons.size() ? buttons.get(index) : null;
    }

    /**
     * Rebuilds the buttons from the rings in reach of the linked platform and sends the result to
     * every player with this panel open. Rings on Sable ships are measured where they are in the
     * world.
     */
    public void refreshLiveDestinations() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        buttons.clear();
        AbstractTransportRingsEntity<?> own = transporterCache.get();
        if (own != null && !own.isRemoved()) {
            TransporterID ownId = own.getID();
            List<Transporter> reachable = RingDiscovery.nearby(serverLevel, own.getBlockPos().getCenter(),
                    own.maxTransportRange(), target -> !target.getID().equals(ownId), false);
            for (Transporter target : reachable.subList(0, Math.min(BUTTONS, reachable.size()))) {
                buttons.add(new TransporterControllerButton<>(TransporterControllerButton.ButtonState.DEFAULT,
                        target.isLoaded(), target.getID(), target.getName(), target));
            }
        }

        ringsPos = new ArrayList<>();
        ringsName = new ArrayList<>();
        for (TransporterControllerButton<Transporter> button : buttons) {
            ringsPos.add(position(button.target()));
            ringsName.add(button.tooltip());
        }
        ringCustomLabels = currentLabels();
        sendUpdate();
    }

    private static BlockPos position(Transporter target) {
        if (target instanceof BlockEntityTransporter<?> block) {
            return block.getBlockPos().immutable();
        }
        Vec3 point = target.getPosition();
        return point == null ? BlockPos.ZERO : BlockPos.containing(point);
    }

    private List<String> currentLabels() {
        List<String> labels = new ArrayList<>(Collections.nCopies(BUTTONS, ""));
        for (int index = 0; index < buttons.size(); index++) {
            TransporterID id = buttons.get(index).transporterID();
            if (id != null && id.isValid()) {
                labels.set(index, customLabels.getOrDefault(id.uuid(), ""));
            }
        }
        return labels;
    }

    private void sendUpdate() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        ClientboundTauriRingPanelUpdatePacket packet = new ClientboundTauriRingPanelUpdatePacket(worldPosition,
                List.copyOf(ringsPos), List.copyOf(ringsName), List.copyOf(ringCustomLabels), menuState());
        for (ServerPlayer player : serverLevel.players()) {
            if (player.containerMenu instanceof TauriRingPanelMenu menu && menu.getBlockEntityPos().equals(worldPosition)) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    /**
     * The button identities and their enabled flags, which the client turns back into buttons.
     */
    private CompoundTag menuState() {
        CompoundTag state = new CompoundTag();
        ListTag list = new ListTag();
        for (int index = 0; index < buttons.size(); index++) {
            CompoundTag entry = buttonIdentity(index);
            entry.putBoolean(ENABLED, buttons.get(index).enabled());
            list.add(entry);
        }
        state.put(BUTTON_LIST, list);
        return state;
    }

    /**
     * Rebuilds the client's buttons from the server's menu state, named from ringsName.
     */
    public void applyMenuState(CompoundTag state, HolderLookup.Provider registries) {
        buttons.clear();
        ListTag list = state.getList(BUTTON_LIST, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size() && index < BUTTONS; index++) {
            CompoundTag entry = list.getCompound(index);
            TransporterID id = new TransporterID(entry.hasUUID(ID) ? entry.getUUID(ID) : null);
            Component name = index < ringsName.size() ? ringsName.get(index) : Component.empty();
            buttons.add(new TransporterControllerButton<>(TransporterControllerButton.ButtonState.DEFAULT,
                    entry.getBoolean(ENABLED), id, name, null));
        }
    }

    /**
     * What the button at this index points at: the destination's ID and ring position. Requests
     * carry the identity the player saw, so a list that changed in between is not acted on. An
     * empty tag for no button.
     */
    public CompoundTag buttonIdentity(int index) {
        CompoundTag identity = new CompoundTag();
        TransporterControllerButton<?> button = getButtonAt(index);
        if (button == null || button.transporterID() == null || !button.transporterID().isValid()) {
            return identity;
        }
        identity.putUUID(ID, button.transporterID().uuid());
        if (index < ringsPos.size()) {
            identity.putLong(POS, ringsPos.get(index).asLong());
        }
        return identity;
    }

    public String getCustomLabel(int index) {
        return index >= 0 && index < ringCustomLabels.size() ? ringCustomLabels.get(index) : "";
    }

    public boolean canRename(int index) {
        return !buttonIdentity(index).isEmpty();
    }

    /**
     * Starts a ring transport from the linked platform to the destination of the button at this
     * index (0 to 5). Refused when the button changed since the player saw it, when either
     * platform is busy, or when no platform is linked.
     */
    public boolean activateServer(int index, CompoundTag expected) {
        if (!(level instanceof ServerLevel serverLevel)) return false;
        if (getButtonAt(index) == null || !buttonIdentity(index).equals(expected)) {
            // The player saw an older list; show the current one.
            refreshLiveDestinations();
            return false;
        }
        AbstractTransportRingsEntity<?> own = transporterCache.get();
        TransporterControllerButton<Transporter> button = buttons.get(index);
        if (own == null || !own.canTransport() || !button.enabled()) return false;
        if (!(own.getTransporter() instanceof net.povstalec.sgjourney.api.transporter.Transporter from)
                || !(button.target() instanceof net.povstalec.sgjourney.api.transporter.Transporter to)) {
            return false;
        }
        AbstractTransportRingsEntity<?> other = button.target() instanceof BlockEntityTransporter<?> block
                && block.getTransporterEntity(serverLevel.getServer()) instanceof AbstractTransportRingsEntity<?> rings
                ? rings : null;
        if (other != null && !other.canTransport()) return false;
        TransporterConnection connection = TransporterNetwork.get(serverLevel).createConnection(from, to);
        if (connection == null) return false;
        own.setConnected(true);
        if (other != null) {
            other.setConnected(true);
        }
        return true;
    }

    /**
     * Gives the destination at this index a label; a blank label restores the ring's own name.
     */
    public boolean renameServer(int index, String label, CompoundTag expected) {
        if (level == null || level.isClientSide()) return false;
        CompoundTag identity = buttonIdentity(index);
        if (identity.isEmpty() || !identity.equals(expected)) return false;
        UUID id = identity.getUUID(ID);
        String trimmed = label == null ? "" : label.strip();
        // The edit box allows 64 characters.
        if (trimmed.length() > 64) {
            trimmed = trimmed.substring(0, 64);
        }
        if (trimmed.isEmpty()) {
            customLabels.remove(id);
        } else {
            customLabels.put(id, trimmed);
        }
        setChanged();
        ringCustomLabels = currentLabels();
        sendUpdate();
        return true;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.sgjourney_mobs.tauri_ring_panel");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TauriRingPanelMenu(containerId, inventory, this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        customLabels.clear();
        CompoundTag labels = tag.getCompound(CUSTOM_LABELS);
        for (String key : labels.getAllKeys()) {
            try {
                customLabels.put(UUID.fromString(key), labels.getString(key));
            } catch (IllegalArgumentException ignored) {
                // A key that is not a UUID is dropped.
            }
        }
        energy = Math.max(0, Math.min(ENERGY_CAPACITY, tag.getInt(ENERGY)));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag labels = new CompoundTag();
        customLabels.forEach((id, label) -> labels.putString(id.toString(), label));
        tag.put(CUSTOM_LABELS, labels);
        tag.putInt(ENERGY, energy);
    }
}
