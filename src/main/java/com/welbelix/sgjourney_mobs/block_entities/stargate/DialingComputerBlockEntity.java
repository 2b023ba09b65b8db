/*
 * Dials a stargate from address cartouches held in forty single-item slots, using a tech interface
 * that sits next to the block or is reached wirelessly on a shared network frequency. Each server
 * tick finds the best interface and copies gate and iris state into menu fields. It also drives
 * the iris during incoming wormholes and advances a dial state machine that rotates, encodes or
 * engages one symbol at a time before it waits for the wormhole. A gate reached through
 * JourneyInterfaces is dialed in one call and then only watched. Player, peripheral and GDO entry
 * points start, pause, stop or redirect the dial, and a snapshot of the result goes to
 * DialingNetworkManager on every tick. Cartouche addresses, destination names and the point of
 * origin are packed into a flat ContainerData array so the client menu can show them.
 */
package com.welbelix.sgjourney_mobs.block_entities.stargate;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.menu.DialingComputerMenu;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerProtection;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkFrequencyDevice;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkManager;
import com.welbelix.sgjourney_mobs.stargate.IrisDefenseManager;
import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.GateIris;
import com.welbelix.wayfarer.GateIrisControls;
import com.welbelix.wayfarer.JourneyInterfaces;
import com.welbelix.wayfarer.SupergateControlLinks;
import com.welbelix.wayfarer.core.DialingTimeline;
import com.welbelix.wayfarer.core.GateAddress;
import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.ClassicStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.MilkyWayStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.RotatingStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.UniverseStargateEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.data.Universe;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.RotationDirection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

import org.jetbrains.annotations.Nullable;

public class DialingComputerBlockEntity extends BlockEntity implements MenuProvider, DialingNetworkFrequencyDevice {
    /**
     * Fixes the size of the cartouche handler and of every per-slot sync array below;
     * loadCartouches resizes older saves to this count.
     */
    public static final int CARTOUCHE_SLOTS = 40;
    /**
     * Identity of the fake player that requestPeripheralDial dials as, so that world permission
     * checks apply to automated dials as they do to a player.
     */
    private static final GameProfile AUTOMATION_PROFILE =
            new GameProfile(UUID.fromString("44887a35-4be5-4a30-b7df-5b774a9fd0bb"), "[SGMobs Dialer]");
    /**
     * Menu data layout: indices 0 to 6 hold scalar state, then 40 slots times 10 address values
     * fill indices 7 to 406, 40 slots times 16 name values fill 407 to 1046, and 32
     * point-of-origin values fill 1047 to 1078, giving 1079 in total.
     */
    private static final int BASE_MENU_DATA_COUNT = 7;
    private static final int ADDRESS_DATA_START = 7;
    private static final int ADDRESS_DATA_STRIDE = 10;
    /**
     * Each name value packs two characters, so 32 name characters need a stride of 16 and 64
     * origin characters need 32 values.
     */
    private static final int DESTINATION_NAME_CHARS = 32;
    private static final int DESTINATION_NAME_DATA_STRIDE = 16;
    private static final int DESTINATION_NAME_DATA_START = 407;
    private static final int POINT_OF_ORIGIN_CHARS = 64;
    private static final int POINT_OF_ORIGIN_DATA_STRIDE = 32;
    private static final int POINT_OF_ORIGIN_DATA_START = 1047;
    private static final int MENU_DATA_COUNT = 1079;

    private static final String INVENTORY = "cartouches";
    private static final String RESTORE_ENERGY = "restore_energy";
    private static final String ORIGINAL_ENERGY_TARGET = "original_energy_target";
    private static final String ENERGY_INTERFACE_POS = "energy_interface_pos";
    private static final String WIRELESS_INTERFACE_POS = "wireless_interface_pos";
    private static final String NETWORK_FREQUENCY = "network_frequency";
    private static final String MANAGED_OUTGOING_GATE_POS = "managed_outgoing_gate_pos";

    /**
     * Tick timings at twenty ticks per second: 20 ticks per symbol step, 10 seconds for the iris
     * to open, 30 seconds for a connection, and 5 seconds that a failure status is held.
     */
    private static final int SYMBOL_DELAY_TICKS = 20;
    private static final int IRIS_OPEN_TIMEOUT_TICKS = 200;
    private static final int CONNECTION_TIMEOUT_TICKS = 600;
    private static final int FAILURE_STATUS_TICKS = 100;
    private static final int WIRELESS_RANGE_BLOCKS = 128;
    private static final int WIRELESS_SEARCH_INTERVAL_TICKS = 40;

    /**
     * Energy target set on the interface while an address matching LANTEA_ADDRESS is dialed on a
     * gate whose generation is not 1; the previous target is saved and put back afterwards.
     */
    private static final long LANTEA_ENERGY_TARGET = 100_000_000_000L;
    private static final int[] LANTEA_ADDRESS = {18, 20, 1, 15, 14, 7, 19, 0};

    /**
     * Each slot holds at most one cartouche; any change marks the address cache dirty so the next
     * server tick or menu read rebuilds the synced addresses and names.
     */
    private final ItemStackHandler cartouches = new ItemStackHandler(CARTOUCHE_SLOTS) {
        @Override
        public boolean isItemValid(int slot, net.minecraft.world.item.ItemStack stack) {
            return DialingComputerCartouche.isCartouche(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            addressCacheDirty = true;
            setChanged();
        }
    };

    private ComputerStatus status = ComputerStatus.IDLE;
    private DialState dialState = DialState.IDLE;
    private int interfaceTier;
    private int activeSlot = -1;
    private int symbolIndex;
    private int stateTicks;
    private int statusCooldown;
    /**
     * Busy flag as received by the client menu, because dialState itself is not synced.
     */
    private int syncedBusy;
    /**
     * 0 when there is no iris, 1 when iris progress is 0, and 2 otherwise; it is rebuilt on every
     * tick by syncGateControls.
     */
    private int syncedIrisState;
    private int networkFrequency = DEFAULT_FREQUENCY;
    private boolean dialingPaused;
    /**
     * Set by a player who opens the iris during an incoming connection, and by GDO authorisation;
     * while either is set, handleIncomingWormhole keeps the iris open rather than closing it. Both
     * are cleared once the incoming connection ends.
     */
    private boolean manualIncomingIrisOpen;
    private boolean gdoAuthorizedIncoming;

    /**
     * Server-side cache, and client-side mirror, of each slot's address, capped at nine symbols,
     * with its real length kept separately.
     */
    private final int[] syncedAddressLengths = new int[CARTOUCHE_SLOTS];
    private final int[][] syncedAddresses = new int[CARTOUCHE_SLOTS][9];
    private final char[][] syncedDestinationNames = new char[CARTOUCHE_SLOTS][DESTINATION_NAME_CHARS];
    private final char[] syncedPointOfOrigin = new char[POINT_OF_ORIGIN_CHARS];
    /**
     * Starts true so that the first server tick fills the cache after load or placement.
     */
    private boolean addressCacheDirty = true;

    @Nullable private Address.Immutable activeAddress;
    @Nullable private BlockPos activeInterfacePos;
    @Nullable private BlockPos activeGatePos;
    /**
     * Gate whose iris this computer is handling for an incoming connection; clearIncomingMarker
     * uses it to drop the protection and power-failure markers on that gate.
     */
    @Nullable private BlockPos incomingGatePos;
    private boolean energyTargetNeedsRestore;
    /**
     * Once a power failure is seen during an incoming connection, this stays set until the
     * connection ends, so the iris is not closed again mid-connection.
     */
    private boolean incomingClosureSuppressed;
    private long originalEnergyTarget;
    @Nullable private BlockPos energyInterfacePos;
    @Nullable private BlockPos wirelessInterfacePos;
    /**
     * Gate of an outgoing connection this computer completed; it is saved to disk so
     * enforceOutgoingConnectionTimeout can close the wormhole at the configured maximum open time.
     */
    @Nullable private BlockPos managedOutgoingGatePos;
    /**
     * Non-null only while a JourneyInterfaces gate is being dialed; tickServer then hands every
     * tick to tickCustomDial, and the pause and stop actions take their custom branches.
     */
    private GateBlockEntity controlledCustomGate;
    private ServerPlayer customDialPlayer;
    /**
     * Game time before which the wireless scan is skipped; 0 forces a scan on the next lookup.
     */
    private long nextWirelessSearchTick;

    /**
     * Serves the menu's synced values. On the server, get reads live state; on the client, set
     * writes the received values into the same fields, which the client-side getters then read
     * back.
     */
    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            if(index < BASE_MENU_DATA_COUNT) {
                return switch(index) {
                    case 0 -> status.ordinal();
                    case 1 -> interfaceTier;
                    case 2 -> activeSlot;
                    // The client answers from syncedBusy because its dialState is never updated;
                    // the server computes the flag from isBusy.
                    case 3 -> level != null && level.isClientSide() ? syncedBusy : isBusy() ? 1 : 0;
                    case 4 -> dialingPaused ? 1 : 0;
                    case 5 -> syncedIrisState;
                    case 6 -> networkFrequency;
                    default -> 0;
                };
            }

            // Rebuilds the cartouche cache first on the server, so that slot data is never served
            // while stale; on the client this returns at once.
            ensureAddressCache();
            if(index < DESTINATION_NAME_DATA_START) {
                return getAddressData(index);
            }
            if(index < POINT_OF_ORIGIN_DATA_START) {
                return getDestinationNameData(index);
            }
            return getPointOfOriginData(index);
        }

        @Override
        public void set(int index, int value) {
            // Writes made on the client: it mirrors server values into local fields and decodes
            // the packed slot, name and origin values back into arrays.
            if(index < BASE_MENU_DATA_COUNT) {
                switch(index) {
                    case 0 -> status = ComputerStatus.fromId(value);
                    case 1 -> interfaceTier = value;
                    case 2 -> activeSlot = value;
                    case 3 -> syncedBusy = value;
                    case 4 -> dialingPaused = value != 0;
                    case 5 -> syncedIrisState = value;
                    case 6 -> networkFrequency = value;
                    default -> {
                    }
                }
                return;
            }

            if(index < DESTINATION_NAME_DATA_START) {
                setAddressData(index, value);
            } else if(index < POINT_OF_ORIGIN_DATA_START) {
                setDestinationNameData(index, value);
            } else {
                setPointOfOriginData(index, value);
            }
        }

        @Override
        public int getCount() {
            return MENU_DATA_COUNT;
        }
    };

    public DialingComputerBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.DIALING_COMPUTER.get(), pos, blockState);
    }

    /**
     * Runs the state machine first and then publishes, so the snapshot reflects this tick's
     * status; nothing runs on the client.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DialingComputerBlockEntity computer) {
        if(level instanceof ServerLevel serverLevel) {
            computer.tickServer(serverLevel);
            computer.publishNetworkSnapshot(serverLevel);
        }
    }

    /**
     * Builds the state shown to the dialing network: interface energy, connection flags, chevrons,
     * open time, iris and the selected address. Energy values are clamped so they are not
     * negative.
     */
    private void publishNetworkSnapshot(ServerLevel level) {
        AttachedInterface attached = findAttachedInterface();
        AbstractStargateEntity gate = attached == null ? null : attached.gate();
        GateBlockEntity custom = attached == null ? null : attached.customGate();
        long energyStored = attached == null ? 0L : Math.max(0L, attached.interfaceEntity().getEnergyBlockEnergy());
        long energyTarget = attached == null ? 0L : Math.max(0L, attached.interfaceEntity().getEnergyTarget());
        int[] address = new int[0];
        String destinationName = "";
        // While a dial is active, the cartouche address and destination name are reported;
        // otherwise the gate's own address is used when a standard gate is attached.
        if(activeSlot >= 0 && activeSlot < CARTOUCHE_SLOTS) {
            address = getSyncedAddress(activeSlot);
            destinationName = getSyncedDestinationName(activeSlot);
        } else if(gate != null && gate.getAddress() != null) {
            address = gate.getAddress().toArray();
        }
        int irisState = 0;
        int irisDurability = 0;
        int irisMaxDurability = 0;
        // Iris state uses the same 0, 1, 2 coding as syncedIrisState. A JourneyInterfaces gate is
        // checked second, so its iris wins when one is present.
        if(gate instanceof IrisStargateEntity irisGate && irisGate.irisInfo().hasIris()) {
            IrisInfo iris = irisGate.irisInfo();
            irisState = iris.getIrisProgress() == 0 ? 1 : 2;
            irisDurability = iris.getIrisDurability();
            irisMaxDurability = iris.getIrisMaxDurability();
        }
        if(custom != null && custom.irisInfo().hasIris()) {
            IrisInfo iris = custom.irisInfo();
            irisState = iris.getIrisProgress() == 0 ? 1 : 2;
            irisDurability = iris.getIrisDurability();
            irisMaxDurability = iris.getIrisMaxDurability();
        }
        DialingNetworkManager.publish(level.dimension(), worldPosition, networkFrequency, level.getGameTime(),
                new DialingNetworkManager.Snapshot(
                        status, interfaceTier, energyStored, energyTarget,
                        custom != null ? custom.isConnected() : gate != null && gate.isConnected(),
                        custom != null ? custom.isConnected() && !custom.incoming() : gate != null && gate.isDialingOut(),
                        custom != null ? custom.isWormholeOpen() : gate != null && gate.isWormholeOpen(),
                        custom != null ? JourneyInterfaces.chevrons(custom)
                                : gate == null ? 0 : gate.getChevronsEngaged(),
                        custom != null ? JourneyInterfaces.openTime(custom)
                                : gate == null ? 0 : gate.getOpenTime(),
                        irisState, irisDurability, irisMaxDurability,
                        destinationName, address, getSyncedPointOfOrigin(),
                        gate == null || gate.symbolInfo().symbols() == null ? ""
                                : gate.symbolInfo().symbols().toString()));
    }

    /**
     * Runs once per server tick. Order matters: the cache and interface are resolved first, the
     * energy target is only restored while no dial runs, and incoming iris handling sets a status
     * before the branch chain below decides whether to keep it.
     */
    private void tickServer(ServerLevel level) {
        ensureAddressCache();
        AttachedInterface attached = findAttachedInterface();
        syncGateControls(attached);
        interfaceTier = attached == null ? 0 : tier(attached.interfaceEntity());

        // A restore that failed earlier, because no interface could be found, is retried here on
        // each idle tick.
        if(energyTargetNeedsRestore && !isBusy()) {
            tryRestoreEnergyTarget();
        }
        handleIncomingWormhole(attached);

        // Exactly one branch runs per tick. In order: watch a custom dial, close an over-time
        // managed connection, advance or hold the standard dial, wait out a failure status, then
        // derive an idle status from the attached gate.
        if(controlledCustomGate != null) {
            tickCustomDial();
        } else if(enforceOutgoingConnectionTimeout()) {
            // The managed outgoing connection took this tick.
        } else if(isBusy()) {
            if(dialingPaused) {
                setStatus(ComputerStatus.DIALING_PAUSED);
            } else {
                tickDialing();
            }
        } else if(statusCooldown > 0) {
            // Keeps a failure status visible for FAILURE_STATUS_TICKS ticks before the idle
            // branches may overwrite it.
            statusCooldown--;
        } else if(attached == null) {
            setStatus(ComputerStatus.NO_INTERFACE);
        } else if(attached.customGate() != null) {
            GateBlockEntity custom = attached.customGate();
            setStatus(custom.isConnected()
                    ? custom.incoming()
                    ? custom.irisInfo().isIrisClosed() ? ComputerStatus.INCOMING_SECURED
                    : custom.irisInfo().hasIris() ? ComputerStatus.INCOMING_MANUAL_OPEN : ComputerStatus.INCOMING_UNPROTECTED
                    : ComputerStatus.CONNECTED : ComputerStatus.IDLE);
        } else if(attached.gate() == null) {
            setStatus(ComputerStatus.NO_GATE);
        } else if(attached.gate().isConnected()) {
            // For an incoming connection the current status is kept, which is the one
            // handleIncomingWormhole set earlier in this tick.
            setStatus(attached.gate().isDialingOut() ? ComputerStatus.CONNECTED : status);
        } else {
            setStatus(ComputerStatus.IDLE);
        }
    }

    /**
     * Returns true when it consumed the tick, which is whenever the managed gate is over its time
     * limit. A failed disconnect still returns true and keeps the position, so the disconnect is
     * tried again next tick.
     */
    private boolean enforceOutgoingConnectionTimeout() {
        if(managedOutgoingGatePos == null) {
            return false;
        }
        // An unloaded chunk keeps the managed position, so the timeout applies again once the gate
        // is loaded.
        if(level == null || !level.hasChunkAt(managedOutgoingGatePos)) {
            return false;
        }
        if(!(level.getBlockEntity(managedOutgoingGatePos) instanceof AbstractStargateEntity gate)) {
            managedOutgoingGatePos = null;
            setChanged();
            return false;
        }
        if(!gate.isConnected() || !gate.isDialingOut()) {
            managedOutgoingGatePos = null;
            setChanged();
            return false;
        }
        // The config value is in seconds; for example, 5 gives 100 ticks. The value is clamped to
        // at least 1 tick, so a zero or negative setting closes the wormhole on its first check.
        int configuredMaximumTicks = Math.max(1, CommonStargateConfig.max_wormhole_open_time.get() * 20);
        if(gate.getOpenTime() < configuredMaximumTicks) {
            return false;
        }

        StargateInfo.FeedbackMessage feedback = gate.disconnectStargate(
                StargateInfo.Feedback.EXCEEDED_CONNECTION_TIME.withInfo());
        if(!feedback.feedback().isError()) {
            managedOutgoingGatePos = null;
            setStatus(ComputerStatus.IDLE);
            setChanged();
        }
        return true;
    }

    /**
     * Decides the iris for an incoming connection on a standard gate, in priority order: manual
     * open, GDO authorisation, power failure, the kawoosh phase, then closing. Each branch also
     * sets or clears the gate's protection marker to match.
     */
    private void handleIncomingWormhole(@Nullable AttachedInterface attached) {
        if(attached == null || attached.gate() == null || attached.gate().isDialingOut() || !attached.gate().isConnected()) {
            clearIncomingMarker();
            return;
        }
        AbstractStargateEntity gate = attached.gate();
        if(!(gate instanceof IrisStargateEntity irisGate)) {
            setStatus(ComputerStatus.INCOMING_UNPROTECTED);
            return;
        }

        IrisInfo irisInfo = irisGate.irisInfo();
        if(!irisInfo.hasIris()) {
            DialingComputerProtection.clear(irisGate);
            setStatus(ComputerStatus.INCOMING_UNPROTECTED);
            return;
        }

        // Recorded before any iris command so that clearIncomingMarker can find this gate when the
        // connection ends.
        incomingGatePos = gate.getBlockPos().immutable();
        if(manualIncomingIrisOpen) {
            attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
            DialingComputerProtection.clear(irisGate);
            setStatus(ComputerStatus.INCOMING_MANUAL_OPEN);
            return;
        }
        if(gdoAuthorizedIncoming) {
            attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
            DialingComputerProtection.clear(irisGate);
            setStatus(ComputerStatus.INCOMING_MANUAL_OPEN);
            return;
        }

        // hasPowerFailure is checked each tick, but the suppression flag it sets is only cleared
        // by clearIncomingMarker.
        if(IrisDefenseManager.hasPowerFailure(irisGate)) {
            incomingClosureSuppressed = true;
        }
        if(incomingClosureSuppressed) {
            attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
            DialingComputerProtection.clear(irisGate);
            setStatus(ComputerStatus.IRIS_POWER_FAILURE);
            return;
        }

        // Before the wormhole is open the iris is held open and the closure is marked pending, so
        // it is closed right after the opening completes.
        if(!gate.isWormholeOpen()) {
            attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
            DialingComputerProtection.markClosurePending(irisGate);
            setStatus(ComputerStatus.INCOMING_KAWOOSH);
            return;
        }

        // The close command is sent on each tick; the status reads IRIS_CLOSING until iris
        // progress reaches 58, and then INCOMING_SECURED with the pending marker cleared.
        attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.CLOSING_COMPUTER);
        if(irisInfo.getIrisProgress() < 58) {
            DialingComputerProtection.markClosurePending(irisGate);
            setStatus(ComputerStatus.IRIS_CLOSING);
            return;
        }
        DialingComputerProtection.clear(irisGate);
        setStatus(ComputerStatus.INCOMING_SECURED);
    }

    /**
     * Both branches reset the incoming flags; markers on the gate are cleared only when the gate
     * is still loaded at the remembered position.
     */
    private void clearIncomingMarker() {
        if(incomingGatePos != null && level != null) {
            if(level.getBlockEntity(incomingGatePos) instanceof IrisStargateEntity irisGate) {
                DialingComputerProtection.clear(irisGate);
                IrisDefenseManager.clearPowerFailure(irisGate);
            }
            incomingGatePos = null;
            incomingClosureSuppressed = false;
            manualIncomingIrisOpen = false;
            gdoAuthorizedIncoming = false;
        } else {
            incomingGatePos = null;
            incomingClosureSuppressed = false;
            manualIncomingIrisOpen = false;
            gdoAuthorizedIncoming = false;
        }
    }

    /**
     * Opens the iris for an incoming connection when a crystal interface on the same level and
     * frequency, within wireless reach, asks for it. The interface must be the one this computer
     * would actually choose; otherwise nothing changes.
     */
    public boolean authorizeGdo(TauriCrystalInterfaceEntity source) {
        if(level == null || level.isClientSide() || source.getLevel() != level
                || source.getNetworkFrequency() != networkFrequency
                || !Double.isFinite(SupergateControlLinks.wirelessDistance(level, worldPosition, source))) {
            return false;
        }
        // Points the wireless cache at the source and forces a fresh lookup so that
        // findAttachedInterface will consider it; both values are put back if authorisation fails.
        BlockPos previousWirelessPos = wirelessInterfacePos;
        long previousWirelessSearchTick = nextWirelessSearchTick;
        wirelessInterfacePos = source.getBlockPos().immutable();
        nextWirelessSearchTick = 0L;
        AttachedInterface attached = findAttachedInterface();
        // A directly attached interface of equal or higher rank still wins in
        // findAttachedInterface, which makes the identity check against source fail.
        if(attached == null || attached.interfaceEntity() != source || attached.gate() == null
                || attached.gate().isDialingOut() || !attached.gate().isConnected()
                || !(attached.gate() instanceof IrisStargateEntity irisGate)
                || !irisGate.irisInfo().hasIris()) {
            wirelessInterfacePos = previousWirelessPos;
            nextWirelessSearchTick = previousWirelessSearchTick;
            return false;
        }
        incomingGatePos = irisGate.getBlockPos().immutable();
        gdoAuthorizedIncoming = true;
        manualIncomingIrisOpen = false;
        attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
        DialingComputerProtection.clear(irisGate);
        setStatus(ComputerStatus.INCOMING_MANUAL_OPEN);
        setChanged();
        return true;
    }

    /**
     * Player entry point: it refuses while busy and reads the slot's cartouche before handing off
     * to startDial with the currently attached interface.
     */
    public boolean requestDial(int slot, ServerPlayer player) {
        if(slot < 0 || slot >= CARTOUCHE_SLOTS) {
            return false;
        }
        if(isBusy()) {
            message(player, "message.sgjourney_mobs.dialing_computer.busy");
            return false;
        }

        Optional<Address.Immutable> addressResult =
                DialingComputerCartouche.readAddress(cartouches.getStackInSlot(slot), player.getServer());
        if(addressResult.isEmpty()) {
            setFailure(ComputerStatus.INVALID_CARTOUCHE, player, "message.sgjourney_mobs.dialing_computer.invalid_cartouche");
            return false;
        }

        return startDial(slot, player, addressResult.get(), findAttachedInterface());
    }

    /**
     * Peripheral entry point that reports its result as a short string. expectedAddress must equal
     * the cartouche's current address, so a dial never targets a cartouche that was swapped after
     * the caller read it.
     */
    public String requestPeripheralDial(int slot, int[] expectedAddress) {
        if(isRemoved() || !(level instanceof ServerLevel serverLevel)) {
            return "unavailable";
        }
        if(slot < 0 || slot >= cartouches.getSlots()) {
            return "invalid_slot";
        }
        if(isBusy()) {
            return "busy";
        }

        Optional<Address.Immutable> address =
                DialingComputerCartouche.readAddress(cartouches.getStackInSlot(slot), serverLevel.getServer());
        if(address.isEmpty()) {
            return "invalid_cartouche";
        }
        if(!Arrays.equals(address.get().toArray(), expectedAddress)) {
            return "cartouche_changed";
        }

        // Permission is checked as the automation fake player: against the computer, and against
        // the interface and gate when they are present.
        FakePlayer actor = FakePlayerFactory.get(serverLevel, AUTOMATION_PROFILE);
        AttachedInterface attached = findAttachedInterface();
        if(!actor.mayBuild() || !serverLevel.mayInteract(actor, worldPosition)) {
            return "access_denied";
        }
        if(attached != null) {
            var gateOrCustom = attached.gate() != null ? attached.gate() : attached.customGate();
            if(!serverLevel.mayInteract(actor, attached.interfaceEntity().getBlockPos())
                    || (gateOrCustom != null && !serverLevel.mayInteract(actor, gateOrCustom.getBlockPos()))) {
                return "access_denied";
            }
        }
        // Returns "started" only when a dial is really running; otherwise it returns the
        // lower-case status name set by the failed attempt, for example "no_interface" or
        // "interface_too_basic".
        return startDial(slot, actor, address.get(), attached) && isBusy() ? "started"
                : status.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Validates the attached interface and gate, then primes the dial fields. Custom gates branch
     * off to requestCustomDial; standard gates either start opening the iris or begin encoding at
     * once.
     */
    private boolean startDial(int slot, ServerPlayer player, Address.Immutable address, @Nullable AttachedInterface attached) {
        if(attached == null) {
            setFailure(ComputerStatus.NO_INTERFACE, player, "message.sgjourney_mobs.dialing_computer.no_interface");
            return false;
        }
        GateBlockEntity custom = attached.customGate();
        if(custom != null) {
            return requestCustomDial(attached.interfaceEntity(), custom, address, slot, player);
        }
        if(attached.gate() == null) {
            setFailure(ComputerStatus.NO_GATE, player, "message.sgjourney_mobs.dialing_computer.no_gate");
            return false;
        }

        AbstractStargateEntity gate = attached.gate();
        if(gate.isConnected()) {
            setFailure(ComputerStatus.ALREADY_CONNECTED, player, "message.sgjourney_mobs.dialing_computer.connected");
            return false;
        }
        if(!supportsDial(attached.interfaceEntity(), gate)) {
            setFailure(ComputerStatus.INTERFACE_TOO_BASIC, player,
                    "message.sgjourney_mobs.dialing_computer.interface_too_basic");
            return false;
        }
        // Every symbol is checked against the gate before the gate is touched, so an invalid
        // address leaves the gate as it was.
        for(int symbol : address.toArray()) {
            if(gate.isSymbolOutOfBounds(symbol)) {
                setFailure(ComputerStatus.INVALID_ADDRESS, player,
                        "message.sgjourney_mobs.dialing_computer.invalid_address");
                return false;
            }
        }

        // Resets the gate before the new dial so that no leftover chevrons or rotation carry over.
        gate.resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
        activeAddress = address;
        activeSlot = slot;
        activeInterfacePos = attached.interfaceEntity().getBlockPos().immutable();
        activeGatePos = gate.getBlockPos().immutable();
        symbolIndex = 0;
        stateTicks = 0;
        dialingPaused = false;

        // Saves the interface's current target and its position so that tryRestoreEnergyTarget can
        // restore that exact interface later, even after a reload.
        if(isLantea(address) && gate.getGeneration().getGen() != 1) {
            originalEnergyTarget = attached.interfaceEntity().getEnergyTarget();
            energyTargetNeedsRestore = true;
            energyInterfacePos = activeInterfacePos.immutable();
            attached.interfaceEntity().setEnergyTarget(LANTEA_ENERGY_TARGET);
            setChanged();
        }

        // A partly or fully closed iris is opened first; tickOpeningIris begins the dial once
        // progress reaches zero.
        if(gate instanceof IrisStargateEntity irisGate && irisGate.irisInfo().hasIris()
                && irisGate.irisInfo().getIrisProgress() > 0) {
            attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
            dialState = DialState.OPENING_IRIS;
            setStatus(ComputerStatus.OPENING_IRIS);
        } else {
            beginDial(attached.interfaceEntity(), gate);
        }
        message(player, "message.sgjourney_mobs.dialing_computer.started");
        return true;
    }

    /**
     * Dials a JourneyInterfaces gate through the gate's own computer dial call, after checking
     * that the gate is free, that the interface has crystal methods and that the address forms a
     * GateAddress.
     */
    private boolean requestCustomDial(AbstractInterfaceEntity device, GateBlockEntity gate, Address.Immutable address,
            int slot, ServerPlayer player) {
        gate.checkConnectionState();
        if(gate.dhdBusy()) {
            gate.logBusy("dialing computer source");
            setFailure(ComputerStatus.ALREADY_CONNECTED, player, "message.sgjourney_mobs.dialing_computer.connected");
            return false;
        }
        if(!device.getInterfaceType().hasCrystalMethods()) {
            setFailure(ComputerStatus.INTERFACE_TOO_BASIC, player,
                    "message.sgjourney_mobs.dialing_computer.interface_too_basic");
            return false;
        }

        // The GateAddress constructor serves only as a validator; an IllegalArgumentException
        // means the address cannot be dialed.
        try {
            new GateAddress(address.toArray());
        } catch(IllegalArgumentException invalid) {
            setFailure(ComputerStatus.INVALID_ADDRESS, player,
                    "message.sgjourney_mobs.dialing_computer.invalid_address");
            return false;
        }

        controlledCustomGate = gate;
        customDialPlayer = player;
        activeAddress = address;
        activeSlot = slot;
        activeInterfacePos = device.getBlockPos().immutable();
        activeGatePos = gate.getBlockPos().immutable();
        stateTicks = 0;
        symbolIndex = 0;
        dialingPaused = false;

        // When the player may not move the iris, the fields just set are cleared again before the
        // failure is reported.
        if(gate.irisInfo().hasIris() && gate.irisInfo().getIrisProgress() > 0) {
            if(!gate.irisInfo().playerControl(player, IrisInfo.IrisMotion.OPENING_COMPUTER)) {
                clearActiveDial();
                setFailure(ComputerStatus.IRIS_FAILED_TO_OPEN, player,
                        "message.sgjourney_mobs.dialing_computer.custom_dial_failed");
                return false;
            }
            GateIrisControls.command(device, gate, IrisInfo.IrisMotion.OPENING_COMPUTER);
            dialState = DialState.OPENING_IRIS;
            setStatus(ComputerStatus.OPENING_IRIS);
        } else {
            if(!beginCustomDial()) {
                return false;
            }
        }
        message(player, "message.sgjourney_mobs.dialing_computer.started");
        return true;
    }

    /**
     * Issues the single dial call for a custom gate; from then on tickCustomDial only watches the
     * gate. It fails when the gate, the player or the address has gone.
     */
    private boolean beginCustomDial() {
        GateBlockEntity gate = controlledCustomGate;
        ServerPlayer player = customDialPlayer;
        if(gate == null || player == null || player.isRemoved() || activeAddress == null) {
            failDial(ComputerStatus.CONNECTION_LOST);
            return false;
        }
        int result = gate.dialFromComputer(player, activeAddress.toArray());
        // Only results 4 and 18 count as accepted. Results 2 and 6 report ALREADY_CONNECTED, and
        // any other value reports DIAL_FAILED.
        if(result != 4 && result != 18) {
            clearActiveDial();
            setFailure(result == 2 || result == 6 ? ComputerStatus.ALREADY_CONNECTED
                            : ComputerStatus.DIAL_FAILED, player,
                    "message.sgjourney_mobs.dialing_computer.custom_dial_failed");
            return false;
        }
        stateTicks = 0;
        dialState = DialState.WAITING_CONNECTION;
        setStatus(ComputerStatus.DIALING);
        return true;
    }

    /**
     * Watches a custom dial each tick and ends it on lost contact, an incoming connection, an open
     * wormhole, a finished phase, an idle gate or a timeout.
     */
    private void tickCustomDial() {
        GateBlockEntity gate = controlledCustomGate;
        // The interface must still be loaded and attached to the same gate. A wireless crystal
        // interface must stay in reach and be either adjacent (Manhattan distance 1) or on this
        // computer's frequency.
        if(level == null || gate == null || gate.isRemoved() || !gate.functional()
                || activeInterfacePos == null || !level.hasChunkAt(activeInterfacePos)
                || !(level.getBlockEntity(activeInterfacePos) instanceof AbstractInterfaceEntity device)
                || JourneyInterfaces.attached(device) != gate
                || (device instanceof TauriCrystalInterfaceEntity tauri
                && (!Double.isFinite(SupergateControlLinks.wirelessDistance(level, worldPosition, tauri))
                || worldPosition.distManhattan(tauri.getBlockPos()) != 1
                && tauri.getNetworkFrequency() != networkFrequency))) {
            failDial(ComputerStatus.CONNECTION_LOST);
            return;
        }
        if(gate.isConnected() && gate.incoming()) {
            failDial(ComputerStatus.CONNECTION_LOST);
            return;
        }
        // While the iris opens, the dial starts as soon as progress reaches 0; stateTicks counts
        // up to IRIS_OPEN_TIMEOUT_TICKS, which is 200.
        if(dialState == DialState.OPENING_IRIS) {
            if(!gate.irisInfo().hasIris() || gate.irisInfo().getIrisProgress() == 0) {
                beginCustomDial();
            } else if(++stateTicks > IRIS_OPEN_TIMEOUT_TICKS) {
                failDial(ComputerStatus.IRIS_FAILED_TO_OPEN);
            }
            return;
        }

        // Chevron progress is read from the gate, since the gate encodes the symbols itself.
        symbolIndex = JourneyInterfaces.chevrons(gate);
        if(gate.isWormholeOpen()) {
            clearActiveDial();
            setStatus(ComputerStatus.CONNECTED);
            return;
        }
        // Phases 13 and 14 end the dial quietly as IDLE; phase 15 shows WAITING_WORMHOLE further
        // down.
        int phase = gate.connectionStatus();
        if(phase == 13 || phase == 14) {
            clearActiveDial();
            setStatus(ComputerStatus.IDLE);
            return;
        }
        // stateTicks is still 0, 1 and 2 on the first three ticks, which gives the gate time to
        // report busy. From the fourth tick on, a gate that is not busy fails the dial.
        if(!gate.dhdBusy() && stateTicks > 2) {
            failDial(ComputerStatus.DIAL_FAILED);
            return;
        }
        // The timeout allows for the opening animation; for example, an openingTick of 120 gives
        // 600 + 120 + 80 = 800 ticks.
        int animation = activeAddress == null ? 0
                : DialingTimeline.openingTick(activeAddress.getLength());
        int timeout = CONNECTION_TIMEOUT_TICKS + animation + 80;
        if(++stateTicks > timeout) {
            if(customDialPlayer != null) {
                gate.closeFromDhd(customDialPlayer);
            }
            failDial(ComputerStatus.DIAL_TIMEOUT);
            return;
        }
        setStatus(phase == 15 ? ComputerStatus.WAITING_WORMHOLE : ComputerStatus.DIALING);
    }

    /**
     * Rotating gate types can be dialed through any interface; other gates need an interface with
     * crystal methods.
     */
    private boolean supportsDial(AbstractInterfaceEntity interfaceEntity, AbstractStargateEntity gate) {
        if(gate instanceof MilkyWayStargateEntity || gate instanceof UniverseStargateEntity || gate instanceof ClassicStargateEntity) {
            return true;
        }
        return interfaceEntity.getInterfaceType().hasCrystalMethods();
    }

    /**
     * Advances the standard dial by one step per tick. It aborts when the interface or gate
     * recorded at the start is gone or replaced, or when the gate has taken an incoming
     * connection.
     */
    private void tickDialing() {
        ActiveConnection active = getActiveConnection();
        if(active == null) {
            failDial(ComputerStatus.CONNECTION_LOST);
            return;
        }
        AbstractInterfaceEntity interfaceEntity = active.interfaceEntity();
        AbstractStargateEntity gate = active.gate();
        if(gate.isConnected() && !gate.isDialingOut()) {
            failDial(ComputerStatus.CONNECTION_LOST);
            return;
        }

        switch(dialState) {
            case OPENING_IRIS -> tickOpeningIris(interfaceEntity, gate);
            case ROTATING -> tickRotating(gate);
            case CHEVRON_OPEN_WAIT -> tickChevronOpenWait(gate);
            case CHEVRON_CLOSE_WAIT -> tickChevronCloseWait(gate);
            case ENCODE_WAIT -> tickEncodeWait(gate);
            case BUFFERING -> tickBuffering(interfaceEntity, gate);
            case WAITING_CONNECTION -> tickWaitingForConnection(gate);
            case IDLE -> {
            }
        }
    }

    /**
     * Starts the dial as soon as the iris is gone or fully open; otherwise it keeps sending the
     * open command until IRIS_OPEN_TIMEOUT_TICKS passes.
     */
    private void tickOpeningIris(AbstractInterfaceEntity interfaceEntity, AbstractStargateEntity gate) {
        if(!(gate instanceof IrisStargateEntity irisGate) || !irisGate.irisInfo().hasIris()
                || irisGate.irisInfo().getIrisProgress() <= 0) {
            beginDial(interfaceEntity, gate);
            return;
        }
        interfaceEntity.setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
        if(++stateTicks > IRIS_OPEN_TIMEOUT_TICKS) {
            failDial(ComputerStatus.IRIS_FAILED_TO_OPEN);
        }
    }

    /**
     * Chooses how symbols are sent: rotating gate types turn to each symbol, and other gates
     * engage symbols directly in BUFFERING. A rotation that fails to start has already called
     * failDial, which leaves dialState IDLE.
     */
    private void beginDial(AbstractInterfaceEntity interfaceEntity, AbstractStargateEntity gate) {
        if(activeAddress == null || activeAddress.isEmpty()) {
            failDial(ComputerStatus.INVALID_ADDRESS);
            return;
        }
        symbolIndex = 0;
        stateTicks = 0;
        setStatus(ComputerStatus.DIALING);

        if(gate instanceof MilkyWayStargateEntity milkyWay) {
            if(startRotation(milkyWay, activeAddress.symbolAt(0), false)) {
                dialState = DialState.ROTATING;
            }
        } else if(gate instanceof UniverseStargateEntity universe) {
            if(startRotation(universe, activeAddress.symbolAt(0), true)) {
                dialState = DialState.ROTATING;
            }
        } else if(gate instanceof ClassicStargateEntity classic) {
            if(startRotation(classic, activeAddress.symbolAt(0), false)) {
                dialState = DialState.ROTATING;
            }
        } else {
            dialState = DialState.BUFFERING;
        }
    }

    /**
     * Direction alternates by symbol position on gates that may turn both ways: index 0 turns
     * anticlockwise, index 1 clockwise, index 2 anticlockwise, and so on. Universe gates always
     * turn clockwise.
     */
    private boolean startRotation(RotatingStargateEntity gate, int symbol, boolean clockwiseOnly) {
        boolean rotateClockwise = clockwiseOnly || symbolIndex % 2 != 0;
        StargateInfo.FeedbackMessage feedback = gate.startRotation(
                symbol, rotateClockwise ? RotationDirection.CLOCKWISE : RotationDirection.ANTICLOCKWISE);
        if(feedback.feedback().isError()) {
            failDial(ComputerStatus.DIAL_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Waits until the gate's current symbol matches the next one. Milky Way gates then open a
     * chevron and wait; the other rotating gates encode directly and wait SYMBOL_DELAY_TICKS.
     */
    private void tickRotating(AbstractStargateEntity abstractGate) {
        if(activeAddress == null || !(abstractGate instanceof RotatingStargateEntity gate)) {
            failDial(ComputerStatus.DIAL_FAILED);
            return;
        }
        int symbol = activeAddress.symbolAt(symbolIndex);
        if(!gate.isCurrentSymbol(symbol)) {
            return;
        }
        gate.endRotation(true);
        if(gate instanceof MilkyWayStargateEntity milkyWay) {
            StargateInfo.FeedbackMessage feedback = milkyWay.openChevron();
            if(feedback.feedback().isError()) {
                failDial(ComputerStatus.DIAL_FAILED);
                return;
            }
            stateTicks = SYMBOL_DELAY_TICKS;
            dialState = DialState.CHEVRON_OPEN_WAIT;
        } else {
            StargateInfo.FeedbackMessage feedback = gate.encodeChevron();
            if(feedback.feedback().isError()) {
                failDial(ComputerStatus.DIAL_FAILED);
                return;
            }
            stateTicks = SYMBOL_DELAY_TICKS;
            dialState = DialState.ENCODE_WAIT;
        }
    }

    /**
     * Pre-decrement means the chevron closes on the 20th tick after opening: stateTicks goes from
     * 20 down to 0.
     */
    private void tickChevronOpenWait(AbstractStargateEntity gate) {
        if(--stateTicks > 0) {
            return;
        }
        if(!(gate instanceof MilkyWayStargateEntity milkyWay)) {
            failDial(ComputerStatus.DIAL_FAILED);
            return;
        }
        StargateInfo.FeedbackMessage feedback = milkyWay.closeChevron();
        if(feedback.feedback().isError()) {
            failDial(ComputerStatus.DIAL_FAILED);
            return;
        }
        stateTicks = SYMBOL_DELAY_TICKS;
        dialState = DialState.CHEVRON_CLOSE_WAIT;
    }

    /**
     * After the chevron has been closed for 20 ticks, the next symbol is rotated to, or the
     * connection wait starts once all symbols are in.
     */
    private void tickChevronCloseWait(AbstractStargateEntity gate) {
        if(--stateTicks > 0) {
            return;
        }
        symbolIndex++;
        if(activeAddress == null || symbolIndex >= activeAddress.getLength()) {
            startConnectionWait();
        } else if(gate instanceof MilkyWayStargateEntity milkyWay) {
            if(startRotation(milkyWay, activeAddress.symbolAt(symbolIndex), false)) {
                dialState = DialState.ROTATING;
            }
        } else {
            failDial(ComputerStatus.DIAL_FAILED);
        }
    }

    /**
     * The same step as tickChevronCloseWait for gates that encode without a chevron open and close
     * cycle; the Universe type is passed on again to keep its clockwise-only turning.
     */
    private void tickEncodeWait(AbstractStargateEntity gate) {
        if(--stateTicks > 0) {
            return;
        }
        symbolIndex++;
        if(activeAddress == null) {
            failDial(ComputerStatus.DIAL_FAILED);
        } else if(symbolIndex >= activeAddress.getLength()) {
            startConnectionWait();
        } else if(gate instanceof RotatingStargateEntity rotating) {
            if(startRotation(rotating, activeAddress.symbolAt(symbolIndex),
                    gate instanceof UniverseStargateEntity)) {
                dialState = DialState.ROTATING;
            }
        } else {
            failDial(ComputerStatus.DIAL_FAILED);
        }
    }

    /**
     * Post-decrement here means 21 ticks pass between engagements: 20 countdown ticks plus the
     * tick that engages. The first symbol is engaged on the first tick because beginDial zeroed
     * stateTicks.
     */
    private void tickBuffering(AbstractInterfaceEntity interfaceEntity, AbstractStargateEntity gate) {
        if(stateTicks > 0) {
            stateTicks--;
            return;
        }
        if(activeAddress == null || symbolIndex >= activeAddress.getLength()) {
            startConnectionWait();
            return;
        }
        int symbol = activeAddress.symbolAt(symbolIndex);
        StargateInfo.FeedbackMessage feedback = gate.indirectEngageSymbol(
                symbol, true, StargateInfo.ChevronSound.ENGAGE);
        if(feedback.feedback().isError()) {
            failDial(ComputerStatus.DIAL_FAILED);
            return;
        }
        symbolIndex++;
        stateTicks = SYMBOL_DELAY_TICKS;
    }

    private void startConnectionWait() {
        stateTicks = 0;
        dialState = DialState.WAITING_CONNECTION;
        setStatus(ComputerStatus.WAITING_WORMHOLE);
    }

    /**
     * Error feedback is ignored for the first 5 ticks, since the gate may still report an older
     * result. After 600 ticks without an open wormhole the dial times out.
     */
    private void tickWaitingForConnection(AbstractStargateEntity gate) {
        if(gate.isConnected() && gate.isWormholeOpen()) {
            finishDial();
        } else if(stateTicks > 5 && gate.getRecentFeedback().feedback().isError()) {
            failDial(ComputerStatus.DIAL_FAILED);
        } else if(++stateTicks > CONNECTION_TIMEOUT_TICKS) {
            failDial(ComputerStatus.DIAL_TIMEOUT);
        }
    }

    /**
     * Hands the open connection over to enforceOutgoingConnectionTimeout by recording the gate,
     * then releases the dial.
     */
    private void finishDial() {
        ActiveConnection active = getActiveConnection();
        if(active != null) {
            managedOutgoingGatePos = active.gate().getBlockPos().immutable();
        }
        tryRestoreEnergyTarget();
        clearActiveDial();
        setStatus(ComputerStatus.CONNECTED);
    }

    /**
     * Resets the gate only when it is not connected, so a connection that has already formed is
     * left alone. The failure status is then held for FAILURE_STATUS_TICKS.
     */
    private void failDial(ComputerStatus failure) {
        ActiveConnection active = getActiveConnection();
        if(active != null && !active.gate().isConnected()) {
            active.gate().resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
        }
        tryRestoreEnergyTarget();
        clearActiveDial();
        setStatus(failure);
        statusCooldown = FAILURE_STATUS_TICKS;
    }

    /**
     * Returns every dial field to idle but leaves status alone; each caller sets the status it
     * wants right after.
     */
    private void clearActiveDial() {
        controlledCustomGate = null;
        customDialPlayer = null;
        dialState = DialState.IDLE;
        dialingPaused = false;
        activeAddress = null;
        activeInterfacePos = null;
        activeGatePos = null;
        activeSlot = -1;
        symbolIndex = 0;
        stateTicks = 0;
        setChanged();
    }

    /**
     * Toggles a standard dial between running and paused; custom dials cannot be paused.
     * tickServer holds a paused dial without advancing it.
     */
    public void toggleDialPause(ServerPlayer player) {
        if(controlledCustomGate != null) {
            message(player, "message.sgjourney_mobs.dialing_computer.custom_pause");
            return;
        }
        if(!isBusy()) {
            message(player, "message.sgjourney_mobs.dialing_computer.no_active_dial");
            return;
        }

        ActiveConnection active = getActiveConnection();
        if(active == null) {
            failDial(ComputerStatus.CONNECTION_LOST);
            message(player, "message.sgjourney_mobs.dialing_computer.connection_lost");
            return;
        }

        if(!dialingPaused) {
            // A rotation in progress is stopped so the gate does not keep turning while paused.
            if(dialState == DialState.ROTATING && active.gate() instanceof RotatingStargateEntity rotating) {
                rotating.endRotation(false);
            }
            dialingPaused = true;
            setStatus(ComputerStatus.DIALING_PAUSED);
            message(player, "message.sgjourney_mobs.dialing_computer.paused");
            return;
        }

        dialingPaused = false;
        // Because pausing ended the rotation, resuming starts it again toward the current symbol;
        // a failed restart has already ended the dial.
        if(dialState == DialState.ROTATING) {
            if(activeAddress == null || symbolIndex >= activeAddress.getLength()
                    || !(active.gate() instanceof RotatingStargateEntity rotating)) {
                failDial(ComputerStatus.DIAL_FAILED);
                return;
            }
            if(!startRotation(rotating, activeAddress.symbolAt(symbolIndex),
                    active.gate() instanceof UniverseStargateEntity)) {
                return;
            }
        }
        setStatus(statusForDialState());
        message(player, "message.sgjourney_mobs.dialing_computer.resumed");
    }

    private ComputerStatus statusForDialState() {
        return switch(dialState) {
            case IDLE -> ComputerStatus.IDLE;
            case OPENING_IRIS -> ComputerStatus.OPENING_IRIS;
            case WAITING_CONNECTION -> ComputerStatus.WAITING_WORMHOLE;
            default -> ComputerStatus.DIALING;
        };
    }

    /**
     * Cancels the current dial. A connected gate is disconnected and an unconnected one is reset;
     * for custom gates the gate's own rejection check can veto the stop.
     */
    public void stopDialing(ServerPlayer player) {
        if(controlledCustomGate != null) {
            if(controlledCustomGate.rejectIncomingDisconnect(player)) {
                return;
            }
            controlledCustomGate.closeFromDhd(player);
            clearActiveDial();
            setStatus(ComputerStatus.IDLE);
            message(player, "message.sgjourney_mobs.dialing_computer.stopped");
            return;
        }
        if(!isBusy()) {
            message(player, "message.sgjourney_mobs.dialing_computer.no_active_dial");
            return;
        }

        ActiveConnection active = getActiveConnection();
        if(active != null) {
            if(active.gate().isConnected()) {
                active.gate().disconnectStargate(
                        StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT.withInfo());
            } else {
                active.gate().resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
            }
        }
        tryRestoreEnergyTarget();
        clearActiveDial();
        setStatus(ComputerStatus.IDLE);
        message(player, "message.sgjourney_mobs.dialing_computer.stopped");
    }

    /**
     * Toggles the iris of a standard gate and keeps the incoming-connection flags consistent, so
     * that handleIncomingWormhole does not undo a player's choice on the next tick.
     */
    public void toggleIris(ServerPlayer player) {
        AttachedInterface attached = findAttachedInterface();
        if(attached != null && attached.customGate() != null) {
            toggleCustomIris(attached, player);
            return;
        }
        if(attached == null || attached.gate() == null) {
            setFailure(ComputerStatus.NO_GATE, player, "message.sgjourney_mobs.dialing_computer.no_gate");
            return;
        }
        if(!(attached.gate() instanceof IrisStargateEntity irisGate) || !irisGate.irisInfo().hasIris()) {
            message(player, "message.sgjourney_mobs.dialing_computer.no_iris");
            return;
        }

        IrisInfo irisInfo = irisGate.irisInfo();
        // An open or opening override counts as already open, so pressing again closes the iris
        // even if it has not fully opened.
        boolean shouldOpen = !gdoAuthorizedIncoming && !manualIncomingIrisOpen && irisInfo.getIrisProgress() > 0;
        if(shouldOpen) {
            if(irisGate.isConnected() && !irisGate.isDialingOut()) {
                incomingGatePos = irisGate.getBlockPos().immutable();
                manualIncomingIrisOpen = true;
            }
            attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
            DialingComputerProtection.clear(irisGate);
            message(player, "message.sgjourney_mobs.dialing_computer.iris_opening");
            return;
        }
        manualIncomingIrisOpen = false;
        gdoAuthorizedIncoming = false;
        // During an incoming kawoosh the iris stays open and the closure is only queued;
        // handleIncomingWormhole closes it once the wormhole opens.
        if(irisGate.isConnected() && !irisGate.isDialingOut() && !irisGate.isWormholeOpen()) {
            attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.OPENING_COMPUTER);
            DialingComputerProtection.markClosurePending(irisGate);
            setStatus(ComputerStatus.INCOMING_KAWOOSH);
            message(player, "message.sgjourney_mobs.dialing_computer.iris_close_queued");
        } else if(isBusy() && (!irisGate.isConnected() || !irisGate.isWormholeOpen())) {
            message(player, "message.sgjourney_mobs.dialing_computer.iris_close_blocked");
        } else {
            attached.interfaceEntity().setIrisMotion(irisGate, IrisInfo.IrisMotion.CLOSING_COMPUTER);
            setStatus(ComputerStatus.IRIS_CLOSING);
            message(player, "message.sgjourney_mobs.dialing_computer.iris_closing");
        }
    }

    private void toggleCustomIris(AttachedInterface attached, ServerPlayer player) {
        GateBlockEntity gate = attached.customGate();
        if(gate == null) {
            return;
        }
        GateIris iris = gate.irisInfo();
        if(!iris.hasIris()) {
            message(player, "message.sgjourney_mobs.dialing_computer.no_iris");
            return;
        }
        // Opens when the iris is closing, or when it is partly or fully closed and not already
        // opening; for example, a stationary closed iris opens, while an opening one is told to
        // close.
        boolean opening = iris.getIrisMotion().isClosing()
                || iris.getIrisProgress() > 0 && !iris.getIrisMotion().isOpening();
        IrisInfo.IrisMotion motion = opening ? IrisInfo.IrisMotion.OPENING_COMPUTER
                : IrisInfo.IrisMotion.CLOSING_COMPUTER;
        if(!iris.playerControl(player, motion)) {
            return;
        }
        GateIrisControls.command(attached.interfaceEntity(), gate, motion);
        setStatus(opening ? ComputerStatus.INCOMING_MANUAL_OPEN : ComputerStatus.IRIS_CLOSING);
        message(player, opening ? "message.sgjourney_mobs.dialing_computer.iris_opening"
                : "message.sgjourney_mobs.dialing_computer.iris_closing");
    }

    /**
     * Closes the attached gate's connection. A dial that is still in progress without a connection
     * is aborted instead, and a gate with nothing connected is left alone.
     */
    public void disconnect(ServerPlayer player) {
        AttachedInterface attached = findAttachedInterface();
        if(attached != null && attached.customGate() != null) {
            GateBlockEntity gate = attached.customGate();
            if(gate.rejectIncomingDisconnect(player)) {
                return;
            }
            gate.closeFromDhd(player);
            clearActiveDial();
            setStatus(ComputerStatus.IDLE);
            return;
        }
        if(attached == null || attached.gate() == null) {
            setFailure(ComputerStatus.NO_GATE, player, "message.sgjourney_mobs.dialing_computer.no_gate");
            return;
        }
        AbstractStargateEntity gate = attached.gate();
        if(isBusy() && !gate.isConnected()) {
            gate.resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
            tryRestoreEnergyTarget();
            clearActiveDial();
            setStatus(ComputerStatus.IDLE);
            return;
        }
        if(!gate.isConnected()) {
            return;
        }
        StargateInfo.FeedbackMessage feedback = gate.disconnectStargate(
                StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT.withInfo());
        // The managed position is cleared only on success, so the timeout still applies if the
        // disconnect failed.
        if(feedback.feedback().isError()) {
            message(player, "message.sgjourney_mobs.dialing_computer.disconnect_failed");
        } else {
            managedOutgoingGatePos = null;
            setChanged();
        }
    }

    /**
     * Pairs a failure status with a player message and holds that status for FAILURE_STATUS_TICKS.
     */
    private void setFailure(ComputerStatus failure, ServerPlayer player, String translationKey) {
        setStatus(failure);
        statusCooldown = FAILURE_STATUS_TICKS;
        message(player, translationKey);
    }

    private static void message(ServerPlayer player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    /**
     * Matches only when all eight symbols equal LANTEA_ADDRESS in the same order.
     */
    private boolean isLantea(Address address) {
        return Arrays.equals(address.toArray(), LANTEA_ADDRESS);
    }

    /**
     * Puts back the energy target saved by startDial, preferring the interface at the saved
     * position and falling back to the one now attached. If neither is found, the flag stays set
     * so tickServer retries later.
     */
    private void tryRestoreEnergyTarget() {
        if(!energyTargetNeedsRestore || level == null) {
            return;
        }

        AbstractInterfaceEntity interfaceEntity = null;
        if(energyInterfacePos != null && level.getBlockEntity(energyInterfacePos) instanceof AbstractInterfaceEntity found) {
            interfaceEntity = found;
        }
        if(interfaceEntity == null) {
            AttachedInterface attached = findAttachedInterface();
            if(attached != null) {
                interfaceEntity = attached.interfaceEntity();
            }
        }
        if(interfaceEntity == null) {
            return;
        }

        interfaceEntity.setEnergyTarget(originalEnergyTarget);
        energyTargetNeedsRestore = false;
        energyInterfacePos = null;
        setChanged();
    }

    /**
     * Ends all dial, iris and energy handling. A custom gate is closed only while its wormhole is
     * not yet open; on the client, only that step can run.
     */
    public void shutdown() {
        if(controlledCustomGate != null && customDialPlayer != null && !controlledCustomGate.isWormholeOpen()) {
            controlledCustomGate.closeFromDhd(customDialPlayer);
        }
        if(level == null || level.isClientSide()) {
            return;
        }
        ActiveConnection active = getActiveConnection();
        if(active != null && !active.gate().isConnected()) {
            active.gate().resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
        }
        tryRestoreEnergyTarget();
        clearIncomingMarker();
        clearActiveDial();
    }

    /**
     * Resolves the interface and gate recorded when the dial started. It returns null if either is
     * no longer there, or if the interface now powers a gate at a different position.
     */
    @Nullable
    private ActiveConnection getActiveConnection() {
        if(level == null || activeInterfacePos == null || activeGatePos == null) {
            return null;
        }
        if(!(level.getBlockEntity(activeInterfacePos) instanceof AbstractInterfaceEntity interfaceEntity)) {
            return null;
        }
        if(!(interfaceEntity.getEnergyBlockEntity() instanceof AbstractStargateEntity gate)
                || !gate.getBlockPos().equals(activeGatePos)) {
            return null;
        }
        return new ActiveConnection(interfaceEntity, gate);
    }

    /**
     * Picks between the best direct and wireless interfaces by connectionRank; the direct one wins
     * ties.
     */
    @Nullable
    private AttachedInterface findAttachedInterface() {
        if(level == null) {
            return null;
        }
        AttachedInterface direct = findDirectInterface();
        AttachedInterface wireless = findWirelessInterface();
        if(direct == null) {
            return wireless;
        }
        if(wireless == null) {
            return direct;
        }
        return connectionRank(wireless) > connectionRank(direct) ? wireless : direct;
    }

    /**
     * Checks all six neighbouring blocks and keeps the highest-ranked interface, with the first
     * one found winning ties. A neighbouring crystal interface is registered for tracking, but is
     * skipped when its custom gate is a supergate and it is out of wireless reach.
     */
    @Nullable
    private AttachedInterface findDirectInterface() {
        AttachedInterface best = null;
        for(Direction direction : Direction.values()) {
            if(!(level.getBlockEntity(worldPosition.relative(direction)) instanceof AbstractInterfaceEntity candidate)) {
                continue;
            }
            if(candidate instanceof TauriCrystalInterfaceEntity tauri) {
                SupergateControlLinks.track(tauri);
            }
            AbstractStargateEntity gate = candidate.getEnergyBlockEntity() instanceof AbstractStargateEntity found
                    ? found : null;
            AttachedInterface current = new AttachedInterface(candidate, gate);
            if(candidate instanceof TauriCrystalInterfaceEntity tauri && current.customGate() != null
                    && current.customGate().supergate()
                    && !Double.isFinite(SupergateControlLinks.wirelessDistance(level, worldPosition, tauri))) {
                continue;
            }
            if(best == null || connectionRank(current) > connectionRank(best)) {
                best = current;
            }
        }
        return best;
    }

    /**
     * Reuses the cached wireless interface while it stays valid. Otherwise it scans the level's
     * registered crystal interfaces, at most once every WIRELESS_SEARCH_INTERVAL_TICKS, and caches
     * the winner.
     */
    @Nullable
    private AttachedInterface findWirelessInterface() {
        boolean hadCachedInterface = wirelessInterfacePos != null;
        AttachedInterface cached = wirelessInterfaceAt(wirelessInterfacePos);
        if(cached != null) {
            return cached;
        }
        wirelessInterfacePos = null;
        // Losing a cached link triggers an immediate rescan instead of waiting out the interval.
        if(hadCachedInterface) {
            nextWirelessSearchTick = 0L;
        }

        if(!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        // Scans run only on the server, and at most once every 40 ticks; between scans this
        // returns null.
        long gameTime = serverLevel.getGameTime();
        if(gameTime < nextWirelessSearchTick) {
            return null;
        }
        nextWirelessSearchTick = gameTime + WIRELESS_SEARCH_INTERVAL_TICKS;

        AttachedInterface best = null;
        BlockPos bestPos = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for(TauriCrystalInterfaceEntity candidate : SupergateControlLinks.interfaces(serverLevel)) {
            if(candidate.getNetworkFrequency() != networkFrequency) {
                continue;
            }
            double distance = SupergateControlLinks.wirelessDistance(level, worldPosition, candidate);
            if(!Double.isFinite(distance)) {
                continue;
            }
            AbstractStargateEntity gate = candidate.getEnergyBlockEntity() instanceof AbstractStargateEntity found
                    ? found : null;
            AttachedInterface current = new AttachedInterface(candidate, gate);
            // Prefer higher rank, then shorter distance, then the lower packed position.
            if(best == null
                    || connectionRank(current) > connectionRank(best)
                    || connectionRank(current) == connectionRank(best)
                    && (distance < bestDistance
                    || distance == bestDistance && candidate.getBlockPos().asLong() < bestPos.asLong())) {
                best = current;
                bestPos = candidate.getBlockPos().immutable();
                bestDistance = distance;
            }
        }
        if(bestPos != null) {
            wirelessInterfacePos = bestPos;
            setChanged();
        }
        return best;
    }

    /**
     * A cached position stays valid only while its chunk is loaded, it still holds a crystal
     * interface on this frequency, and that interface is within wireless reach.
     */
    @Nullable
    private AttachedInterface wirelessInterfaceAt(@Nullable BlockPos pos) {
        if(pos == null || level == null || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof TauriCrystalInterfaceEntity candidate)
                || candidate.getNetworkFrequency() != networkFrequency
                || !Double.isFinite(SupergateControlLinks.wirelessDistance(level, worldPosition, candidate))) {
            return null;
        }
        AbstractStargateEntity gate = candidate.getEnergyBlockEntity() instanceof AbstractStargateEntity found
                ? found : null;
        return new AttachedInterface(candidate, gate);
    }

    private static long squaredDistance(BlockPos first, BlockPos second) {
        long x = (long) first.getX() - second.getX();
        long y = (long) first.getY() - second.getY();
        long z = (long) first.getZ() - second.getZ();
        return x * x + y * y + z * z;
    }

    /**
     * Any interface that reaches a gate scores 11 to 13 and beats any interface without one, which
     * scores 1 to 3. Among interfaces with gates, the higher capability tier wins.
     */
    private static int connectionRank(AttachedInterface attached) {
        int gateBonus = attached.gate() == null && attached.customGate() == null ? 0 : 10;
        return gateBonus + capabilityTier(attached.interfaceEntity());
    }

    /**
     * Tier shown in the menu; crystal interfaces report 4, while connectionRank still scores them
     * by their capability tier.
     */
    private static int tier(AbstractInterfaceEntity interfaceEntity) {
        if(interfaceEntity instanceof TauriCrystalInterfaceEntity) {
            return 4;
        }
        return capabilityTier(interfaceEntity);
    }

    private static int capabilityTier(AbstractInterfaceEntity interfaceEntity) {
        return switch(interfaceEntity.getInterfaceType()) {
            case BASIC -> 1;
            case CRYSTAL -> 2;
            case ADVANCED_CRYSTAL -> 3;
        };
    }

    /**
     * Marks the block entity changed only when the status really changes, so repeated same-status
     * calls on each tick do not flag it dirty.
     */
    private void setStatus(ComputerStatus newStatus) {
        if(status == newStatus) {
            return;
        }
        status = newStatus;
        setChanged();
    }

    /**
     * Busy means the dial state machine is running, including a paused or custom dial; a connected
     * gate alone does not count.
     */
    public boolean isBusy() {
        return dialState != DialState.IDLE;
    }

    public record DialingStatus(ComputerStatus status, boolean dialing, boolean paused, int activeSlot,
                                int symbolsEncoded, int[] address, boolean connected, boolean outgoing,
                                boolean wormholeOpen) {
    }

    /**
     * Outside a dial it reports slot -1, 0 symbols and an empty address, so callers can tell idle
     * from dialing without checking the status.
     */
    public DialingStatus getDialingStatus() {
        AttachedInterface attached = findAttachedInterface();
        AbstractStargateEntity gate = attached == null ? null : attached.gate();
        GateBlockEntity custom = attached == null ? null : attached.customGate();
        boolean connected = custom != null ? custom.isConnected() : gate != null && gate.isConnected();
        boolean outgoing = connected && (custom != null ? !custom.incoming() : gate.isDialingOut());
        boolean wormholeOpen = custom != null ? custom.isWormholeOpen() : gate != null && gate.isWormholeOpen();
        boolean dialing = isBusy();
        return new DialingStatus(status, dialing, dialing && dialingPaused,
                dialing ? activeSlot : -1, dialing ? symbolIndex : 0,
                dialing && activeAddress != null ? activeAddress.toArray() : new int[0],
                connected, outgoing, wormholeOpen);
    }

    public ItemStackHandler getCartouches() {
        return cartouches;
    }

    public ContainerData getMenuData() {
        return menuData;
    }

    @Override
    public int getNetworkFrequency() {
        return networkFrequency;
    }

    /**
     * Clamps the value, removes this computer's entry under the old frequency, and drops the
     * wireless cache so the next lookup scans for the new frequency. The next tick publishes under
     * the new frequency.
     */
    @Override
    public void setNetworkFrequency(int frequency) {
        int clamped = DialingNetworkFrequencyDevice.clampFrequency(frequency);
        if(networkFrequency == clamped) {
            return;
        }
        if(level != null && !level.isClientSide()) {
            DialingNetworkManager.remove(level.dimension(), worldPosition);
        }
        networkFrequency = clamped;
        wirelessInterfacePos = null;
        nextWirelessSearchTick = 0L;
        setChanged();
    }

    /**
     * Works on both sides: the server fills the cache first, and the client reads values received
     * through menuData.
     */
    public int[] getSyncedAddress(int slot) {
        if(slot < 0 || slot >= CARTOUCHE_SLOTS) {
            return new int[0];
        }
        ensureAddressCache();
        int length = syncedAddressLengths[slot];
        return Arrays.copyOf(syncedAddresses[slot], length);
    }

    /**
     * Names are zero-terminated inside a fixed 32-character buffer, so a full-length name has no
     * terminator.
     */
    public String getSyncedDestinationName(int slot) {
        if(slot < 0 || slot >= CARTOUCHE_SLOTS) {
            return "";
        }
        ensureAddressCache();
        int length = 0;
        while(length < DESTINATION_NAME_CHARS && syncedDestinationNames[slot][length] != '\0') {
            length++;
        }
        return new String(syncedDestinationNames[slot], 0, length);
    }

    public String getSyncedPointOfOrigin() {
        int length = 0;
        while(length < POINT_OF_ORIGIN_CHARS && syncedPointOfOrigin[length] != '\0') {
            length++;
        }
        return new String(syncedPointOfOrigin, 0, length);
    }

    /**
     * Recomputes the iris code and point of origin on each tick. Custom gates report only the
     * iris, so their origin stays empty.
     */
    private void syncGateControls(@Nullable AttachedInterface attached) {
        syncedIrisState = 0;
        Arrays.fill(syncedPointOfOrigin, '\0');
        if(attached != null && attached.customGate() != null) {
            GateIris iris = attached.customGate().irisInfo();
            syncedIrisState = iris.hasIris() ? iris.getIrisProgress() == 0 ? 1 : 2 : 0;
            return;
        }
        if(attached == null || attached.gate() == null) {
            return;
        }
        AbstractStargateEntity gate = attached.gate();
        if(gate.symbolInfo().pointOfOrigin() != null) {
            String pointOfOrigin = gate.symbolInfo().pointOfOrigin().location().toString();
            int length = Math.min(pointOfOrigin.length(), POINT_OF_ORIGIN_CHARS);
            // Non-ASCII characters are left as zero, so getSyncedPointOfOrigin stops reading at
            // the first one.
            for(int index = 0; index < length; index++) {
                char character = pointOfOrigin.charAt(index);
                if(character <= 0x7F) {
                    syncedPointOfOrigin[index] = character;
                }
            }
        }
        if(gate instanceof IrisStargateEntity irisGate && irisGate.irisInfo().hasIris()) {
            syncedIrisState = irisGate.irisInfo().getIrisProgress() == 0 ? 1 : 2;
        }
    }

    /**
     * Rebuilds every slot's address, length and destination name whenever the cartouches changed,
     * and only on the server. Addresses longer than nine symbols are cut to nine.
     */
    private void ensureAddressCache() {
        if(!addressCacheDirty || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        for(int slot = 0; slot < CARTOUCHE_SLOTS; slot++) {
            Arrays.fill(syncedAddresses[slot], 0);
            Arrays.fill(syncedDestinationNames[slot], '\0');
            syncedAddressLengths[slot] = 0;

            Optional<Address.Immutable> address =
                    DialingComputerCartouche.readAddress(cartouches.getStackInSlot(slot), serverLevel.getServer());
            if(address.isEmpty()) {
                continue;
            }
            int[] symbols = address.get().toArray();
            int length = Math.min(symbols.length, 9);
            System.arraycopy(symbols, 0, syncedAddresses[slot], 0, length);
            syncedAddressLengths[slot] = length;
            cacheDestinationName(serverLevel, slot, address.get());
        }
        addressCacheDirty = false;
    }

    // Each slot uses one length field followed by nine symbol fields.
    private int getAddressData(int index) {
        int relativeIndex = index - ADDRESS_DATA_START;
        if(relativeIndex < 0) {
            return 0;
        }
        // Example: index 25 is relative index 18, which gives slot 1 and field 8, read from
        // syncedAddresses[1][7].
        int slot = relativeIndex / ADDRESS_DATA_STRIDE;
        int field = relativeIndex % ADDRESS_DATA_STRIDE;
        if(slot < 0 || slot >= CARTOUCHE_SLOTS) {
            return 0;
        }
        return field == 0 ? syncedAddressLengths[slot] : syncedAddresses[slot][field - 1];
    }

    private void setAddressData(int index, int value) {
        int relativeIndex = index - ADDRESS_DATA_START;
        if(relativeIndex < 0) {
            return;
        }
        int slot = relativeIndex / ADDRESS_DATA_STRIDE;
        int field = relativeIndex % ADDRESS_DATA_STRIDE;
        if(slot < 0 || slot >= CARTOUCHE_SLOTS) {
            return;
        }
        if(field == 0) {
            // The length is clamped to 0 to 9, so getSyncedAddress copies a valid, non-negative
            // count.
            syncedAddressLengths[slot] = Math.max(0, Math.min(value, 9));
        } else {
            syncedAddresses[slot][field - 1] = value;
        }
    }

    /**
     * Looks up the destination's region in the same galaxy first and then as an extragalactic
     * address; if neither matches, the slot's name stays empty.
     */
    private void cacheDestinationName(ServerLevel serverLevel, int slot, Address address) {
        Universe universe = Universe.get(serverLevel);
        AddressRegion origin = universe.getAddressRegionFromDimension(serverLevel.dimension());
        AddressRegion destination = universe.getSameGalaxyAddressRegion(origin, address);
        if(destination == null) {
            destination = universe.getAddressRegionFromExtragalacticAddress(address);
        }
        if(destination == null) {
            return;
        }

        String name = destination.getResourceKey().location().getPath();
        int length = Math.min(name.length(), DESTINATION_NAME_CHARS);
        for(int index = 0; index < length; index++) {
            char character = name.charAt(index);
            if(character <= 0x7F) {
                syncedDestinationNames[slot][index] = character;
            }
        }
    }

    // Two 7-bit ASCII characters are packed into each data value.
    private int getDestinationNameData(int index) {
        int relativeIndex = index - DESTINATION_NAME_DATA_START;
        if(relativeIndex < 0) {
            return 0;
        }
        int slot = relativeIndex / DESTINATION_NAME_DATA_STRIDE;
        int pair = relativeIndex % DESTINATION_NAME_DATA_STRIDE;
        if(slot < 0 || slot >= CARTOUCHE_SLOTS) {
            return 0;
        }
        // Example: pair 3 covers characters 6 and 7; the characters 'a' (97) and 'b' (98) pack to
        // 97 | 98 << 7 = 12641, and every packed value fits in 14 bits.
        int characterIndex = pair * 2;
        int first = syncedDestinationNames[slot][characterIndex] & 0x7F;
        int second = syncedDestinationNames[slot][characterIndex + 1] & 0x7F;
        return first | (second << 7);
    }

    private void setDestinationNameData(int index, int value) {
        int relativeIndex = index - DESTINATION_NAME_DATA_START;
        if(relativeIndex < 0) {
            return;
        }
        int slot = relativeIndex / DESTINATION_NAME_DATA_STRIDE;
        int pair = relativeIndex % DESTINATION_NAME_DATA_STRIDE;
        if(slot < 0 || slot >= CARTOUCHE_SLOTS) {
            return;
        }
        int characterIndex = pair * 2;
        // Masking with 0x7F keeps each decoded character within the 7-bit range that the packing
        // uses.
        syncedDestinationNames[slot][characterIndex] = (char) (value & 0x7F);
        syncedDestinationNames[slot][characterIndex + 1] = (char) ((value >> 7) & 0x7F);
    }

    /**
     * The 32 pairs cover all 64 point-of-origin characters; indices outside that range read as 0.
     */
    private int getPointOfOriginData(int index) {
        int pair = index - POINT_OF_ORIGIN_DATA_START;
        if(pair < 0 || pair >= POINT_OF_ORIGIN_DATA_STRIDE) {
            return 0;
        }
        int characterIndex = pair * 2;
        int first = syncedPointOfOrigin[characterIndex] & 0x7F;
        int second = syncedPointOfOrigin[characterIndex + 1] & 0x7F;
        return first | (second << 7);
    }

    private void setPointOfOriginData(int index, int value) {
        int pair = index - POINT_OF_ORIGIN_DATA_START;
        if(pair < 0 || pair >= POINT_OF_ORIGIN_DATA_STRIDE) {
            return;
        }
        int characterIndex = pair * 2;
        syncedPointOfOrigin[characterIndex] = (char) (value & 0x7F);
        syncedPointOfOrigin[characterIndex + 1] = (char) ((value >> 7) & 0x7F);
    }

    /**
     * Moves the single item out of each slot, leaving the handler empty, so that the returned
     * container can be dropped.
     */
    public SimpleContainer createDropContainer() {
        SimpleContainer container = new SimpleContainer(CARTOUCHE_SLOTS);
        for(int slot = 0; slot < CARTOUCHE_SLOTS; slot++) {
            container.setItem(slot, cartouches.extractItem(slot, 1, false));
        }
        return container;
    }

    /**
     * Restores the cartouches, the pending energy restore, the cached and managed positions and
     * the frequency. Dial progress is not saved, so the computer always comes back idle.
     */
    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loadCartouches(registries, tag.getCompound(INVENTORY));
        addressCacheDirty = true;
        energyTargetNeedsRestore = tag.getBoolean(RESTORE_ENERGY);
        originalEnergyTarget = tag.getLong(ORIGINAL_ENERGY_TARGET);
        if(tag.contains(ENERGY_INTERFACE_POS)) {
            energyInterfacePos = BlockPos.of(tag.getLong(ENERGY_INTERFACE_POS));
        }
        wirelessInterfacePos = tag.contains(WIRELESS_INTERFACE_POS)
                ? BlockPos.of(tag.getLong(WIRELESS_INTERFACE_POS)) : null;
        managedOutgoingGatePos = tag.contains(MANAGED_OUTGOING_GATE_POS)
                ? BlockPos.of(tag.getLong(MANAGED_OUTGOING_GATE_POS)) : null;
        nextWirelessSearchTick = 0L;
        networkFrequency = tag.contains(NETWORK_FREQUENCY)
                ? DialingNetworkFrequencyDevice.clampFrequency(tag.getInt(NETWORK_FREQUENCY))
                : DEFAULT_FREQUENCY;
        dialState = DialState.IDLE;
        dialingPaused = false;
        manualIncomingIrisOpen = false;
        gdoAuthorizedIncoming = false;
        status = ComputerStatus.IDLE;
    }

    /**
     * Older saves may have a different slot count, which deserialization adopts; the handler is
     * grown or shrunk to 40 slots, keeping the first min(saved, 40) stacks.
     */
    private void loadCartouches(HolderLookup.Provider registries, CompoundTag inventoryTag) {
        cartouches.deserializeNBT(registries, inventoryTag);
        if(cartouches.getSlots() == CARTOUCHE_SLOTS) {
            return;
        }

        int savedSlots = cartouches.getSlots();
        int preservedSlots = Math.min(savedSlots, CARTOUCHE_SLOTS);
        ItemStack[] preserved = new ItemStack[preservedSlots];
        for(int slot = 0; slot < preservedSlots; slot++) {
            preserved[slot] = cartouches.getStackInSlot(slot).copy();
        }
        cartouches.setSize(CARTOUCHE_SLOTS);
        for(int slot = 0; slot < preservedSlots; slot++) {
            cartouches.setStackInSlot(slot, preserved[slot]);
        }
    }

    /**
     * Saves only what must outlive a reload: cartouches, the energy target to restore, the linked
     * positions and the frequency.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put(INVENTORY, cartouches.serializeNBT(registries));
        tag.putBoolean(RESTORE_ENERGY, energyTargetNeedsRestore);
        tag.putLong(ORIGINAL_ENERGY_TARGET, originalEnergyTarget);
        if(energyInterfacePos != null) {
            tag.putLong(ENERGY_INTERFACE_POS, energyInterfacePos.asLong());
        }
        if(wirelessInterfacePos != null) {
            tag.putLong(WIRELESS_INTERFACE_POS, wirelessInterfacePos.asLong());
        }
        if(managedOutgoingGatePos != null) {
            tag.putLong(MANAGED_OUTGOING_GATE_POS, managedOutgoingGatePos.asLong());
        }
        tag.putInt(NETWORK_FREQUENCY, networkFrequency);
        super.saveAdditional(tag, registries);
    }

    /**
     * Removes this computer's snapshot from the dialing network so that the registry does not keep
     * a removed block.
     */
    @Override
    public void setRemoved() {
        if(level != null && !level.isClientSide()) {
            DialingNetworkManager.remove(level.dimension(), worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.sgjourney_mobs.dialing_computer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new DialingComputerMenu(containerId, inventory, this);
    }

    /**
     * The ordinal is sent through menu index 0, so reordering the constants changes what clients
     * display.
     */
    public enum ComputerStatus {
        IDLE, NO_INTERFACE, NO_GATE, INVALID_CARTOUCHE, INVALID_ADDRESS, INTERFACE_TOO_BASIC,
        ALREADY_CONNECTED, OPENING_IRIS, DIALING, WAITING_WORMHOLE, CONNECTED,
        INCOMING_KAWOOSH, IRIS_CLOSING, INCOMING_SECURED, INCOMING_UNPROTECTED, IRIS_POWER_FAILURE,
        IRIS_FAILED_TO_OPEN, DIAL_TIMEOUT, DIAL_FAILED, CONNECTION_LOST,
        DIALING_PAUSED, INCOMING_MANUAL_OPEN;

        /**
         * Unknown or out-of-range ids fall back to IDLE.
         */
        public static ComputerStatus fromId(int id) {
            ComputerStatus[] values = values();
            return id >= 0 && id < values.length ? values[id] : IDLE;
        }

        /**
         * Builds the translation key from the lower-case constant name.
         */
        public Component displayName() {
            return Component.translatable("status.sgjourney_mobs.dialing_computer." + name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * The step of the standard dial machine; anything other than IDLE counts as busy, and
     * statusForDialState maps it to a status.
     */
    private enum DialState {
        IDLE, OPENING_IRIS, ROTATING, CHEVRON_OPEN_WAIT, CHEVRON_CLOSE_WAIT,
        ENCODE_WAIT, BUFFERING, WAITING_CONNECTION
    }

    /**
     * customGate is looked up only when the interface powers no standard stargate, so at most one
     * of the two is non-null.
     */
    private record AttachedInterface(AbstractInterfaceEntity interfaceEntity,
                                     @Nullable AbstractStargateEntity gate) {
        @Nullable
        GateBlockEntity customGate() {
            return gate == null ? JourneyInterfaces.attached(interfaceEntity) : null;
        }
    }

    /**
     * The interface and standard gate of a dial in progress, as resolved from the positions saved
     * when it started.
     */
    private record ActiveConnection(AbstractInterfaceEntity interfaceEntity, AbstractStargateEntity gate) {
    }
}
