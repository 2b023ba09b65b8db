// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.event.enchanting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.BlockEvent;

public class EnchantmentLevelSetEvent extends BlockEvent {
    private final int enchantRow;
    private final int power;
    private final ItemStack itemStack;
    private final int originalLevel;
    private int enchantLevel;

    public EnchantmentLevelSetEvent(Level level, BlockPos pos, int enchantRow, int power, ItemStack itemStack, int enchantLevel) {
        super(level, pos, level.getBlockState(pos));
        this.enchantRow = enchantRow;
        this.power = power;
        this.itemStack = itemStack;
        this.originalLevel = enchantLevel;
        this.enchantLevel = enchantLevel;
    }

    @Override
    public Level getLevel() {
        return (Level) super.getLevel();
    }

    public int getEnchantRow() {
        return enchantRow;
    }

    public ItemStack getItem() {
        return itemStack;
    }

    /**
     * power and originalLevel are stored but never read out here, unlike NeoForge's getPower and
     * getOriginalLevel.
     */
    public int getEnchantLevel() {
        return enchantLevel;
    }

    public void setEnchantLevel(int level) {
        this.enchantLevel = level;
    }
}
