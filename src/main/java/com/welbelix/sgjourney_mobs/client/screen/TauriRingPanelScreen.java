package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.client.widgets.TauriLiveRingPanelButton;
import com.welbelix.sgjourney_mobs.client.widgets.TauriRingPanelButton;
import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundTauriRingPanelUpdatePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import net.povstalec.sgjourney.common.misc.TransporterControllerButton;

/**
 * Tau'ri ring panel: one row per destination, nearest first, with its button and its name or
 * label. Pressing a button sends the rings there; Edit Labels opens the label editor. The rows
 * are rebuilt whenever the server sends the panel a new list.
 */
public class TauriRingPanelScreen extends AbstractContainerScreen<TauriRingPanelMenu> {
    private static final int BACKGROUND = 0xF00A1016;
    private static final int PANEL = 0xFF111C24;
    private static final int ROW = 0xFF081116;
    private static final int BORDER = 0xFF4F6F82;
    private static final int TEXT = 0xFFE8E1C8;
    private static final int MUTED_TEXT = 0xFF8FA8B2;

    private static final int ROW_X = 8;
    private static final int ROW_Y = 20;
    private static final int ROW_HEIGHT = 20;
    private static final int BUTTON_X = 12;
    private static final int NAME_X = 50;
    /**
     * Names are cut to fit the row, which ends 8 px before the panel edge.
     */
    private static final int NAME_WIDTH = 122;

    /**
     * What the rows were built from; a change means the panel got a new list.
     */
    private List<String> shownState = List.of();

    public TauriRingPanelScreen(TauriRingPanelMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 180;
        // Six 20 px rows from y 20 end at 140; the Edit Labels button and margin follow.
        this.imageHeight = 170;
        this.titleLabelX = 8;
        this.titleLabelY = 7;
    }

    @Override
    protected void init() {
        super.init();
        this.shownState = currentState();

        for (int index = 0; index < TauriRingPanelMenu.DESTINATIONS; index++) {
            int number = index;
            int x = this.leftPos + BUTTON_X;
            int y = this.topPos + ROW_Y + 2 + index * ROW_HEIGHT;
            TransporterControllerButton<?> button = this.menu.getButton(index);
            if (button != null) {
                // The live button takes its state and enabled flag from the panel's button.
                this.addRenderableWidget(new TauriLiveRingPanelButton(x, y, pressed -> this.activate(number), button));
            } else {
                TauriRingPanelButton empty = new TauriRingPanelButton(x, y, Component.literal(String.valueOf(index + 1)),
                        Component.literal("No destination"), pressed -> this.activate(number));
                empty.active = false;
                this.addRenderableWidget(empty);
            }
        }

        this.addRenderableWidget(Button.builder(Component.literal("Edit Labels"),
                        pressed -> this.minecraft.setScreen(new EditRingLabelsScreen(this, this.menu)))
                .bounds(this.leftPos + this.imageWidth / 2 - 45, this.topPos + ROW_Y + 6 * ROW_HEIGHT + 6, 90, 20)
                .build());
    }

    /**
     * Asks the server to send the rings to this destination. The identity tells it which ring the
     * player saw there, so a list that changed in between is not acted on.
     */
    private void activate(int index) {
        PacketDistributor.sendToServer(new ServerboundTauriRingPanelUpdatePacket(
                this.menu.getBlockEntityPos(), index, this.menu.buttonIdentity(index)));
    }

    /**
     * Identity, enabled flag and label of every row, in order.
     */
    private List<String> currentState() {
        List<String> state = new ArrayList<>();
        for (int index = 0; index < TauriRingPanelMenu.DESTINATIONS; index++) {
            TransporterControllerButton<?> button = this.menu.getButton(index);
            state.add(this.menu.buttonIdentity(index) + "|" + (button != null && button.enabled()) + "|"
                    + this.menu.getDestinationName(index).getString());
        }
        return state;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Update packets rewrite the panel, not the widgets, so the rows are rebuilt on a change.
        if (!currentState().equals(this.shownState)) {
            this.rebuildWidgets();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, BACKGROUND);
        graphics.fill(this.leftPos + 3, this.topPos + 3, this.leftPos + this.imageWidth - 3,
                this.topPos + this.imageHeight - 3, PANEL);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, BORDER);

        for (int index = 0; index < TauriRingPanelMenu.DESTINATIONS; index++) {
            int top = this.topPos + ROW_Y + index * ROW_HEIGHT;
            graphics.fill(this.leftPos + ROW_X, top, this.leftPos + this.imageWidth - ROW_X, top + ROW_HEIGHT - 1, ROW);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT, false);

        for (int index = 0; index < TauriRingPanelMenu.DESTINATIONS; index++) {
            int y = ROW_Y + 6 + index * ROW_HEIGHT;
            boolean present = this.menu.getButton(index) != null;
            // The live buttons draw no text, so their number is written over them.
            if (present) {
                graphics.drawCenteredString(this.font, String.valueOf(index + 1), BUTTON_X + 16, y, TEXT);
            }
            Component name = present ? this.menu.getDestinationName(index) : Component.literal("-");
            String shown = this.font.plainSubstrByWidth(name.getString(), NAME_WIDTH);
            graphics.drawString(this.font, shown, NAME_X, y, present ? TEXT : MUTED_TEXT, false);
        }
    }
}
