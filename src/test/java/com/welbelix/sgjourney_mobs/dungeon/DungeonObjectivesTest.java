/*
 * Builds the example dungeon through a generation job and checks what the finished dungeon
 * enforces. Block breaking is cancelled inside its bounds but not two blocks outside. The reach
 * objective completes only once the player stands at the exit, and the client HUD state mirrors
 * the objective. The end room's transmission line is sent exactly once.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinitionManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import com.welbelix.sgjourney_mobs.client.DungeonObjectiveClientState;
import com.welbelix.sgjourney_mobs.network.ClientboundDungeonObjectivesPacket;
import java.util.List;

/** A generated dungeon tracks its reach objective (shown on the HUD panel), speaks its transmission and protects its blocks. */
class DungeonObjectivesTest {
    @Test
    void reachingTheExitCompletesTheObjectiveAndTransmitsAndBlocksInsideCannotBeBroken() {
        var level = TestGame.overworld();
        var player = TestGame.player("T4Explorer");
        BlockPos origin = new BlockPos(-300, 64, -300);
        var definition = DungeonDefinitionManager.INSTANCE.get(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "example")).orElseThrow();
        int job = DungeonGenerationJobs.start(player.createCommandSourceStack().withPermission(4), definition, origin, 42L, 1, null);
        // Allows up to 200 ticks for the job to finish building.
        for (int i = 0; i < 200 && DungeonGenerationJobs.isActive(job); i++) TestGame.tick(1);
        assertFalse(DungeonGenerationJobs.isActive(job));

        // A block at height 2 on the start room's origin edge, which lies inside the dungeon, so
        // its break event must be cancelled.
        BlockPos wall = origin.offset(0, 2, 2);
        BlockEvent.BreakEvent inside = new BlockEvent.BreakEvent(level, wall, level.getBlockState(wall), player);
        assertTrue(NeoForge.EVENT_BUS.post(inside).isCanceled());
        // Two blocks west of the origin lies outside the dungeon, so breaking there goes ahead.
        BlockPos outside = origin.offset(-2, 0, 0);
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, outside, level.getBlockState(outside), player)).isCanceled());

        player.teleportTo(level, origin.getX() + 3.5, origin.getY() + 1, origin.getZ() + 3.5, 0, 0);
        // Each position check waits 20 ticks so the server has time to react to the move.
        TestGame.tick(20);
        assertFalse(DungeonObjectiveManager.allRequiredComplete(level, origin.offset(3, 1, 3)), "still in the start room");
        // The HUD panel shows the open objective inside the dungeon.
        var hud = DungeonObjectiveClientState.current();
        assertTrue(hud.visible());
        assertEquals(List.of(new ClientboundDungeonObjectivesPacket.Entry("Reach the exit", false)), hud.entries());
        assertFalse(CommandPlay.messages(player).contains("Teal'c: Indeed."));
        // The exit marker EX01 sat in the middle of the end room, east of the start room.
        player.teleportTo(level, origin.getX() + 10.5, origin.getY() + 1, origin.getZ() + 3.5, 0, 0);
        TestGame.tick(20);
        assertTrue(DungeonObjectiveManager.allRequiredComplete(level, origin.offset(3, 1, 3)));
        // The HUD entry flips to done in the same packet format.
        assertEquals(List.of(new ClientboundDungeonObjectivesPacket.Entry("Reach the exit", true)), DungeonObjectiveClientState.current().entries());
        // The end room's TX01 transmission speaks once per dungeon.
        TestGame.tick(20);
        assertEquals(1, CommandPlay.messages(player).stream().filter("Teal'c: Indeed."::equals).count());
    }
}
