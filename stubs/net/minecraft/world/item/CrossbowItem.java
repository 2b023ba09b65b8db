// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
