/*
 * Runs the client console for a terrain device's menu. It draws a fixed 420×318 virtual layout,
 * scaled and centred in the window, with a map area and a button panel. Every frame it re-reads
 * the client view for the device and draws the map, terminal or wall tiles in a 256-unit square.
 * Buttons and map clicks send integer action codes to the server through TerrainNetwork.Action.
 * Mouse input is converted from window pixels into virtual layout coordinates before testing the
 * map or forwarding to widgets, and widgets are positioned and drawn in those same coordinates.
 */
package com.welbelix.sgjourney_mobs.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TerrainScreen extends Screen implements MenuAccess<TerrainMenu> {
    private static final ResourceLocation BACKGROUND = TerrainRegistration.id("textures/gui/goauld_terrain_console.png");
    private final TerrainMenu menu;
    /**
     * Layout positions are in virtual 420×318 units. uiLeft and uiTop are in window pixels.
     */
    private int mapX, mapY, mapSize, panelX, uiLeft, uiTop;
    private float uiScale;
    private EditBox channel;
    private TerrainClient.View view;
    private double downX, downY;
    /**
     * channelInitialized makes the channel box take the server's channel only once per init, so
     * later updates do not overwrite what the user types.
     */
    private boolean dragging, selected, channelInitialized;
    private int selectedX, selectedZ;
    private final List<Button> scanButtons = new ArrayList<>(), modeButtons = new ArrayList<>();

    public TerrainScreen(TerrainMenu menu, Inventory ignored, Component title) { super(title); this.menu = menu; }
    @Override public TerrainMenu getMenu() { return menu; }
    @Override public boolean isPauseScreen() { return false; }
    @Override
    public void onClose() {
        // While the player still holds this menu, closing goes through closeContainer so the
        // server side is closed too. Otherwise the screen just closes itself.
        if (minecraft != null && minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.closeContainer();
        else super.onClose();
    }

    @Override
    public void tick() {
        if (minecraft == null || minecraft.player == null) return;
        // Closes the console when the player dies, the open container changes, or the menu stops
        // being valid, such as when the player is out of reach.
        if (!minecraft.player.isAlive() || minecraft.player.containerMenu != menu || !menu.stillValid(minecraft.player)) onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The inventory key closes the console unless the channel box has focus.
        if (!channel.isFocused() && minecraft.options.keyInventory.matches(key, scan)) { onClose(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    protected void init() {
        // Scales the layout to fit the window, capped at 1.5. For a 640×360 window the scale is
        // min(1.524, 1.132) ≈ 1.13.
        uiScale = Math.min(1.5f, Math.min(this.width / 420.0f, this.height / 318.0f));
        super.init();
        // init runs again on every resize, so button lists and the channel sync flag are reset
        // before the widgets are rebuilt.
        scanButtons.clear(); modeButtons.clear(); channelInitialized = false;
        uiLeft = (this.width - (int) Math.ceil(420.0f * uiScale)) / 2;
        uiTop = (this.height - (int) Math.ceil(318.0f * uiScale)) / 2;
        dragging = false;
        mapSize = 236; mapX = 30; mapY = 39; panelX = 296;
        channel = new EditBox(this.font, panelX, mapY + 26, 50, 16, Component.literal("Map channel"));
        // Only up to four digits are accepted, so parsing in the Link action can fail only on an
        // empty box, which is caught. Zero is then rejected by the 1–9999 check.
        channel.setMaxLength(4); channel.setFilter(s -> s.matches("[0-9]*")); channel.setValue("1"); addRenderableWidget(channel);
        button(panelX + 54, mapY + 25, 38, "Link", () -> { try { int n = Integer.parseInt(channel.getValue()); if (n >= 1 && n <= 9999) send(0, n, 0, 0); } catch (NumberFormatException ignored) {} });
        // Zoom is in blocks per map pixel. Zoom + halves it down to 1, and Zoom − doubles it up to
        // 16.
        button(panelX, mapY + 49, 44, "Zoom +", () -> send(3, Math.max(1, zoom() / 2), 0, 0));
        button(panelX + 48, mapY + 49, 44, "Zoom -", () -> send(3, Math.min(16, zoom() * 2), 0, 0));
        button(panelX, mapY + 74, 92, "Follow device", () -> send(5, 0, 0, 0));
        button(panelX, mapY + 99, 29, "Map", () -> send(6, 0, 0, 0));
        modeButtons.add(button(panelX + 31, mapY + 99, 29, "Terminal", () -> send(6, 1, 0, 0)));
        modeButtons.add(button(panelX + 62, mapY + 99, 30, "Display", () -> send(6, 2, 0, 0)));
        scanButtons.add(button(panelX, mapY + 127, 92, "Pause / resume scan", () -> send(2, 0, 0, 0)));
        // The scan radius steps by 16 and stays within 16–256.
        scanButtons.add(button(panelX, mapY + 152, 44, "Range -", () -> send(1, Math.max(16, radius() - 16), 0, 0)));
        scanButtons.add(button(panelX + 48, mapY + 152, 44, "Range +", () -> send(1, Math.min(256, radius() + 16), 0, 0)));
        button(panelX, mapY + mapSize - 20, 92, "Close", this::onClose);
        view = TerrainClient.view(menu.pos, true);
        if (view.received) { channel.setValue(Integer.toString(view.data.getInt("channel"))); channelInitialized = true; }
    }

    private Button button(int x, int y, int width, String text, Runnable action) { return addRenderableWidget(new ConsoleButton(x, y, width, text, action)); }
    private void send(int action, int first, int second, int third) { PacketDistributor.sendToServer(new TerrainNetwork.Action(menu.pos, action, first, second, third)); }
    /**
     * If the view is missing or reports a zoom below 1, 1 is used. radius falls back to 128 with
     * no view and never goes below 16.
     */
    private int zoom() { return view == null ? 1 : Math.max(1, view.data.getInt("zoom")); }
    private int radius() { return view == null ? 128 : Math.max(16, view.data.getInt("radius")); }

    @Override
    public void render(GuiGraphics graphics, int rawMouseX, int rawMouseY, float partialTick) {
        renderBackground(graphics, rawMouseX, rawMouseY, partialTick);
        // The view is polled every frame, so all drawn values and button states follow the latest
        // data received.
        view = TerrainClient.view(menu.pos, true);
        if (view.received && !channelInitialized && !channel.isFocused()) { channel.setValue(Integer.toString(view.data.getInt("channel"))); channelInitialized = true; }
        // Scan controls work only on scanner devices; the display-mode buttons work only on other
        // devices.
        for (Button button : scanButtons) button.active = view.received && view.data.getBoolean("scanner");
        for (Button button : modeButtons) button.active = view.received && !view.data.getBoolean("scanner");

        // Widgets live in virtual coordinates, so the mouse position is converted before they are
        // drawn under the same scale.
        int mouseX = (int) ((rawMouseX - uiLeft) / uiScale), mouseY = (int) ((rawMouseY - uiTop) / uiScale);
        graphics.pose().pushPose();
        graphics.pose().translate(uiLeft, uiTop, 0);
        graphics.pose().scale(uiScale, uiScale, 1.0f);
        graphics.blit(BACKGROUND, 0, 0, 420, 318, 0, 0, 1442, 1091, 1442, 1091);
        graphics.drawCenteredString(this.font, this.title, mapX + mapSize / 2, 24, 0xFFFFD477);
        graphics.drawCenteredString(this.font, "CONTROLS", panelX + 46, 25, 0xFFFFD477);
        graphics.drawString(this.font, "MAP CHANNEL", panelX, mapY + 11, 0xFFE8BD6C, false);
        graphics.fill(mapX, mapY, mapX + mapSize, mapY + mapSize, 0xFF080D12);
        if (view.received) {
            graphics.pose().pushPose();
            graphics.pose().translate(mapX, mapY, 0);
            // Content is drawn on a 256-unit canvas shrunk to the 236-pixel map area.
            graphics.pose().scale(mapSize / 256.0f, mapSize / 256.0f, 1.0f);
            if (view.data.getInt("mode") == 1) drawTerminal(graphics, view.terminal);
            else if (view.data.getInt("mode") == 3) {
                int columns = view.data.getInt("monitorWidth"), rows = view.data.getInt("monitorHeight");
                int width = columns * 256, height = rows * 256;
                // Fits the whole wall into the 256 square and centres it. For 3×1 tiles: 768×256
                // units, fit 1/3, so it is shifted down by (256 − 85.3) / 2 ≈ 85.3.
                float fit = 256.0f / Math.max(width, height);
                graphics.pose().translate((256.0f - width * fit) / 2.0f, (256.0f - height * fit) / 2.0f, 0.0f);
                graphics.pose().scale(fit, fit, 1.0f);
                graphics.fill(0, 0, width, height, TerrainWallCanvas.BACKGROUND);
                for (var texture : view.wallTextures.entrySet()) {
                    int x = texture.getKey() % columns * 256, y = texture.getKey() / columns * 256;
                    graphics.blit(texture.getValue().location(), x, y, 256, 256, 0, 0, 256, 256, 256, 256);
                }
            } else if (view.texture != null) graphics.blit(view.texture, 0, 0, 256, 256, 0, 0, view.textureSize, view.textureSize, view.textureSize, view.textureSize);
            graphics.pose().popPose();
            sidebar(graphics, "Ch " + view.data.getInt("channel") + " | " + view.data.getInt("tiles") + " chunks", mapY + 179, 0xFFE8BD6C);
            if (view.data.getBoolean("scanner")) {
                sidebar(graphics, "Radius: " + radius() + " blocks", mapY + 192, 0xFFB6C4CA);
                graphics.drawString(this.font, view.data.getBoolean("scanning") ? "Scan active" : "Scan paused", panelX, mapY + 204, 0xFFB6C4CA, false);
            }
            if (view.data.getInt("mode") == 0) {
                graphics.fill(mapX, mapY + mapSize - 13, mapX + mapSize, mapY + mapSize, 0xD0090B0C);
                graphics.drawString(this.font, "X " + view.data.getInt("x") + "  Z " + view.data.getInt("z") + " | " + zoom() + " b/px", mapX, mapY + mapSize - 10, 0xFFE8BD6C, false);
                if (selected) graphics.drawString(this.font, "Selected: " + selectedX + ", " + selectedZ, mapX + 3, mapY + 3, 0xFF9ADDD0, false);
            }
        } else graphics.drawCenteredString(this.font, "Waiting for map...", mapX + mapSize / 2, mapY + mapSize / 2, 0xFFFFC44A);
        border(graphics, mapX - 1, mapY - 1, mapX + mapSize + 1, mapY + mapSize + 1, 0xFF806226);
        // Widgets are drawn by hand with converted mouse coordinates, inside the scaled pose.
        for (Renderable widget : this.renderables) widget.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
    }

    private void sidebar(GuiGraphics graphics, String text, int y, int color) {
        // Shrinks text so it fits the 92-unit panel width; it never enlarges it.
        float scale = Math.min(1.0f, 92.0f / Math.max(1, this.font.width(text)));
        graphics.pose().pushPose();
        graphics.pose().translate(panelX, y, 0);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(this.font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private final class ConsoleButton extends Button {
        ConsoleButton(int x, int y, int width, String label, Runnable action) {
            super(x, y, width, 20, Component.literal(label), button -> action.run(), DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hot = this.active && this.isHoveredOrFocused();
            // The border is dim when inactive, bright when hovered or focused, and mid-tone
            // otherwise.
            int border = !this.active ? 0xFF514735 : hot ? 0xFFFFCF68 : 0xFFA17B37;
            graphics.fillGradient(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, hot ? 0xFF4A3820 : 0xFF29251C, 0xFF100F0C);
            TerrainScreen.border(graphics, this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, border);
            graphics.fill(this.getX() + 2, this.getY() + 2, this.getX() + this.width - 2, this.getY() + 3, this.active ? 0xFF645033 : 0xFF302C25);
            // The label is scaled to at most 0.85 and to fit within the button width minus 6. The
            // 9-unit font height times that scale centres it vertically in the 20-unit button.
            float scale = Math.min(0.85f, (this.width - 6.0f) / Math.max(1, TerrainScreen.this.font.width(this.getMessage())));
            graphics.pose().pushPose();
            graphics.pose().translate(this.getX() + this.width / 2.0f, this.getY() + (20.0f - 9.0f * scale) / 2.0f, 0.0f);
            graphics.pose().scale(scale, scale, 1.0f);
            graphics.drawCenteredString(TerrainScreen.this.font, this.getMessage(), 0, 0, !this.active ? 0xFF857A65 : hot ? 0xFFFFE5A0 : 0xFFE8C988);
            graphics.pose().popPose();
        }
    }

    private void drawTerminal(GuiGraphics graphics, TerrainTerminal terminal) {
        graphics.fill(0, 0, 256, 256, 0xff000000 | terminal.palette[terminal.background]);
        // fit places the whole terminal canvas inside the 256 square. scale combines it with the
        // terminal's own doubled scale so cells keep their 8×9 grid.
        float fit = Math.min(256.0f / terminal.canvasWidth, 256.0f / terminal.canvasHeight), scale = (float) (terminal.scale * 2.0) * fit;
        graphics.pose().pushPose();
        graphics.pose().translate((256.0f - terminal.canvasWidth * fit) / 2.0f, (256.0f - terminal.canvasHeight * fit) / 2.0f, 0.0f);
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0f);
        for (int row = 0; row < terminal.height; row++) for (int col = 0; col < terminal.width; col++) {
            int i = row * terminal.width + col;
            // Unlike the in-world renderer, every cell's background is filled here, not only cells
            // that differ from the default.
            graphics.fill(col * 8, row * 9, col * 8 + 8, row * 9 + 9, 0xff000000 | terminal.palette[terminal.bg[i] & 15]);
            if (terminal.text[i] != ' ') graphics.drawString(this.font, String.valueOf(terminal.text[i]), col * 8, row * 9, 0xff000000 | terminal.palette[terminal.fg[i] & 15], false);
        }
        if (terminal.blink && System.currentTimeMillis() / 500L % 2 == 0 && terminal.x >= 1 && terminal.x <= terminal.width && terminal.y >= 1 && terminal.y <= terminal.height)
            graphics.fill((terminal.x - 1) * 8, (terminal.y - 1) * 9 + 7, terminal.x * 8, (terminal.y - 1) * 9 + 9, 0xff000000 | terminal.palette[terminal.foreground]);
        graphics.pose().popPose();
        graphics.pose().popPose();
    }

    private static void border(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Draws a one-unit outline inside the given bounds: top, bottom, left and right edges.
        g.fill(x0, y0, x1, y0 + 1, color); g.fill(x0, y1 - 1, x1, y1, color);
        g.fill(x0, y0, x0 + 1, y1, color); g.fill(x1 - 1, y0, x1, y1, color);
    }

    /**
     * Tests a point in virtual coordinates against the half-open map square.
     */
    private boolean inside(double x, double y) { return x >= mapX && x < mapX + mapSize && y >= mapY && y < mapY + mapSize; }

    @Override
    public boolean mouseClicked(double rawX, double rawY, int button) {
        double x = (rawX - uiLeft) / uiScale, y = (rawY - uiTop) / uiScale;
        // A left press in the map only records the start point. Whether it was a pan or a click is
        // decided on release.
        if (button == 0 && inside(x, y)) { dragging = true; downX = x; downY = y; return true; }
        super.mouseClicked(x, y, button);
        // Clicks are always reported as handled, even when no widget takes them.
        return true;
    }

    @Override
    public boolean mouseDragged(double rawX, double rawY, int button, double dragX, double dragY) {
        // While the map is being dragged, drag events are swallowed; panning is applied once on
        // release.
        if (button == 0 && dragging) return true;
        return super.mouseDragged((rawX - uiLeft) / uiScale, (rawY - uiTop) / uiScale, button, dragX / uiScale, dragY / uiScale);
    }

    @Override
    public boolean mouseReleased(double rawX, double rawY, int button) {
        double x = (rawX - uiLeft) / uiScale, y = (rawY - uiTop) / uiScale;
        if (button == 0 && dragging) {
            dragging = false;
            if (view != null && view.received) {
                int mode = view.data.getInt("mode");
                // In map mode, a move of more than 4 units pans. The centre shifts opposite to the
                // drag by map pixels times zoom. For a 59-unit drag right at zoom 2: 59 × 256 /
                // 236 = 64 pixels, so x drops by 128.
                if (mode == 0 && Math.hypot(x - downX, y - downY) > 4.0) {
                    send(4, view.data.getInt("x") - (int) Math.round((x - downX) * 256.0 / mapSize * zoom()), view.data.getInt("z") - (int) Math.round((y - downY) * 256.0 / mapSize * zoom()), 0);
                } else if (inside(x, y)) {
                    if (mode == 3) {
                        int width = view.data.getInt("monitorWidth") * 256, height = view.data.getInt("monitorHeight") * 256;
                        double fit = (double) mapSize / Math.max(width, height);
                        // Undoes the fit-and-centre transform used when drawing the wall, giving
                        // wall pixel coordinates. Points in the letterbox margin are dropped.
                        double px = (x - mapX - (mapSize - width * fit) / 2.0) / fit, py = (y - mapY - (mapSize - height * fit) / 2.0) / fit;
                        if (px >= 0.0 && py >= 0.0 && px < width && py < height) send(7, (int) px, (int) py, 0);
                    } else {
                        int px = (int) ((x - mapX) * 256.0 / mapSize), py = (int) ((y - mapY) * 256.0 / mapSize);
                        // Selects the world position under the cursor: the centre at pixel 128
                        // plus the offset times zoom. For pixel 200 at zoom 4, that is x + 288.
                        selectedX = view.data.getInt("x") + (px - 128) * zoom();
                        selectedZ = view.data.getInt("z") + (py - 128) * zoom();
                        selected = true;
                        send(7, px, py, 0);
                    }
                }
            }
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double rawX, double rawY, double horizontal, double vertical) {
        double x = (rawX - uiLeft) / uiScale, y = (rawY - uiTop) / uiScale;
        // Over the map, scrolling up zooms in by halving blocks per pixel, and scrolling down
        // doubles it, using the same limits as the zoom buttons.
        if (inside(x, y) && vertical != 0) { send(3, vertical > 0 ? Math.max(1, zoom() / 2) : Math.min(16, zoom() * 2), 0, 0); return true; }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }
}
