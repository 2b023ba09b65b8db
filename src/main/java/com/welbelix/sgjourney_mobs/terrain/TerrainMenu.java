/*
 * Container menu with no slots that only records a terrain device's position, staying valid while
 * that position holds a TerrainDevice within 12 blocks of the player.
 */
package com.welbelix.sgjourney_mobs.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class TerrainMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    /**
     * The buffer form reads the position that was written into the open-screen buffer.
     */
    public TerrainMenu(int id, Inventory inv, FriendlyByteBuf buf) { super(TerrainRegistration.MENU, id); pos = buf.readBlockPos(); }
    public TerrainMenu(int id, Inventory inv, TerrainDevice d) { super(TerrainRegistration.MENU, id); pos = d.getBlockPos(); }
    @Override public boolean stillValid(Player p) { return p.level().getBlockEntity(pos) instanceof TerrainDevice && TerrainDevice.near(p, pos, 12.0); }
    /**
     * With no slots, shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
}
