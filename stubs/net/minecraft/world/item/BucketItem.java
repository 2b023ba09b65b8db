// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

// A bucket holding one block's worth of a fluid (Fluids.EMPTY for the empty bucket); placing and scooping are not modelled.
public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }
}
