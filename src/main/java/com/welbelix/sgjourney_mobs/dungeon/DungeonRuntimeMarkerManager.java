/*
 * Every ten ticks for each server player, finds the first dungeon session whose area contains the
 * player and loads its definition. It then fires one-time runtime markers near the player:
 * transmissions, sent as chat, and ambushes, spawned through DungeonEntityMarkerProcessor. Each
 * firing records a completion key in the session, so it happens once per session.
 * sessions.changed() is called only when something fired.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinitionManager;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerCategory;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonRuntimeMarkerManager {
    private DungeonRuntimeMarkerManager() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;

        ServerLevel level = player.serverLevel();
        DungeonObjectiveData sessions = DungeonObjectiveData.get(level);
        // Only the first session containing the player is used; if areas overlap, the earlier one
        // in the list wins.
        DungeonObjectiveData.Instance session = sessions.instances().stream()
                .filter(instance -> instance.contains(player.blockPosition()))
                .findFirst().orElse(null);
        if (session == null) return;
        DungeonDefinition definition = DungeonDefinitionManager.INSTANCE.get(session.definitionId()).orElse(null);
        if (definition == null || !definition.valid()) return;

        boolean changed = activateTransmissions(level, player, definition, session);
        // Uses |= rather than || so ambushes are still checked when a transmission already fired.
        changed |= activateAmbushes(level, player, definition, session);
        if (changed) sessions.changed();
    }

    private static boolean activateTransmissions(ServerLevel level, ServerPlayer player, DungeonDefinition definition,
                                                 DungeonObjectiveData.Instance session) {
        boolean changed = false;
        for (DungeonDefinition.TransmissionDefinition transmission : definition.transmissions().values()) {
            if (!transmission.enabled()) continue;
            // One key per transmission code, shared by all its marker positions, so a transmission
            // fires once per session however many markers it has.
            String completionKey = "RUNTIME:TRANSMISSION:" + transmission.code();
            if (session.completed(completionKey)
                    || !nearAny(player, session.markers().getOrDefault(transmission.code(), List.of()), transmission.radius())) {
                continue;
            }
            if (!session.complete(completionKey)) continue;

            Component message = Component.literal(transmission.speaker() + ": ")
                    .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(transmission.text()).withStyle(ChatFormatting.WHITE));
            // The message goes to every player in this level who is inside the session area, not
            // only the player who triggered it.
            for (ServerPlayer participant : level.players()) {
                if (session.contains(participant.blockPosition())) participant.sendSystemMessage(message);
            }
            changed = true;
        }
        return changed;
    }

    private static boolean activateAmbushes(ServerLevel level, ServerPlayer player, DungeonDefinition definition,
                                            DungeonObjectiveData.Instance session) {
        boolean changed = false;
        for (DungeonDefinition.EntityMarkerDefinition mapping : definition.entityMarkers().values()) {
            if (!mapping.enabled() || mapping.category() != DungeonMarkerCategory.AMBUSH) continue;
            for (BlockPos position : session.markers().getOrDefault(mapping.code(), List.of())) {
                // The key includes the packed marker position, so each ambush position fires on
                // its own.
                String completionKey = "RUNTIME:AMBUSH:" + mapping.code() + ":" + position.asLong();
                if (session.completed(completionKey) || !near(player, position, mapping.activationRadius())) continue;

                // Difficulty is sampled at the marker position, not at the player.
                int difficulty = DungeonPartyManager.difficultyAt(level, position);
                // The key is recorded only after a successful spawn. A failure is logged and tried
                // again at every check, ten ticks apart, while the player stays in range.
                if (DungeonEntityMarkerProcessor.spawnDeferred(level, definition, mapping, mapping.code(), position,
                        session.seed(), session.instanceId(), difficulty)) {
                    session.complete(completionKey);
                    changed = true;
                } else {
                    SGJourneyMobs.LOGGER.error("Dungeon ambush marker {} failed to spawn at {}",
                            mapping.code(), position.toShortString());
                }
            }
        }
        return changed;
    }

    /**
     * An empty position list gives false.
     */
    private static boolean nearAny(ServerPlayer player, List<BlockPos> positions, double radius) {
        for (BlockPos position : positions) if (near(player, position, radius)) return true;
        return false;
    }

    /**
     * Measures to the block centre and compares squared values. Radius 4 matches squared distances
     * up to 16.
     */
    private static boolean near(ServerPlayer player, BlockPos position, double radius) {
        return player.distanceToSqr(position.getX() + 0.5D, position.getY() + 0.5D, position.getZ() + 0.5D)
                <= radius * radius;
    }
}
