/*
 * Runs dungeon parties on the server. A host at a lobby terminal collects invitations into a
 * pending record, then starts a generation job. That job's listener either moves the accepted
 * party into a fresh cell of the dungeon dimension or rejects the stage. All state lives in static
 * maps keyed by session, host and invitation ids; each record carries the server that created it,
 * so leftovers from another server instance are dropped, and everything is cleared when the server
 * stops. Event handlers keep the roster in step with logouts, logins, respawns and player cloning,
 * and a per-tick handler drives the transport-ring exit sequence and, for unending runs, generates
 * the next stage ahead of time in a separate cell. Cleanup jobs remove placed pieces, and their
 * completion frees the cell's origin and the host's lock.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.block_entities.dungeon.DungeonExitControllerBlockEntity;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinitionManager;
import com.welbelix.sgjourney_mobs.network.ClientboundDungeonInvitePacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenDungeonExitPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenDungeonLobbyPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonPartyManager {
    /**
     * Key of the dimension that holds every dungeon cell; server.getLevel returns null for it when
     * that dimension is not loaded.
     */
    public static final ResourceKey<Level> DUNGEON_LEVEL = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "dungeon_instances"));

    /**
     * Squared reach for the lobby terminal, the exit controller and the gathering check in
     * canAdvance: 64 means 8 blocks from the block centre.
     */
    private static final double LOBBY_USE_DISTANCE_SQUARED = 64.0D;
    /**
     * Squared radius for listing and inviting players, measured from the host in the same level:
     * 4096 means 64 blocks.
     */
    private static final double INVITE_RADIUS_SQUARED = 64.0D * 64.0D;
    /**
     * Width of one instance cell on X and Z. A position belongs to a cell when both offsets from
     * its origin are below 4096, half of this value, so cells at neighbouring grid origins never
     * share blocks.
     */
    private static final int INSTANCE_SPACING = 8192;
    /**
     * Key in the player's persistent data under which the return point is kept while the player is
     * inside, so login and clone handling can still find it.
     */
    private static final String PENDING_RETURN = "sgjourney_mobs_dungeon_return";

    /**
     * Live sessions by session id, in insertion order; a session leaves when its cleanup finishes,
     * when generation fails with nothing placed, or when a stale or cancelled run is dropped.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * Host UUID to that host's session id; an entry here is the lock that stops a host from
     * starting a second run.
     */
    private static final Map<UUID, UUID> ACTIVE_HOSTS = new LinkedHashMap<>();
    /**
     * Invitations made before a run starts, by invitation id. When start finds a matching
     * invitation, that id becomes the session id, so invite packets already sent still resolve in
     * respond.
     */
    private static final Map<UUID, PendingInvite> PENDING_INVITES = new LinkedHashMap<>();
    /**
     * Host UUID to the id of that host's pending invitation; invite removes the old invitation
     * before storing a new one, so each host has at most one.
     */
    private static final Map<UUID, UUID> PENDING_HOSTS = new LinkedHashMap<>();

    private DungeonPartyManager() {
    }

    /// Sends the lobby screen with the valid dungeons and the players close enough to invite.
    public static void openLobby(ServerPlayer host, BlockPos controller) {
        // Every lobby action first checks reach and block type, then drops a lock left by another
        // server instance before the host's session is read.
        if (!validController(host, controller)) {
            return;
        }
        clearForeignServerLock(host);

        Session active = activeSession(host);
        // Each dungeon is encoded as "id|display name" for the client; definitions failing valid()
        // are not offered.
        List<String> dungeons = DungeonDefinitionManager.INSTANCE.all().stream()
                .filter(DungeonDefinition::valid)
                .map(definition -> definition.id() + "|" + displayName(definition))
                .toList();
        // Candidates are other online players in the host's level within 64 blocks, encoded as
        // "uuid|name"; invite applies the same filter again to the ids the client sends back.
        List<String> players = host.server.getPlayerList().getPlayers().stream()
                .filter(player -> player != host)
                .filter(player -> player.level() == host.level())
                .filter(player -> player.distanceToSqr(host) <= INVITE_RADIUS_SQUARED)
                .map(player -> player.getUUID() + "|" + player.getGameProfile().getName())
                .toList();
        // The status string is empty when the host has no active session.
        PacketDistributor.sendToPlayer(host, new ClientboundOpenDungeonLobbyPacket(
                controller, dungeons, players, active == null ? "" : lobbyStatus(host.server, active)));
    }

    /**
     * Creates or reuses the host's pending invitation and sends an invite packet to each chosen
     * player still in range; nothing is generated until start.
     */
    public static void invite(ServerPlayer host, BlockPos controller, String dungeonText, List<String> invitedPlayerIds,
                              int difficulty) {
        if (!validController(host, controller)) {
            return;
        }
        clearForeignServerLock(host);
        // A host with a running session is shown its status instead of making new invitations.
        if (activeSession(host) != null) {
            openLobby(host, controller);
            return;
        }

        ResourceLocation dungeonId = ResourceLocation.tryParse(dungeonText);
        // For an unending run the selected text is not a dungeon id; the random pick here only
        // checks that some eligible definition exists, and the invitation is labelled "Unending
        // Run".
        boolean endless = DungeonEndlessRules.isEndless(dungeonText);
        DungeonDefinition definition = endless
                ? randomDungeon(host.server, null, Set.of())
                : dungeonId == null ? null : DungeonDefinitionManager.INSTANCE.get(dungeonId).orElse(null);
        if (definition == null || !definition.valid()) {
            host.sendSystemMessage(Component.literal("Select an available dungeon before inviting players."));
            return;
        }
        // Difficulty is checked only after the dungeon, and the validator's exception message goes
        // straight to the host.
        try {
            DungeonDifficulty.validate(difficulty);
        } catch (IllegalArgumentException exception) {
            host.sendSystemMessage(Component.literal(exception.getMessage()));
            return;
        }

        // An existing invitation is kept only if server, terminal, dungeon id and difficulty all
        // match. Changing any of them discards it together with every acceptance and return point,
        // and issues a new id.
        PendingInvite pending = pendingInvite(host);
        if (pending == null || !pending.matches(host.server, controller, dungeonId, difficulty)) {
            if (pending != null) {
                removePending(pending);
            }
            pending = new PendingInvite(host.server, UUID.randomUUID(), host.getUUID(), controller.immutable(),
                    dungeonId, endless ? "Unending Run" : displayName(definition), difficulty);
            PENDING_INVITES.put(pending.id, pending);
            PENDING_HOSTS.put(host.getUUID(), pending.id);
        }

        // Counts packets actually sent. Ids that fail to parse, offline players, the host, players
        // in another level and players beyond 64 blocks are skipped without a message.
        int sent = 0;
        for (UUID playerId : parsePlayerIds(invitedPlayerIds)) {
            ServerPlayer player = host.server.getPlayerList().getPlayer(playerId);
            if (player == null || player == host
                    || player.level() != host.level()
                    || player.distanceToSqr(host) > INVITE_RADIUS_SQUARED) {
                continue;
            }
            // The player is added to invited before the accepted check, so re-inviting someone who
            // already accepted keeps them listed without sending a second prompt.
            pending.invited.add(playerId);
            if (pending.accepted.contains(playerId)) {
                continue;
            }
            PacketDistributor.sendToPlayer(player, new ClientboundDungeonInvitePacket(
                    pending.id.toString(), host.getGameProfile().getName(), pending.dungeonName,
                    pending.difficulty));
            sent++;
        }
        host.sendSystemMessage(Component.literal(
                sent == 0 ? "No new valid dungeon invitations were sent." : sent + " dungeon invitation(s) sent."));
    }

    /**
     * Validates the choice and the seed, reserves a cell, builds the session from the matching
     * invitation and queues generation; complete moves the party in later.
     */
    public static void start(ServerPlayer host, BlockPos controller, String dungeonText, List<String> invitedPlayerIds,
                             String seedText, int difficulty) {
        if (!validController(host, controller)) {
            return;
        }
        clearForeignServerLock(host);
        if (activeSession(host) != null) {
            openLobby(host, controller);
            return;
        }

        ResourceLocation dungeonId = ResourceLocation.tryParse(dungeonText);
        boolean endless = DungeonEndlessRules.isEndless(dungeonText);
        DungeonDefinition definition = endless
                ? randomDungeon(host.server, null, Set.of())
                : dungeonId == null ? null : DungeonDefinitionManager.INSTANCE.get(dungeonId).orElse(null);
        if (definition == null || !definition.valid()) {
            host.sendSystemMessage(Component.literal("That dungeon is not available."));
            return;
        }
        // The instance dimension must be loaded before a cell is reserved, so this refusal leaves
        // nothing to release.
        ServerLevel target = host.server.getLevel(DUNGEON_LEVEL);
        if (target == null) {
            host.sendSystemMessage(Component.literal("The Dungeon Director instance dimension is unavailable."));
            return;
        }
        try {
            DungeonDifficulty.validate(difficulty);
        } catch (IllegalArgumentException exception) {
            host.sendSystemMessage(Component.literal(exception.getMessage()));
            return;
        }

        // A blank seed draws a random long from the instance level; otherwise the text must parse
        // as a long, so "-42" works while "4.2" or "12abc" is refused.
        long generationSeed;
        if (seedText == null || seedText.isBlank()) {
            generationSeed = target.getRandom().nextLong();
        } else {
            try {
                generationSeed = Long.parseLong(seedText);
            } catch (NumberFormatException exception) {
                host.sendSystemMessage(Component.literal("The dungeon seed must be a whole number."));
                return;
            }
        }

        // Selected ids only carry over if they were invited earlier through this invitation; of
        // those, only players who accepted join accepted, bringing the return points captured when
        // they answered.
        Set<UUID> selectedPlayers = parsePlayerIds(invitedPlayerIds);
        PendingInvite pending = pendingInvite(host);
        boolean matchingInvites = pending != null
                && pending.matches(host.server, controller, dungeonId, difficulty);
        if (pending != null && !matchingInvites) {
            removePending(pending);
        }

        // Reusing the invitation id keeps invite packets answerable after the invitation turns
        // into a session.
        UUID sessionId = matchingInvites ? pending.id : UUID.randomUUID();
        // Reserves a grid cell derived from the id; every path that abandons the session must take
        // it out of RESERVED_ORIGINS again.
        BlockPos origin = allocateOrigin(sessionId);
        Session session = new Session(host.server, sessionId, host.getUUID(),
                definition.id(), displayName(definition), origin, difficulty);
        session.endless = endless;
        // The increasing flag compares the raw selection text with this one id; it is passed on to
        // DungeonEndlessRules.difficulty for each later stage.
        session.increasing = "sgjourney_mobs:endless_increasing".equals(dungeonText);
        session.initialDifficulty = difficulty;
        // The session keeps the id and name of the picked definition; only the copy handed to
        // generation is reconfigured for unending play.
        if (endless) {
            definition = DungeonEndlessRules.configure(definition);
        }
        // The host joins accepted at once, with a return point captured here at the terminal.
        session.accepted.add(host.getUUID());
        session.returns.put(host.getUUID(), ReturnPoint.capture(host));
        if (matchingInvites) {
            for (UUID playerId : selectedPlayers) {
                if (!pending.invited.contains(playerId)) {
                    continue;
                }
                session.invited.add(playerId);
                if (pending.accepted.contains(playerId)) {
                    session.accepted.add(playerId);
                    ReturnPoint returnPoint = pending.returns.get(playerId);
                    if (returnPoint != null) {
                        session.returns.put(playerId, returnPoint);
                    }
                }
            }
        }

        // Generation runs with the host's command source moved into the instance level at the
        // centre of the reserved cell.
        CommandSourceStack source = host.createCommandSourceStack().withLevel(target).withPosition(Vec3.atCenterOf(origin));
        int job = DungeonGenerationJobs.start(source, definition, origin, generationSeed, session.difficulty, new PartyJobListener(sessionId));
        // For a normal run a failed queue releases the reservation and stops; an unending run is
        // still registered and passed to rejectFirstStage below, which retries with another
        // dungeon.
        if (job == 0 && !endless) {
            RESERVED_ORIGINS.remove(origin);
            host.sendSystemMessage(Component.literal("The dungeon could not be queued."));
            return;
        }
        session.jobId = job;
        // The invitation is removed only after the job was queued, so a failed normal start leaves
        // it for another attempt.
        if (matchingInvites) {
            removePending(pending);
        }
        SESSIONS.put(sessionId, session);
        ACTIVE_HOSTS.put(host.getUUID(), sessionId);
        if (job == 0) {
            rejectFirstStage(host.server, session, "Could not queue or preload this pack");
        }
        // accepted holds the host and invited does not, hence the adjustments: with 3 invited and
        // the host plus 1 player accepted, this reports 1 accepted and 3 - 2 + 1 = 2 awaiting.
        host.sendSystemMessage(Component.literal("Dungeon generation started at "
                + DungeonDifficulty.label(session.difficulty) + ". "
                + Math.max(0, session.accepted.size() - 1) + " player(s) accepted; "
                + Math.max(0, session.invited.size() - session.accepted.size() + 1) + " invitation(s) still awaiting a response."));
    }

    /**
     * Handles a yes or no to an invitation. The id is looked up first among pending invitations
     * and then among sessions, because start may already have turned the invitation into a session
     * with the same id.
     */
    public static void respond(ServerPlayer player, String sessionText, boolean accepted) {
        UUID sessionId;
        // Malformed ids are dropped without a reply.
        try {
            sessionId = UUID.fromString(sessionText);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        PendingInvite pending = PENDING_INVITES.get(sessionId);
        // A pending answer counts only from an invited player on the same server instance;
        // declining also drops the return point captured on an earlier accept.
        if (pending != null && pending.server == player.server && pending.invited.contains(player.getUUID())) {
            if (accepted) {
                pending.accepted.add(player.getUUID());
                // The return point is where the player stands when accepting, not where they are
                // when the run begins.
                pending.returns.put(player.getUUID(), ReturnPoint.capture(player));
                player.sendSystemMessage(Component.literal("Dungeon invitation accepted. Waiting for the host to begin."));
            } else {
                pending.accepted.remove(player.getUUID());
                pending.returns.remove(player.getUUID());
                player.sendSystemMessage(Component.literal("Dungeon invitation declined."));
            }
            ServerPlayer host = player.server.getPlayerList().getPlayer(pending.host);
            if (host != null) {
                host.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                        + (accepted ? " accepted" : " declined") + " the dungeon invitation."));
            }
            return;
        }
        Session session = SESSIONS.get(sessionId);
        // Once finished is set, late answers are refused; fail also sets finished, so answers to a
        // failed run get this reply too.
        if (session == null || session.finished || !session.invited.contains(player.getUUID())) {
            player.sendSystemMessage(Component.literal("That dungeon invitation is no longer active."));
            return;
        }
        if (accepted) {
            session.accepted.add(player.getUUID());
            // putIfAbsent keeps a return point already carried over from the pending invitation.
            session.returns.putIfAbsent(player.getUUID(), ReturnPoint.capture(player));
            player.sendSystemMessage(Component.literal("Dungeon invitation accepted. You will enter when generation completes."));
        } else {
            session.accepted.remove(player.getUUID());
            player.sendSystemMessage(Component.literal("Dungeon invitation declined."));
        }
        ServerPlayer host = player.server.getPlayerList().getPlayer(session.host);
        if (host != null) {
            host.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                    + (accepted ? " accepted" : " declined") + " the dungeon invitation."));
        }
    }

    /**
     * Refuses use beyond 8 blocks of the terminal centre, or when the block there is no longer a
     * lobby block; both cases send the same hint.
     */
    private static boolean validController(ServerPlayer player, BlockPos pos) {
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > LOBBY_USE_DISTANCE_SQUARED
                || !player.level().getBlockState(pos).is(ModBlocks.DUNGEON_LOBBY.get())) {
            player.sendSystemMessage(Component.literal("Move closer to the Dungeon Director terminal."));
            return false;
        }
        return true;
    }

    /// The static session maps outlive a single server instance, so a lock that belongs to another
    /// server is discarded before the host uses the lobby.
    private static void clearForeignServerLock(ServerPlayer host) {
        UUID sessionId = ACTIVE_HOSTS.get(host.getUUID());
        Session session = sessionId == null ? null : SESSIONS.get(sessionId);
        // Nothing is done without a lock, or when the lock points to a live session of this
        // server; a lock whose session is gone or belongs to another server is removed along with
        // that session.
        if (sessionId == null || session != null && session.server == host.server) {
            return;
        }
        ACTIVE_HOSTS.remove(host.getUUID());
        if (session != null) {
            SESSIONS.remove(session.id);
        }
        SGJourneyMobs.LOGGER.info("Removed stale cross-server dungeon party lock for {}.", host.getGameProfile().getName());
    }

    /**
     * Looks up the host's pending invitation and, on the way, drops a mapping whose invitation is
     * gone or belongs to another server instance.
     */
    private static PendingInvite pendingInvite(ServerPlayer host) {
        UUID pendingId = PENDING_HOSTS.get(host.getUUID());
        if (pendingId == null) {
            return null;
        }
        PendingInvite pending = PENDING_INVITES.get(pendingId);
        if (pending == null || pending.server != host.server) {
            PENDING_HOSTS.remove(host.getUUID());
            if (pending != null) {
                PENDING_INVITES.remove(pending.id);
            }
            return null;
        }
        return pending;
    }

    private static void removePending(PendingInvite pending) {
        PENDING_INVITES.remove(pending.id);
        // The two-argument remove clears the host entry only while it still points at this
        // invitation.
        PENDING_HOSTS.remove(pending.host, pending.id);
    }

    /**
     * Turns client-sent strings into UUIDs, skipping malformed ones and duplicates while keeping
     * their order.
     */
    private static Set<UUID> parsePlayerIds(List<String> playerIds) {
        Set<UUID> parsed = new LinkedHashSet<>();
        for (String text : playerIds) {
            try {
                parsed.add(UUID.fromString(text));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return parsed;
    }

    /**
     * Returns the host's session on this server. It applies the same cleanup rule as
     * clearForeignServerLock and returns null in every case where it cleans something.
     */
    private static Session activeSession(ServerPlayer host) {
        UUID sessionId = ACTIVE_HOSTS.get(host.getUUID());
        if (sessionId == null) {
            return null;
        }
        Session session = SESSIONS.get(sessionId);
        if (session != null && session.server == host.server) {
            return session;
        }
        ACTIVE_HOSTS.remove(host.getUUID());
        if (session != null) {
            SESSIONS.remove(session.id);
        }
        return null;
    }

    /**
     * Phases are tested in the order cleaning, generating, finished; a finished run with nobody
     * physically in its cell is reported as awaiting cleanup whatever the roster says.
     */
    private static String lobbyStatus(MinecraftServer server, Session session) {
        if (session.cleaning) {
            return "Dungeon cleanup is already in progress.";
        }
        if (!session.finished) {
            return "A dungeon is currently being generated.";
        }
        int inside = playersActuallyInside(server, session).size();
        return inside == 0
                ? "A completed dungeon is waiting for cleanup."
                : (session.endless ? "Unending stage " + session.stage + ": " + session.dungeonName + ". " : "Dungeon active: ")
                + inside + " player(s) currently inside.";
    }

    /// Counts the players physically inside the session's instance cell rather than trusting the
    /// session roster.
    private static List<ServerPlayer> playersActuallyInside(MinecraftServer server, Session session) {
        ServerLevel level = server.getLevel(DUNGEON_LEVEL);
        if (level == null) {
            return List.of();
        }
        // A player counts when they are in the dungeon level and both their X and Z offsets from
        // the origin are below 4096.
        int halfSpacing = INSTANCE_SPACING / 2;
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> player.level() == level)
                .filter(player -> Math.abs((long) player.blockPosition().getX() - session.origin.getX()) < halfSpacing)
                .filter(player -> Math.abs((long) player.blockPosition().getZ() - session.origin.getZ()) < halfSpacing)
                .toList();
    }

    /**
     * Cancels the host's run only when nobody is physically in its cell; without a session it
     * cancels the host's pending invitation instead.
     */
    public static void cancelFromLobby(ServerPlayer host, BlockPos controller) {
        if (!validController(host, controller)) {
            return;
        }
        clearForeignServerLock(host);
        Session session = activeSession(host);
        if (session == null) {
            PendingInvite pending = pendingInvite(host);
            if (pending != null) {
                removePending(pending);
                host.sendSystemMessage(Component.literal("Pending dungeon invitations cancelled."));
                return;
            }
            host.sendSystemMessage(Component.literal("There is no active dungeon to cancel."));
            return;
        }
        // A run already cleaning, or an unending run still removing a rejected first layout before
        // it finished, is left to that cleanup.
        if (session.cleaning || !session.finished && session.retiringStage) {
            host.sendSystemMessage(Component.literal("That dungeon is already being cleared safely."));
            return;
        }
        List<ServerPlayer> occupants = playersActuallyInside(host.server, session);
        if (!occupants.isEmpty()) {
            host.sendSystemMessage(Component.literal("The dungeon cannot be cancelled while "
                    + occupants.size() + " player(s) are still inside."));
            return;
        }
        // The return tags of online accepted members are wiped, since nobody is left inside to use
        // them.
        for (UUID id : session.accepted) {
            ServerPlayer player = host.server.getPlayerList().getPlayer(id);
            if (player != null) {
                clearPendingReturn(player);
            }
        }
        session.inside.clear();
        // A run still generating has its job stopped. If the job can no longer be found, the
        // session is treated as stale and removed without cleanup; otherwise the pieces written so
        // far become what cleanup removes.
        if (!session.finished) {
            DungeonGenerationJobs.CancelledGeneration cancelled =
                    DungeonGenerationJobs.cancelForCleanup(host.server, session.jobId);
            if (!cancelled.found()) {
                RESERVED_ORIGINS.remove(session.origin);
                SESSIONS.remove(session.id);
                ACTIVE_HOSTS.remove(session.host);
                host.sendSystemMessage(Component.literal("Removed the stale dungeon run."));
                return;
            }
            session.pieces = cancelled.writtenPieces();
        }
        ServerLevel level = host.server.getLevel(DUNGEON_LEVEL);
        // Placed pieces go to a cleanup job, and its callback in beginCleanup frees the origin,
        // the session and the lock.
        if (!session.pieces.isEmpty() && level != null) {
            host.sendSystemMessage(Component.literal("Dungeon cancelled. Safe instance cleanup has started."));
            beginCleanup(host.server, session, level, "Dungeon cancelled. Clearing the instance...");
            return;
        }
        // With nothing placed, a prepared next stage is still discarded, and then the cell and the
        // lock are freed at once.
        discardNext(host.server, level, session);
        RESERVED_ORIGINS.remove(session.origin);
        SESSIONS.remove(session.id);
        ACTIVE_HOSTS.remove(session.host);
        host.sendSystemMessage(Component.literal("Dungeon cancelled. No placed pieces required cleanup."));
    }

    /**
     * Origins of cells held by sessions, prepared next stages and stages being retired.
     * allocateOrigin adds to it, cleanup callbacks and failure paths remove from it, and it is
     * emptied on server stop.
     */
    private static final Set<BlockPos> RESERVED_ORIGINS = new LinkedHashSet<>();

    /**
     * Maps the id to a grid cell in -1500..1500 on each axis and probes forward while the cell is
     * taken: X increments, wraps to -1500 and moves Z up one row, and Z itself wraps from 1500 to
     * -1500.
     */
    private static BlockPos allocateOrigin(UUID id) {
        // Mixes both halves of the UUID; X uses the mixed value and Z uses it shifted right by 21
        // bits, each reduced modulo 3001 and then shifted to centre on zero.
        long mixed = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 23);
        int gridX = (int) Math.floorMod(mixed, 3001L) - 1500;
        int gridZ = (int) Math.floorMod(mixed >>> 21, 3001L) - 1500;
        // Cell origins sit at Y 128 on multiples of 8192: grid X 3 gives block X 24576, and the
        // edge cell 1500 gives 12,288,000.
        BlockPos result = new BlockPos(gridX * INSTANCE_SPACING, 128, gridZ * INSTANCE_SPACING);
        // add returns false when the origin is already reserved, so the loop stops on the first
        // free cell and reserves it in the same call.
        while (!RESERVED_ORIGINS.add(result)) {
            if (++gridX > 1500) {
                gridX = -1500;
                gridZ = gridZ == 1500 ? -1500 : gridZ + 1;
            }
            result = new BlockPos(gridX * INSTANCE_SPACING, 128, gridZ * INSTANCE_SPACING);
        }
        return result;
    }

    /**
     * Uses the configured display name unless it is blank, then falls back to a title built from
     * the id path.
     */
    private static String displayName(DungeonDefinition definition) {
        String configured = definition.displayName();
        return configured.isBlank() ? displayName(definition.id()) : configured;
    }

    /**
     * Turns slashes and underscores into spaces and capitalises the first letter of each word, so
     * path "ruins/old_temple" becomes "Ruins Old Temple"; the empty piece left by a leading
     * separator is skipped.
     */
    private static String displayName(ResourceLocation id) {
        String[] words = id.getPath().replace('/', ' ').replace('_', ' ').split(" +");
        List<String> titled = new ArrayList<>();
        for (String word : words) {
            if (!word.isBlank()) {
                titled.add(word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1));
            }
        }
        return String.join(" ", titled);
    }

    /**
     * Sends the message to every online accepted member, on the action bar when actionBar is true
     * and in chat otherwise; offline members miss it.
     */
    private static void messageParty(MinecraftServer server, Session session, String message, boolean actionBar) {
        for (UUID id : session.accepted) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                player.displayClientMessage(Component.literal(message), actionBar);
            }
        }
    }

    /**
     * Command report: a non-player source sees every session, while a player sees only sessions
     * they host or accepted; the result is at least 1 even when nothing is listed.
     */
    public static int status(CommandSourceStack source) {
        if (SESSIONS.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Dungeon parties: no active sessions."), false);
            return 1;
        }
        UUID requester = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        int shown = 0;
        for (Session session : SESSIONS.values()) {
            if (requester != null && !requester.equals(session.host) && !session.accepted.contains(requester)) {
                continue;
            }
            // Cleaning takes priority over finished, and finished over generating.
            String phase = session.cleaning ? "CLEANING" : session.finished ? "ACTIVE" : "GENERATING";
            source.sendSuccess(() -> Component.literal("Dungeon party " + session.id + " " + phase
                    + " | " + session.dungeonName + " | difficulty=" + DungeonDifficulty.label(session.difficulty)
                    + " | inside=" + session.inside.size()
                    + " | offline=" + session.offline.size()
                    + " | completed=" + session.completed.size()
                    + " | generationJob=#" + session.jobId), false);
            shown++;
        }
        if (shown == 0) {
            source.sendSuccess(() -> Component.literal("Dungeon parties: no session belongs to you."), false);
        }
        return Math.max(1, shown);
    }

    /**
     * Command path for a host to end their own run; returns 0 on refusal and 1 when the run was
     * removed or its cleanup started.
     */
    public static int abandon(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer host)) {
            source.sendFailure(Component.literal("A player must run this command."));
            return 0;
        }
        // Reads the maps directly, without the server-instance check that activeSession applies.
        UUID sessionId = ACTIVE_HOSTS.get(host.getUUID());
        Session session = sessionId == null ? null : SESSIONS.get(sessionId);
        if (session == null) {
            ACTIVE_HOSTS.remove(host.getUUID());
            source.sendFailure(Component.literal("You do not have an active dungeon party session."));
            return 0;
        }
        if (session.cleaning) {
            source.sendFailure(Component.literal("That dungeon is already being cleared safely."));
            return 0;
        }
        // While generating, a job that is no longer active marks a stale lock. Otherwise the job
        // is cancelled, and once cancel reports success the session is dropped here without a
        // cleanup job of its own.
        if (!session.finished) {
            if (!DungeonGenerationJobs.isActive(session.jobId)) {
                SESSIONS.remove(session.id);
                ACTIVE_HOSTS.remove(session.host);
                source.sendSuccess(() -> Component.literal("Removed a stale dungeon party lock."), true);
                return 1;
            }
            int result = DungeonGenerationJobs.cancel(source, session.jobId);
            if (result == 0) {
                return 0;
            }
            SESSIONS.remove(session.id);
            ACTIVE_HOSTS.remove(session.host);
            messageParty(host.server, session, "The dungeon party was abandoned before construction.", false);
            return 1;
        }
        // Any member recorded as offline inside the run blocks the abandon.
        List<UUID> offline = List.copyOf(session.offline);
        if (!offline.isEmpty()) {
            source.sendFailure(Component.literal("Cannot abandon safely while " + offline.size()
                    + " party member(s) are offline inside the dungeon."));
            return 0;
        }
        // Each online member inside is sent to their return point; their tag is cleared only after
        // a successful teleport, so after a failed one it can still be used at login.
        for (UUID id : List.copyOf(session.inside)) {
            ServerPlayer player = host.server.getPlayerList().getPlayer(id);
            ReturnPoint point = session.returns.get(id);
            if (player != null && point != null && point.teleport(host.server, player)) {
                clearPendingReturn(player);
            }
        }
        session.inside.clear();
        source.sendSuccess(() -> Component.literal("Dungeon abandoned. Returning the party and clearing the instance."), true);
        ServerLevel level = host.server.getLevel(DUNGEON_LEVEL);
        if (level == null) {
            SESSIONS.remove(session.id);
            ACTIVE_HOSTS.remove(session.host);
            return 1;
        }
        beginCleanup(host.server, session, level);
        return 1;
    }

    /**
     * Sessions live only in memory, so every map and the reserved origins are emptied when the
     * server stops; players who later log in still holding a return tag are handled by
     * restorePendingReturn.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (!SESSIONS.isEmpty() || !ACTIVE_HOSTS.isEmpty()) {
            SGJourneyMobs.LOGGER.info("Cleared {} volatile dungeon party session(s) during server stop.", SESSIONS.size());
        }
        SESSIONS.clear();
        RESERVED_ORIGINS.clear();
        ACTIVE_HOSTS.clear();
        PENDING_INVITES.clear();
        PENDING_HOSTS.clear();
    }

    /**
     * A player who respawns while listed inside a non-cleaning session that has an arrival marker
     * is moved to that marker; the first matching session decides.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Session session = SESSIONS.values().stream()
                .filter(value -> !value.cleaning && value.inside.contains(player.getUUID()))
                .findFirst()
                .orElse(null);
        if (session == null || session.arrival == null) {
            return;
        }
        ServerLevel level = player.server.getLevel(DUNGEON_LEVEL);
        if (level == null) {
            return;
        }
        teleportToArrival(player, level, session.arrival);
        player.sendSystemMessage(Component.literal("You awaken at the dungeon entrance."));
    }

    /// Carries the saved return point over to the new player instance.
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only server-side players carry the return tag that is copied below.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag original = event.getOriginal().getPersistentData();
        if (original.contains(PENDING_RETURN)) {
            player.getPersistentData().put(PENDING_RETURN, original.getCompound(PENDING_RETURN).copy());
        }
    }

    /**
     * When a host leaves, their pending invitation goes. A member inside a session moves from
     * inside to offline, and a finished run left empty starts its cleanup.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PendingInvite pending = pendingInvite(player);
        if (pending != null) {
            removePending(pending);
        }
        // The filter removes the player from inside as it tests, and findFirst stops at the first
        // session that held them, so later sessions are not touched.
        Session session = SESSIONS.values().stream()
                .filter(value -> value.inside.remove(player.getUUID()))
                .findFirst()
                .orElse(null);
        if (session == null) {
            return;
        }
        session.offline.add(player.getUUID());
        if (session.finished && !session.cleaning && session.inside.isEmpty()) {
            ServerLevel level = player.server.getLevel(DUNGEON_LEVEL);
            if (level != null) {
                beginCleanup(player.server, session, level);
            }
        }
    }

    /**
     * A player listed offline in a non-cleaning session with an arrival marker is put back inside
     * and moved to that arrival; any other player holding a return tag is sent back by
     * restorePendingReturn.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Session session = SESSIONS.values().stream()
                .filter(value -> !value.cleaning && value.offline.contains(player.getUUID()))
                .findFirst()
                .orElse(null);
        if (session == null || session.arrival == null) {
            restorePendingReturn(player);
            return;
        }
        ServerLevel level = player.server.getLevel(DUNGEON_LEVEL);
        if (level == null) {
            restorePendingReturn(player);
            return;
        }
        session.offline.remove(player.getUUID());
        session.inside.add(player.getUUID());
        teleportToArrival(player, level, session.arrival);
        player.sendSystemMessage(Component.literal("Returning to the active dungeon entrance."));
    }

    /**
     * Centres the player on the arrival block 0.05 above its base, keeping their facing.
     */
    private static void teleportToArrival(ServerPlayer player, ServerLevel level, BlockPos arrival) {
        player.teleportTo(level, arrival.getX() + 0.5D, arrival.getY() + 0.05D, arrival.getZ() + 0.5D,
                Set.of(), player.getYRot(), player.getXRot());
    }

    /**
     * Difficulty at a position: 0 outside the dungeon dimension or outside every live cell. A
     * prepared next-stage cell is tested before the session's current cell, and the first session
     * in insertion order that matches decides.
     */
    static int difficultyAt(ServerLevel level, BlockPos pos) {
        if (!level.dimension().equals(DUNGEON_LEVEL)) {
            return 0;
        }
        int halfSpacing = INSTANCE_SPACING / 2;
        for (Session session : SESSIONS.values()) {
            if (session.server != level.getServer() || session.cleaning) {
                continue;
            }
            if (session.next != null && inCell(pos, session.next.origin)) {
                return session.next.difficulty;
            }
            if (Math.abs((long) pos.getX() - session.origin.getX()) < halfSpacing
                    && Math.abs((long) pos.getZ() - session.origin.getZ()) < halfSpacing) {
                return session.difficulty;
            }
        }
        return 0;
    }

    /**
     * Used when no live session claims the player. The tag is removed only after a successful
     * teleport, so a return point whose dimension is not loaded stays for a later login.
     */
    private static void restorePendingReturn(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(PENDING_RETURN)) {
            return;
        }
        ReturnPoint point = ReturnPoint.load(root.getCompound(PENDING_RETURN));
        if (point != null && point.teleport(player.server, player)) {
            root.remove(PENDING_RETURN);
            player.sendSystemMessage(Component.literal("The previous dungeon no longer exists. You were returned safely."));
        }
    }

    private static void clearPendingReturn(ServerPlayer player) {
        player.getPersistentData().remove(PENDING_RETURN);
    }

    /// The party is moved in only when generation produced the arrival marker, the exit markers and
    /// an exit controller; otherwise the stage is rejected and the party stays outside.
    private static void complete(MinecraftServer server, Session session, ServerLevel level, BlockPos arrival,
                                 List<DungeonGenerator.PlacedPiece> pieces, List<BlockPos> exits) {
        // Pieces are recorded before the checks, so a rejected stage still hands its placed pieces
        // to cleanup.
        session.pieces = List.copyOf(pieces);
        if (arrival == null) {
            rejectFirstStage(server, session, "Generation completed without the required AR01 arrival marker.");
            return;
        }
        if (exits.isEmpty()) {
            rejectFirstStage(server, session, "Generation completed without the required EX01 exit markers.");
            return;
        }
        // The controller must be an exit controller block entity within 16 blocks on X and Z and 8
        // on Y of the box around the exit markers.
        BlockPos controllerPos = findExitController(level, exits);
        if (controllerPos == null) {
            rejectFirstStage(server, session, "Could not find a Dungeon Exit Controller near the EX01 markers.");
            return;
        }
        session.pieces = List.copyOf(pieces);
        session.finished = true;
        session.failedNext.clear();
        session.exits = List.copyOf(exits);
        session.arrival = arrival.immutable();
        session.exitController = controllerPos.immutable();
        // Rings within a 16-block cube around the controller become the exit transport; without
        // them leaveDungeon returns players instantly.
        AbstractTransportRingsEntity<?> rings = findNearestRings(level, controllerPos, 16);
        session.exitRings = rings == null ? null : rings.getBlockPos().immutable();
        // Only accepted players online at this moment are moved in; offline ones stay in accepted
        // but do not enter.
        List<ServerPlayer> party = session.accepted.stream()
                .map(id -> server.getPlayerList().getPlayer(id))
                .filter(player -> player != null)
                .toList();
        // Nine standing spots around the arrival block, starting at its centre; the party index
        // cycles through them, so a tenth player shares the first spot.
        double[][] offsets = {{0.5D, 0.5D}, {1.25D, 0.5D}, {-0.25D, 0.5D},
                {0.5D, 1.25D}, {0.5D, -0.25D}, {1.25D, 1.25D},
                {-0.25D, -0.25D}, {1.25D, -0.25D}, {-0.25D, 1.25D}};
        for (int index = 0; index < party.size(); index++) {
            ServerPlayer player = party.get(index);
            // A player already inside another live run is dropped from this party rather than
            // pulled out of that run.
            boolean alreadyInside = SESSIONS.values().stream()
                    .anyMatch(other -> other != session && !other.cleaning && other.inside.contains(player.getUUID()));
            if (alreadyInside) {
                session.accepted.remove(player.getUUID());
                player.sendSystemMessage(Component.literal("You are already inside another dungeon run."));
                continue;
            }
            ReturnPoint returnPoint = session.returns.get(player.getUUID());
            // The return point is also written to persistent data, so the login and clone handlers
            // can still send the player back.
            if (returnPoint != null) {
                returnPoint.save(player);
            }
            double[] offset = offsets[index % offsets.length];
            player.teleportTo(level, arrival.getX() + offset[0], arrival.getY() + 0.05D, arrival.getZ() + offset[1],
                    Set.of(), player.getYRot(), player.getXRot());
            player.sendSystemMessage(Component.literal("Entering " + session.dungeonName + " — "
                    + DungeonDifficulty.label(session.difficulty) + "."));
            session.inside.add(player.getUUID());
        }
        // If nobody could enter, the freshly generated instance is cleaned up at once.
        if (session.inside.isEmpty()) {
            beginCleanup(server, session, level);
        }
    }

    /**
     * Scans every block of the exit markers' box grown by 16 on X and Z and 8 on Y, so exits
     * spanning X 100..110 are scanned from X 84 to 126. It keeps the exit controller nearest the
     * first marker, which requires a non-empty list, and returns null if none is found.
     */
    private static BlockPos findExitController(ServerLevel level, List<BlockPos> exits) {
        int minX = exits.stream().mapToInt(Vec3i::getX).min().orElse(0) - 16;
        int minY = exits.stream().mapToInt(Vec3i::getY).min().orElse(0) - 8;
        int minZ = exits.stream().mapToInt(Vec3i::getZ).min().orElse(0) - 16;
        int maxX = exits.stream().mapToInt(Vec3i::getX).max().orElse(0) + 16;
        int maxY = exits.stream().mapToInt(Vec3i::getY).max().orElse(0) + 8;
        int maxZ = exits.stream().mapToInt(Vec3i::getZ).max().orElse(0) + 16;
        Vec3 center = Vec3.atCenterOf(exits.get(0));
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (!(level.getBlockEntity(candidate) instanceof DungeonExitControllerBlockEntity)) {
                continue;
            }
            double distance = Vec3.atCenterOf(candidate).distanceToSqr(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate.immutable();
            }
        }
        return best;
    }

    /**
     * True in the dungeon dimension when the position is the recorded exit controller of a
     * non-cleaning session.
     */
    public static boolean isExitController(ServerLevel level, BlockPos pos) {
        if (!level.dimension().equals(DUNGEON_LEVEL)) {
            return false;
        }
        return SESSIONS.values().stream()
                .anyMatch(session -> !session.cleaning && pos.equals(session.exitController));
    }

    /**
     * Opens the exit screen for a registered controller within 8 blocks; party membership is
     * checked later, in leaveDungeon.
     */
    public static void openExitController(ServerPlayer player, BlockPos controllerPos) {
        if (!(player.level() instanceof ServerLevel level) || !isExitController(level, controllerPos)) {
            player.sendSystemMessage(Component.literal("This exit controller is not attached to an active dungeon."));
            return;
        }
        if (player.distanceToSqr(Vec3.atCenterOf(controllerPos)) > LOBBY_USE_DISTANCE_SQUARED) {
            player.sendSystemMessage(Component.literal("Move closer to the dungeon exit controller."));
            return;
        }
        PacketDistributor.sendToPlayer(player, new ClientboundOpenDungeonExitPacket(controllerPos));
    }

    /**
     * Checks run in order: a live exit, reach, membership, the objectives at this controller, and
     * the gathering rule for unending runs. Then the player either exits instantly when there are
     * no rings, or a ring sequence starts that onServerTick drives.
     */
    public static void leaveDungeon(ServerPlayer player, BlockPos controllerPos) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Session session = SESSIONS.values().stream()
                .filter(value -> !value.cleaning && controllerPos.equals(value.exitController))
                .findFirst()
                .orElse(null);
        if (session == null) {
            player.sendSystemMessage(Component.literal("This dungeon exit is no longer active."));
            return;
        }
        if (player.distanceToSqr(Vec3.atCenterOf(controllerPos)) > LOBBY_USE_DISTANCE_SQUARED) {
            player.sendSystemMessage(Component.literal("Move closer to the dungeon exit controller."));
            return;
        }
        if (!session.inside.contains(player.getUUID())) {
            player.sendSystemMessage(Component.literal("This exit belongs to another dungeon party."));
            return;
        }
        if (!DungeonObjectiveManager.allRequiredComplete(level, controllerPos)) {
            player.sendSystemMessage(Component.literal("Complete the remaining dungeon objectives before leaving."));
            return;
        }
        if (session.endless && !canAdvance(player, session)) {
            return;
        }
        // Without exit rings a normal run returns the player at once, while an unending run tries
        // to advance the whole party through completePlayerExit.
        if (session.exitRings == null) {
            completePlayerExit(player.server, session, player);
            if (session.inside.isEmpty()) {
                beginCleanup(player.server, session, level);
            }
            return;
        }
        // A ring sequence that is already running ignores further requests; its transport tick
        // handles everyone in the exit area.
        if (session.exitSequenceTicks > 0) {
            return;
        }
        // Rings removed since completion fall back to the instant path, and exitRings is cleared
        // so that later requests skip the lookup.
        BlockEntity ringEntity = level.getBlockEntity(session.exitRings);
        if (!(ringEntity instanceof AbstractTransportRingsEntity<?> rings)) {
            session.exitRings = null;
            completePlayerExit(player.server, session, player);
            if (session.inside.isEmpty()) {
                beginCleanup(player.server, session, level);
            }
            return;
        }
        if (!rings.canTransport()) {
            player.sendSystemMessage(Component.literal("The exit rings are busy. Try again in a moment."));
            return;
        }

        // A counter of 1 marks the sequence as running; the rings are connected and given their
        // transport time with tick 0, and onServerTick advances the counter from here.
        session.exitSequenceTicks = 1;
        rings.setConnected(true);
        rings.updateTicks(rings.getTimeUntilTransport(), 0);
        rings.setChanged();
    }

    /// Leaving voluntarily returns the player without recording a completion; an instance left
    /// empty is then cleaned up.
    public static void abandonRun(ServerPlayer player) {
        Session session = SESSIONS.values().stream()
                .filter(value -> !value.cleaning && value.inside.contains(player.getUUID()))
                .findFirst()
                .orElse(null);
        if (session == null) {
            player.sendSystemMessage(Component.literal("You are not inside an active dungeon run."));
            return;
        }
        // The player stays inside when the return point is missing or its dimension is not loaded.
        ReturnPoint point = session.returns.get(player.getUUID());
        if (point == null || !point.teleport(player.server, player)) {
            player.sendSystemMessage(Component.literal("Your return point is unavailable; the dungeon was not left."));
            return;
        }
        clearPendingReturn(player);
        session.inside.remove(player.getUUID());
        session.offline.remove(player.getUUID());
        // In an unending run the player also leaves accepted, so later party messages and stages
        // skip them.
        if (session.endless) {
            session.accepted.remove(player.getUUID());
        }
        player.sendSystemMessage(Component.literal("You left the dungeon run. No completion was awarded."));
        ServerLevel level = player.server.getLevel(DUNGEON_LEVEL);
        // Cleanup waits while a ring sequence is running; the end tick of that sequence starts
        // cleanup if the run is still empty.
        if (session.inside.isEmpty() && session.exitSequenceTicks <= 0 && level != null) {
            beginCleanup(player.server, session, level);
        }
    }

    /**
     * Scans the whole cube of side 2 × radius + 1 around center, 33 blocks and 35,937 positions
     * for radius 16, and returns the ring entity nearest center, or null.
     */
    private static AbstractTransportRingsEntity<?> findNearestRings(ServerLevel level, BlockPos center, int radius) {
        AbstractTransportRingsEntity<?> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            BlockEntity entity = level.getBlockEntity(candidate);
            if (!(entity instanceof AbstractTransportRingsEntity<?> rings)) {
                continue;
            }
            double distance = candidate.distSqr(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = rings;
            }
        }
        return best;
    }

    /**
     * Runs after each server tick for sessions of this server; it loops over a copy because
     * retryFirstStage can fail a session and remove it during the loop.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.getLevel(DUNGEON_LEVEL);
        if (level == null) {
            return;
        }
        for (Session session : List.copyOf(SESSIONS.values())) {
            if (session.server != server) {
                continue;
            }
            // A retry flagged by the finished cleanup of a rejected first layout starts here on a
            // later tick, not inside that cleanup callback.
            if (session.initialRetry && !session.cleaning) {
                session.initialRetry = false;
                retryFirstStage(server, level, session);
            }
            // Unending runs drop members who left the dungeon level or the current cell, removing
            // them from accepted and clearing their return tag; offline members are skipped
            // because getPlayer returns null for them.
            if (session.endless && session.finished && !session.cleaning) {
                for (UUID id : List.copyOf(session.inside)) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    if (player != null && (player.level() != level || !inCell(player.blockPosition(), session.origin))) {
                        session.inside.remove(id);
                        session.accepted.remove(id);
                        clearPendingReturn(player);
                    }
                }
                // An unending run left empty is cleaned up, and its exit handling is skipped for
                // this tick.
                if (session.inside.isEmpty()) {
                    beginCleanup(server, session, level);
                    continue;
                }
                // A next stage is prepared only when none exists, the previous cell has finished
                // retiring and the retry delay has passed.
                if (session.next == null && !session.retiringStage && server.getTickCount() >= session.nextRetryTick) {
                    prepareNext(server, level, session);
                }
            }
            // The rest drives a running ring exit sequence; a counter of 0 means idle.
            if (session.exitSequenceTicks <= 0 || session.cleaning) {
                continue;
            }
            BlockEntity entity = level.getBlockEntity(session.exitRings);
            // If the rings are gone mid-sequence, the sequence just stops.
            if (!(entity instanceof AbstractTransportRingsEntity<?> rings)) {
                session.exitSequenceTicks = 0;
                continue;
            }

            // The counter starts at 1 in leaveDungeon, so the first value here is 2; the rings
            // animate with it until endTick, e.g. a transport height of 5 gives 5 × 2 + 66 = 76.
            int tick = ++session.exitSequenceTicks;
            int transportTick = rings.getTimeUntilTransport();
            int endTick = rings.getTransportHeight() * 2 + 66;
            rings.updateTicks(transportTick, tick);
            rings.setChanged();

            // At the transport tick everyone in the exit area leaves. If an unending stage
            // advanced, advanceEndless has already reset the sequence and the rings, so the end
            // step is skipped.
            if (tick == transportTick) {
                long previousStage = session.stage;
                teleportPlayersOnExit(server, level, session);
                if (session.stage != previousStage) {
                    continue;
                }
            }
            // At the end the rings are released and the counter reset; cleanup starts if the exit
            // left the run empty.
            if (tick >= endTick) {
                rings.setConnected(false);
                rings.setProgress(-1);
                rings.setChanged();
                session.exitSequenceTicks = 0;
                if (session.inside.isEmpty()) {
                    beginCleanup(server, session, level);
                }
            }
        }
    }

    /**
     * The exit area is the markers' box widened by one block on X and Z and raised four: markers
     * at (10,64,10) and (12,64,11) give X 10..13, Y 64..68 and Z 10..12.
     */
    private static void teleportPlayersOnExit(MinecraftServer server, ServerLevel level, Session session) {
        int minX = session.exits.stream().mapToInt(Vec3i::getX).min().orElse(0);
        int minY = session.exits.stream().mapToInt(Vec3i::getY).min().orElse(0);
        int minZ = session.exits.stream().mapToInt(Vec3i::getZ).min().orElse(0);
        int maxX = session.exits.stream().mapToInt(Vec3i::getX).max().orElse(0);
        int maxY = session.exits.stream().mapToInt(Vec3i::getY).max().orElse(0);
        int maxZ = session.exits.stream().mapToInt(Vec3i::getZ).max().orElse(0);
        AABB transportArea = new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 4.0D, maxZ + 1.0D);
        for (UUID id : List.copyOf(session.inside)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null
                    && player.level() == level
                    && transportArea.intersects(player.getBoundingBox())) {
                completePlayerExit(server, session, player);
                // In an unending run the first player in the area triggers the advance attempt for
                // the whole party, so the loop stops there.
                if (session.endless) {
                    break;
                }
            }
        }
    }

    /**
     * In an unending run an exit is an advance attempt for the whole party, checked again with
     * canAdvance. In a normal run the player goes to their return point and is recorded as
     * completed only if that teleport succeeds.
     */
    private static void completePlayerExit(MinecraftServer server, Session session, ServerPlayer player) {
        if (session.endless) {
            if (canAdvance(player, session)) {
                advanceEndless(server, session);
            }
            return;
        }
        ReturnPoint point = session.returns.get(player.getUUID());
        if (point == null || !point.teleport(server, player)) {
            return;
        }
        clearPendingReturn(player);
        session.inside.remove(player.getUUID());
        session.completed.add(player.getUUID());
        player.sendSystemMessage(Component.literal(session.dungeonName + " complete."));
    }

    /// Records a gamekeeper chamber as an extra piece of the active session whose cell contains it,
    /// so cleanup removes it too. Returns false when the chamber crosses the cell or no session owns
    /// the anchor; always true outside the dungeon dimension.
    public static boolean attachGamekeeperChamber(ServerLevel level, BlockPos anchor, BoundingBox box) {
        if (!level.dimension().equals(DUNGEON_LEVEL)) {
            return true;
        }
        for (Session session : SESSIONS.values()) {
            // The owning session is the first live, finished one whose cell contains the anchor;
            // 4096 is half of INSTANCE_SPACING.
            if (session.server != level.getServer() || session.cleaning || !session.finished
                    || Math.abs((long) anchor.getX() - session.origin.getX()) >= 4096L
                    || Math.abs((long) anchor.getZ() - session.origin.getZ()) >= 4096L) {
                continue;
            }
            // All four horizontal box edges must lie inside that same cell, otherwise the chamber
            // is refused.
            if (Math.abs((long) box.minX() - session.origin.getX()) >= 4096L
                    || Math.abs((long) box.maxX() - session.origin.getX()) >= 4096L
                    || Math.abs((long) box.minZ() - session.origin.getZ()) >= 4096L
                    || Math.abs((long) box.maxZ() - session.origin.getZ()) >= 4096L) {
                return false;
            }
            // session.pieces is an unmodifiable copy, so a new list is built and swapped in; the
            // chamber is recorded with rotation NONE and the minimum corner of its box as
            // position.
            List<DungeonGenerator.PlacedPiece> pieces = new ArrayList<>(session.pieces);
            pieces.add(new DungeonGenerator.PlacedPiece(
                    ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "gamekeeper_vault"),
                    "GAMEKEEPER", new BlockPos(box.minX(), box.minY(), box.minZ()),
                    Rotation.NONE, box, null, 0, 0));
            session.pieces = List.copyOf(pieces);
            return true;
        }
        return false;
    }

    /**
     * Default message for cleanup after the party has left.
     */
    private static void beginCleanup(MinecraftServer server, Session session, ServerLevel level) {
        beginCleanup(server, session, level, "All party members have exited. Clearing the dungeon instance...");
    }

    /**
     * The cleaning flag makes repeat calls do nothing. A prepared next stage is discarded first,
     * and unending runs get no chat messages here.
     */
    private static void beginCleanup(MinecraftServer server, Session session, ServerLevel level, String message) {
        if (session.cleaning) {
            return;
        }
        session.cleaning = true;
        discardNext(server, level, session);
        if (!session.endless) {
            messageParty(server, session, message, false);
        }
        // The cleanup job runs under the session id. Its callback frees the origin, removes the
        // session, and clears the host lock only while it still points at this session.
        DungeonInstanceCleanupJobs.start(session.id, level, session.pieces, () -> {
            RESERVED_ORIGINS.remove(session.origin);
            SESSIONS.remove(session.id);
            ACTIVE_HOSTS.remove(session.host, session.id);
            if (!session.endless) {
                messageParty(server, session, "Dungeon cleared. A new run can now be started.", false);
            }
        });
    }

    /**
     * Marks the run finished and reports the reason to the party, then either cleans up the placed
     * pieces or frees the cell and the lock at once.
     */
    private static void fail(MinecraftServer server, Session session, String reason) {
        session.finished = true;
        messageParty(server, session, "Dungeon generation failed: " + reason, false);
        ServerLevel level = server.getLevel(DUNGEON_LEVEL);
        if (level != null && !session.pieces.isEmpty()) {
            beginCleanup(server, session, level);
            return;
        }
        RESERVED_ORIGINS.remove(session.origin);
        ACTIVE_HOSTS.remove(session.host, session.id);
        SESSIONS.remove(session.id);
    }

    /**
     * Generation callbacks for a session's current job. The session is looked up by id on each
     * call, so a session that was already removed ignores late callbacks.
     */
    private static final class PartyJobListener implements DungeonGenerationJobs.Listener {
        private final UUID sessionId;
        /**
         * Last action-bar text sent, used to skip identical progress updates.
         */
        private String lastProgress = "";

        private PartyJobListener(UUID sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void progress(MinecraftServer server, String phase, String progress) {
            Session session = SESSIONS.get(sessionId);
            if (session == null) {
                return;
            }
            String value = "Dungeon: " + phase + (progress.isBlank() ? "" : " — " + progress);
            if (value.equals(lastProgress)) {
                return;
            }
            lastProgress = value;
            messageParty(server, session, value, true);
        }

        @Override
        public void complete(MinecraftServer server, ServerLevel level, BlockPos arrival,
                             List<DungeonGenerator.PlacedPiece> pieces, List<BlockPos> exits) {
            Session session = SESSIONS.get(sessionId);
            if (session != null) {
                DungeonPartyManager.complete(server, session, level, arrival, pieces, exits);
            }
        }

        @Override
        public void failed(MinecraftServer server, String reason, List<DungeonGenerator.PlacedPiece> written) {
            Session session = SESSIONS.get(sessionId);
            if (session == null) {
                return;
            }
            // Whatever the job wrote before failing becomes the session's pieces, so that cleanup
            // or retirement removes it.
            session.pieces = written;
            if (session.endless && !session.finished && !session.cleaning) {
                // An unending run that has not started yet retries with another dungeon instead of failing.
                rejectFirstStage(server, session, reason);
                return;
            }
            fail(server, session, reason);
        }
    }

    /**
     * A normal run fails outright. An unending run that has not begun its first stage excludes the
     * rejected dungeon, removes what was placed under a separate cleanup id, and when that
     * finishes flags initialRetry for onServerTick.
     */
    private static void rejectFirstStage(MinecraftServer server, Session session, String reason) {
        if (!session.endless) {
            fail(server, session, reason);
            return;
        }
        session.failedNext.add(session.dungeon);
        SGJourneyMobs.LOGGER.warn("Unending initial dungeon {} rejected: {}", session.dungeon, reason);
        ServerLevel level = server.getLevel(DUNGEON_LEVEL);
        if (level == null) {
            fail(server, session, reason);
            return;
        }
        // retiringStage makes cancelFromLobby refuse while the rejected pieces are being removed.
        session.retiringStage = true;
        DungeonInstanceCleanupJobs.start(UUID.randomUUID(), level, session.pieces, () -> {
            session.pieces = List.of();
            session.retiringStage = false;
            // The retry is flagged only while this same session is still registered under its id
            // and is not cleaning.
            if (!session.cleaning && SESSIONS.get(session.id) == session) {
                session.initialRetry = true;
            }
        });
    }

    /**
     * Picks a dungeon not yet rejected and regenerates it in the same cell. Each failure adds that
     * dungeon to failedNext, so retries end once every eligible dungeon is excluded and the run
     * fails.
     */
    private static void retryFirstStage(MinecraftServer server, ServerLevel level, Session session) {
        DungeonDefinition definition = randomDungeon(server, null, session.failedNext);
        if (definition == null) {
            fail(server, session, "No installed dungeon produced a valid opposite-side layout. "
                    + "Check the server log for pack failures.");
            return;
        }
        session.dungeon = definition.id();
        session.dungeonName = displayName(definition);
        CommandSourceStack source = server.createCommandSourceStack().withLevel(level)
                .withPosition(Vec3.atCenterOf(session.origin)).withSuppressedOutput();
        session.jobId = DungeonGenerationJobs.start(source, DungeonEndlessRules.configure(definition),
                session.origin, level.getRandom().nextLong(), session.difficulty,
                new PartyJobListener(session.id), true);
        if (session.jobId == 0) {
            rejectFirstStage(server, session, "Could not queue or preload this pack");
        }
    }

    /**
     * Same cell test as playersActuallyInside: both offsets below 4096.
     */
    private static boolean inCell(BlockPos pos, BlockPos origin) {
        return Math.abs((long) pos.getX() - origin.getX()) < INSTANCE_SPACING / 2
                && Math.abs((long) pos.getZ() - origin.getZ()) < INSTANCE_SPACING / 2;
    }

    /**
     * Draws uniformly from valid, non-excluded definitions that do not switch off endless_enabled,
     * and avoids previous unless it is the only candidate: with A and B eligible and previous A, B
     * is returned; with only A, A is. Returns null when nothing is eligible or the level is not
     * loaded.
     */
    private static DungeonDefinition randomDungeon(MinecraftServer server, ResourceLocation previous, Set<ResourceLocation> excluded) {
        List<DungeonDefinition> available = DungeonDefinitionManager.INSTANCE.all().stream()
                .filter(DungeonDefinition::valid)
                .filter(definition -> !excluded.contains(definition.id()))
                // A pack can opt out of unending runs by setting endless_enabled to false.
                .filter(definition -> !definition.source().has("endless_enabled")
                        || definition.source().get("endless_enabled").getAsBoolean())
                .toList();
        List<DungeonDefinition> alternatives = available.stream()
                .filter(definition -> !definition.id().equals(previous))
                .toList();
        if (!alternatives.isEmpty()) {
            available = alternatives;
        }
        if (available.isEmpty()) {
            return null;
        }
        ServerLevel level = server.getLevel(DUNGEON_LEVEL);
        if (level == null) {
            return null;
        }
        return available.get(level.getRandom().nextInt(available.size()));
    }

    /**
     * Generates the next unending stage in its own freshly reserved cell while the party plays;
     * the listener sets ready once arrival, exits and controller are found.
     */
    private static void prepareNext(MinecraftServer server, ServerLevel level, Session session) {
        DungeonDefinition selected = randomDungeon(server, session.dungeon, session.failedNext);
        // With nothing eligible, the rejected ids are cleared and the next attempt waits 20 × 60 =
        // 1200 ticks.
        if (selected == null) {
            session.failedNext.clear();
            session.nextRetryTick = server.getTickCount() + 20L * 60L;
            SGJourneyMobs.LOGGER.warn("Unending run {}: no usable next layout; retrying in 60 seconds", session.id);
            return;
        }
        NextStage next = new NextStage(selected.id(), displayName(selected), allocateOrigin(UUID.randomUUID()),
                DungeonEndlessRules.difficulty(session.initialDifficulty, session.increasing, session.stage + 1L));
        session.next = next;
        CommandSourceStack source = server.createCommandSourceStack().withLevel(level)
                .withPosition(Vec3.atCenterOf(next.origin)).withSuppressedOutput();
        int job = DungeonGenerationJobs.start(source, DungeonEndlessRules.configure(selected), next.origin,
                level.getRandom().nextLong(), next.difficulty, new DungeonGenerationJobs.Listener() {
                    @Override
                    public void complete(MinecraftServer owner, ServerLevel world, BlockPos arrival,
                                         List<DungeonGenerator.PlacedPiece> pieces, List<BlockPos> exits) {
                        // Pieces are kept first; the result is then ignored if the run is cleaning
                        // or this stage has been replaced.
                        next.pieces = List.copyOf(pieces);
                        if (session.cleaning || session.next != next) {
                            return;
                        }
                        BlockPos controller = exits.isEmpty() ? null : findExitController(world, exits);
                        if (arrival == null || controller == null) {
                            nextFailed(owner, world, session, next, "Missing AR01, EX01, or exit controller");
                            return;
                        }
                        next.arrival = arrival;
                        next.exits = List.copyOf(exits);
                        next.controller = controller;
                        AbstractTransportRingsEntity<?> rings = findNearestRings(world, controller, 16);
                        next.rings = rings == null ? null : rings.getBlockPos().immutable();
                        next.ready = true;
                    }

                    @Override
                    public void failed(MinecraftServer owner, String reason, List<DungeonGenerator.PlacedPiece> written) {
                        next.pieces = written;
                        nextFailed(owner, level, session, next, reason);
                    }
                }, true);
        // The job id lets discardNext cancel this generation later.
        next.job = job;
        if (job == 0) {
            nextFailed(server, level, session, next, "Could not queue or preload this pack");
        }
    }

    /**
     * Excludes the failed dungeon, sets a 40-tick retry delay and cleans up its pieces.
     * session.next stays set until that cleanup finishes, which keeps prepareNext from starting
     * another stage in the meantime.
     */
    private static void nextFailed(MinecraftServer server, ServerLevel level, Session session, NextStage next, String reason) {
        SGJourneyMobs.LOGGER.warn("Unending run {} rejected next dungeon {}: {}", session.id, next.dungeon, reason);
        session.failedNext.add(next.dungeon);
        session.nextRetryTick = server.getTickCount() + 40L;
        next.disposing = true;
        DungeonInstanceCleanupJobs.start(UUID.randomUUID(), level, next.pieces, () -> {
            RESERVED_ORIGINS.remove(next.origin);
            if (session.next == next) {
                session.next = null;
            }
        });
    }

    /**
     * Detaches the prepared stage. One already disposing is left to its own cleanup; otherwise its
     * job is cancelled, and whatever it wrote is cleaned up before its origin is freed.
     */
    private static void discardNext(MinecraftServer server, ServerLevel level, Session session) {
        NextStage next = session.next;
        session.next = null;
        if (next == null || next.disposing) {
            return;
        }
        DungeonGenerationJobs.CancelledGeneration cancelled = DungeonGenerationJobs.cancelForCleanup(server, next.job);
        if (cancelled.found()) {
            next.pieces = cancelled.writtenPieces();
        }
        next.disposing = true;
        DungeonInstanceCleanupJobs.start(UUID.randomUUID(), level, next.pieces, () -> RESERVED_ORIGINS.remove(next.origin));
    }

    /**
     * The next stage must be ready and not disposing. Every member inside must be online, alive,
     * in the requester's level and within 8 blocks of some exit marker; otherwise the requester
     * gets an action-bar hint.
     */
    private static boolean canAdvance(ServerPlayer requester, Session session) {
        if (session.next == null || !session.next.ready || session.next.disposing) {
            requester.displayClientMessage(Component.literal("Next dungeon preparing. You can wait here or leave the run."), true);
            return false;
        }
        for (UUID id : session.inside) {
            ServerPlayer player = requester.server.getPlayerList().getPlayer(id);
            if (player == null || !player.isAlive() || player.level() != requester.level()
                    || session.exits.stream().noneMatch(pos -> player.distanceToSqr(Vec3.atCenterOf(pos)) <= LOBBY_USE_DISTANCE_SQUARED)) {
                requester.displayClientMessage(Component.literal("Gather all party members near the exit to continue."), true);
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps the prepared stage into the session, moves everyone inside to the new arrival and
     * retires the previous cell. retiringStage holds off the next preparation until the old pieces
     * are gone and their origin is freed.
     */
    private static void advanceEndless(MinecraftServer server, Session session) {
        ServerLevel level = server.getLevel(DUNGEON_LEVEL);
        NextStage next = session.next;
        if (level == null || next == null || !next.ready) {
            return;
        }
        // The old pieces and origin are captured before the session fields are overwritten, for
        // the retirement job below.
        List<DungeonGenerator.PlacedPiece> previousPieces = session.pieces;
        BlockPos previousOrigin = session.origin;
        // The previous stage's rings are disconnected and their progress reset.
        if (session.exitRings != null
                && level.getBlockEntity(session.exitRings) instanceof AbstractTransportRingsEntity<?> rings) {
            rings.setConnected(false);
            rings.setProgress(-1);
            rings.setChanged();
        }
        session.next = null;
        session.dungeon = next.dungeon;
        session.dungeonName = next.name;
        session.origin = next.origin;
        session.difficulty = next.difficulty;
        session.pieces = next.pieces;
        session.arrival = next.arrival;
        session.exits = next.exits;
        session.exitController = next.controller;
        session.exitRings = next.rings;
        // Resetting the counter ends the old sequence; onServerTick sees the changed stage number
        // and skips its end step.
        session.exitSequenceTicks = 0;
        session.stage++;
        session.failedNext.clear();
        session.retiringStage = true;
        for (UUID id : List.copyOf(session.inside)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            teleportToArrival(player, level, session.arrival);
            player.sendSystemMessage(Component.literal("Unending stage " + session.stage + ": "
                    + session.dungeonName + " — " + DungeonDifficulty.label(session.difficulty) + "."));
        }
        DungeonInstanceCleanupJobs.start(UUID.randomUUID(), level, previousPieces, () -> {
            RESERVED_ORIGINS.remove(previousOrigin);
            session.retiringStage = false;
        });
    }

    /**
     * A stage of an unending run generated ahead in its own cell. The listener fills arrival,
     * exits, controller and rings and then sets ready; disposing marks a stage already handed to
     * cleanup.
     */
    private static final class NextStage {
        final ResourceLocation dungeon;
        final String name;
        final BlockPos origin;
        final int difficulty;
        int job;
        boolean ready;
        boolean disposing;
        BlockPos arrival;
        BlockPos controller;
        BlockPos rings;
        List<BlockPos> exits = List.of();
        List<DungeonGenerator.PlacedPiece> pieces = List.of();

        NextStage(ResourceLocation dungeon, String name, BlockPos origin, int difficulty) {
            this.dungeon = dungeon;
            this.name = name;
            this.origin = origin;
            this.difficulty = difficulty;
        }
    }

    /**
     * State of one run, tied by the server field to the server instance that created it.
     */
    private static final class Session {
        private final MinecraftServer server;
        private final UUID id;
        private final UUID host;
        private ResourceLocation dungeon;
        private String dungeonName;
        private BlockPos origin;
        private int difficulty;
        /**
         * invited never holds the host, while accepted holds the host from start on; inside lists
         * members in the cell, offline those who logged out there, and completed those returned
         * through the exit.
         */
        private final Set<UUID> invited = new LinkedHashSet<>();
        private final Set<UUID> accepted = new LinkedHashSet<>();
        private final Set<UUID> inside = new LinkedHashSet<>();
        private final Set<UUID> offline = new LinkedHashSet<>();
        private final Set<UUID> completed = new LinkedHashSet<>();
        /**
         * Return point per member, taken from the invitation or captured when accepting or
         * starting.
         */
        private final Map<UUID, ReturnPoint> returns = new LinkedHashMap<>();
        private List<DungeonGenerator.PlacedPiece> pieces = List.of();
        private List<BlockPos> exits = List.of();
        private BlockPos exitController;
        private BlockPos exitRings;
        private BlockPos arrival;
        private int jobId;
        /**
         * 0 while no ring sequence runs; otherwise the current tick of that sequence.
         */
        private int exitSequenceTicks;
        /**
         * finished is set once the party has entered or generation has failed; cleaning once
         * cleanup has begun, after which most lookups ignore the session.
         */
        private boolean finished;
        private boolean cleaning;
        private boolean endless;
        private boolean increasing;
        private int initialDifficulty;
        /**
         * Stage number for unending runs, starting at 1 and raised by advanceEndless.
         */
        private long stage = 1L;
        private NextStage next;
        /**
         * True while a rejected first layout or a left-behind stage is being removed.
         */
        private boolean retiringStage;
        private boolean initialRetry;
        /**
         * Server tick before which prepareNext is not attempted again.
         */
        private long nextRetryTick;
        /**
         * Dungeons rejected in this run and excluded from random picks; cleared when a stage
         * completes or advances, or when no candidate remains.
         */
        private final Set<ResourceLocation> failedNext = new LinkedHashSet<>();

        private Session(MinecraftServer server, UUID id, UUID host, ResourceLocation dungeon,
                        String dungeonName, BlockPos origin, int difficulty) {
            this.server = server;
            this.id = id;
            this.host = host;
            this.dungeon = dungeon;
            this.dungeonName = dungeonName;
            this.origin = origin;
            this.difficulty = difficulty;
        }
    }

    /**
     * Invitation collected before start; when start matches it, its id, players and return points
     * move into the session.
     */
    private static final class PendingInvite {
        private final MinecraftServer server;
        private final UUID id;
        private final UUID host;
        private final BlockPos controller;
        private final ResourceLocation dungeon;
        private final String dungeonName;
        private final int difficulty;
        private final Set<UUID> invited = new LinkedHashSet<>();
        private final Set<UUID> accepted = new LinkedHashSet<>();
        private final Map<UUID, ReturnPoint> returns = new LinkedHashMap<>();

        private PendingInvite(MinecraftServer server, UUID id, UUID host, BlockPos controller,
                              ResourceLocation dungeon, String dungeonName, int difficulty) {
            this.server = server;
            this.id = id;
            this.host = host;
            this.controller = controller;
            this.dungeon = dungeon;
            this.dungeonName = dungeonName;
            this.difficulty = difficulty;
        }

        /**
         * Compares the server instance by identity and terminal, dungeon id and difficulty by
         * equality.
         */
        private boolean matches(MinecraftServer server, BlockPos controller, ResourceLocation dungeon, int difficulty) {
            return this.server == server && this.controller.equals(controller)
                    && this.dungeon.equals(dungeon) && this.difficulty == difficulty;
        }
    }

    /**
     * Where a player stood before entering; kept in memory per session, and written to persistent
     * data while the player is inside.
     */
    private record ReturnPoint(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
        private static ReturnPoint capture(ServerPlayer player) {
            return new ReturnPoint(player.level().dimension(), player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot());
        }

        /**
         * Returns false only when the target dimension is not loaded; the teleport restores the
         * stored facing.
         */
        private boolean teleport(MinecraftServer server, ServerPlayer player) {
            ServerLevel destination = server.getLevel(dimension);
            if (destination == null) {
                return false;
            }
            player.teleportTo(destination, x, y, z, Set.of(), yaw, pitch);
            return true;
        }

        /**
         * Stores the dimension as its id text, with coordinates and angles, under PENDING_RETURN,
         * replacing any previous tag.
         */
        private void save(ServerPlayer player) {
            CompoundTag tag = new CompoundTag();
            tag.putString("dimension", dimension.location().toString());
            tag.putDouble("x", x);
            tag.putDouble("y", y);
            tag.putDouble("z", z);
            tag.putFloat("yaw", yaw);
            tag.putFloat("pitch", pitch);
            player.getPersistentData().put(PENDING_RETURN, tag);
        }

        /**
         * Returns null when the dimension id cannot be parsed or a coordinate is missing; missing
         * angles read as 0.
         */
        private static ReturnPoint load(CompoundTag tag) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("dimension"));
            if (id == null || !tag.contains("x") || !tag.contains("y") || !tag.contains("z")) {
                return null;
            }
            return new ReturnPoint(ResourceKey.create(Registries.DIMENSION, id),
                    tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"),
                    tag.getFloat("yaw"), tag.getFloat("pitch"));
        }
    }
}
