// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.stargate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.common.block_entities.ProtectedBlockEntity;
import net.povstalec.sgjourney.common.block_entities.StructureGenEntity;
import net.povstalec.sgjourney.common.block_entities.tech.EnergyBlockEntity;
import net.povstalec.sgjourney.common.blocks.stargate.AbstractStargateBaseBlock;
import net.povstalec.sgjourney.common.blockstates.Orientation;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.PointOfOrigin;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.Symbols;
import net.povstalec.sgjourney.common.sgjourney.stargate.SGJourneyBlockEntityStargate;

// The physical gate: encodes symbols, dials through its network record, and keeps the connection id while connected.
public abstract class AbstractStargateEntity<S extends SGJourneyBlockEntityStargate<?>> extends EnergyBlockEntity
        implements StructureGenEntity, ProtectedBlockEntity {
    public record SymbolInfo(ResourceKey<Symbols> symbols, ResourceKey<PointOfOrigin> pointOfOrigin) {
    }

    protected Address.Immutable address9 = new Address.Immutable(new int[0]);
    protected Address.Mutable address = new Address.Mutable();
    protected UUID connectionID;
    protected boolean dialingOut;
    protected StargateInfo.FeedbackMessage recentFeedback = StargateInfo.Feedback.NONE.withInfo();
    protected SymbolInfo symbolInfo = new SymbolInfo(null, null);
    protected Step generationStep = Step.GENERATED;
    protected boolean isProtected;
    protected Set<Integer> networks = new HashSet<>();
    protected S stargate;

    public AbstractStargateEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract StargateInfo.Gen getGeneration();

    public S getStargate() {
        if (stargate == null || stargate.getStargateBlockEntity() != this)
            stargate = fetchStargate();
        return stargate;
    }

    @SuppressWarnings("unchecked")
    public S fetchStargate() {
        if (!(level instanceof ServerLevel serverLevel) || address9.isEmpty())
            return null;
        return BlockEntityList.get(serverLevel.getServer()).getStargate(address9) instanceof SGJourneyBlockEntityStargate<?> found
                ? (S) found : null;
    }

    public Address.Immutable get9ChevronAddress() {
        return address9;
    }

    public void set9ChevronAddress(Address.Immutable address) {
        this.address9 = Address.Immutable.extendWithPointOfOrigin(address);
        this.stargate = null;
        setChanged();
    }

    public void addStargateToNetwork() {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        BlockEntityList list = BlockEntityList.get(serverLevel.getServer());
        if (address9.isEmpty())
            address9 = list.generate9ChevronAddress(serverLevel.getRandom());
        SGJourneyBlockEntityStargate<?> record = list.getStargate(address9) instanceof SGJourneyBlockEntityStargate<?> found
                ? found : new SGJourneyBlockEntityStargate<>(this);
        record.copyFromBlockEntity(this);
        list.addStargate(address9, record);
        StargateNetwork.get(serverLevel.getServer()).addStargate(record);
        stargate = null;
        setChanged();
    }

    // A gate joins the network when its block entity loads, however it was placed.
    @Override
    public void onLoad() {
        super.onLoad();
        addStargateToNetwork();
    }

    public Step generationStep() {
        return generationStep;
    }

    public void generateInStructure(ServerLevel level, RandomSource random) {
        if (generationStep == Step.READY)
            energyStorage.setEnergy(getEnergyCapacity() / 2);
    }

    public void generate() {
        generationStep = Step.GENERATED;
        addStargateToNetwork();
    }

    public StargateConnection getConnection() {
        return connectionID == null || !(level instanceof ServerLevel serverLevel) ? null
                : StargateNetwork.get(serverLevel.getServer()).getConnection(connectionID);
    }

    public boolean isConnected() {
        return connectionID != null;
    }

    public boolean isDialingOut() {
        return isConnected() && dialingOut;
    }

    public boolean isWormholeOpen() {
        return getOpenTime() > 0;
    }

    public boolean isWormholeEstablished() {
        return isWormholeOpen();
    }

    public int getOpenTime() {
        StargateConnection connection = getConnection();
        return connection == null ? 0 : connection.getOpenTime();
    }

    public UUID getConnectionID() {
        return connectionID;
    }

    public void connect(StargateConnection connection, StargateConnection.State state) {
        connectionID = connection.getID();
        dialingOut = state == StargateConnection.State.OUTGOING_CONNECTION;
        if (!dialingOut)
            address = new Address.Mutable();
        setChanged();
    }

    public boolean isObstructed() {
        if (level == null)
            return false;
        BlockPos center = BlockPos.containing(getCenter());
        return !level.getBlockState(center).getCollisionShape(level, center).isEmpty();
    }

    public Address getAddress() {
        return address;
    }

    public Address getEncodedSymbols() {
        return address;
    }

    public int getChevronsEngaged() {
        return address.withoutPointOfOrigin().length;
    }

    public StargateInfo.FeedbackMessage getRecentFeedback() {
        return recentFeedback;
    }

    protected StargateInfo.FeedbackMessage feedback(StargateInfo.FeedbackMessage feedback) {
        recentFeedback = feedback;
        setChanged();
        return feedback;
    }

    public SymbolInfo symbolInfo() {
        return symbolInfo;
    }

    public boolean isSymbolOutOfBounds(int symbol) {
        return symbol < 0 || symbol > 38;
    }

    public StargateInfo.FeedbackMessage indirectEngageSymbol(int symbol, boolean engage, StargateInfo.ChevronSound sound) {
        return directEngageSymbol(symbol, engage);
    }

    // Appends a symbol; the point of origin (0) ends the address and dials it.
    public StargateInfo.FeedbackMessage directEngageSymbol(int symbol, boolean engage) {
        if (isSymbolOutOfBounds(symbol))
            return feedback(StargateInfo.Feedback.SYMBOL_OUT_OF_BOUNDS.withInfo());
        if (isConnected())
            return feedback(StargateInfo.Feedback.ENCODE_WHEN_CONNECTED.withInfo());
        int[] symbols = address.toArray();
        for (int existing : symbols)
            if (existing == symbol)
                return feedback(StargateInfo.Feedback.SYMBOL_IN_ADDRESS.withInfo());
        if (symbols.length >= 9 || symbol == 0 && symbols.length < 6) {
            address = new Address.Mutable();
            return feedback(StargateInfo.Feedback.INVALID_ADDRESS.withInfo());
        }
        int[] extended = java.util.Arrays.copyOf(symbols, symbols.length + 1);
        extended[symbols.length] = symbol;
        address = new Address.Mutable(extended);
        setChanged();
        if (symbol == 0 && engage)
            return engageStargate();
        return feedback(StargateInfo.Feedback.SYMBOL_ENCODED.withInfo());
    }

    protected StargateInfo.FeedbackMessage engageStargate() {
        StargateInfo.FeedbackMessage result = instaDial(address, true, Dialing.Action.EXECUTE);
        if (!isConnected())
            address = new Address.Mutable();
        return result;
    }

    public StargateInfo.FeedbackMessage instaDial(Address target, boolean kawoosh, Dialing.Action action) {
        if (isConnected())
            return feedback(StargateInfo.Feedback.ALREADY_CONNECTED.withInfo());
        if (!(level instanceof ServerLevel serverLevel) || getStargate() == null)
            return feedback(StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo());
        if (!action.simulate())
            address = new Address.Mutable(target);
        StargateInfo.FeedbackMessage result = Dialing.dialStargate(serverLevel.getServer(), getStargate(), target, kawoosh, false, action);
        if (!isConnected() && !action.simulate())
            address = new Address.Mutable();
        return action.simulate() ? result : feedback(result);
    }

    public StargateInfo.FeedbackMessage resetStargate(StargateInfo.Feedback feedback) {
        return resetStargate(feedback.withInfo());
    }

    public StargateInfo.FeedbackMessage resetStargate(StargateInfo.FeedbackMessage feedback) {
        connectionID = null;
        dialingOut = false;
        address = new Address.Mutable();
        return feedback(feedback);
    }

    public StargateInfo.FeedbackMessage disconnectStargate(StargateInfo.FeedbackMessage feedback) {
        StargateConnection connection = getConnection();
        if (connection == null)
            return resetStargate(feedback);
        if (!dialingOut)
            return StargateInfo.Feedback.WRONG_DISCONNECT_SIDE.withInfo();
        connection.terminate(((ServerLevel) level).getServer(), feedback);
        return feedback;
    }

    public Collection<Integer> getCachedNetworks() {
        return networks;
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

    public Direction getDirection() {
        BlockState state = getBlockState();
        return state.hasProperty(AbstractStargateBaseBlock.FACING) ? state.getValue(AbstractStargateBaseBlock.FACING) : Direction.NORTH;
    }

    public Orientation getOrientation() {
        BlockState state = getBlockState();
        return state.hasProperty(AbstractStargateBaseBlock.ORIENTATION) ? state.getValue(AbstractStargateBaseBlock.ORIENTATION) : Orientation.REGULAR;
    }

    // The base block sits at the bottom of the ring; the opening is centred 3.5 blocks above it.
    public Vec3 getCenter() {
        return Vec3.atBottomCenterOf(worldPosition).add(0, 3.5, 0);
    }

    public long getEnergyCapacity() {
        return CommonStargateConfig.stargate_energy_capacity.get();
    }

    public long getMaxEnergyReceive() {
        return CommonStargateConfig.stargate_energy_max_receive.get();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AbstractStargateEntity stargate) {
        if (level.isClientSide())
            return;
        if (stargate.generationStep == Step.READY)
            stargate.generate();
        if (stargate.connectionID != null && stargate.getConnection() == null)
            stargate.resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_NETWORK);
        if (stargate instanceof IrisStargateEntity<?> iris)
            iris.irisInfo().tick();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Data without an address (a structure's gate) keeps the address the gate joined the network with.
        if (tag.contains("9_chevron_address"))
            address9 = new Address.Immutable(tag.getIntArray("9_chevron_address"));
        address = new Address.Mutable(tag.getIntArray("address"));
        connectionID = tag.hasUUID("connection_id") ? tag.getUUID("connection_id") : null;
        dialingOut = tag.getBoolean("dialing_out");
        generationStep = tag.contains("generation_step") ? Step.fromByte(tag.getByte("generation_step")) : Step.GENERATED;
        isProtected = tag.getBoolean("protected");
        networks = new HashSet<>();
        for (int network : tag.getIntArray("networks"))
            networks.add(network);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putIntArray("9_chevron_address", address9.toArray());
        tag.putIntArray("address", address.toArray());
        if (connectionID != null)
            tag.putUUID("connection_id", connectionID);
        tag.putBoolean("dialing_out", dialingOut);
        tag.putByte("generation_step", generationStep.byteValue());
        tag.putBoolean("protected", isProtected);
        tag.putIntArray("networks", networks.stream().mapToInt(Integer::intValue).toArray());
    }
}
