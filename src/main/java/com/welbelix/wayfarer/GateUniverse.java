/*
 * Keeps the server-wide directories that map gate addresses to gate positions, and drives each
 * cross-region connection request from chunk loading to connecting both gates. get loads the saved
 * data from overworld storage and, on its first call for each instance, fills both directories
 * from every level's GateNetwork. remember and forget keep the two directories in step, and
 * resolve picks one by address length. request records a Request under a fresh session and starts
 * chunk loading; the server tick then moves each request through loading, validation, connection
 * and release, and server stop tears all requests down. Only the two route lists are saved;
 * requests live in memory.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.DialingStyle;
import com.welbelix.wayfarer.core.GateAddress;
import com.welbelix.wayfarer.core.GateConnection;
import com.welbelix.wayfarer.core.GateDirectory;
import com.welbelix.wayfarer.core.GateLease;
import com.welbelix.wayfarer.core.GateRouteDirectory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

/// Server-wide address directory and connection-request coordinator.
///
/// This data stores the durable routes and the temporary requests, each identified by
/// its own session, for connections between gates in different loaded regions.
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class GateUniverse extends SavedData {
    /**
     * One connection attempt, keyed by its session. Each end is pinned by both endpoint and
     * network id, so a different gate later placed at the same position never matches it.
     */
    private static final class Request {
        final UUID session;
        final UUID sourceId;
        final UUID targetId;
        final UUID player;
        final GateRouteDirectory.Endpoint source;
        final GateRouteDirectory.Endpoint target;
        final GateAddress address;
        final DialingStyle style;
        final GateLease life;
        final GateChunkLoading.Bundle chunks;
        /**
         * Long.MIN_VALUE means validation is not yet scheduled; tick sets it the first time the
         * chunks are ready.
         */
        long validateAfter = Long.MIN_VALUE;
        Request(UUID session, GateBlockEntity source, GateRouteDirectory.Route target,
                GateAddress address, UUID player, long now, ServerLevel remote) {
            // A supergate source always dials DIRECT, whatever style it requested.
            this.style = source.supergate() ? DialingStyle.DIRECT : source.requestedStyle();
            this.session = session;
            this.sourceId = source.networkId();
            this.targetId = target.gate();
            this.player = player;
            this.source = endpoint(source);
            this.target = target.endpoint();
            this.address = address;
            this.life = new GateLease(now);
            // The bundle covers the source position in the source's level and the target position
            // in the remote level, and is tagged with this session.
            this.chunks = new GateChunkLoading.Bundle(session, (ServerLevel)source.getLevel(),
                    source.getBlockPos(), remote,
                    BlockPos.of(target.endpoint().position()));
        }
    }
    /**
     * resolve looks up seven-symbol addresses here and nine-symbol addresses in directRoutes.
     */
    final GateRouteDirectory routes = new GateRouteDirectory();
    final GateRouteDirectory directRoutes = new GateRouteDirectory(9);
    /**
     * Insertion order lets tick and stop walk requests oldest first.
     */
    private final Map<UUID, Request> requests = new LinkedHashMap<>();
    /**
     * Not saved, so every newly loaded or created instance rebuilds routes from the live levels
     * once, in get.
     */
    private boolean learned;

    /**
     * Endpoints pair the dimension id string with the packed BlockPos long; requests, lookups and
     * forget all build keys in this same form.
     */
    static GateRouteDirectory.Endpoint endpoint(GateBlockEntity g) {
        return new GateRouteDirectory.Endpoint(g.getLevel().dimension().location().toString(),
                g.getBlockPos().asLong());
    }
    public static GateUniverse get(MinecraftServer server) {
        GateUniverse data = server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(GateUniverse::new, GateUniverse::load, null),
                        "wayfarer_universe");
        // remember only marks the data dirty when a route actually changes, so re-registering
        // gates already in the saved data costs no extra save.
        if (!data.learned) {
            data.learned = true;
            for (var level : server.getAllLevels()) {
                var network = GateNetwork.get(level);
                for (var e : network.directory.entries()) {
                    data.remember(level, e);
                }
            }
        }
        return data;
    }

    /**
     * The keys read here must match those written by save and writeRoutes.
     */
    public static GateUniverse load(CompoundTag tag, HolderLookup.Provider registries) {
        GateUniverse data = new GateUniverse();
        readRoutes(tag, "Routes", data.routes);
        readRoutes(tag, "DirectRoutes", data.directRoutes);
        return data;
    }
    private static void readRoutes(CompoundTag tag, String key, GateRouteDirectory directory) {
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var row = list.getCompound(i);
            // Rows without a Gate UUID are skipped silently instead of failing the whole load.
            if (!row.hasUUID("Gate")) continue;
            directory.restore(row.getUUID("Gate"), new GateRouteDirectory.Endpoint(
                    row.getString("Dimension"), row.getLong("Position")),
                    row.getIntArray("Address"));
        }
    }
    /**
     * Writes one compound per route with Gate, Dimension, Position and Address, the same keys
     * readRoutes expects.
     */
    private static ListTag writeRoutes(GateRouteDirectory directory) {
        ListTag list = new ListTag();
        for (var route : directory.entries()) {
            var row = new CompoundTag();
            row.putUUID("Gate", route.gate());
            row.putString("Dimension", route.endpoint().dimension());
            row.putLong("Position", route.endpoint().position());
            row.putIntArray("Address", route.address().symbols());
            list.add(row);
        }
        return list;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Routes", writeRoutes(routes));
        tag.put("DirectRoutes", writeRoutes(directRoutes));
        return tag;
    }

    /// Records the gate's route and its direct route, marking the data dirty on change.
    GateRouteDirectory.Route remember(ServerLevel level, GateDirectory.Entry entry) {
        var endpoint = new GateRouteDirectory.Endpoint(
                level.dimension().location().toString(), entry.position());
        // The identity check on the route at this endpoint before and after register decides
        // dirtiness: dirty only when register yields a different object.
        var before = routes.at(endpoint);
        var route = routes.register(entry.id(), endpoint, entry.address());
        if (before != route) setDirty();
        rememberDirect(endpoint, entry);
        return route;
    }
    GateRouteDirectory.Route rememberDirect(GateRouteDirectory.Endpoint endpoint,
            GateDirectory.Entry entry) {
        var before = directRoutes.at(endpoint);
        // The direct directory stores the address from GateDirectory.localAddress, not
        // entry.address.
        var route = directRoutes.register(entry.id(), endpoint, GateDirectory.localAddress(entry));
        if (before != route) setDirty();
        return route;
    }

    void forget(ServerLevel level, UUID id, long position) {
        var endpoint = new GateRouteDirectory.Endpoint(
                level.dimension().location().toString(), position);
        boolean removed = routes.remove(id, endpoint);
        // The non-short-circuit |= makes sure the removal from directRoutes runs even when the
        // first removal succeeded; dirty if either removed anything.
        removed |= directRoutes.remove(id, endpoint);
        if (removed) setDirty();
    }

    GateRouteDirectory.Route resolve(GateAddress address) {
        // A nine-symbol address searches directRoutes and a seven-symbol one searches routes; any
        // other length, such as eight, gives null, which request reports as 5.
        return address.length() == 9 ? directRoutes.find(address) : address.length() == 7 ? routes.find(address) : null;
    }

    /**
     * True when the gate belongs to a request that is not released, either as its source still
     * waiting for the destination to load, or as either end connected under that request's
     * session.
     */
    boolean holdsRequest(GateBlockEntity gate) {
        var endpoint = endpoint(gate);
        UUID id = gate.networkId();
        for (var request : requests.values()) {
            // A released request holds nothing.
            if (request.life.phase() == GateLease.Phase.RELEASED) continue;
            boolean source = request.source.equals(endpoint) && Objects.equals(request.sourceId, id);
            boolean target = request.target.equals(endpoint) && Objects.equals(request.targetId, id);
            // A source waiting for its destination to load holds its request; otherwise the
            // gate must be connected under the request's session.
            if (source && gate.loadingDestination()
                    && request.life.phase() == GateLease.Phase.LOADING) return true;
            // Skips requests where this gate is neither end, or where its current connection
            // belongs to another session.
            if (!source && !target || gate.connection() == null
                    || !request.session.equals(gate.connection().session())) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns a status code: 5 when no route matches, 7 when the route leads back to the source,
     * 17 when the target dimension's level is not found, 19 when the chunk request throws, and 18
     * when loading has started.
     */
    int request(GateBlockEntity source, GateAddress address, UUID player) {
        var level0 = (ServerLevel)source.getLevel();
        var server = level0.getServer();
        var route = resolve(address);
        if (route == null) return 5;
        // A route leading back to the source gate itself is rejected.
        if (route.endpoint().equals(endpoint(source))
                && route.gate().equals(source.networkId())) return 7;
        var target = GateChunkLoading.level(server, route.endpoint().dimension());
        if (target == null) return 17;
        // The session keys this request and later both gates' connections, tying them together in
        // holdsRequest, ending and tick.
        var session = UUID.randomUUID();
        var request = new Request(session, source, route, address, player,
                server.overworld().getGameTime(), target);
        // The request is stored and the source marked loading before chunks are requested, so fail
        // can find and undo both if the request throws.
        requests.put(session, request);
        source.beginLoading();
        try {
            request.chunks.request();
        } catch (RuntimeException ex) {
            fail(server, request, "message.wayfarer.dimension_load_failed");
            return 19;
        }
        return 18;
    }

    /**
     * Returns the loaded gate at the endpoint only if its network id matches; a missing level, an
     * unloaded block or a replaced gate all give null.
     */
    private static GateBlockEntity gate(MinecraftServer server, GateRouteDirectory.Endpoint
            endpoint, UUID id) {
        var level = GateChunkLoading.level(server, endpoint.dimension());
        if (level == null) return null;
        var gate = GateNetwork.loaded(level, BlockPos.of(endpoint.position()));
        return gate != null && id.equals(gate.networkId()) ? gate : null;
    }

    /**
     * Frees the chunk bundle, marks the lease released and drops the request; callers iterate over
     * copies of the map, so removal here is allowed.
     */
    private void release(Request request) {
        request.chunks.release();
        request.life.released();
        requests.remove(request.session);
    }

    /**
     * Clears the source's loading state when it is still loading. A null message fails silently,
     * with no player message and no failure sound; the request is released either way.
     */
    private void fail(MinecraftServer server, Request request, String message) {
        var source = gate(server, request.source, request.sourceId);
        if (source != null && source.loadingDestination()) source.finishLoading();
        if (message != null) {
            var player = request.player == null ? null
                    : server.getPlayerList().getPlayer(request.player);
            if (player != null) player.displayClientMessage(
                    Component.translatable(message), true);
            if (source != null) GateAudio.failure(source);
        }
        release(request);
    }

    /**
     * Fails the first loading request from this source with the cancelled message; when there is
     * none, the source's loading state is cleared directly.
     */
    void cancel(GateBlockEntity source) {
        for (var r : List.copyOf(requests.values())) {
            if (r.source.equals(endpoint(source)) && r.sourceId.equals(source.networkId())
                    && r.life.phase() == GateLease.Phase.LOADING) {
                fail(((ServerLevel)source.getLevel()).getServer(), r,
                        "message.wayfarer.dimension_load_cancelled");
                return;
            }
        }
        source.finishLoading();
    }
    /**
     * Moves the lease toward closing; tick releases the request once the lease reports it ready.
     */
    void ending(UUID session, long now) {
        Request request = requests.get(session);
        if (request != null) request.life.close(now);
    }

    /**
     * Per request: release when the lease allows, skip closing ones, watch active ones, and
     * otherwise advance loading one step.
     */
    private void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        for (var r : List.copyOf(requests.values())) {
            // The loop walks a snapshot, so a request already removed from the map during this
            // pass is skipped.
            if (!requests.containsKey(r.session)) continue;
            if (r.life.readyToRelease(now)) { release(r); continue; }
            if (r.life.phase() == GateLease.Phase.CLOSING) continue;
            var source = gate(server, r.source, r.sourceId);
            // An active request is watched each tick; it ends when the source is gone,
            // disconnected, on another session or no longer live.
            if (r.life.phase() == GateLease.Phase.ACTIVE) {
                if (source == null || source.connection() == null
                        || !r.session.equals(source.connection().session())
                        || !GateNetwork.live(source)) {
                    // If the source still holds this session, only the source is disconnected and
                    // the request is not closed on this pass.
                    if (source != null && source.connection() != null
                            && r.session.equals(source.connection().session())) {
                        // The source still holds the session but is no longer live.
                        GateNetwork.disconnect(source);
                        continue;
                    }
                    // Otherwise the target is disconnected if it still holds the session, and the
                    // lease is closed.
                    var target = gate(server, r.target, r.targetId);
                    if (target != null && target.connection() != null
                            && r.session.equals(target.connection().session())) {
                        GateNetwork.disconnect(target);
                    }
                    r.life.close(now);
                }
                continue;
            }
            // Loading phase: invalid/missing source or abandoned request -> cancel.
            if (source == null || !source.loadingDestination() || (r.player != null
                    && server.getPlayerList().getPlayer(r.player) == null)) {
                fail(server, r, null);
                continue;
            }
            if (r.life.timedOut(now) || r.chunks.failed()) {
                fail(server, r, "message.wayfarer.dimension_load_failed");
                continue;
            }
            // Loading advances in stages: all chunks fully loaded, then switched to ticking, then
            // ready; each unfinished stage waits for a later tick.
            if (!r.chunks.full()) continue;
            // Once all chunks are fully loaded, switch them to ticking before validating.
            try {
                r.chunks.makeTicking();
            } catch (RuntimeException ex) {
                fail(server, r, "message.wayfarer.dimension_load_failed");
                continue;
            }
            if (!r.chunks.ready()) continue;
            // Example: chunks become ready at tick 100, so validateAfter becomes 101 and this tick
            // ends; validation runs at tick 101 or later.
            if (r.validateAfter == Long.MIN_VALUE) { r.validateAfter = now + 1L; continue; }
            if (now < r.validateAfter) continue;
            // A missing target means the stored route is stale, so it is forgotten when its level
            // exists before the request fails.
            var target = gate(server, r.target, r.targetId);
            if (target == null) {
                var tlevel = GateChunkLoading.level(server, r.target.dimension());
                if (tlevel != null) forget(tlevel, r.targetId, r.target.position());
                fail(server, r, "message.wayfarer.dimension_target_missing");
                continue;
            }
            // Validation waits until the bundle covers the target gate.
            if (!r.chunks.cover(target)) continue;
            // The target's state is refreshed before its busy check.
            target.checkConnectionState();
            if (target.dhdBusy()) {
                target.logBusy("alias destination");
                fail(server, r, "message.wayfarer.dimension_target_busy");
                continue;
            }
            if (!source.acceptsDestination(target)) {
                source.interfaceFeedback(StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE);
                fail(server, r, "Destination gate opening is smaller than the source gate.");
                continue;
            }
            // On an energy failure the dial result and interface details are reported first, so
            // the fail itself stays silent.
            if (!GateEnergy.establish(source, target)) {
                JourneyDhdBridge.dialResult(source, source.interfaceFeedback(), r.address);
                var player = r.player == null ? null
                        : server.getPlayerList().getPlayer(r.player);
                if (player != null) player.sendSystemMessage(
                        source.interfaceDetails().getMessageComponent());
                fail(server, r, null);
                continue;
            }
            // Connect both gates under the request's session.
            source.beginConnection(r.address, new GateConnection(
                    r.session, target.networkId(), target.getBlockPos().asLong(), false,
                    r.target.dimension()), source.getLevel().getGameTime(), r.style);
            // The target's connection mirrors the source's, pointing back at the source with the
            // flag set to true where the source's is false, and each end uses its own level's game
            // time.
            target.beginConnection(r.address, new GateConnection(
                    r.session, source.networkId(), source.getBlockPos().asLong(), true,
                    r.source.dimension()), target.getLevel().getGameTime(), r.style);
            // From now on tick watches this request as an active connection.
            r.life.activate();
            JourneyDhdBridge.dialResult(source, source.interfaceFeedback(), r.address);
        }
    }

    /**
     * For each request, clears the source's loading state, or disconnects the source if it still
     * holds the session; every request is then released, leaving the map empty.
     */
    private void stop(MinecraftServer server) {
        for (var r : List.copyOf(requests.values())) {
            var source = gate(server, r.source, r.sourceId);
            if (source != null) {
                if (source.loadingDestination()) source.finishLoading();
                else if (source.connection() != null
                        && r.session.equals(source.connection().session())) {
                    GateNetwork.disconnect(source);
                }
            }
            release(r);
        }
    }

    /**
     * Runs after each server tick; going through get also performs the one-time route rebuild on
     * first use.
     */
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        get(event.getServer()).tick(event.getServer());
    }

    /**
     * Tears down all requests while the server shuts down.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        get(event.getServer()).stop(event.getServer());
    }
}
