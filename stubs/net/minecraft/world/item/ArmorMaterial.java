// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item;

import java.util.Map;

// Simplified: the numbers an armour material gives, without sounds, textures or repair ingredient.
public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, float toughness, float knockbackResistance) {
    public int getDefense(ArmorItem.Type type) {
        return defense.getOrDefault(type, 0);
    }
}
