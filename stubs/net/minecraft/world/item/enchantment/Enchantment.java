// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

// Simplified: an enchantment is its description and maximum level.
public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() {
        return maxLevel;
    }
}
