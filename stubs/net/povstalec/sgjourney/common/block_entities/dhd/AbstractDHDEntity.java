// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.dhd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.api.dhd.DHD;
import net.povstalec.sgjourney.api.stargate.DHDControlledStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.ProtectedBlockEntity;
import net.povstalec.sgjourney.common.block_entities.StructureGenEntity;
import net.povstalec.sgjourney.common.block_entities.tech.EnergyBlockEntity;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.misc.AutoCache;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.dhd.SGJourneyBlockEntityDHD;

// A DHD: links to the nearest dialable gate, shows its address and relays dial feedback.
public abstract class AbstractDHDEntity<D extends SGJourneyBlockEntityDHD<?>> extends EnergyBlockEntity
        implements StructureGenEntity, ProtectedBlockEntity {
    public ItemStackHandler energyItemHandler = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            AbstractDHDEntity.this.setChanged();
        }
    };
    protected D dhd;
    protected Address address = new Address.Mutable();
    protected boolean isCenterButtonEngaged;
    protected StargateInfo.FeedbackMessage recentFeedback = StargateInfo.Feedback.NONE.withInfo();
    protected Set<Integer> networks = new HashSet<>();
    protected boolean hasNetworkRestrictions;
    protected int autocloseTicks;
    protected boolean isProtected;
    protected Step generationStep = Step.GENERATED;

    public AbstractDHDEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract D fetchDHD();

    public D getDHD() {
        if (dhd == null) {
            dhd = fetchDHD();
            if (dhd != null)
                setupAutoCache(dhd.receiverCache());
        }
        return dhd;
    }

    // Default link: the nearest gate record in range that a DHD can control.
    public void setupAutoCache(AutoCache.Receiver<DHD, DHDControlledStargate> receiver) {
        receiver.setFetch(() -> {
            if (!(level instanceof ServerLevel serverLevel))
                return null;
            DHDControlledStargate nearest = null;
            double best = getMaxConnectionDistanceSqr();
            for (Stargate stargate : BlockEntityList.get(serverLevel.getServer()).getStargates().values()) {
                if (!(stargate instanceof DHDControlledStargate controlled) || !level.dimension().equals(stargate.getDimension()))
                    continue;
                double distance = stargate.getPosition().distanceToSqr(worldPosition.getCenter());
                if (distance <= best) {
                    best = distance;
                    nearest = controlled;
                }
            }
            return nearest;
        });
    }

    public double getMaxConnectionDistance() {
        return 16.0;
    }

    public double getMaxConnectionDistanceSqr() {
        return getMaxConnectionDistance() * getMaxConnectionDistance();
    }

    public Address getAddress() {
        return address;
    }

    // A button press: the symbol goes to the linked gate; 0 (the centre button) dials.
    public void engageSymbol(int symbol) {
        D source = getDHD();
        DHDControlledStargate stargate = source == null ? null : source.receiverCache().get();
        if (stargate != null)
            stargate.dhdEngageSymbol(source, symbol, symbol == 0, StargateInfo.ChevronSound.DHD);
    }

    public boolean isCenterButtonEngaged() {
        return isCenterButtonEngaged;
    }

    public void updateDHD(DHDControlledStargate stargate, Address address, boolean isCenterButtonEngaged) {
        this.address = address == null ? new Address.Mutable() : address;
        this.isCenterButtonEngaged = isCenterButtonEngaged;
        setChanged();
    }

    public void receiveStargateFeedback(StargateInfo.FeedbackMessage feedback) {
        recentFeedback = feedback;
    }

    public void onDialAttempt(StargateInfo.FeedbackMessage feedback, Address.Immutable address) {
        recentFeedback = feedback;
        if (feedback.feedback().isError())
            sendMessageToNearbyPlayers(feedback.getMessageComponent(), 5);
    }

    public void sendMessageToNearbyPlayers(Component message, int distance) {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        for (ServerPlayer player : serverLevel.players())
            if (player.distanceToSqr(worldPosition.getCenter()) <= (double) distance * distance)
                player.displayClientMessage(message, true);
    }

    public int autocloseTicks() {
        return autocloseTicks;
    }

    public Set<Integer> getNetworks() {
        return networks;
    }

    public boolean hasNetworkRestrictions() {
        return hasNetworkRestrictions;
    }

    public List<Component> getStatus() {
        List<Component> status = new ArrayList<>();
        status.add(Component.literal("Address: " + address));
        status.add(Component.literal("Energy: " + energyStorage.getTrueEnergyStored()));
        status.add(recentFeedback.getMessageComponent());
        return status;
    }

    public void setProtected(boolean value) {
        isProtected = value;
        setChanged();
    }

    public boolean isProtected() {
        return isProtected;
    }

    public boolean hasPermissions(Player player, boolean inform) {
        return !isProtected || player.hasPermissions(2);
    }

    public Step generationStep() {
        return generationStep;
    }

    public void generateInStructure(ServerLevel level, RandomSource random) {
    }

    public void generate() {
        generationStep = Step.GENERATED;
        setChanged();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AbstractDHDEntity dhd) {
        if (level.isClientSide())
            return;
        if (dhd.generationStep == Step.READY)
            dhd.generate();
        // Keeps the gate link and refreshes the shown address once a second.
        SGJourneyBlockEntityDHD<?> source = dhd.getDHD();
        if (source != null && source.receiverCache().get() != null && level.getGameTime() % 20 == 0)
            source.update();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        energyItemHandler.deserializeNBT(provider, tag.getCompound("energy_inventory"));
        address = new Address.Mutable(tag.getIntArray("address"));
        isCenterButtonEngaged = tag.getBoolean("center_button_engaged");
        autocloseTicks = tag.getInt("autoclose");
        isProtected = tag.getBoolean("protected");
        hasNetworkRestrictions = tag.getBoolean("restrict_network");
        networks = new HashSet<>();
        for (int network : tag.getIntArray("networks"))
            networks.add(network);
        generationStep = tag.contains("generation_step") ? Step.fromByte(tag.getByte("generation_step")) : Step.GENERATED;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.put("energy_inventory", energyItemHandler.serializeNBT(provider));
        tag.putIntArray("address", address.toArray());
        tag.putBoolean("center_button_engaged", isCenterButtonEngaged);
        tag.putInt("autoclose", autocloseTicks);
        tag.putBoolean("protected", isProtected);
        tag.putBoolean("restrict_network", hasNetworkRestrictions);
        tag.putIntArray("networks", networks.stream().mapToInt(Integer::intValue).toArray());
        tag.putByte("generation_step", generationStep.byteValue());
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        loadAdditional(tag, provider);
    }
}
