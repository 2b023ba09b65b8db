// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// An iris; its remaining durability is kept in the stack's custom data.
public class StargateIrisItem extends Item {
    private final ResourceLocation texture;
    private final Supplier<Integer> maxDurability;

    public StargateIrisItem(Properties properties, ResourceLocation texture, Supplier<Integer> maxDurability) {
        super(properties);
        this.texture = texture;
        this.maxDurability = maxDurability;
    }

    public ResourceLocation getIrisTexture() {
        return texture;
    }

    public int getMaxDurability() {
        return maxDurability.get();
    }

    public static int getDurability(ItemStack stack) {
        if (!(stack.getItem() instanceof StargateIrisItem iris))
            return 0;
        var tag = ItemData.read(stack);
        return tag.contains("Durability") ? tag.getInt("Durability") : iris.getMaxDurability();
    }

    // False once the iris is used up.
    public static boolean decreaseDurability(ItemStack stack) {
        int durability = getDurability(stack) - 1;
        if (durability <= 0)
            return false;
        ItemData.edit(stack, tag -> tag.putInt("Durability", durability));
        return true;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return getDurability(stack) < getMaxDurability();
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F * getDurability(stack) / Math.max(1, getMaxDurability()));
    }
}
