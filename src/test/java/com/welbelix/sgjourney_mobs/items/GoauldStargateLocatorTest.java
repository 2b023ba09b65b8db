/*
 * Checks the stargate locator item from four sides. A search with nothing in range keeps the old
 * target and starts a cooldown. A search near a placed pedestal structure stores that gate. The
 * client item properties for state and angle are read from the stored target. A Simulated
 * navigation table holding a locator steers toward the stored position. Targets are written
 * straight into the stack's custom data by a helper, so tests can set them without a search.
 */
package com.welbelix.sgjourney_mobs.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.turret.TurretPlay;

import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Goa'uld stargate locator (search on use, stored target, pointing model). */
class GoauldStargateLocatorTest {
    /**
     * Test players are logged out once, after every test in the class has run.
     */
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    /**
     * Writes the dimension id as a string and the position packed with BlockPos.asLong under one
     * nested key in CUSTOM_DATA, the form that destination() reads back.
     */
    private static ItemStack locatorAimedAt(String dimension, BlockPos target) {
        ItemStack stack = new ItemStack(ModItems.GOAULD_STARGATE_LOCATOR.get());
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", dimension);
        tag.putLong("position", target.asLong());
        CompoundTag data = new CompoundTag();
        data.put("sgmobs_stargate_locator_target", tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    @Test
    void aSearchWithNoGateInRangeKeepsTheOldTargetAndStartsTheOneMinuteCooldown() {
        ServerPlayer player = TestGame.player("t5_locator");
        ItemStack locator = locatorAimedAt("minecraft:overworld", new BlockPos(100, 70, -40));
        player.setItemInHand(InteractionHand.MAIN_HAND, locator);

        // use still returns CONSUME when nothing is found; the last chat line is compared with the
        // translation key itself.
        assertEquals(InteractionResult.CONSUME, player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND).getResult());
        assertEquals("message.sgjourney_mobs.locator.not_found", player.getReceivedMessages().getLast().getString());
        assertEquals(new BlockPos(100, 70, -40), GoauldStargateLocatorItem.destination(locator).position());
        assertTrue(player.getCooldowns().isOnCooldown(locator.getItem()));
        // A second use while the cooldown runs returns FAIL.
        assertEquals(InteractionResult.FAIL, locator.use(player.level(), player, InteractionHand.MAIN_HAND).getResult());
    }

    @Test
    void aStargatePlacedAsAStructureIsFoundAndStored() {
        TestGame.command("place structure sgjourney:milky_way_stargate_pedestal 30000 64 30000");
        ServerPlayer player = TestGame.player("t5_locator_finder");
        // The player stands 400 blocks east and 300 north of the pedestal, 500 blocks away
        // horizontally, and the search still finds it.
        player.moveTo(30400, 64, 29700, 0.0F, 0.0F);
        ItemStack locator = new ItemStack(ModItems.GOAULD_STARGATE_LOCATOR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, locator);

        assertEquals(InteractionResult.CONSUME, locator.use(player.level(), player, InteractionHand.MAIN_HAND).getResult());
        // The stored position is exactly the origin given to the place command, in the overworld.
        assertEquals(new BlockPos(30000, 64, 30000), GoauldStargateLocatorItem.destination(locator).position());
        assertEquals("minecraft:overworld", GoauldStargateLocatorItem.destination(locator).dimension().toString());
    }

    @Test
    void theModelPointsAtTheStoredTargetAndDimsInAnotherDimension() {
        ServerPlayer holder = TestGame.player("t5_locator_holder");
        // The holder stands at a block centre facing yaw 0, which is what the angle property is
        // measured against.
        holder.setPos(0.5, 64, 0.5);
        holder.setYRot(0);
        ResourceLocation state = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "locator_state");
        ResourceLocation angle = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "locator_angle");
        var item = ModItems.GOAULD_STARGATE_LOCATOR.get();

        ItemStack east = locatorAimedAt("minecraft:overworld", new BlockPos(100, 64, 0));
        assertEquals(1.0F, ItemProperties.getProperty(item, state).call(east, null, holder, 0));
        // With the holder at yaw 0 and the target 100 blocks due east, the angle property reads
        // 0.75.
        assertEquals(0.75F, ItemProperties.getProperty(item, angle).call(east, null, holder, 0), 1.0E-3F);
        ItemStack abydos = locatorAimedAt("sgjourney:abydos", new BlockPos(100, 64, 0));
        // State reads 1.0 for a target in the holder's dimension, 0.5 for one in another dimension
        // and 0.0 for a stack with no target.
        assertEquals(0.5F, ItemProperties.getProperty(item, state).call(abydos, null, holder, 0));
        ItemStack blank = new ItemStack(item);
        assertEquals(0.0F, ItemProperties.getProperty(item, state).call(blank, null, holder, 0));
        // A dimension string that is not a valid resource location makes destination() return
        // null.
        assertNull(GoauldStargateLocatorItem.destination(locatorAimedAt("not a location!", BlockPos.ZERO)));
    }

    /** With Simulated: a navigation table holding the locator steers to its stored gate, at the table's own height. */
    @Test
    void aNavigationTableHoldingTheLocatorSteersToItsStoredGate() {
        // The table is at y 90 while the gate is at y 70; the expected target keeps the gate's x
        // and z centres but uses the table's y + 0.5.
        NavTableBlockEntity table = new NavTableBlockEntity(new BlockPos(1000, 90, 1000), Blocks.STONE.defaultBlockState());
        table.setLevel(TestGame.overworld());
        table.setHeldItem(locatorAimedAt("minecraft:overworld", new BlockPos(1000, 70, 2000)));
        assertEquals(new Vec3(1000.5, 90.5, 2000.5), table.getTarget());
        // The target lies straight along +z from the table (z 1000 to 2000, same x), so the
        // heading is (0, 0, 1).
        assertEquals(new Vec3(0, 0, 1), table.getHeading());
    }
}
