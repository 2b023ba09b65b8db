/*
 * Drives the Asgard construction stone through ServerboundConstructionStonePacket, the packet its
 * screen sends. NetworkRegistry is pointed at the test player, so PacketDistributor.sendToServer
 * is handled as that player's packet. A player first samples a block by using the stone on it.
 * Build, undo, cancel and settings actions then produce chat replies, and TestGame.tick moves an
 * active job forward so blocks are placed or reversed. The tests check material taken from and
 * given back to the inventory, the refusal messages, a pause when material runs out, and settings
 * stored on the stone. Each test uses its own player and its own area.
 */
package com.welbelix.sgjourney_mobs.construction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.items.AsgardConstructionStoneItem;
import com.welbelix.sgjourney_mobs.network.ServerboundConstructionStonePacket;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The Asgard construction stone samples a block and builds, refuses, pauses, cancels and undoes shapes; the configure screen's settings are kept on the stone. */
class AsgardConstructionStoneTest {
    /**
     * Sends one action with the same size on all three axes, not hollow and with rotation 0, then
     * returns only the messages that arrived during the send. No tick happens in between, so
     * replies must arrive within the sendToServer call.
     */
    private static List<String> send(ServerPlayer player, String action, BlockPos anchor, String shape, int size) {
        int before = player.getReceivedMessages().size();
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket(action, anchor, shape, size, size, size, false, 0));
        return player.getReceivedMessages().subList(before, player.getReceivedMessages().size()).stream().map(Component::getString).toList();
    }

    @Test
    void sampledMaterialIsBuiltFromTheInventoryAndUndone() {
        var level = TestGame.overworld();
        ServerPlayer player = TestGame.player("T4Asgard");
        // Makes the packets sent below count as coming from this player.
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        player.teleportTo(level, 700.5, 64, 700.5, 0, 0);
        BlockPos sample = new BlockPos(702, 63, 700);
        level.setBlock(sample, Blocks.COBBLESTONE.defaultBlockState(), 3);
        ItemStack stone = new ItemStack(ModItems.ASGARD_CONSTRUCTION_STONE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stone);
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 10));
        // Using the stone on the cobblestone sample makes cobblestone the material to build with.
        player.gameMode.useItemOn(player, level, stone, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(sample), Direction.UP, sample, false));

        BlockPos anchor = new BlockPos(703, 64, 703);
        // A cube of size 2 is 2*2*2 = 8 projected blocks.
        assertEquals(List.of("Asgard construction sequence started: 8 projected blocks"), send(player, "build", anchor, "cube", 2));
        // While the first job is still active, a second build with the same arguments is refused.
        assertEquals(List.of("A construction job is already active. Cancel it before starting another."), send(player, "build", anchor, "cube", 2));
        // Five ticks are enough here for all 8 blocks of the job to be placed.
        TestGame.tick(5);
        assertTrue(player.getReceivedMessages().stream().map(Component::getString).anyMatch("Asgard construction complete: 8 blocks placed."::equals));
        // betweenClosed from the anchor to anchor + (1,1,1) covers the 2x2x2 cube.
        for (BlockPos pos : BlockPos.betweenClosed(anchor, anchor.offset(1, 1, 1))) assertTrue(level.getBlockState(pos).is(Blocks.COBBLESTONE), pos.toString());
        // Adds up the cobblestone in every inventory slot, wherever the stack ended up.
        int left = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(Items.COBBLESTONE)) left += player.getInventory().getItem(slot).getCount();
        }
        // 10 stones were given and 8 blocks placed, which leaves 10 - 8 = 2.
        assertEquals(2, left, "each placed block took one stone from the inventory");

        // The completed build can be undone once the job is done.
        assertEquals(List.of("Undoing the last Asgard construction."), send(player, "undo", anchor, "cube", 2));
        TestGame.tick(5);
        assertTrue(level.getBlockState(anchor).isAir());
        left = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(Items.COBBLESTONE)) left += player.getInventory().getItem(slot).getCount();
        }
        // Undo returns all 8 placed stones, so 2 + 8 = 10 again.
        assertEquals(10, left, "undo gives back the 8 consumed stones");
        // Only the last completed shape can be undone; after one undo there is nothing left to
        // undo.
        assertEquals(List.of("There is no completed shape to undo."), send(player, "undo", anchor, "cube", 2));
    }

    @Test
    void badSizesFarAnchorsAndEmptyHandsAreRefused() {
        var level = TestGame.overworld();
        ServerPlayer player = TestGame.player("T4AsgardRules");
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        player.teleportTo(level, 760.5, 64, 760.5, 0, 0);
        BlockPos near = new BlockPos(762, 64, 760);
        // With the stone in neither hand, the build is refused before anything else is checked.
        assertEquals(List.of("Keep the Asgard Construction Stone in either hand."), send(player, "build", near, "cube", 2));
        // The stone in the off hand is enough to pass the hand check.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.ASGARD_CONSTRUCTION_STONE.get()));
        // 49 is one over the per-axis maximum of 48.
        assertEquals(List.of("Invalid shape or size. Every axis must be between 1 and 48."), send(player, "build", near, "cube", 49));
        // An unknown shape name gets the same message as a bad size.
        assertEquals(List.of("Invalid shape or size. Every axis must be between 1 and 48."), send(player, "build", near, "pyramid", 2));
        // An anchor 500 blocks along x from the player is refused as too far away.
        assertEquals(List.of("The construction anchor is too far away."), send(player, "build", near.offset(500, 0, 0), "cube", 2));
        // Cancel with no running job answers with a message and changes nothing.
        assertEquals(List.of("There is no active construction job."), send(player, "cancel", near, "cube", 2));
    }

    @Test
    void aBuildShortOfMaterialPausesAndCancelReversesOnlyTheBlocksItPlaced() {
        var level = TestGame.overworld();
        ServerPlayer player = TestGame.player("T4AsgardShort");
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        player.teleportTo(level, 820.5, 64, 700.5, 0, 0);
        BlockPos sample = new BlockPos(822, 63, 700);
        level.setBlock(sample, Blocks.COBBLESTONE.defaultBlockState(), 3);
        ItemStack stone = new ItemStack(ModItems.ASGARD_CONSTRUCTION_STONE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stone);
        // Only 3 stones against 8 positions, so the build runs out of material.
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 3));
        player.gameMode.useItemOn(player, level, stone, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(sample), Direction.UP, sample, false));
        BlockPos anchor = new BlockPos(823, 64, 703);
        // This position is already cobblestone and is skipped. That leaves 7 blocks to place but
        // only 3 stones, so the job places 3 and then pauses.
        level.setBlock(anchor, Blocks.COBBLESTONE.defaultBlockState(), 3); // already there, skipped

        send(player, "build", anchor, "cube", 2);
        TestGame.tick(5);
        assertTrue(player.getReceivedMessages().stream().map(Component::getString).anyMatch(line -> line.startsWith("Construction paused: add more ")));
        // A paused job is still active, so undo is refused until it is cancelled.
        assertEquals(List.of("Cancel the active construction before using undo."), send(player, "undo", anchor, "cube", 2));
        assertEquals(List.of("Construction cancelled. Reversing placed blocks."), send(player, "cancel", anchor, "cube", 2));
        TestGame.tick(2);
        assertTrue(player.getReceivedMessages().stream().map(Component::getString).anyMatch("Asgard construction rollback complete."::equals));
        int cobble = 0;
        for (BlockPos pos : BlockPos.betweenClosed(anchor, anchor.offset(1, 1, 1))) if (level.getBlockState(pos).is(Blocks.COBBLESTONE)) cobble++;
        // Cancel removes only the 3 blocks the job placed, so just the block that was there before
        // remains: 1.
        assertEquals(1, cobble, "the three placed blocks are gone, the one that was there stays");
        assertTrue(level.getBlockState(anchor).is(Blocks.COBBLESTONE));
        // A cancelled job never completed, so it leaves no shape for undo.
        assertEquals(List.of("There is no completed shape to undo."), send(player, "undo", anchor, "cube", 2));
    }

    @Test
    void theConfiguredSettingsAreKeptOnTheStoneAndAHollowShapeProjectsOnlyItsShell() {
        var level = TestGame.overworld();
        ServerPlayer player = TestGame.player("T4AsgardConfig");
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        player.teleportTo(level, 860.5, 64, 700.5, 0, 0);
        ItemStack stone = new ItemStack(ModItems.ASGARD_CONSTRUCTION_STONE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stone);
        BlockPos sample = new BlockPos(862, 63, 700);
        level.setBlock(sample, Blocks.COBBLESTONE.defaultBlockState(), 3);
        player.gameMode.useItemOn(player, level, stone, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(sample), Direction.UP, sample, false));
        BlockPos anchor = new BlockPos(863, 64, 703);

        // A valid settings packet for a hollow 5x6x7 sphere with rotation 6. The assertion below
        // expects the rotation to be stored as 2.
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket("settings", anchor, "sphere", 5, 6, 7, true, 6));
        // An unknown shape makes the whole packet ignored, so the 9x9x9 sizes are not stored
        // either.
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket("settings", anchor, "pyramid", 9, 9, 9, false, 0));
        // A zero size on one axis likewise drops the whole packet, shape included.
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket("settings", anchor, "cube", 0, 9, 9, false, 0));
        // Reads the settings back from the stack that the player holds in the main hand.
        var settings = AsgardConstructionStoneItem.settings(stone);
        assertEquals(List.of(ConstructionShape.SPHERE, 5, 6, 7, true, 2),
                List.of(settings.shape(), settings.sizeX(), settings.sizeY(), settings.sizeZ(), settings.hollow(), settings.rotation()),
                "the valid settings stay; an unknown shape or a zero size is ignored");

        int before = player.getReceivedMessages().size();
        // A hollow 3x3x3 cube projects only its shell: 27 - 1 inner block = 26.
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket("build", anchor, "cube", 3, 3, 3, true, 0));
        assertEquals("Asgard construction sequence started: 26 projected blocks", player.getReceivedMessages().get(before).getString());
        // Cancels the started job and ticks, so its rollback runs before the test ends.
        send(player, "cancel", anchor, "cube", 3);
        TestGame.tick(2);
    }
}
