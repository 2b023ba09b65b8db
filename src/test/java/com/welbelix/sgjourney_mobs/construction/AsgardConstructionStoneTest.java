package com.welbelix.sgjourney_mobs.construction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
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

/** J56: the Asgard construction stone samples a block and builds, refuses and undoes shapes. */
class AsgardConstructionStoneTest {
    private static List<String> send(ServerPlayer player, String action, BlockPos anchor, String shape, int size) {
        int before = player.getReceivedMessages().size();
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket(action, anchor, shape, size, size, size, false, 0));
        return player.getReceivedMessages().subList(before, player.getReceivedMessages().size()).stream().map(Component::getString).toList();
    }

    @Test
    void sampledMaterialIsBuiltFromTheInventoryAndUndone() {
        var level = TestGame.overworld();
        ServerPlayer player = TestGame.player("T4Asgard");
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        player.teleportTo(level, 700.5, 64, 700.5, 0, 0);
        BlockPos sample = new BlockPos(702, 63, 700);
        level.setBlock(sample, Blocks.COBBLESTONE.defaultBlockState(), 3);
        ItemStack stone = new ItemStack(ModItems.ASGARD_CONSTRUCTION_STONE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stone);
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 10));
        player.gameMode.useItemOn(player, level, stone, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(sample), Direction.UP, sample, false));

        BlockPos anchor = new BlockPos(703, 64, 703);
        assertEquals(List.of("Asgard construction sequence started: 8 projected blocks"), send(player, "build", anchor, "cube", 2));
        assertEquals(List.of("A construction job is already active. Cancel it before starting another."), send(player, "build", anchor, "cube", 2));
        TestGame.tick(5);
        assertTrue(player.getReceivedMessages().stream().map(Component::getString).anyMatch("Asgard construction complete: 8 blocks placed."::equals));
        for (BlockPos pos : BlockPos.betweenClosed(anchor, anchor.offset(1, 1, 1))) assertTrue(level.getBlockState(pos).is(Blocks.COBBLESTONE), pos.toString());
        int left = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(Items.COBBLESTONE)) left += player.getInventory().getItem(slot).getCount();
        }
        assertEquals(2, left, "each placed block took one stone from the inventory");

        assertEquals(List.of("Undoing the last Asgard construction."), send(player, "undo", anchor, "cube", 2));
        TestGame.tick(5);
        assertTrue(level.getBlockState(anchor).isAir());
        assertEquals(List.of("There is no completed shape to undo."), send(player, "undo", anchor, "cube", 2));
    }

    @Test
    void badSizesFarAnchorsAndEmptyHandsAreRefused() {
        var level = TestGame.overworld();
        ServerPlayer player = TestGame.player("T4AsgardRules");
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        player.teleportTo(level, 760.5, 64, 760.5, 0, 0);
        BlockPos near = new BlockPos(762, 64, 760);
        assertEquals(List.of("Keep the Asgard Construction Stone in either hand."), send(player, "build", near, "cube", 2));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.ASGARD_CONSTRUCTION_STONE.get()));
        assertEquals(List.of("Invalid shape or size. Every axis must be between 1 and 48."), send(player, "build", near, "cube", 49));
        assertEquals(List.of("Invalid shape or size. Every axis must be between 1 and 48."), send(player, "build", near, "pyramid", 2));
        assertEquals(List.of("The construction anchor is too far away."), send(player, "build", near.offset(500, 0, 0), "cube", 2));
        assertEquals(List.of("There is no active construction job."), send(player, "cancel", near, "cube", 2));
    }
}
