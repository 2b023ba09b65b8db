/*
 * Draws the roster screen entirely from solid ARGB fills, with no texture. renderBg paints the
 * panel and the band behind the tokens, frames every menu slot, and adds a recovery bar under each
 * of the first ROSTER_SLOTS slots, read from the token in it. renderLabels then writes text in
 * panel-relative coordinates. render runs the base pass and then draws tooltips.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;
import com.welbelix.sgjourney_mobs.menu.CompanionRosterMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * SG team roster: four companion token slots with a recovery bar under each, then the player
 * inventory.
 */
public class CompanionRosterScreen extends AbstractContainerScreen<CompanionRosterMenu> {
    /**
     * The background's F0 alpha is slightly translucent; every other colour here is opaque.
     */
    private static final int BACKGROUND = 0xF00A1016;
    private static final int PANEL = 0xFF111C24;
    private static final int PANEL_INSET = 0xFF081116;
    private static final int FRAME = 0xFF4F6F82;
    private static final int FRAME_BRIGHT = 0xFF9CC4D8;
    private static final int TEXT = 0xFFE8E1C8;
    private static final int MUTED_TEXT = 0xFF8FA8B2;
    private static final int DEPLOYED = 0xFF5BD46A;
    private static final int READY = 0xFF5BB8E0;
    private static final int RECOVERING = 0xFFE0A040;

    public CompanionRosterScreen(CompanionRosterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The base init centres the panel on screen from these sizes, which sets leftPos and
        // topPos for all drawing below.
        this.imageWidth = 176;
        this.imageHeight = 166;
        // Puts the inventory caption below the roster band, which ends at 64.
        this.inventoryLabelY = 72;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips come after super.render so they sit over slots and items.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Later fills paint over earlier ones, so the outer fill, the panel inset 3 px, and the
        // outline must come in this order.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BACKGROUND);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, PANEL);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, FRAME);
        // The roster band behind the four token slots.
        graphics.fill(leftPos + 44, topPos + 26, leftPos + 132, topPos + 64, PANEL_INSET);
        graphics.renderOutline(leftPos + 44, topPos + 26, 88, 38, FRAME);

        // Slot indexes below ROSTER_SLOTS are treated as token slots, so the menu's slot order
        // decides which slots get the bright frame and a bar.
        for (int index = 0; index < this.menu.slots.size(); index++) {
            Slot slot = this.menu.slots.get(index);
            drawSlot(graphics, leftPos + slot.x, topPos + slot.y, index < CompanionRosterMenu.ROSTER_SLOTS);
            if (index < CompanionRosterMenu.ROSTER_SLOTS) {
                // The bar starts 19 px below the slot: 16 px item area, then the 1 px frame, then
                // a 2 px gap.
                drawRecovery(graphics, leftPos + slot.x, topPos + slot.y + 19, slot.getItem());
            }
        }
    }

    /**
     * 16x16 item area with a one-pixel frame; token slots get the brighter frame.
     */
    private static void drawSlot(GuiGraphics graphics, int x, int y, boolean token) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, token ? FRAME_BRIGHT : FRAME);
        graphics.fill(x, y, x + 16, y + 16, PANEL_INSET);
    }

    /**
     * A 16 px bar under a token slot: the fill is the token's recovery, green while the companion
     * is out, blue when ready, amber while it recovers.
     */
    private static void drawRecovery(GuiGraphics graphics, int x, int y, ItemStack token) {
        // The dark track is always drawn, so an empty slot or a non-token item shows an empty bar.
        graphics.fill(x, y, x + 16, y + 3, 0xFF1A262E);
        if (!(token.getItem() instanceof CompanionTokenItem)) {
            return;
        }
        // Clamping keeps the bar within 0..16 px; for example, a stored 150 draws as 100.
        int recovery = Math.max(0, Math.min(100, CompanionTokenItem.getRecovery(token)));
        // Deployed wins over recovery, so a deployed token is green even at 100.
        int color = CompanionTokenItem.isDeployed(token) ? DEPLOYED : recovery >= 100 ? READY : RECOVERING;
        // 100% fills all 16 px; for example 50% fills 8.
        graphics.fill(x, y, x + recovery * 16 / 100, y + 3, color);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, this.title, this.titleLabelX, this.titleLabelY, TEXT, false);
        // Centred at imageWidth / 2 = 88, between the title and the band at 26.
        graphics.drawCenteredString(font, Component.literal("Deployed while slotted"), imageWidth / 2, 16, MUTED_TEXT);
        graphics.drawString(font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, TEXT, false);
    }
}
