// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.render;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.fluids.FluidStack;

// Draws a tank gauge: filled from the bottom in proportion to amount / capacity.
public class FluidTankRenderer {
    private final long capacity;
    private final boolean showCapacity;
    private final int width;
    private final int height;

    public FluidTankRenderer(int capacity, boolean showCapacity, int width, int height) {
        this.capacity = capacity;
        this.showCapacity = showCapacity;
        this.width = width;
        this.height = height;
    }

    public void render(GuiGraphics graphics, int x, int y, FluidStack fluid) {
        if (fluid == null || fluid.isEmpty() || capacity <= 0)
            return;
        int filled = (int) Math.max(1, Math.min(height, fluid.getAmount() * height / capacity));
        graphics.fill(x, y + height - filled, x + width, y + height, 0xFF2D7FBF);
    }
}
