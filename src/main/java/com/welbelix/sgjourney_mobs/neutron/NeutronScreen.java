/*
 * Draws the client screen for the machine behind NeutronMenu: two chemical tanks and a fuel tank
 * filled in proportion to their amounts, a pair of activity arrows, slot backgrounds and hover
 * tooltips. Every frame reads straight from menu.machine, so the screen holds no copy of machine
 * state. Its one widget is a button that sends inventory button id 0 to the server, and render
 * relabels it from redstoneMode each frame. renderBg paints the panel first, then renderLabels
 * draws text in panel-relative coordinates, and render adds tooltips on top last.
 */
package com.welbelix.sgjourney_mobs.neutron;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class NeutronScreen extends AbstractContainerScreen<NeutronMenu> {
    private static final ResourceLocation METAL = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_blast_furnace_side.png");
    private static final int GOLD = 0xFFE6B558, PALE = 0xFFE8D9B3;
    private Button redstone;

    public NeutronScreen(NeutronMenu m, Inventory i, Component t) {
        // The size is set here, before init runs, so that the base class can centre a 216x226
        // panel when it computes leftPos and topPos; the inventory label x of 28 lines up with the
        // player slot grid drawn at x=28.
        super(m, i, t); imageWidth = 216; imageHeight = 226; inventoryLabelX = 28; inventoryLabelY = 131;
    }

    /**
     * The button spans x 48..168, which centres it on the panel ((216-120)/2 = 48). Its label
     * starts empty because render sets it every frame. A click does nothing when gameMode is null.
     */
    @Override protected void init() { super.init(); redstone = addRenderableWidget(Button.builder(Component.empty(), b -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0); }).bounds(leftPos + 48, topPos + 114, 120, 16).build()); }
    private Component text(String key) { return Component.translatable("gui.sgjourney_mobs.neutron." + key); }
    @Override protected void renderBg(GuiGraphics g, float p, int mx, int my) {
        // Stretches the whole 16x16 texture across the full 216x226 panel.
        g.blit(METAL, leftPos, topPos, 216, 226, 0.0F, 0.0F, 16, 16, 16, 16);
        g.fill(leftPos + 5, topPos + 5, leftPos + 211, topPos + 221, 0xF01B1912);
        frame(g, 5, 5, 206, 216, 0xFF937038); frame(g, 9, 24, 198, 88, 0xFF66512A);
        // These tank rectangles must stay in step with the isHovering regions in render, or the
        // tooltips will drift off the tanks.
        tank(g, 26, 41, 20, 48, MekanismBridge.amount(menu.machine.chemicals[0]), NeutronBlockEntity.CHEMICAL_CAPACITY, MekanismBridge.color(menu.machine.chemicals[0]));
        tank(g, 170, 41, 20, 48, MekanismBridge.amount(menu.machine.chemicals[1]), NeutronBlockEntity.CHEMICAL_CAPACITY, MekanismBridge.color(menu.machine.chemicals[1]));
        tank(g, 98, 41, 20, 48, menu.machine.fuel.getFluidAmount(), NeutronBlockEntity.FUEL_CAPACITY, 0x8EB72D);
        g.fill(leftPos + 25, topPos + 38, leftPos + 47, topPos + 40, 0xFF42C778); g.fill(leftPos + 169, topPos + 38, leftPos + 191, topPos + 40, 0xFFDB5444);
        int glow = menu.machine.operations > 0 ? 0xFF37DFEB : 0xFF38545A;
        // Each arrow is a 22x4 shaft at y 60..64 with a 4x10 head at x+18..x+22 spanning y 57..67.
        for (int x : new int[]{55, 132}) { g.fill(leftPos+x, topPos+60, leftPos+x+22, topPos+64, glow); g.fill(leftPos+x+18, topPos+57, leftPos+x+22, topPos+67, glow); }
        for (int x : new int[]{28, 100, 172}) slot(g, x, 94);
        // Three inventory rows start at y 142 and the hotbar sits at y 200, which leaves a 4 px
        // gap after the last row ends at 142+3*18 = 196.
        for (int row = 0; row < 3; row++) for (int c = 0; c < 9; c++) slot(g, 28 + c * 18, 142 + row * 18);
        for (int c = 0; c < 9; c++) slot(g, 28 + c * 18, 200);
    }
    private void frame(GuiGraphics g, int x, int y, int w, int h, int c) { x += leftPos; y += topPos; g.fill(x,y,x+w,y+1,c); g.fill(x,y+h-1,x+w,y+h,c); g.fill(x,y,x+1,y+h,c); g.fill(x+w-1,y,x+w,y+h,c); }
    private void slot(GuiGraphics g, int x, int y) { g.fill(leftPos+x-1, topPos+y-1, leftPos+x+17, topPos+y+17, 0xFF977137); g.fill(leftPos+x, topPos+y, leftPos+x+16, topPos+y+16, 0xFF292318); }
    /**
     * The fill height is amount*(h-2)/max, clamped to 0..h-2 and computed in long. For example,
     * 5000 of 10000 in a 48-tall tank gives 5000*46/10000 = 23 px. OR-ing in 0xFF000000 forces the
     * colour opaque, and the highlight stripe is drawn only when something is filled.
     */
    private void tank(GuiGraphics g, int x, int y, int w, int h, long amount, long max, int color) { g.fill(leftPos+x, topPos+y, leftPos+x+w, topPos+y+h, 0xFF080B0C); int fill = (int) Math.min(h - 2, Math.max(0, amount) * (h - 2) / max); g.fill(leftPos+x+1, topPos+y+h-1-fill, leftPos+x+w-1, topPos+y+h-1, 0xFF000000 | color); if (fill > 0) g.fill(leftPos+x+3, topPos+y+h-1-fill, leftPos+x+5, topPos+y+h-1, 0x447FFFFF); frame(g, x, y, w, h, 0xFFB68C42); }
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        // The scale is min(1, 196/width), so only titles wider than 196 px shrink; a 245 px title
        // gets 0.8. The text is drawn at -width/2 after translating to the panel centre, so it
        // stays centred at any scale.
        float s = Math.min(1, 196f / font.width(title)); g.pose().pushPose(); g.pose().translate(imageWidth / 2f, 11f, 0f); g.pose().scale(s, s, 1); g.drawString(font, title, -font.width(title) / 2, 0, GOLD, false); g.pose().popPose();
        g.drawCenteredString(font, text("input"), 36, 28, PALE); g.drawCenteredString(font, text("fuel"), 108, 28, PALE); g.drawCenteredString(font, text("output"), 180, 28, PALE);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, PALE, false);
    }
    @Override public void render(GuiGraphics g, int mx, int my, float p) {
        // The button label is set before super.render so it shows the current mode in the same
        // frame.
        redstone.setMessage(text("redstone." + menu.machine.redstoneMode)); super.render(g, mx, my, p); renderTooltip(g, mx, my);
        NeutronBlockEntity m = menu.machine;
        // isHovering takes panel-relative coordinates, which match the tank positions used in
        // renderBg.
        if (isHovering(26, 41, 20, 48, mx, my)) g.renderTooltip(font, List.of(MekanismBridge.name(m.chemicals[0]), Component.literal(MekanismBridge.amount(m.chemicals[0]) + " / 10,000 mB"), text("input_side")), Optional.empty(), mx, my);
        if (isHovering(170, 41, 20, 48, mx, my)) g.renderTooltip(font, List.of(MekanismBridge.name(m.chemicals[1]), Component.literal(MekanismBridge.amount(m.chemicals[1]) + " / 10,000 mB"), text("output_side")), Optional.empty(), mx, my);
        if (isHovering(98, 41, 20, 48, mx, my)) g.renderTooltip(font, List.of(text("fuel_name"), Component.literal(m.fuel.getFluidAmount() + " / 10,000 mB"), text("fuel_rate")), Optional.empty(), mx, my);
        // These two regions cover the arrows, and both show the status and the
        // operations/maximumRate pair.
        if (isHovering(49, 48, 45, 32, mx, my) || isHovering(124, 48, 42, 32, mx, my)) g.renderTooltip(font, List.of(text("status." + m.status), Component.translatable("gui.sgjourney_mobs.neutron.rate", m.operations, m.maximumRate)), Optional.empty(), mx, my);
        // Slots 0, 1 and 2 sit at x 28, 172 and 100. The hint for each appears only while its slot
        // is empty, so it never competes with an item tooltip.
        if (isHovering(28, 94, 16, 16, mx, my) && !menu.getSlot(0).hasItem()) g.renderTooltip(font, text("input_container"), mx, my); if (isHovering(172, 94, 16, 16, mx, my) && !menu.getSlot(1).hasItem()) g.renderTooltip(font, text("output_container"), mx, my);
        if (isHovering(100, 94, 16, 16, mx, my) && !menu.getSlot(2).hasItem()) g.renderTooltip(font, text("fuel_container"), mx, my);
    }
}
