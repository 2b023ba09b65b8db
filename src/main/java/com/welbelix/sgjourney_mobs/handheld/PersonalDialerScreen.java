/*
 * Draws a two-page container screen for a handheld dialer, choosing the page from menu.page().
 * Page 0 shows gate telemetry, an energy bar, four cartouche rows with DIAL buttons, and the STOP,
 * DISCONNECT and CRYSTALS commands. Other pages show the crystal and power slots with a CARTOUCHES
 * button. Each frame, render sets which buttons are visible and active from the menu's synced
 * state and then draws. Every button sends its action number to the server through
 * handleInventoryButtonClick. Panels and slot frames are filled in renderBg, and text is drawn in
 * renderLabels, in coordinates relative to the panel.
 */
package com.welbelix.sgjourney_mobs.handheld;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.misc.InventoryUtil;

public final class PersonalDialerScreen extends AbstractContainerScreen<PersonalDialerMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/gui/dungeon_director.png");
    private static final int GOLD = 0xFFFFD477;
    private static final int PALE = 0xFFE9D2A0;
    private static final int MUTED = 0xFF8D8371;
    /**
     * Indexed by menu.status(). renderLabels clamps the index, so an out-of-range code shows the
     * first or last entry instead of throwing.
     */
    private static final String[] STATUS = {"Ready", "No Stargate in range", "Check control / power crystals", "Charging", "Encoding", "Connected", "Stopped", "Gate busy", "Invalid cartouche", "Dial failed", "Gate out of range"};
    /**
     * dial[i] belongs to cartouche slot i and sends action i.
     */
    private final DirectorButton[] dial = new DirectorButton[4];
    private DirectorButton stop;
    private DirectorButton disconnect;
    private DirectorButton crystals;
    private DirectorButton back;

    public PersonalDialerScreen(PersonalDialerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 300;
        this.imageHeight = 240;
    }

    /**
     * x and y are offsets from the panel's top-left corner. addRenderableWidget registers the
     * button so super.render draws it and mouse clicks reach it.
     */
    private DirectorButton button(int x, int y, int w, int h, String label, int action, boolean danger) {
        return addRenderableWidget(new DirectorButton(this.leftPos + x, this.topPos + y, w, h, Component.literal(label), action, danger));
    }

    @Override
    protected void init() {
        super.init();
        // The rows are 18 px apart starting at y 33, which lines them up with the cartouche names
        // drawn at 38 + i * 18 in renderLabels.
        for (int i = 0; i < 4; i++) dial[i] = button(244, 33 + i * 18, 36, 17, "DIAL", i, false);
        stop = button(203, 139, 78, 19, "STOP", 10, true);
        disconnect = button(203, 165, 78, 19, "DISCONNECT", 11, true);
        crystals = button(203, 191, 78, 19, "CRYSTALS", 21, false);
        // This button uses the same rectangle as STOP. render always shows exactly one of the two,
        // because back.visible is the opposite of the main-page flag.
        back = button(203, 139, 78, 19, "CARTOUCHES", 20, false);
    }

    /**
     * Darkens the whole window with a translucent fill before drawing the panel on top.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { graphics.fill(0, 0, width, height, 0xB0000000); renderBg(graphics, partialTick, mouseX, mouseY); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean main = menu.page() == 0;
        for (int i = 0; i < 4; i++) {
            dial[i].visible = main;
            // DIAL is enabled only when a gate is in range, no dial is in progress, nothing is
            // connected, and that row's slot holds an item.
            dial[i].active = menu.hasGate() && !menu.dialing() && !menu.connected() && !menu.getSlot(i).getItem().isEmpty();
        }
        stop.visible = disconnect.visible = crystals.visible = main;
        stop.active = menu.dialing();
        disconnect.active = menu.connected();
        back.visible = !main;
        // The visible and active flags must be set before super.render, so drawing and hover use
        // this frame's state and not the previous one.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Hovering the 117×8 energy bar shows exact values. For example, 1,500,000 of 2,000,000
        // reads "1.5M / 2.0M FE".
        if (main && inside(mouseX, mouseY, 21, 81, 117, 8)) graphics.renderTooltip(this.font, Component.literal(compact(menu.energy()) + " / " + compact(menu.capacity()) + " FE"), mouseX, mouseY);
        // On the crystal page, an empty slot shows a hint when hovered: slot 4 is the large
        // control crystal, 13 the energy core, 14 the fuel rods, and 5–12 the small crystals. Slot
        // coordinates are panel-relative, which inside accounts for.
        if (!main) for (int i = 4; i < 15; i++) { Slot slot = menu.getSlot(i); if (slot.getItem().isEmpty() && inside(mouseX, mouseY, slot.x, slot.y, 16, 16)) graphics.renderTooltip(this.font, Component.literal(i == 4 ? "Large control crystal" : i == 13 ? "DHD energy core / charged power item" : i == 14 ? "Naquadah fuel rods" : "Small DHD crystal"), mouseX, mouseY); }
    }
    /**
     * Half-open rectangle test in panel-relative coordinates, converted to screen space with
     * leftPos and topPos.
     */
    private boolean inside(int mx, int my, int x, int y, int w, int h) { return mx >= this.leftPos + x && mx < this.leftPos + x + w && my >= this.topPos + y && my < this.topPos + y + h; }

    @Override
    @SuppressWarnings("deprecation")
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        // Scales the whole 1484×1060 source texture down onto the 300×240 panel.
        graphics.blit(BACKGROUND, x, y, this.imageWidth, this.imageHeight, 0, 0, 1484, 1060, 1484, 1060);
        // Three nested fills, each 1–2 px inside the last, draw a dark outline, a bronze border
        // and a dark interior.
        graphics.fill(x + 19, y + 126, x + 194, y + 224, 0xFF090807);
        graphics.fill(x + 21, y + 128, x + 192, y + 222, 0xFF8F6324);
        graphics.fill(x + 22, y + 129, x + 191, y + 221, 0xFF0E0D0B);
        for (Slot slot : menu.slots) {
            // Slots the menu reports as inactive get no frame.
            if (!slot.isActive()) continue;
            int sx = x + slot.x, sy = y + slot.y;
            // An 18 px bronze frame around the 16 px item area.
            graphics.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF97662D);
            graphics.fill(sx, sy, sx + 16, sy + 16, 0xFF13110D);
        }
        if (menu.page() == 0) {
            graphics.fill(x + 21, y + 81, x + 138, y + 88, 0xFF805B2C);
            graphics.fill(x + 22, y + 82, x + 137, y + 87, 0xFF100F0B);
            // A capacity of zero gives a fraction of 0 instead of dividing by zero. The fraction
            // is clamped to 0–1, so energy 500 of 1000 fills 57 of the 115 px.
            double fraction = menu.capacity() > 0 ? (double) menu.energy() / menu.capacity() : 0.0;
            graphics.fill(x + 22, y + 82, x + 22 + (int) (115.0 * Math.min(1.0, Math.max(0.0, fraction))), y + 87, GOLD);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean main = menu.page() == 0;
        header(graphics, main ? "GATE TELEMETRY" : "DHD CRYSTALS", 82, 18);
        header(graphics, main ? "CARTOUCHES" : "POWER SYSTEM", 215, 18);
        if (main) {
            for (int i = 0; i < 4; i++) {
                ItemStack stack = menu.getSlot(i).getItem();
                String name = cartoucheName(stack);
                // Names are cut to 51 px so text starting at x 185 ends before the DIAL column at
                // 244. Empty slots use the muted colour.
                graphics.drawString(this.font, this.font.plainSubstrByWidth(name, 51), 185, 38 + i * 18, stack.isEmpty() ? MUTED : PALE, false);
            }
            if (menu.hasGate()) {
                graphics.drawString(this.font, "NEAREST GATE", 22, 41, GOLD, false);
                graphics.drawString(this.font, this.font.plainSubstrByWidth(menu.gatePos().toShortString(), 113), 22, 53, PALE, false);
                graphics.drawString(this.font, String.format(Locale.ROOT, "%.1f blocks", menu.distance()), 22, 65, PALE, false);
            } else graphics.drawString(this.font, "No gate in range", 22, 49, MUTED, false);
            graphics.drawString(this.font, "POWER " + compact(menu.energy()), 22, 73, GOLD, false);
            // Keeps the status code within STATUS's bounds.
            int index = Math.max(0, Math.min(STATUS.length - 1, menu.status()));
            // While dialing, the encoded count is appended, for example "Encoding  3 encoded".
            String status = STATUS[index] + (menu.dialing() ? "  " + menu.progress() + " encoded" : "");
            graphics.drawString(this.font, this.font.plainSubstrByWidth(status, 118), 22, 96, GOLD, false);
        } else {
            graphics.drawString(this.font, "Range: " + menu.range() + " blocks", 165, 42, GOLD, false);
            graphics.drawString(this.font, "Energy core", 165, 61, PALE, false);
            graphics.drawString(this.font, "Fuel rods", 165, 86, PALE, false);
            graphics.drawString(this.font, "POWER " + compact(menu.energy()), 208, 209, GOLD, false);
        }
        compactHeader(graphics, "INVENTORY", 80, 115);
        header(graphics, "COMMANDS", 211, 114);
    }
    private void compactHeader(GuiGraphics graphics, String label, int centerX, int y) {
        // Push and pop keep the translate and scale to this label only. Translating first and
        // drawing at 0,0 centres the 80%-size text on centerX.
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0.0F);
        graphics.pose().scale(0.80F, 0.80F, 1.0F);
        // A dark copy drawn 1 px down and right acts as a shadow under the gold text.
        graphics.drawCenteredString(this.font, label, 1, 1, 0xFF2C1908);
        graphics.drawCenteredString(this.font, label, 0, 0, GOLD);
        graphics.pose().popPose();
    }

    private void header(GuiGraphics graphics, String label, int centerX, int y) {
        // The same shadow technique as compactHeader, at full size.
        graphics.drawCenteredString(this.font, label, centerX + 1, y + 1, 0xFF2C1908);
        graphics.drawCenteredString(this.font, label, centerX, y, GOLD);
    }

    /**
     * Resolves a label in this order: the stack's custom name, then the destination dimension from
     * its block-entity data turned into title case, then the item's hover name.
     */
    private static String cartoucheName(ItemStack stack) {
        if (stack.isEmpty()) return "Empty";
        if (stack.has(DataComponents.CUSTOM_NAME)) return stack.getHoverName().getString();
        CompoundTag tag = InventoryUtil.getBlockEntityTag(stack);
        if (tag != null) {
            String dimension = tag.contains("dimension", Tag.TAG_STRING) ? tag.getString("dimension") : "";
            if (tag.contains("address", Tag.TAG_COMPOUND)) {
                CompoundTag address = tag.getCompound("address");
                if (address.contains("dimension", Tag.TAG_STRING)) {
                    String nested = address.getString("dimension");
                    // The dimension under "address" replaces the top-level one only when it parses
                    // as a resource location.
                    if (ResourceLocation.tryParse(nested) != null) dimension = nested;
                }
            }
            ResourceLocation destination = ResourceLocation.tryParse(dimension);
            if (destination != null) {
                String path = destination.getPath();
                // Keeps the last path segment and treats '-' like '_'. "minecraft:the_nether"
                // gives "The Nether", and "x:a/bar-baz" gives "Bar Baz".
                String[] words = path.substring(path.lastIndexOf('/') + 1).replace('-', '_').split("_");
                StringBuilder name = new StringBuilder();
                for (String word : words) {
                    // Skips empty pieces left by doubled or leading separators.
                    if (word.isEmpty()) continue;
                    if (!name.isEmpty()) name.append(' ');
                    name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                // If no words remain, falls through to the hover name.
                if (!name.isEmpty()) return name.toString();
            }
        }
        return stack.getHoverName().getString();
    }
    /**
     * Shortens a count to one decimal place with a G, M or k suffix at each threshold. 2,500,000
     * gives "2.5M", and 999 stays "999".
     */
    private static String compact(long value) {
        if (value >= 1_000_000_000L) return String.format(Locale.ROOT, "%.1fG", value / 1e9);
        if (value >= 1_000_000L) return String.format(Locale.ROOT, "%.1fM", value / 1e6);
        if (value >= 1_000L) return String.format(Locale.ROOT, "%.1fk", value / 1e3);
        return Long.toString(value);
    }

    /**
     * Custom-drawn button that carries the action number sent to the server. The danger flag
     * selects a red colour scheme.
     */
    private final class DirectorButton extends AbstractButton {
        private final int action;
        private final boolean danger;
        DirectorButton(int x, int y, int w, int h, Component text, int action, boolean danger) { super(x, y, w, h, text); this.action = action; this.danger = danger; }
        /**
         * Checks active again, and does nothing when the client or its game mode is absent.
         * Otherwise it sends the menu's container id with this button's action.
         */
        @Override public void onPress() { if (this.active && PersonalDialerScreen.this.minecraft != null && PersonalDialerScreen.this.minecraft.gameMode != null) PersonalDialerScreen.this.minecraft.gameMode.handleInventoryButtonClick(PersonalDialerScreen.this.menu.containerId, action); }
        @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hot = this.active && isHoveredOrFocused();
            // Colour priority: inactive grey first, then the danger palette, then the hover
            // highlight.
            int border = !this.active ? 0xFF4A443A : danger ? 0xFFC85A2D : hot ? 0xFFFFB12E : 0xFF906728;
            int body = !this.active ? 0xFF302A20 : danger ? (hot ? 0xFF552414 : 0xFF32170E) : (hot ? 0xFF604112 : 0xFF17120C);
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF080706);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, border);
            graphics.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + getHeight() - 2, body);
            int color = !this.active ? 0xFF6F685B : danger ? 0xFFFF8A55 : PALE;
            // Centres the text vertically, assuming 8 px text height.
            graphics.drawCenteredString(PersonalDialerScreen.this.font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, color);
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    }
}
