// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
