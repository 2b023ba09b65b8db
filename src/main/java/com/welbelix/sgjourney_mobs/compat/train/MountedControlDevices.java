package com.welbelix.sgjourney_mobs.compat.train;

import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.StargateDisplayMonitorBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.sgjourney_mobs.blocks.stargate.DialingComputerBlock;
import com.welbelix.sgjourney_mobs.blocks.stargate.StargateDisplayMonitorBlock;
import com.welbelix.sgjourney_mobs.blocks.stargate.TauriCrystalInterfaceBlock;
import com.welbelix.sgjourney_mobs.compat.OptionalApiMethods;
import com.welbelix.sgjourney_mobs.compat.rings.RingDiscovery;
import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;
import com.welbelix.sgjourney_mobs.network.ChairInteractionModifier;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkManager;
import com.welbelix.sgjourney_mobs.turret.AncientTurretBlock;
import com.welbelix.sgjourney_mobs.turret.ControlledCannon;
import com.welbelix.sgjourney_mobs.turret.HeavyStaffCannonBlock;
import com.welbelix.sgjourney_mobs.turret.StaffCannonBlock;
import com.welbelix.sgjourney_mobs.zpm.TripleZpmHubBlock;
import com.welbelix.sgjourney_mobs.zpm.TripleZpmHubBlockEntity;
import com.welbelix.wayfarer.DhdBlock;
import com.welbelix.wayfarer.DhdBlockEntity;
import com.welbelix.wayfarer.SupergateControlLinks;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.blocks.tech.CableBlock;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.config.CommonZPMConfig;

import org.slf4j.Logger;

/**
 * Registers the static leaving and stopping handlers on the event bus.
 */
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class MountedControlDevices {
    private MountedControlDevices() {}
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Server hosts keyed by the carriage object returned from getCarriage, compared by identity,
     * so a carriage keeps one host and one base while its entity or contraption object changes.
     */
    private static final Map<Object, Host> SERVER = new IdentityHashMap<>();
    /**
     * Maps each contraption object to its host so persist can find devices from a bare
     * contraption; weak keys let dropped contraptions fall out, and the map is synchronized
     * because closeHost iterates it under its lock.
     */
    private static final Map<Object, Host> CONTRAPTIONS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Client hosts keyed by carriage entity UUID, since the client has no carriage object to key
     * on.
     */
    private static final Map<UUID, Host> CLIENT = new HashMap<>();
    // Reserved address plots per level, keyed by each host's base position
    private static final Map<Level, Map<BlockPos, Host>> PLOTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Client-side per-entity game time before which no new Request packet is sent.
     */
    private static final Map<UUID, Long> REQUESTED = new HashMap<>();
    /**
     * Server-side throttle: per player and entity UUID, the earliest game time at which another
     * request is served.
     */
    private static final Map<ServerPlayer, Map<UUID, Long>> REQUEST_LIMIT = new WeakHashMap<>();
    // World positions of supported blocks of the contraption currently being assembled
    private static final ThreadLocal<Set<BlockPos>> ASSEMBLY = ThreadLocal.withInitial(Set::of);
    /**
     * Counter given to MountedDeviceAddress.base so each new server host gets its own base; it
     * only advances when a host is actually created.
     */
    private static int nextSlot;
    /**
     * Everything ready must recheck before opening a menu; expires is a game time in the device's
     * level.
     */
    private record PendingOpen(UUID token, Device device, Entity owner, Level level, InteractionHand hand, boolean sneak, long expires) {}
    /**
     * At most one pending open per player, so a newer click replaces an older unanswered one.
     */
    private static final Map<ServerPlayer, PendingOpen> OPENING = new WeakHashMap<>();
    /**
     * The client keeps a single pending Prepare; a new one overwrites the old.
     */
    private static MountedDevicePackets.Prepare clientOpening;
    private static long clientOpeningExpires;

    /**
     * True when any binding input differs: bases by equals, levels, owners and contraptions by
     * identity. For example, the same base and level with a new contraption object still returns
     * true.
     */
    static boolean needsRebind(BlockPos oldBase, BlockPos nextBase, Level oldLevel, Level nextLevel,
                               Entity oldOwner, Entity nextOwner, Object oldContraption, Object nextContraption) {
        return !oldBase.equals(nextBase) || oldLevel != nextLevel || oldOwner != nextOwner
                || oldContraption != nextContraption;
    }
    public record Click(Player player, BlockPos position, InteractionHand hand) {}
    /**
     * Client-side hook that receives a click translated to its address position; the default
     * ignores it.
     */
    public static volatile Consumer<Click> clientClick = click -> {};
    /**
     * One mounted carriage: base is the start of its reserved address block, devices are keyed by
     * contraption-local position in insertion order, and entities are held weakly so removed
     * carriage entities can be collected.
     */
    private static final class Host {
        final BlockPos base;
        Object contraption;
        Level clientLevel;
        final Map<BlockPos, Device> devices = new LinkedHashMap<>();
        final Set<Entity> entities = Collections.newSetFromMap(new WeakHashMap<>());

        Host(BlockPos base, Object contraption) {
            this.base = base;
            this.contraption = contraption;
        }
    }

    /**
     * One mounted block; its block entity lives at address(), not at the contraption's world
     * position.
     */
    private static final class Device {
        final Host host;
        final BlockPos local;
        BlockState state;
        BlockEntity block;
        Entity owner;
        Level level;
        /**
         * Starts dirty so the first server tick sends a sync.
         */
        boolean dirty = true;
        /**
         * Game time of the last tick; it stops a device from ticking twice in one game tick when
         * several entities share the host.
         */
        long lastTick = Long.MIN_VALUE;
        long lastSync = Long.MIN_VALUE;
        CompoundTag latest;
        BlockEntity rendered;
        /**
         * Incremented for each applied packet; renderedRevision starts at -1 so the first
         * applyRendered always loads.
         */
        long revision;
        long renderedRevision = -1L;

        Device(Host host, BlockPos local, BlockState state) {
            this.host = host;
            this.local = local;
            this.state = state;
        }

        /**
         * The reserved world position: base offset by the contraption-local position.
         */
        BlockPos address() {
            return host.base.offset(local);
        }
    }

    /**
     * Turret blocks count only when they are their own root: resolving the root from ZERO gives
     * ZERO back, so other parts of a multi-block turret are left out. Non-turret blocks give null,
     * which never equals ZERO.
     */
    public static boolean supported(BlockState state) {
        Block b = state.getBlock();
        return b instanceof DhdBlock || b instanceof DialingComputerBlock
                || b instanceof StargateDisplayMonitorBlock || b instanceof TauriCrystalInterfaceBlock
                || b instanceof TripleZpmHubBlock
                || BlockPos.ZERO.equals(turretRoot(BlockPos.ZERO, state));
    }

    /**
     * Returns the turret root for the three turret block types and null for any other block.
     */
    private static BlockPos turretRoot(BlockPos pos, BlockState state) {
        return switch (state.getBlock()) {
            case StaffCannonBlock ignored -> StaffCannonBlock.root(pos, state);
            case HeavyStaffCannonBlock ignored -> HeavyStaffCannonBlock.root(pos, state);
            case AncientTurretBlock ignored -> AncientTurretBlock.root(pos, state);
            default -> null;
        };
    }
    /**
     * Matches the carriage entity class by name while walking the superclass chain, so subclasses
     * also count and no compile-time reference to that class is needed.
     */
    private static boolean train(Entity entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass())
            if (type.getName().equals("com.simibubi.create.content.trains.entity.CarriageContraptionEntity"))
                return true;
        return false;
    }

    /**
     * The returned map is the contraption's own block map; persist writes into it.
     */
    @SuppressWarnings("unchecked")
    private static Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks(Object contraption)
            throws ReflectiveOperationException {
        return (Map<BlockPos, StructureTemplate.StructureBlockInfo>) OptionalApiMethods.call(contraption, "getBlocks");
    }

    private static Object contraption(Entity entity) throws ReflectiveOperationException {
        return OptionalApiMethods.call(entity, "getContraption");
    }

    /**
     * A block is visible unless the contraption reports it hidden in a portal.
     */
    private static boolean visible(Object contraption, BlockPos local) throws ReflectiveOperationException {
        return !((boolean) OptionalApiMethods.call(contraption, "isHiddenInPortal", local));
    }
    /**
     * Returns null off the server, for non-carriage entities, or when the carriage has no
     * supported blocks, so hosts and slots only exist for carriages that carry a device. Each call
     * re-records the current contraption object and entity, as both can change for the same
     * carriage.
     */
    private static Host serverHost(Entity entity) throws ReflectiveOperationException {
        if (!train(entity) || !(entity.level() instanceof ServerLevel))
            return null;
        Object c = contraption(entity); if (c == null) return null;
        Object key = OptionalApiMethods.call(entity, "getCarriage"); if (key == null) return null;
        Host host = SERVER.get(key);
        if (host == null) {
            if (blocks(c).values().stream().noneMatch(block -> supported(block.state())))
                return null;
            host = new Host(MountedDeviceAddress.base(nextSlot++), c);
            SERVER.put(key, host);
        }
        host.entities.add(entity); host.contraption = c; CONTRAPTIONS.put(c, host);
        return host;
    }

    /**
     * Registers the host under its base for this level; a host moved to another level gets an
     * entry there too.
     */
    private static void plot(Level level, Host host) {
        PLOTS.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>()).put(host.base, host);
    }
    /**
     * Cheap reject through reserved first, then a linear scan of this level's hosts for the one
     * whose address block contains pos.
     */
    private static Host plot(Level level, BlockPos pos) {
        if (level == null || !MountedDeviceAddress.reserved(pos)) return null;
        Map<BlockPos, Host> plots = PLOTS.get(level);
        if (plots == null) return null;
        for (Host host : plots.values()) if (MountedDeviceAddress.inside(host.base, pos)) return host;
        return null;
    }
    /**
     * Also requires the device to be in this level, so a device that moved dimension is not found
     * through a stale plot entry.
     */
    private static Device device(Level level, BlockPos pos) {
        Host host = plot(level, pos); if (host == null) return null;
        Device device = host.devices.get(pos.subtract(host.base));
        return device != null && device.level == level ? device : null;
    }

    public static boolean isAddress(Level level, BlockPos pos) { return plot(level, pos) != null; }

    public record CarriageMount(Entity entity, BlockPos local) {}

    /**
     * Returns null unless the owner is alive in this level, the block entity exists and the block
     * is not hidden; reflective failure is rethrown unchecked.
     */
    public static CarriageMount carriageMount(Level level, BlockPos address) {
        Device device = device(level, address);
        if (device == null || device.owner == null || device.owner.isRemoved()
                || device.owner.level() != level || device.block == null || device.block.isRemoved())
            return null;
        try {
            Object contraption = contraption(device.owner);
            if (contraption == null || !visible(contraption, device.local)) return null;
            return new CarriageMount(device.owner, device.local);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not resolve mounted turret position", error);
        }
    }
    /**
     * Unknown positions read as air and have no block entity.
     */
    public static BlockEntity blockEntity(Level level, BlockPos pos) { Device d = device(level, pos); return d == null ? null : d.block; }
    public static BlockState blockState(Level level, BlockPos pos) { Device d = device(level, pos); return d == null ? Blocks.AIR.defaultBlockState() : d.state; }
    /**
     * Marks the device dirty for the next sync; with no device it answers whether the position is
     * still a reserved address.
     */
    public static boolean changed(Level level, BlockPos pos) { Device d = device(level, pos); if (d == null) return isAddress(level, pos); d.dirty = true; return true; }
    /**
     * Only property changes on the same block are accepted; changing to a different block returns
     * false and leaves the device untouched.
     */
    public static boolean setState(Level level, BlockPos pos, BlockState state) {
        Device d = device(level, pos);
        if (d == null || state.getBlock() != d.state.getBlock()) return false;
        d.state = state; if (d.block != null) d.block.setBlockState(state); d.dirty = true; return true;
    }
    /**
     * Maps the block centre to world space with toGlobalVector at partial tick 1.0, then, when
     * SableRingSpace finds a ship at that point, converts the point through it. Any failure yields
     * null instead of an exception.
     */
    public static Vec3 world(Level level, BlockPos pos) {
        Host host = plot(level, pos); if (host == null) return null;
        Device device = device(level, pos);
        if (device != null && device.owner != null && !device.owner.isRemoved()
                && device.owner.level() == level) try {
            Vec3 point = (Vec3) OptionalApiMethods.call(contraptionEntity(device), "toGlobalVector",
                    Vec3.atCenterOf(device.local), 1.0f);
            Object ship = SableRingSpace.ship(level, BlockPos.containing(point));
            return ship == null ? point : SableRingSpace.point(ship, point);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { }
        return null;
    }
    private static Entity contraptionEntity(Device device) { return device.owner; }

    /**
     * Reserved addresses are checked at their current world position, other positions at their own
     * centre; an unresolved position denies interaction.
     */
    public static boolean mayInteract(Level level, Player player, BlockPos address) {
        Vec3 point = isAddress(level, address) ? world(level, address) : address.getCenter();
        return point != null && player.level() == level && level.mayInteract(player, BlockPos.containing(point));
    }

    /**
     * Returns the squared distance between the two resolved positions, or positive infinity when
     * either cannot be resolved.
     */
    public static double distance(Level level, BlockPos a, BlockPos b) {
        Vec3 first = RingDiscovery.world(level, a), second = RingDiscovery.world(level, b);
        return first != null && second != null ? first.distanceToSqr(second) : Double.POSITIVE_INFINITY;
    }

    // Follows a connected cable run inside the carriage and collects the mounted devices it feeds
    public static IEnergyStorage powerReceiver(Level level, BlockPos address, Direction direction) {
        Device source = device(level, address);
        if (source == null || source.owner == null || source.owner.isRemoved()) return null;
        try {
            Object contraption = contraption(source.owner);
            if (contraption == null) return null;
            Map<BlockPos, StructureTemplate.StructureBlockInfo> map = blocks(contraption);
            BlockPos root = source.local.relative(direction);
            StructureTemplate.StructureBlockInfo first = map.get(root);
            if (first == null || !visible(contraption, root)) return null;
            if (!(first.state().getBlock() instanceof CableBlock cable))
                return mountedEnergy(source, root, direction.getOpposite());
            long transfer = cable.energyTransfer();
            if (!cable.transfersZeroPointEnergy() || transfer <= 0) return null;
            // Breadth-first search over visible blocks of the same cable block; the cables set
            // stops revisits, and keying receivers by local position counts a device touching the
            // run twice only once, through the side it was first reached from.
            Set<BlockPos> cables = new HashSet<>(); Queue<BlockPos> open = new ArrayDeque<>();
            Map<BlockPos, IEnergyStorage> receivers = new LinkedHashMap<>();
            cables.add(root); open.add(root);
            while (!open.isEmpty()) {
                BlockPos current = open.remove();
                for (Direction next : Direction.values()) {
                    BlockPos local = current.relative(next);
                    StructureTemplate.StructureBlockInfo info = map.get(local);
                    if (info == null || !visible(contraption, local)) continue;
                    if (info.state().is(cable)) { if (cables.add(local)) open.add(local); continue; }
                    if (local.equals(source.local) || receivers.containsKey(local)) continue;
                    IEnergyStorage receiver = mountedEnergy(source, local, next.getOpposite());
                    if (receiver != null && receiver.canReceive()) receivers.put(local, receiver);
                }
            }
            return receivers.isEmpty() ? null : cableOutput(transfer, List.copyOf(receivers.values()));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not resolve mounted ZPM power connections", error);
        }
    }

    // Splits zero point energy across the receivers in order, capped at the cable's transfer rate
    private static SGJourneyEnergy cableOutput(long transfer, List<IEnergyStorage> receivers) {
        // Capacity and both rates are set to the cable's transfer; energy change callbacks are
        // ignored because the wrapper stores nothing.
        return new SGJourneyEnergy(transfer, transfer, 0) {
            @Override public void onEnergyChanged(long limit, boolean simulate) { }

            @Override
            public long receiveZeroPointEnergy(long maxReceive, boolean simulate) {
                // Offers at most the cable rate and fills receivers in order. With transfer 1000
                // and maxReceive 5000, a first receiver taking 600 leaves 400 for the second; once
                // that takes 400 the loop stops. Other storages only get energy, converted by
                // regularEnergy, when the config allows it.
                long remaining = Math.min(transfer, maxReceive), accepted = 0;
                for (IEnergyStorage receiver : receivers) {
                    if (remaining <= 0) break;
                    long moved;
                    if (receiver instanceof SGJourneyEnergy zpm)
                        moved = zpm.receiveZeroPointEnergy(remaining, simulate);
                    else if (CommonZPMConfig.other_mods_use_zero_point_energy.get())
                        moved = receiver.receiveEnergy(net.povstalec.sgjourney.common.capabilities
                                .SGJourneyEnergy.regularEnergy(remaining), simulate);
                    else continue;
                    accepted += moved; remaining -= moved;
                }
                return accepted;
            }
        };
    }

    /**
     * The target must share the source's owner and level and have a live block entity; the
     * capability is then looked up at the target's address.
     */
    private static IEnergyStorage mountedEnergy(Device source, BlockPos local, Direction side) {
        Device target = source.host.devices.get(local);
        if (target == null || target.owner != source.owner || target.level != source.level
                || target.block == null || target.block.isRemoved()) return null;
        return target.level.getCapability(Capabilities.EnergyStorage.BLOCK, target.address(), target.state,
                target.block, side);
    }
    /**
     * Creates the block entity at the address and sets its level before loading, since
     * loadWithComponents is given that level's registry access.
     */
    private static BlockEntity create(Device device, CompoundTag data) {
        if (!(device.state.getBlock() instanceof EntityBlock factory)) return null;
        BlockEntity block = factory.newBlockEntity(device.address(), device.state);
        if (block == null) return null;
        device.block = block; block.setLevel(device.level); block.loadWithComponents(cleanLinks(data), device.level.registryAccess());
        if (block instanceof TauriCrystalInterfaceEntity tauri) SupergateControlLinks.track(tauri);
        return block;
    }
    // Drops interface links that point into reserved mounted-device addresses
    private static CompoundTag cleanLinks(CompoundTag input) {
        // Works on a copy so the caller's tag stays unchanged; dropping the energy link also
        // clears restore_energy.
        CompoundTag data = input.copy();
        if (data.contains("wireless_interface_pos") && MountedDeviceAddress.reserved(
                BlockPos.of(data.getLong("wireless_interface_pos"))))
            data.remove("wireless_interface_pos");
        if (data.contains("energy_interface_pos") && MountedDeviceAddress.reserved(
                BlockPos.of(data.getLong("energy_interface_pos")))) {
            data.remove("energy_interface_pos"); data.putBoolean("restore_energy", false);
        }
        return data;
    }
    /**
     * Collects live dialing computers of server hosts whose devices are currently in this level.
     */
    public static List<DialingComputerBlockEntity> computers(ServerLevel level) {
        ArrayList<DialingComputerBlockEntity> list = new ArrayList<>();
        for (Host host : SERVER.values()) for (Device device : host.devices.values())
            if (device.level == level && device.block instanceof DialingComputerBlockEntity computer
                    && !computer.isRemoved()) list.add(computer);
        return list;
    }
    /**
     * Returns null for invalid or hidden local positions. A device is created on first sight; when
     * the entity has changed level, the old level's clients get a removal packet and its dialing
     * network entry is removed before the device moves, and then it is marked for a resync and a
     * fresh tick.
     */
    private static Device claim(Host host, Entity entity, BlockPos local,
                                 StructureTemplate.StructureBlockInfo source) throws ReflectiveOperationException {
        if (!MountedDeviceAddress.validLocal(local)
                || !visible(contraption(entity), local)) return null;
        Device device = host.devices.get(local);
        if (device == null) {
            device = new Device(host, local.immutable(), source.state());
            host.devices.put(local.immutable(), device); device.level = entity.level();
            device.owner = entity; plot(device.level, host);
            create(device, source.nbt() == null ? new CompoundTag() : source.nbt());
        }
        if (device.level != entity.level()) {
            // Sent before the level changes so the removal packet still carries the old dimension.
            if (!device.level.isClientSide) { send(device, null, true);
                if (device.block instanceof DialingComputerBlockEntity)
                    DialingNetworkManager.remove(device.level.dimension(), device.address()); }
            if (device.block instanceof TauriCrystalInterfaceEntity tauri) SupergateControlLinks.forget(tauri);
            device.level = entity.level(); plot(device.level, host);
            if (device.block != null) device.block.setLevel(device.level);
            if (device.block instanceof TauriCrystalInterfaceEntity tauri) SupergateControlLinks.track(tauri);
            device.dirty = true; device.lastTick = Long.MIN_VALUE;
        }
        device.owner = entity; return device;
    }
    /**
     * Server path: tick every supported block once per game tick, send data when dirty, and write
     * state back into the contraption on game times divisible by 20. Failures are logged, not
     * thrown.
     */
    public static void tick(Entity entity) {
        if (!train(entity)) return;
        try {
            if (entity.level().isClientSide) { clientTick(entity); return; }
            Host host = serverHost(entity); if (host == null) return;
            Object contraption = contraption(entity); long now = entity.level().getGameTime();
            // Loops over a copy of the entries so changes to the block map while devices tick do
            // not break iteration.
            for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry : new ArrayList<>(blocks(contraption).entrySet())) {
                if (!supported(entry.getValue().state())) continue;
                Device d = claim(host, entity, entry.getKey(), entry.getValue());
                if (d == null || d.block == null || d.lastTick == now) continue; d.lastTick = now;
                if (d.block instanceof DhdBlockEntity dhd) DhdBlockEntity.tick(d.level, d.address(), d.state, dhd);
                else if (d.block instanceof TauriCrystalInterfaceEntity tauri)
                    AbstractInterfaceEntity.tick(d.level, d.address(), d.state, tauri);
                else if (d.block instanceof DialingComputerBlockEntity computer)
                    DialingComputerBlockEntity.serverTick(d.level, d.address(), d.state, computer);
                else if (d.block instanceof StargateDisplayMonitorBlockEntity monitor)
                    StargateDisplayMonitorBlockEntity.serverTick(d.level, d.address(), d.state, monitor);
                else if (d.block instanceof TripleZpmHubBlockEntity hub)
                    hub.outputEnergy(Direction.DOWN);
                else if (d.block instanceof ControlledCannon cannon)
                    cannon.serverTick();
                // Cannons sync at most every 2 ticks, other devices every 5. A monitor last synced
                // at 100 and dirtied at 103 is sent at 105.
                int syncInterval = d.block instanceof ControlledCannon ? 2 : 5;
                if (d.dirty && (d.lastSync == Long.MIN_VALUE || now - d.lastSync >= syncInterval))
                { send(d, null, false); d.dirty = false; d.lastSync = now; }
            }
            if (now % 20L == 0L) persist(contraption);
        } catch (ReflectiveOperationException | RuntimeException error) { LOG.error("Mounted control device tick failed", error); }
    }
    /**
     * Full save including metadata, used for sync and persistence.
     */
    private static CompoundTag data(Device device) { return device.block.saveWithFullMetadata(device.level.registryAccess()); }
    /**
     * Sends to every player tracking the owner entity, or only to the given player.
     */
    private static void send(Device device, ServerPlayer player, boolean removed) {
        if (device.owner == null || device.block == null) return;
        MountedDevicePackets.Sync packet = snapshot(device, removed);
        if (player == null) PacketDistributor.sendToPlayersTrackingEntity(device.owner, packet);
        else PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Cannons send their update tag; other devices send full saved data. The packet carries both
     * entity id and UUID so the client can check the match.
     */
    private static MountedDevicePackets.Sync snapshot(Device device, boolean removed) {
        CompoundTag data = device.block instanceof ControlledCannon
                ? device.block.getUpdateTag(device.level.registryAccess()) : data(device);
        return new MountedDevicePackets.Sync(device.level.dimension().location(), device.owner.getId(),
                device.owner.getUUID(), device.host.base, device.local, Block.getId(device.state), data, removed);
    }

    /**
     * Ignored when the id and UUID disagree or the player is more than 128 blocks from the
     * entity's box. Each player may request a given entity once per 10 ticks; the entity is ticked
     * first so its devices exist, then only that entity's devices in the player's level are sent.
     */
    public static void request(ServerPlayer player, MountedDevicePackets.Request request) {
        Entity entity = player.level().getEntity(request.entityId());
        if (entity == null || !entity.getUUID().equals(request.entity())
                || !entity.getBoundingBox().inflate(128.0D).contains(player.position())) return;
        long now = player.level().getGameTime();
        Map<UUID, Long> limits = REQUEST_LIMIT.computeIfAbsent(player, ignored -> new HashMap<>());
        if (limits.getOrDefault(entity.getUUID(), Long.MIN_VALUE) > now) return;
        limits.put(entity.getUUID(), now + 10L);
        try {
            Host host = serverHost(entity);
            if (host == null) return;
            tick(entity);
            for (Device device : host.devices.values())
                if (device.owner == entity && device.level == player.level()) send(device, player, false);
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOG.error("Mounted control device request failed", error);
        }
    }

    /**
     * Returning true means the click is handled. A click on any turret part is redirected to its
     * root, main hand only, and the root must be the same block as the clicked one.
     */
    public static boolean interact(Entity entity, Player player, BlockPos local, InteractionHand hand) {
        if (!train(entity)) return false;
        try {
            Object contraption = contraption(entity); if (contraption == null) return false;
            Map<BlockPos, StructureTemplate.StructureBlockInfo> map = blocks(contraption);
            StructureTemplate.StructureBlockInfo clicked = map.get(local);
            if (clicked == null) return false;
            BlockPos turretLocal = turretRoot(local, clicked.state());
            if (turretLocal != null) {
                if (hand != InteractionHand.MAIN_HAND || !visible(contraption, local)) return false;
                local = turretLocal;
            }
            StructureTemplate.StructureBlockInfo source = map.get(local);
            if (source == null || !source.state().is(clicked.state().getBlock())
                    || !supported(source.state()) || !visible(contraption, local)) return false;
            // The client only forwards the click, translated to its address, and waits for the
            // server.
            if (entity.level().isClientSide) {
                Host client = CLIENT.get(entity.getUUID());
                if (client != null) clientClick.accept(new Click(player, client.base.offset(local), hand));
                return true;
            }
            // Spectators and missing hosts still consume the click but nothing opens.
            if (!(player instanceof ServerPlayer server) || player.isSpectator()) return true;
            Host host = serverHost(entity); if (host == null) return true;
            Device device = claim(host, entity, local, source); if (device == null || device.block == null) return true;
            Vec3 point = world(device.level, device.address());
            // Requires the player within 8 blocks (64 squared) of the device's world position and
            // allowed to interact there.
            if (point == null || player.level() != device.level || player.distanceToSqr(point) > 64.0D
                    || !mayInteract(device.level, player, device.address())) return true;
            // Sends every device of the host in this level, not only the clicked one, before
            // preparing the open.
            for (Device current : host.devices.values()) if (current.level == device.level) send(current, server, false);
            boolean sneak = ChairInteractionModifier.use(server, hand, device.address(), server::isShiftKeyDown);
            // The menu opens only after the client confirms it has the device data
            PendingOpen pending = new PendingOpen(UUID.randomUUID(), device, entity, device.level, hand,
                    sneak, device.level.getGameTime() + 100L);
            OPENING.put(server, pending);
            PacketDistributor.sendToPlayer(server, new MountedDevicePackets.Prepare(
                    pending.token(), snapshot(device, false)));
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOG.error("Mounted control device interaction failed", error);
            if (player instanceof ServerPlayer server) server.displayClientMessage(
                    Component.literal("This mounted device could not open. Check the game log."), true);
            return true;
        }
    }

    /**
     * Writes each device's current data into the contraption's block map so it survives with the
     * contraption; x, y and z are removed because they hold the address, not a contraption
     * position. Devices whose position is no longer in the map are skipped, and any failure is
     * rethrown after logging.
     */
    public static void persist(Object contraption) {
        Host host = CONTRAPTIONS.get(contraption); if (host == null) return;
        try {
            Map<BlockPos, StructureTemplate.StructureBlockInfo> map = blocks(contraption);
            for (Device device : host.devices.values()) {
                if (device.block == null || !map.containsKey(device.local)) continue;
                CompoundTag data = cleanLinks(data(device));
                data.remove("x"); data.remove("y"); data.remove("z");
                StructureTemplate.StructureBlockInfo old = map.get(device.local);
                map.put(device.local, new StructureTemplate.StructureBlockInfo(device.local, device.state, data));
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOG.error("Could not persist mounted control device state", error);
            throw new IllegalStateException("Mounted device save failed", error);
        }
    }
    /**
     * Marks world positions (contraption anchor field plus local plus the given anchor) of
     * supported blocks for the current thread, merged with any marks already active. The returned
     * previous set must be passed to endAssembly to restore the earlier marks.
     */
    public static Set<BlockPos> beginAssembly(Object contraption, Level level, BlockPos anchor) {
        Set<BlockPos> previous = ASSEMBLY.get(); Set<BlockPos> marked = new HashSet<>(previous);
        try {
            BlockPos base = (BlockPos) contraption.getClass().getField("anchor").get(contraption);
            for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry : blocks(contraption).entrySet())
                if (supported(entry.getValue().state())) marked.add(base.offset(entry.getKey()).offset(anchor));
        } catch (ReflectiveOperationException error) { throw new IllegalStateException("Mounted device assembly protection unavailable", error); }
        ASSEMBLY.set(marked); return previous;
    }
    public static void endAssembly(Set<BlockPos> previous) { ASSEMBLY.set(previous); }
    public static boolean assembling(BlockPos pos) { return ASSEMBLY.get().contains(pos); }

    /**
     * Client apply of a sync packet. Removal packets only delete a device that matches this host,
     * level and owner, and always return false. A normal packet returns true only when the
     * device's block entity is live and reachable through its address, which finishClientOpen uses
     * as the sign that the data is in place.
     */
    public static boolean receive(Level level, MountedDevicePackets.Sync packet) {
        if (!level.dimension().location().equals(packet.dimension()) || !MountedDeviceAddress.validLocal(packet.local())
                || !MountedDeviceAddress.reserved(packet.base()) || packet.data() == null) return false;
        Entity entity = level.getEntity(packet.entityId());
        if (entity == null || !entity.getUUID().equals(packet.entity()) || !train(entity)) return false;
        try {
            Object contraption = contraption(entity); if (contraption == null) return false;
            Host host = CLIENT.get(entity.getUUID());
            if (packet.removed()) {
                if (host != null && host.base.equals(packet.base()) && host.entities.contains(entity)) {
                    Device device = host.devices.get(packet.local());
                    if (device != null && device.level == level && device.owner == entity) {
                        host.devices.remove(packet.local()); if (device.block != null) device.block.setRemoved();
                    }
                }
                return false;
            }
            // The state must be supported and the same block the contraption holds at that local
            // position.
            BlockState state = Block.stateById(packet.state()); if (!supported(state)) return false;
            StructureTemplate.StructureBlockInfo source = blocks(contraption).get(packet.local());
            if (source == null || source.state().getBlock() != state.getBlock()) return false;
            // Passing null as the old owner when the entity is not in the host forces a rebind.
            if (host != null && needsRebind(host.base, packet.base(), host.clientLevel, level,
                    host.entities.contains(entity) ? entity : null, entity,
                    host.contraption, contraption)) {
                closeHost(host); CLIENT.remove(entity.getUUID()); host = null; REQUESTED.remove(entity.getUUID());
                LOG.debug("Rebinding mounted controls after carriage transfer: dimension={}, entity={}, base={}",
                        packet.dimension(), packet.entity(), packet.base());
            }
            if (host == null) { host = new Host(packet.base(), contraption); CLIENT.put(entity.getUUID(), host);
                host.entities.add(entity); host.clientLevel = level; }
            plot(level, host); Device device = host.devices.get(packet.local());
            if (device == null) { device = new Device(host, packet.local(), state); device.level = level;
                device.owner = entity; host.devices.put(packet.local(), device);
                create(device, packet.data()); }
            else if (device.block != null) { device.state = state; device.owner = entity; device.level = level;
                device.block.setLevel(level); device.block.setBlockState(state);
                device.block.loadWithComponents(packet.data(), level.registryAccess()); }
            // Bumping the revision makes applyRendered reload the rendered block entity even if it
            // is the same object.
            device.latest = packet.data().copy(); device.revision++; applyRendered(device);
            return device.block != null && !device.block.isRemoved() && blockEntity(level, device.address()) == device.block;
        } catch (ReflectiveOperationException | RuntimeException error) { LOG.error("Could not apply mounted device update", error); }
        return false;
    }

    /**
     * Stores the pending open, valid for 100 ticks, and tries to finish it at once; clientTick
     * retries until it succeeds or expires.
     */
    public static void prepare(Level level, MountedDevicePackets.Prepare packet) {
        if (!level.dimension().location().equals(packet.device().dimension())) return;
        clientOpening = packet; clientOpeningExpires = level.getGameTime() + 100L;
        finishClientOpen(level);
    }

    private static void finishClientOpen(Level level) {
        // Dropped when the player is in another dimension or the window has passed; Ready is only
        // sent after receive confirms the device.
        MountedDevicePackets.Prepare prepared = clientOpening; if (prepared == null) return;
        if (!level.dimension().location().equals(prepared.device().dimension())
                || level.getGameTime() > clientOpeningExpires) { clientOpening = null; return; }
        if (receive(level, prepared.device())) {
            clientOpening = null;
            PacketDistributor.sendToServer(new MountedDevicePackets.Ready(prepared.token()));
        }
    }

    /**
     * The token must match, and the pending entry is removed before any check, so each token opens
     * at most once. Everything is rechecked because the carriage may have moved, changed level or
     * lost the block since the click.
     */
    public static void ready(ServerPlayer player, MountedDevicePackets.Ready ready) {
        PendingOpen pending = OPENING.get(player);
        if (pending == null || !pending.token().equals(ready.token())) return;
        OPENING.remove(player); Device device = pending.device(); Entity entity = pending.owner();
        if (player.isSpectator() || player.level() != pending.level() || device.level != pending.level()
                || device.owner != entity || entity.isRemoved()
                || device.level.getGameTime() > pending.expires()
                || device.block == null || device.block.isRemoved()
                || blockEntity(device.level, device.address()) != device.block) return;
        try {
            Object contraption = contraption(entity); if (contraption == null || !visible(contraption, device.local)) return;
            Vec3 point = world(device.level, device.address());
            if (point == null || player.distanceToSqr(point) > 64.0D
                    || !mayInteract(device.level, player, device.address())) return;
            // Simulates a use on the top face at the device's world position, with the sneak state
            // captured at click time applied only for the call and restored in the finally block.
            BlockHitResult hit = new BlockHitResult(point, Direction.UP, device.address(), false);
            boolean sneakBefore = player.isShiftKeyDown();
            try {
                player.setShiftKeyDown(pending.sneak());
                device.state.useWithoutItem(device.level, player, hit);
            } finally { player.setShiftKeyDown(sneakBefore); }
            // Marks the device for sync and persists at once so menu changes reach the contraption
            // data.
            device.dirty = true; persist(contraption);
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOG.error("Mounted device menu handshake failed", error);
        }
    }

    /**
     * Drops the client host when the entity is no longer in it, the contraption object changed, or
     * a device sits in another level. Requests repeat every 20 ticks while there is no host and
     * every 100 ticks once one exists, and only when the contraption carries a supported block.
     */
    private static void clientTick(Entity entity) throws ReflectiveOperationException {
        finishClientOpen(entity.level());
        Object contraption = contraption(entity); if (contraption == null) return;
        Host host = CLIENT.get(entity.getUUID());
        if (host != null && (!host.entities.contains(entity) || host.contraption != contraption
                || host.devices.values().stream().anyMatch(device -> device.level != entity.level())))
        { closeHost(host); CLIENT.remove(entity.getUUID()); REQUESTED.remove(entity.getUUID()); host = null; }
        long now = entity.level().getGameTime();
        if (REQUESTED.getOrDefault(entity.getUUID(), Long.MIN_VALUE) <= now
                && blocks(contraption).values().stream().anyMatch(block -> supported(block.state()))) {
            REQUESTED.put(entity.getUUID(), now + (host == null ? 20 : 100));
            PacketDistributor.sendToServer(new MountedDevicePackets.Request(entity.getId(), entity.getUUID()));
        }
        if (host != null) for (Device device : host.devices.values()) applyRendered(device);
    }
    // Copies the latest synced data onto the block entity the contraption renders
    private static void applyRendered(Device device) throws ReflectiveOperationException {
        if (device.latest == null || device.owner == null) return;
        Object contraption = contraption(device.owner); if (contraption == null) return;
        Object object = OptionalApiMethods.call(contraption, "getBlockEntityClientSide", device.local);
        if (object instanceof BlockEntity block && (device.rendered != block || device.renderedRevision != device.revision))
        { block.loadWithComponents(device.latest, device.level.registryAccess()); device.rendered = block; device.renderedRevision = device.revision; }
    }
    /**
     * Client: drops the entity's host if the entity belongs to it. Server: removes the entity from
     * every host, prunes removed entities, and persists and closes hosts left empty.
     */
    public static void removed(Entity entity) {
        if (!train(entity)) return;
        if (entity.level().isClientSide) { Host host = CLIENT.get(entity.getUUID());
            if (host != null && host.entities.contains(entity)) { CLIENT.remove(entity.getUUID());
                REQUESTED.remove(entity.getUUID()); closeHost(host); } return; }
        for (Map.Entry<Object, Host> entry : new ArrayList<>(SERVER.entrySet())) { Host host = entry.getValue();
            host.entities.remove(entity); host.entities.removeIf(Entity::isRemoved);
            if (host.entities.isEmpty()) { persist(host.contraption); closeHost(host); SERVER.remove(entry.getKey()); } }
    }
    /**
     * Block entities are marked removed and server dialing computers leave the network; plots are
     * removed only where they still map to this host. Both maps are locked because their views are
     * iterated.
     */
    private static void closeHost(Host host) {
        for (Device device : host.devices.values()) if (device.block != null) {
            device.block.setRemoved();
            if (!device.level.isClientSide && device.block instanceof DialingComputerBlockEntity)
                DialingNetworkManager.remove(device.level.dimension(), device.address());
        }
        synchronized (PLOTS) { for (Map<BlockPos, Host> plots : PLOTS.values()) plots.remove(host.base, host); }
        synchronized (CONTRAPTIONS) { CONTRAPTIONS.values().removeIf(value -> value == host); }
    }
    /**
     * Closes every client host and clears all client state, including any pending open.
     */
    public static void clientClear() { for (Host host : new ArrayList<>(CLIENT.values())) closeHost(host); CLIENT.clear(); REQUESTED.clear(); clientOpening = null; }

    /**
     * On the client, a leave event from a level other than the host's current level is ignored, so
     * a host already rebound to a new level is kept.
     */
    @SubscribeEvent public static void leaving(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide) { Host host = CLIENT.get(event.getEntity().getUUID());
            if (host != null && host.clientLevel != event.getLevel()) return; }
        removed(event.getEntity());
    }
    /**
     * Persists and closes every server host, clears server state and resets the slot counter so
     * bases start again from zero.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        for (Host host : new ArrayList<>(SERVER.values())) { persist(host.contraption); closeHost(host); }
        SERVER.clear(); REQUEST_LIMIT.clear(); OPENING.clear(); nextSlot = 0;
    }
}
