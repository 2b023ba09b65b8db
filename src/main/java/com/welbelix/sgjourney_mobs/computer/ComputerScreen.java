/*
 * Draws a console for the Goa'uld computer menu: a 420x318 art panel scaled to fit the window,
 * showing either a ComputerCraft terminal or a 256x256 pixel display streamed from the server.
 * Mouse positions go from window to panel coordinates (lx, ly) and then to terminal coordinates
 * (tx, ty). Clicks on the bottom row switch the view or send power actions, clicks on the display
 * become Touch packets, and other input goes to the TerminalWidget. receive copies frames into a
 * dynamic texture, which removed releases.
 */
package com.welbelix.sgjourney_mobs.computer;

import com.mojang.blaze3d.platform.NativeImage;

import dan200.computercraft.client.gui.ClientComputerActions;
import dan200.computercraft.client.gui.ClientComputerInput;
import dan200.computercraft.client.gui.widgets.TerminalWidget;
import dan200.computercraft.core.input.UserComputerInput;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class ComputerScreen extends Screen implements MenuAccess<GoauldComputer.Menu> {
    private final GoauldComputer.Menu menu;
    private final ClientComputerActions actions;
    private TerminalWidget terminal;
    private float scale = 1.0F;
    private float termScale = 1.0F;
    private int left;
    private int top;
    /**
     * True shows the pixel display and false the terminal. The buttons set it locally, and frames
     * override it when the server's mode changes.
     */
    private boolean display;
    /**
     * The last mode reported by a frame, with receivedMode marking that one has arrived. The first
     * frame and each later change of mode switch the view, while repeated frames leave a local
     * button choice alone.
     */
    private boolean remoteMode;
    private boolean receivedMode;
    private DynamicTexture pixels;
    private ResourceLocation texture;

    private static final ResourceLocation ART =
            GoauldComputer.id("textures/gui/goauld_terrain_console.png");

    public ComputerScreen(GoauldComputer.Menu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.actions = new ClientComputerActions(menu);
    }

    @Override
    public GoauldComputer.Menu getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        // Fits the panel with a 6-pixel margin on each side, capped at 1.5. For example, a 640x480
        // window gives min(628/420 = 1.495, 468/318 = 1.472) = 1.472.
        scale = Math.min(1.5F, Math.min((width - 12) / 420.0F, (height - 12) / 318.0F));
        left = (int) ((width - 420.0F * scale) / 2.0F);
        top = (int) ((height - 318.0F * scale) / 2.0F);
        terminal = new TerminalWidget(menu.getTerminal(),
                new UserComputerInput(new ClientComputerInput(menu), menu.getTerminal()),
                actions, 0, 0);
        terminal.setFocused(true);
        // Fits the terminal widget into the 376x230 area at panel offset (22, 43), the same area
        // render and tx/ty use.
        termScale = Math.min(376.0F / terminal.getWidth(), 230.0F / terminal.getHeight());
    }

    @Override
    public void tick() {
        terminal.update();
        // Closes the console once the player is gone or dead.
        if (minecraft.player == null || !minecraft.player.isAlive()) onClose();
    }

    public void receive(ComputerPackets.Frame frame) {
        // Ignores frames for another container and any payload that is not exactly 256*256 RGB
        // triples.
        if (frame.menu() != menu.containerId || frame.rgb().length != 256 * 256 * 3) return;
        if (!receivedMode || remoteMode != frame.display()) {
            display = frame.display();
            remoteMode = frame.display();
            receivedMode = true;
        }
        // The texture is created on the first frame and reused after that.
        if (pixels == null) {
            pixels = new DynamicTexture(new NativeImage(256, 256, false));
            texture = minecraft.getTextureManager().register("goauld_computer_display", pixels);
        }
        NativeImage img = pixels.getPixels();
        byte[] rgb = frame.rgb();
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                // Each pixel takes three bytes in row-major order, so pixel (2,1) starts at
                // (1*256+2)*3 = 774.
                int index = (y * 256 + x) * 3;
                // NativeImage stores pixels as ABGR
                img.setPixelRGBA(x, y, 0xFF000000
                        | ((rgb[index + 2] & 0xFF) << 16)
                        | ((rgb[index + 1] & 0xFF) << 8)
                        | (rgb[index] & 0xFF));
            }
        }
        // Pushes the edited image to the GPU texture. Without this the old frame stays on screen.
        pixels.upload();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0xB0000000);
        g.pose().pushPose();
        g.pose().translate(left, top, 0.0F);
        g.pose().scale(scale, scale, 1.0F);
        // Squeezes the whole 1442x1091 source image into the 420x318 panel.
        g.blit(ART, 0, 0, 420, 318, 0.0F, 0.0F, 1442, 1091, 1442, 1091);
        g.fill(18, 38, 402, 278, 0xFF080B09);
        g.drawCenteredString(font, "GOA'ULD COMPUTER", 210, 19, 0xFFD58B);

        if (display) {
            // The 256x256 texture is drawn at 230x230, matching the touch hit box in mouseClicked.
            if (texture != null) g.blit(texture, 95, 43, 230, 230, 0.0F, 0.0F, 256, 256, 256, 256);
        } else {
            g.pose().pushPose();
            g.pose().translate(22.0F, 43.0F, 0.0F);
            g.pose().scale(termScale, termScale, 1.0F);
            // The mouse is passed in terminal coordinates so hover lines up with the scaled
            // widget.
            terminal.render(g, (int) tx(mx), (int) ty(my), dt);
            g.pose().popPose();
        }

        button(g, 26, display ? "Terminal" : "[Terminal]");
        button(g, 122, display ? "[Display]" : "Display");
        button(g, 218, menu.isOn() ? "Shut down" : "Power on");
        button(g, 314, "Reboot");
        g.pose().popPose();
    }

    private void button(GuiGraphics g, int x, String s) {
        g.fill(x, 287, x + 80, 305, 0xFF493414);
        g.drawCenteredString(font, s, x + 40, 292, 0xFFFFD58B);
    }

    /**
     * These invert the translate and scale in render: window to panel coordinates, then to
     * terminal coordinates by removing the (22, 43) offset and termScale.
     */
    private double lx(double x) { return (x - left) / scale; }
    private double ly(double y) { return (y - top) / scale; }
    private double tx(double x) { return (lx(x) - 22.0) / termScale; }
    private double ty(double y) { return (ly(y) - 43.0) / termScale; }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        double localX = lx(x);
        double localY = ly(y);
        // The button row spans panel y 287 to 305. Each button is 80 wide, starting at x 26, 122,
        // 218 and 314, as drawn by button().
        if (localY >= 287 && localY <= 305 && button == 0) {
            if (localX >= 26 && localX < 106) display = false;
            else if (localX >= 122 && localX < 202) display = true;
            else if (localX >= 218 && localX < 298) {
                if (menu.isOn()) actions.shutdown(); else actions.turnOn();
            } else if (localX >= 314 && localX < 394) actions.reboot();
        } else if (display) {
            // Only GLFW buttons 0 to 2 (left, right, middle) become touches.
            if (localX >= 95 && localX < 325 && localY >= 43 && localY < 273 && button < 3) {
                // Maps the 230-pixel area to 256 texture pixels. For example, localX 210 gives
                // (210-95)*256/230 = 128.
                PacketDistributor.sendToServer(new ComputerPackets.Touch(menu.containerId,
                        (int) ((localX - 95) * 256.0 / 230.0),
                        (int) ((localY - 43) * 256.0 / 230.0),
                        button));
            }
        } else {
            terminal.mouseClicked(tx(x), ty(y), button);
        }
        // Clicks are always consumed, even outside any control.
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (!display) terminal.mouseReleased(tx(x), ty(y), button);
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // Drag deltas are divided by the combined scale so the terminal receives them in its own
        // units.
        if (!display) terminal.mouseDragged(tx(x), ty(y), button, dx / (scale * termScale), dy / (scale * termScale));
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (!display) terminal.mouseScrolled(tx(x), ty(y), dx, dy);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Every key except escape goes to the terminal, even while the display is shown.
        return terminal.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return terminal.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char ch, int modifiers) {
        return terminal.charTyped(ch, modifiers);
    }

    @Override
    public void onClose() {
        // Closing the container on the player closes the menu on the server too, not just the
        // screen.
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() {
        terminal.setFocused(false);
        // Releases the registered texture. Clearing both fields means a later frame registers a
        // fresh texture.
        if (texture != null) minecraft.getTextureManager().release(texture);
        texture = null;
        pixels = null;
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game ticking in single player while the console is open.
        return false;
    }
}
