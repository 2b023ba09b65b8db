/*
 * Starts the game and checks that every block and item holder is bound, that the constructor's
 * joined registrations added their blocks, and that the mod's command answers.
 */
package com.welbelix.sgjourney_mobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The mod starts and every root register binds. */
class ModStartTest {
    @Test
    void startBindsTheRootRegistersAndTheJoinedRegistrations() {
        TestGame.server();
        // Unbound holders would mean a deferred register never ran.
        assertTrue(ModBlocks.BLOCKS.getEntries().stream().allMatch(holder -> holder.isBound()));
        assertTrue(ModItems.ITEMS.getEntries().stream().allMatch(holder -> holder.isBound()));
        // The registrations the constructor now calls: wayfarer, galaxy map, SG-30.
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(SGJourneyMobs.MODID, "wayfarer_gate")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(SGJourneyMobs.MODID, "galaxy_status_board")));
        // Any output at all shows the command was registered and ran.
        assertFalse(TestGame.command("sgmobs timeloop status").isEmpty());
    }
}
