/*
 * Opens raid wormholes into gates near players and tracks each one until it ends.
 * findNearestReceiver chooses the closest usable gate in a player's dimension, either a native
 * SGJourney gate or a custom GateBlockEntity. startIncomingAtReceiver sends native gates to
 * startIncomingAtGate, which holds a chunk ticket, creates and opens a RaidSourceGate through
 * RaidGateBridge and registers an ActiveConnection. Custom gates go to CustomRaidConnections
 * instead. Every server tick advances the custom connections and then each ActiveConnection, which
 * reports progress through ConnectionCallback and is cleaned up and removed once finished. Server
 * start and stop both run the full cancellation.
 */
package com.welbelix.sgjourney_mobs.stargate;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.compat.JourneyGateEntityLookup;
import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.GateNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.povstalec.sgjourney.api.stargate.BlockEntityStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class StargateConnectionManager {
    /**
     * A static list shared by every server instance. Entries are matched by server() wherever they
     * are used and removed only after cleanup.
     */
    private static final List<ActiveConnection> ACTIVE_CONNECTIONS = new ArrayList<>();
    /**
     * Tickets are keyed by each connection's random UUID, so removing one ticket never touches
     * another connection's ticket.
     */
    private static final TicketType<UUID> RAID_TICKET =
            TicketType.create("sgmobs_raid_receiver", UUID::compareTo);

    private StargateConnectionManager() {
    }

    public static boolean hasActiveConnection() {
        // The list is not filtered by server here, so a connection on any server counts.
        return !ACTIVE_CONNECTIONS.isEmpty() || CustomRaidConnections.active();
    }

    public static void cancelForGalaxyReset(MinecraftServer server) {
        // Iterates over a copy so entries can be removed inside the loop. Connections are marked
        // finished and cleaned up without any callback being invoked.
        for (ActiveConnection connection : new ArrayList<>(ACTIVE_CONNECTIONS)) {
            if (connection.server() == server) {
                connection.finished = true;
                connection.cleanup();
                ACTIVE_CONNECTIONS.remove(connection);
            }
        }
        RaidGateBridge.clearOrphans(server);
        CustomRaidConnections.cancel(server);
    }

    /**
     * Running the same cancellation at start and at stop applies RaidGateBridge.clearOrphans and
     * CustomRaidConnections.cancel for this server before any raid begins and again before
     * shutdown.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        cancelForGalaxyReset(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        cancelForGalaxyReset(event.getServer());
    }

    public static boolean startIncomingNearPlayer(
            MinecraftServer server,
            ServerPlayer player,
            String connectionId,
            int openTicks,
            ConnectionCallback callback) {
        // Defaults to any gate kind, and every result other than STARTED becomes false.
        return startIncomingNearPlayerWithResult(server, player, connectionId, openTicks,
                RequiredGateType.ANY, callback) == ConnectionStartResult.STARTED;
    }

    public static boolean startIncomingNearPlayer(
            MinecraftServer server,
            ServerPlayer player,
            String connectionId,
            int openTicks,
            RequiredGateType requiredGateType,
            ConnectionCallback callback) {
        return startIncomingNearPlayerWithResult(
                server, player, connectionId, openTicks, requiredGateType, callback)
                == ConnectionStartResult.STARTED;
    }

    public static ConnectionStartResult startIncomingNearPlayerWithResult(
            MinecraftServer server,
            ServerPlayer player,
            String connectionId,
            int openTicks,
            RequiredGateType requiredGateType,
            ConnectionCallback callback) {
        // A null requirement is treated as ANY.
        RequiredGateType required = requiredGateType == null ? RequiredGateType.ANY : requiredGateType;
        RaidReceiver target = findNearestReceiver(
                server, player.serverLevel(), player.position(), required);
        return startIncomingAtReceiver(server, target, connectionId, openTicks, callback);
    }

    public static ConnectionStartResult startIncomingNearPlayerWithResult(
            MinecraftServer server,
            ServerPlayer player,
            String connectionId,
            int openTicks,
            RequiredGateType requiredGateType,
            String unusedSourceDimension,
            ConnectionCallback callback) {
        return startIncomingNearPlayerWithResult(
                server, player, connectionId, openTicks, requiredGateType, callback);
    }

    public static ConnectionStartResult startIncomingAtGate(
            MinecraftServer server,
            Stargate target,
            String connectionId,
            int openTicks,
            ConnectionCallback callback) {
        // An ID already held by a custom connection is refused.
        if (CustomRaidConnections.uses(connectionId))
            return ConnectionStartResult.RETRY_LATER;

        AbstractStargateEntity<?> targetEntity = getGateEntity(server, target);
        // The target must resolve to a loaded block entity and be valid, idle and unobstructed.
        // Any failure returns RETRY_LATER rather than an error, so the caller can try again later.
        if (targetEntity == null
                || !target.checkValidity()
                || target.isConnected()
                || target.isObstructed())
            return ConnectionStartResult.RETRY_LATER;
        // Rejects the request if a live connection on this server already targets the same
        // 9-chevron address or already uses this ID.
        for (ActiveConnection active : ACTIVE_CONNECTIONS) {
            if (active.server() == server
                    && !active.finished
                    && (active.targetGate.get9ChevronAddress()
                    .equals(target.get9ChevronAddress())
                    || active.connectionId.equals(connectionId)))
                return ConnectionStartResult.RETRY_LATER;
        }

        // openTicks below 20 is raised to 20, so 0 becomes 20.
        ActiveConnection active = new ActiveConnection(
                connectionId, target, targetEntity, Math.max(20, openTicks), callback);
        // The chunk ticket is taken first so the target stays loaded while the source gate is
        // created and opened. cleanup checks held and sourceGate, so it releases only what was
        // actually acquired.
        try {
            active.holdReceiver();
            active.sourceGate = RaidGateBridge.create(
                    server, target, active.duration);
            StargateInfo.FeedbackMessage feedback =
                    RaidGateBridge.open(active.sourceGate, target);
            // On a rejected dial the ticket and source gate are released, and the connection is
            // never listed.
            if (!feedback.feedback().isConnectionEstablished()) {
                SGJourneyMobs.LOGGER.debug("Raid origin connection {} rejected: {}",
                        connectionId, feedback.getMessageComponent().getString());
                active.cleanup();
                return ConnectionStartResult.RETRY_LATER;
            }
            // The connection is listed only after the wormhole is established, and only then is
            // onDialStarted called.
            ACTIVE_CONNECTIONS.add(active);
            callback.onDialStarted(connectionId, active.sourceGate, target);
            return ConnectionStartResult.STARTED;
        } catch (RuntimeException exception) {
            active.finished = true;
            ACTIVE_CONNECTIONS.remove(active);
            active.cleanup();
            SGJourneyMobs.LOGGER.error("Could not start SGMobs raid origin connection {}",
                    connectionId, exception);
            return ConnectionStartResult.RETRY_LATER;
        }
    }

    /**
     * Only checks that a gate is loaded and of the right kind. Unlike findNearestReceiver, it
     * ignores validity, existing connections, obstruction and dimension, and it scans custom gates
     * in every level.
     */
    public static boolean hasLoadedGateOfType(MinecraftServer server, RequiredGateType requiredGateType) {
        RequiredGateType required = requiredGateType == null ? RequiredGateType.ANY : requiredGateType;
        for (Stargate receiver : BlockEntityList.get(server).getStargates().values()) {
            AbstractStargateEntity<?> entity = getGateEntity(server, receiver);
            if (entity != null && required.matches(entity)) {
                return true;
            }
        }

        for (ServerLevel level : server.getAllLevels()) {
            for (GateBlockEntity gate : GateNetwork.loadedGates(level)) {
                if (required.matchesCustom(gate)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares native and custom candidates by squared distance to sourcePos. Custom gates come
     * only from sourceLevel, and native gates are filtered to the same dimension in
     * findNearestLoadedGate.
     */
    public static RaidReceiver findNearestReceiver(MinecraftServer server, ServerLevel sourceLevel, Vec3 sourcePos, RequiredGateType requiredGateType) {
        RequiredGateType required = requiredGateType == null ? RequiredGateType.ANY : requiredGateType;
        RaidReceiver nativeReceiver = null;
        double nativeDistance = Double.MAX_VALUE;
        Stargate nativeGate = findNearestLoadedGate(server, sourceLevel, sourcePos, new ArrayList<>(BlockEntityList.get(server).getStargates().values()), required);
        if (nativeGate != null)
        {
            nativeReceiver = RaidReceiver.nativeGate(nativeGate);
            // With no native gate, nativeDistance stays at Double.MAX_VALUE, so any custom
            // candidate wins.
            nativeDistance = nativeReceiver.pose(server).center().distanceToSqr(sourcePos);
        }

        RaidReceiver candidate = null;
        double candidateDistance = Double.MAX_VALUE;
        for (GateBlockEntity custom : GateNetwork.loadedGates(sourceLevel))
        {
            // Skips custom gates of the wrong kind and any that RaidReceiver.available rejects.
            if (!required.matchesCustom(custom) || !RaidReceiver.available(custom))
                continue;

            RaidReceiver custom_receiver = RaidReceiver.custom(custom, null);

            double distance = custom_receiver.pose(server).center().distanceToSqr(sourcePos);
            if (distance < candidateDistance)
            {
                candidate = custom_receiver;
                candidateDistance = distance;
            }
        }

        // A custom gate must be strictly nearer: at equal squared distances, such as 100 and 100,
        // the native gate is returned.
        if (candidate != null && candidateDistance < nativeDistance)
            return candidate;

        return nativeReceiver;
    }

    /**
     * A null receiver returns RETRY_LATER, and a native receiver gets the full checks of
     * startIncomingAtGate. A custom receiver is only checked against live native connections for a
     * duplicate ID before CustomRaidConnections.start.
     */
    public static ConnectionStartResult startIncomingAtReceiver(MinecraftServer server, RaidReceiver receiver, String connectionId, int openTicks, ConnectionCallback callback)
    {
        if (receiver == null)
            return ConnectionStartResult.RETRY_LATER;
        if (receiver.nativeGate() != null)
            return startIncomingAtGate(server, receiver.nativeGate(), connectionId, openTicks, callback);

        if (ACTIVE_CONNECTIONS.stream().anyMatch(active -> active.server() == server && !active.finished && active.connectionId.equals(connectionId)))
            return ConnectionStartResult.RETRY_LATER;

        return CustomRaidConnections.start(receiver.customGate(), connectionId, openTicks, callback);
    }

    /**
     * Candidates must have a loaded entity and be valid, unconnected, unobstructed, in the source
     * dimension and of the required kind. The strict comparison keeps the earliest candidate in
     * iteration order on a tie.
     */
    private static Stargate findNearestLoadedGate(MinecraftServer server, ServerLevel sourceLevel, Vec3 sourcePos, List<Stargate> candidates, RequiredGateType requiredGateType) {
        Stargate nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Stargate candidate : candidates) {
            AbstractStargateEntity<?> entity = getGateEntity(server, candidate);
            if (entity == null
                    || !candidate.checkValidity()
                    || candidate.isConnected()
                    || candidate.isObstructed()
                    || !sourceLevel.dimension().equals(candidate.getDimension())
                    || !requiredGateType.matches(entity))
                continue;

            double distance = entity.getCenter().distanceToSqr(sourcePos);
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * A player qualifies if alive, not spectating, and with at least one receiver in their own
     * dimension, which means a full gate scan per player. One is picked uniformly at random with
     * the overworld's RNG, or null if none qualify.
     */
    public static ServerPlayer findEligiblePlayer(MinecraftServer server, RequiredGateType requiredGateType) {
        RequiredGateType required = requiredGateType == null ? RequiredGateType.ANY : requiredGateType;
        List<ServerPlayer> eligible = server.getPlayerList().getPlayers().stream()
                .filter(ServerPlayer::isAlive)
                .filter(player -> !player.isSpectator())
                .filter(player -> findNearestReceiver(server, player.serverLevel(), player.position(), required) != null)
                .toList();
        return eligible.isEmpty() ? null : eligible.get(server.overworld().getRandom().nextInt(eligible.size()));
    }

    private static AbstractStargateEntity<?> getGateEntity(MinecraftServer server, Stargate gate)
    {
        // Only a BlockEntityStargate that reports itself loaded is looked up. Every other Stargate
        // yields null and is skipped by callers.
        if (gate instanceof BlockEntityStargate<?> blockEntityStargate && gate.isLoaded())
            return JourneyGateEntityLookup.get(blockEntityStargate, server);

        return null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Custom connections advance first. Native ones are iterated over a copy because finished
        // entries are removed during the loop.
        CustomRaidConnections.tick(event.getServer());
        for (ActiveConnection connection : new ArrayList<>(ACTIVE_CONNECTIONS)) {
            if (connection.server() != event.getServer() || connection.finished)
                continue;
            // An exception ends the connection and reports it as failed even if the wormhole had
            // already opened. The finally block cleans up and removes any finished connection,
            // including those that ended normally inside tick.
            try {
                connection.tick();
            } catch (RuntimeException exception) {
                connection.finished = true;
                SGJourneyMobs.LOGGER.error("Managed raid connection {} failed",
                        connection.connectionId, exception);
                connection.callback.onConnectionFailed(connection.connectionId);
            } finally {
                if (connection.finished) {
                    connection.cleanup();
                    ACTIVE_CONNECTIONS.remove(connection);
                }
            }
        }
    }

    /**
     * Every hook defaults to a no-op. This class calls only the first four, for native
     * connections, while the custom hooks receive the GateBlockEntity and connection UUID instead
     * of Stargate objects.
     */
    public interface ConnectionCallback {
        default void onDialStarted(String connectionId, Stargate sourceGate, Stargate targetGate) {}
        default void onWormholeOpened(String connectionId, Stargate sourceGate, Stargate targetGate) {}
        default void onConnectionClosed(String connectionId, boolean completedNormally) {}
        default void onConnectionFailed(String connectionId) {}

        default void onCustomDialStarted(String connectionId, GateBlockEntity gate, UUID connectionUUID) {}
        default void onCustomWormholeOpened(String connectionId, GateBlockEntity gate, UUID connectionUUID) {}
    }

    private static final class ActiveConnection {
        private final String connectionId;
        private final Stargate targetGate;
        private final ServerLevel level;
        private final ChunkPos chunk;
        /**
         * A random value per connection, so that removing the ticket in cleanup matches exactly
         * the ticket added in holdReceiver.
         */
        private final UUID ticket = UUID.randomUUID();
        private final int duration;
        private final ConnectionCallback callback;
        private RaidSourceGate sourceGate;
        /**
         * elapsed counts every tick since registration, while openTicks counts only from the tick
         * the wormhole was seen open.
         */
        private int elapsed;
        private int openTicks;
        private boolean opened;
        private boolean finished;
        private boolean held;
        private boolean cleanedUp;

        private ActiveConnection(String connectionId, Stargate targetGate, AbstractStargateEntity<?> targetEntity, int duration, ConnectionCallback callback) {
            this.connectionId = connectionId;
            this.targetGate = targetGate;
            this.level = (ServerLevel) targetEntity.getLevel();
            this.chunk = new ChunkPos(targetEntity.getBlockPos());
            this.duration = duration;
            this.callback = callback;
        }

        /**
         * The server is derived from the target gate's level rather than stored separately.
         */
        private MinecraftServer server() { return level.getServer(); }

        private void holdReceiver() {
            // Adds a region ticket of radius 2 around the target's chunk. held records this so
            // cleanup removes the ticket only if it was added.
            level.getChunkSource().addRegionTicket(RAID_TICKET, chunk, 2, ticket);
            held = true;
        }

        /**
         * Each tick checks in order: loss of the connection, then the 900-tick wait for the
         * wormhole to open, then detection of the open wormhole, then the hold countdown.
         */
        private void tick() {
            elapsed++;
            // Ends if the target is invalid, RaidGateBridge no longer reports the source as owning
            // the target, or the target is disconnected. This is reported as an abnormal close if
            // the wormhole had opened, and as a failure otherwise.
            if (!targetGate.checkValidity()
                    || !RaidGateBridge.ownsConnection(sourceGate, targetGate)
                    || !targetGate.isConnected()) {
                finished = true;
                if (opened)
                    callback.onConnectionClosed(connectionId, false);
                else
                    callback.onConnectionFailed(connectionId);
                return;
            }
            // The wormhole must be seen open within 900 ticks of registration, which is 45 seconds
            // at 20 ticks per second.
            if (!opened && elapsed >= 900) {
                finished = true;
                callback.onConnectionFailed(connectionId);
                return;
            }

            AbstractStargateEntity<?> targetEntity = getGateEntity(server(), targetGate);
            // The wormhole counts as open once the target is open, not dialing out, and has been
            // open for at least 20 ticks. onWormholeOpened then fires exactly once.
            if (!opened
                    && targetEntity != null
                    && targetEntity.isWormholeOpen()
                    && !targetEntity.isDialingOut()
                    && targetEntity.getOpenTime() >= 20) {
                opened = true;
                callback.onWormholeOpened(connectionId, sourceGate, targetGate);
            }

            // The pre-increment counts the opening tick itself, so a duration of 20 ends on the
            // 20th tick including the one on which the wormhole was detected.
            if (opened && ++openTicks >= duration) {
                finished = true;
                // Resources are released before the callback runs. The later cleanup in
                // onServerTick's finally block does nothing because cleanedUp is already set.
                cleanup();
                callback.onConnectionClosed(connectionId, true);
            }
        }

        private void cleanup() {
            // cleanup is idempotent, since it runs both here and from every ending path.
            if (cleanedUp) {
                return;
            }
            cleanedUp = true;
            try {
                if (sourceGate != null) {
                    RaidGateBridge.release(sourceGate);
                }
            } finally {
                if (held) {
                    level.getChunkSource().removeRegionTicket(RAID_TICKET, chunk, 2, ticket);
                }
            }
        }
    }
}
