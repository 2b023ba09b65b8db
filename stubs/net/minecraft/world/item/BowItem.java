// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }
}
