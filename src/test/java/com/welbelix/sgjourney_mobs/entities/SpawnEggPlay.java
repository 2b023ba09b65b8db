package com.welbelix.sgjourney_mobs.entities;

import java.util.List;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Small play helper: a player at a spot of their own, and a spawn egg used on the ground. */
public final class SpawnEggPlay {
    private SpawnEggPlay() {
    }

    public static ServerPlayer playerAt(String name, double x, double y, double z) {
        ServerPlayer player = TestGame.player(name);
        player.moveTo(x, y, z, 0.0F, 0.0F);
        return player;
    }

    /** The player right-clicks the top of the block below (x, y, z) with the egg in the main hand. */
    public static <T extends Entity> T useEgg(ServerPlayer player, Item egg, Class<T> type, int x, int y, int z) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(egg));
        BlockPos below = new BlockPos(x, y - 1, z);
        new ItemStack(egg).getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false)));
        List<T> found = TestGame.overworld().getEntitiesOfClass(type, new AABB(x - 1, y - 1, z - 1, x + 2, y + 2, z + 2));
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
