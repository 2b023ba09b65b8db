// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, inventory.getItem(i));
        }
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // This stub drops full stacks at the exact point with no movement, unlike Minecraft,
            // which splits the stack into random pieces of 10 to 30 items and gives each piece a
            // random offset and motion.
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.split(stack.getMaxStackSize()));
            level.addFreshEntity(entity);
        }
    }
}
