package com.welbelix.sgjourney_mobs.companion;

import net.minecraft.ChatFormatting;

/**
 * How rare a companion token is. The drop roll walks the constants in this order, so they run from
 * the most to the least common.
 */
public enum CompanionRarity {
    COMMON("Common", ChatFormatting.WHITE),
    UNCOMMON("Uncommon", ChatFormatting.GREEN),
    RARE("Rare", ChatFormatting.BLUE),
    LEGENDARY("Legendary", ChatFormatting.GOLD),
    MYTHIC("Mythic", ChatFormatting.LIGHT_PURPLE);

    private final String displayName;
    private final ChatFormatting color;

    CompanionRarity(String displayName, ChatFormatting color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String displayName() {
        return displayName;
    }

    public ChatFormatting color() {
        return color;
    }
}
