/*
 * An unpaused screen that draws the board's snapshot through GalaxyMapDrawing onto a 480 by 288
 * canvas scaled to fit the window. Below the map sit three mode tabs, page buttons and a close
 * button. init() recomputes only the layout fields, so mode, page and selected persist across
 * resizes. renderMap adapts GuiGraphics to the drawing Canvas. In map mode a left click selects
 * the nearest world within 12 canvas units, and scrolling turns pages.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class GalaxyMapScreen extends Screen {
    public static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            GalaxyMapRegistration.MODID, "textures/gui/galaxy_status_map.png");
    private final GalaxyMapEntity board;
    private int mode;
    private int page;
    private int left;
    private int top;
    /**
     * Screen pixels per canvas unit; init() keeps it at 0.1 or above.
     */
    private float scale;
    /**
     * This world id is passed to the drawing until a click selects another.
     */
    private String selected = "earth";

    public GalaxyMapScreen(GalaxyMapEntity board) {
        super(Component.translatable("block." + GalaxyMapRegistration.MODID + ".galaxy_status_board"));
        this.board = board;
    }

    @Override
    protected void init() {
        // Fit the 480x288 map into the screen, leaving room for the button row below it.
        scale = Math.max(0.1F, Math.min((width - 24) / 480F, (height - 62) / 288F));
        // At 1000 by 600 the scale is min(976/480, 538/288), about 1.868, giving left 51 and top
        // 17.
        left = (int) ((width - 480F * scale) / 2F);
        top = (int) ((height - 288F * scale - 28F) / 2F);
        // The button row starts 5 pixels below the scaled map.
        final int buttonTop = (int) (top + 288F * scale + 5F);
        // Tab width follows the current map scale, within fixed bounds.
        final int tabWidth = Math.max(32, Math.min(84, (int) ((480F * scale - 104F) / 3F)));
        // The map is added before the widgets, so it is drawn first and the buttons appear on top.
        addRenderableOnly(this::renderMap);
        String[] labels = {"Map", "Planets", "System Lords"};
        for (int i = 0; i < 3; i++) {
            final int target = i;
            addRenderableWidget(Button.builder(Component.literal(labels[i]), button -> {
                mode = target;
                // Switching tabs returns to the first page, because each mode has its own page
                // count.
                this.page = 0;
            }).bounds(left + i * (tabWidth + 2), buttonTop, tabWidth, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            this.page = Math.max(0, this.page - 1);
        }).bounds(left + (int) (480F * scale) - 93, buttonTop, 25, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            // The forward button stops at the last page for the current mode, counted from a fresh
            // snapshot.
            this.page = Math.min(GalaxyMapDrawing.pages(this.board.snapshot(), this.mode) - 1, this.page + 1);
        }).bounds(left + (int) (480F * scale) - 65, buttonTop, 25, 20).build());
        // The close button's right edge lines up with the map's right edge.
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(left + (int) (480F * scale) - 31, buttonTop, 31, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * 144 is 12 squared, so the screen closes once the player is more than 12 blocks from the
     * board's centre, or when the board leaves the client's current level or is removed.
     */
    @Override
    public void tick() {
        // Close when the board is no longer loaded or the player wanders away.
        if (minecraft == null || minecraft.level != board.getLevel() || board.isRemoved()
                || minecraft.player == null
                || minecraft.player.distanceToSqr(board.getBlockPos().getCenter()) > 144D) onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Darken the world behind the unpaused screen.
        graphics.fill(0, 0, width, height, 0xB5000000);
        // The dark fill is drawn before super.render, so the map and buttons appear over it.
        super.render(graphics, mouseX, mouseY, partial);
    }

    private void renderMap(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        graphics.pose().pushPose();
        graphics.pose().translate(left, top, 0F);
        graphics.pose().scale(scale, scale, 1F);
        // The callbacks draw in canvas units, because the pose already carries the map's translate
        // and scale; text is scaled again around its own origin.
        GalaxyMapDrawing.draw(new GalaxyMapDrawing.Canvas() {
            @Override
            public void background() {
                // Draws the whole 480 by 288 background texture at the canvas origin.
                graphics.blit(BACKGROUND, 0, 0, 0F, 0F, GalaxyMapDrawing.WIDTH, GalaxyMapDrawing.HEIGHT, 480, 288);
            }

            @Override
            public void fill(int x, int y, int w, int h, int color) {
                // GuiGraphics.fill takes two corners, so width and height become end coordinates.
                graphics.fill(x, y, x + w, y + h, color);
            }

            @Override
            public void text(String value, int x, int y, int color, float textScale) {
                graphics.pose().pushPose();
                graphics.pose().translate(x, y, 0F);
                graphics.pose().scale(textScale, textScale, 1F);
                graphics.drawString(font, value, 0, 0, color, false);
                graphics.pose().popPose();
            }
        }, board.snapshot(), mode, page, selected);
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (button == 0 && mode == 0) {
            // Undoes the map's translate and scale to turn screen coordinates into canvas
            // coordinates.
            double mapX = (x - left) / scale, mapY = (y - top) / scale;
            // A squared distance of 144 limits picks to 12 canvas units. The strict comparison
            // keeps the earlier world on ties, and a click with no world in range leaves the
            // selection unchanged.
            double bestDistance = 144D;
            for (GalaxyMapSnapshot.World world : board.snapshot().worlds()) {
                int[] position = GalaxyMapSnapshot.position(world.id());
                double distance = (mapX - position[0]) * (mapX - position[0])
                        + (mapY - position[1]) * (mapY - position[1]);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    selected = world.id();
                }
            }
        }
        // Always passes the click on, so buttons still respond even after a world is selected.
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double amountX, double amountY) {
        // Scrolling down (negative amountY) moves forward a page and scrolling up moves back,
        // clamped to the valid range, and the event is always consumed.
        page = Math.max(0, Math.min(GalaxyMapDrawing.pages(board.snapshot(), mode) - 1,
                page + (amountY < 0 ? 1 : amountY > 0 ? -1 : 0)));
        return true;
    }
}
