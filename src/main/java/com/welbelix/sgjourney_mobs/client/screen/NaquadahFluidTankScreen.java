/*
 * Draws a fluid tank menu using only coloured fills, with no background texture. The left gauge
 * fills in proportion to amount over capacity, using the fluid's tint and its still texture. Two
 * columns of slot frames with downward arrows sit beside it, and a player inventory grid sits
 * below. The labels give the column headings, the fluid name or an empty message, and the amount
 * over the capacity. The slot frames are only decoration: they line up with real item slots only
 * if NaquadahFluidTankMenu places its slots at these same panel offsets.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.menu.NaquadahFluidTankMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

public class NaquadahFluidTankScreen extends AbstractContainerScreen<NaquadahFluidTankMenu> {

    /**
     * Opaque ARGB palette except BACKGROUND, whose 0xF0 alpha lets the world show faintly behind
     * the panel.
     */
    private static final int BACKGROUND = 0xF0160C05;
    private static final int PANEL = 0xFF241407;
    private static final int INSET = 0xFF0E0905;
    private static final int GOLD = 0xFFFFC84A;
    private static final int GOLD_DARK = 0xFF755322;
    private static final int TEXT = 0xFFFFEBC0;
    private static final int MUTED = 0xFFB69A66;

    public NaquadahFluidTankScreen(NaquadahFluidTankMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // This is set before init so super.init() centres a 210x222 panel.
        this.imageWidth = 210;
        this.imageHeight = 222;
        this.titleLabelX = 10;
        this.titleLabelY = 8;
        this.inventoryLabelX = 24;
        this.inventoryLabelY = 130;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, BACKGROUND);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, GOLD);

        // The upper panel spans y 24 to 128 behind the gauge and transfer slots; the lower inset
        // spans y 137 to 218 behind the inventory.
        graphics.fill(this.leftPos + 7, this.topPos + 24, this.leftPos + this.imageWidth - 7,
                this.topPos + 128, PANEL);
        graphics.renderOutline(this.leftPos + 7, this.topPos + 24, this.imageWidth - 14, 104, GOLD_DARK);

        graphics.fill(this.leftPos + 7, this.topPos + 137, this.leftPos + this.imageWidth - 7,
                this.topPos + this.imageHeight - 4, INSET);

        drawFluidGauge(graphics);
        drawTransferSlot(graphics, 99, 43);
        drawTransferSlot(graphics, 99, 79);
        drawTransferSlot(graphics, 159, 43);
        drawTransferSlot(graphics, 159, 79);
        drawArrow(graphics, 107, 68);
        drawArrow(graphics, 167, 68);

        // Three main rows start at y 143 and end at 143 + 3 × 18 = 197; the hotbar at 201 leaves a
        // 4 px gap.
        drawInventorySlots(graphics, 24, 143, 3);
        drawInventorySlots(graphics, 24, 201, 1);
    }

    private void drawFluidGauge(GuiGraphics graphics) {
        int x = this.leftPos + 22;
        int y = this.topPos + 30;
        int width = 48;
        int height = 72;
        graphics.fill(x, y, x + width, y + height, INSET);

        int amount = this.menu.getFluidAmount();
        int capacity = this.menu.getCapacity();
        FluidStack fluid = this.menu.getFluidStack();
        // The fill uses the 68 px interior (72 - 4) and long math, so large amounts do not
        // overflow. For example, 16,000 of 64,000 mB gives 17 px, and a non-positive capacity
        // leaves the gauge empty.
        int fillHeight = capacity <= 0 ? 0 : (int) Math.min(height - 4L, (height - 4L) * amount / capacity);

        if (!fluid.isEmpty() && fillHeight > 0) {
            IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
            // Only the RGB channels of the tint are kept, and the fill is forced opaque, so a tint
            // with zero alpha still shows.
            int tint = extensions.getTintColor(fluid);
            int red = tint >>> 16 & 0xFF;
            int green = tint >>> 8 & 0xFF;
            int blue = tint & 0xFF;
            int bottom = y + height - 2;
            int top = bottom - fillHeight;
            // A solid colour goes down first and the texture is blended over it at 0.82 alpha, so
            // the gauge is still coloured when no still texture is given.
            graphics.fill(x + 2, top, x + width - 2, bottom, 0xFF000000 | red << 16 | green << 8 | blue);
            ResourceLocation still = extensions.getStillTexture(fluid);
            if (still != null) {
                // The 16x16 region is stretched over the whole fill area.
                ResourceLocation texture = directTexture(still);
                graphics.setColor(red / 255.0F, green / 255.0F, blue / 255.0F, 0.82F);
                graphics.blit(texture, x + 2, top, width - 4, fillHeight, 0.0F, 0.0F, 16, 16, 16, 16);
                // The colour is reset so that later fills and outlines are not tinted by the
                // fluid.
                graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }

        graphics.renderOutline(x, y, width, height, GOLD);
        graphics.renderOutline(x + 2, y + 2, width - 4, height - 4, GOLD_DARK);
    }

    /**
     * Turns a sprite id into a direct texture file path by adding "textures/" and ".png" only when
     * missing, e.g. "block/water_still" becomes "textures/block/water_still.png".
     */
    private static ResourceLocation directTexture(ResourceLocation still) {
        String path = still.getPath();
        if (!path.startsWith("textures/")) {
            path = "textures/" + path;
        }
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }
        return ResourceLocation.fromNamespaceAndPath(still.getNamespace(), path);
    }

    /**
     * Draws an 18x18 dark-gold frame one pixel outside a 16x16 inset at the given panel offset.
     */
    private void drawTransferSlot(GuiGraphics graphics, int x, int y) {
        int screenX = this.leftPos + x;
        int screenY = this.topPos + y;
        graphics.fill(screenX - 1, screenY - 1, screenX + 17, screenY + 17, GOLD_DARK);
        graphics.fill(screenX, screenY, screenX + 16, screenY + 16, INSET);
    }

    /**
     * The 2 px shaft runs from y - 4 to y + 2, and the head narrows downward through 8, 6 and 4
     * px, so the arrow points down. At y 68 it sits between slots that end at 59 and begin at 79.
     */
    private void drawArrow(GuiGraphics graphics, int x, int y) {
        int screenX = this.leftPos + x;
        int screenY = this.topPos + y;
        graphics.fill(screenX - 1, screenY - 4, screenX + 1, screenY + 2, GOLD);
        graphics.fill(screenX - 4, screenY, screenX + 4, screenY + 2, GOLD);
        graphics.fill(screenX - 3, screenY + 2, screenX + 3, screenY + 4, GOLD);
        graphics.fill(screenX - 2, screenY + 4, screenX + 2, screenY + 6, GOLD);
    }

    private void drawInventorySlots(GuiGraphics graphics, int x, int y, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                int slotX = this.leftPos + x + column * 18;
                int slotY = this.topPos + y + row * 18;
                graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, GOLD_DARK);
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, INSET);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT, false);
        // The headings are centred on x 107 and 167, the centres of the slot columns at 99 and
        // 159.
        graphics.drawCenteredString(this.font, Component.translatable("label.sgjourney_mobs.naquadah_tank.into"),
                107, 30, TEXT);
        graphics.drawCenteredString(this.font, Component.translatable("label.sgjourney_mobs.naquadah_tank.from"),
                167, 30, TEXT);
        FluidStack fluid = this.menu.getFluidStack();
        Component fluidName = fluid.isEmpty()
                ? Component.translatable("message.sgjourney_mobs.naquadah_tank.empty")
                : fluid.getHoverName();
        // Label coordinates are panel-relative, so imageWidth / 2 centres the text on the panel.
        graphics.drawCenteredString(this.font, fluidName, this.imageWidth / 2, 108, TEXT);
        graphics.drawCenteredString(this.font, formatNumber(this.menu.getFluidAmount()) + " / "
                + formatNumber(this.menu.getCapacity()) + " mB", this.imageWidth / 2, 119, MUTED);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, TEXT, false);
    }

    private static String formatNumber(int value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so the hovered slot's tooltip appears above the panel.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
