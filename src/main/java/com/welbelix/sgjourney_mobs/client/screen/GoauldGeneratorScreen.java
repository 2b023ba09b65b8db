/*
 * Shows a generator menu's state and sends its controls to the server as inventory button clicks.
 * Id 0 comes from the power button, 1 and 2 from the step buttons, and 100 plus n when a threshold
 * n from 1 to 99 is typed into the box. Every value shown comes from the menu's getters. Each
 * containerTick refreshes the power label, disables the step buttons at the 1 and 99 limits, and
 * copies the menu's threshold into the box while it is not focused. The updatingReactionInput flag
 * stops that programmatic write from being echoed back as a click.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.menu.GoauldGeneratorMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class GoauldGeneratorScreen extends AbstractContainerScreen<GoauldGeneratorMenu> {

    /**
     * Opaque ARGB palette shared by the status line, the meters and the labels.
     */
    private static final int GOLD = 0xFFFFC84A;
    private static final int TEXT = 0xFFFFEBC0;
    private static final int MUTED = 0xFFB69A66;
    private static final int GREEN = 0xFF7CFF94;
    private static final int RED = 0xFFFF6B55;
    private static final int FUEL = 0xFFFFA126;
    private Button powerButton;
    private Button reactionDownButton;
    private Button reactionUpButton;
    private EditBox reactionInput;
    /**
     * This is true only while containerTick writes the synced threshold into the box, so
     * reactionThresholdEdited ignores that change.
     */
    private boolean updatingReactionInput;

    public GoauldGeneratorScreen(GoauldGeneratorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // This is set in the constructor because super.init() centres the panel using imageWidth
        // and imageHeight.
        this.imageWidth = 276;
        this.imageHeight = 202;
        this.titleLabelX = 14;
        this.titleLabelY = 11;
    }

    @Override
    protected void init() {
        super.init();

        // The button is right-aligned at leftPos + 276 - 78 = leftPos + 198 and is 66 wide,
        // leaving a 12 px margin. Its label is set here and then refreshed every tick.
        this.powerButton = addRenderableWidget(Button.builder(powerButtonText(), button -> {
                    if (this.minecraft != null && this.minecraft.gameMode != null) {
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
                    }
                })
                .bounds(this.leftPos + this.imageWidth - 78, this.topPos + 8, 66, 18)
                .build());

        this.reactionInput = new EditBox(this.font, this.leftPos + 177, this.topPos + 168, 48, 18,
                Component.translatable("label.sgjourney_mobs.generator.reaction_threshold"));
        // The filter allows an empty box so the user can clear it while typing. It also lets "0"
        // and "00" through, and the responder's range check rejects those.
        this.reactionInput.setMaxLength(2);
        this.reactionInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]{1,2}"));
        this.reactionInput.setTextColor(TEXT);
        // The value is set before the responder is attached, because setValue fires the responder
        // and would otherwise send a click as soon as the screen opens.
        this.reactionInput.setValue(Integer.toString(this.menu.getReactionThreshold()));
        this.reactionInput.setResponder(this::reactionThresholdEdited);
        this.addRenderableWidget(this.reactionInput);

        // The up button sends id 2 and the down button below it sends id 1; each is half the 18 px
        // height of the text box beside it.
        this.reactionUpButton = addRenderableWidget(Button.builder(Component.literal("+"), button -> sendMenuButton(2))
                .bounds(this.leftPos + 225, this.topPos + 168, 18, 9).build());

        this.reactionDownButton = addRenderableWidget(Button.builder(Component.literal("\u2212"), button -> sendMenuButton(1))
                .bounds(this.leftPos + 225, this.topPos + 177, 18, 9).build());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        if (this.powerButton != null) {
            this.powerButton.setMessage(powerButtonText());
        }
        if (this.reactionDownButton != null) {
            // These limits match the 1 to 99 range that reactionThresholdEdited accepts.
            this.reactionDownButton.active = this.menu.getReactionThreshold() > 1;
        }
        if (this.reactionUpButton != null) {
            this.reactionUpButton.active = this.menu.getReactionThreshold() < 99;
        }
        // The box is only resynced while unfocused, so a partly typed value is not overwritten in
        // the middle of an edit.
        if (this.reactionInput != null && !this.reactionInput.isFocused()) {
            String synchronizedValue = Integer.toString(this.menu.getReactionThreshold());
            if (!synchronizedValue.equals(this.reactionInput.getValue())) {
                this.updatingReactionInput = true;
                this.reactionInput.setValue(synchronizedValue);
                this.updatingReactionInput = false;
            }
        }
    }

    private void reactionThresholdEdited(String value) {
        // Each keystroke is sent on its own: typing "4" then "45" sends 104 and then 145, while
        // clearing the box sends nothing.
        if (this.updatingReactionInput || value.isEmpty()) {
            return;
        }
        try {
            int threshold = Integer.parseInt(value);
            if (threshold >= 1 && threshold <= 99) {
                // Thresholds are sent as button ids offset by 100
                sendMenuButton(100 + threshold);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private void sendMenuButton(int id) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    private Component powerButtonText() {
        return Component.translatable(this.menu.isEnabled()
                ? "button.sgjourney_mobs.generator.disable"
                : "button.sgjourney_mobs.generator.enable");
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The inner panel is inset 9 px at the sides and runs from y 34 to 10 px above the bottom.
        // Its outline height of 202 - 44 = 158 ends at the same row, 192.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xF0160C05);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, GOLD);

        graphics.fill(this.leftPos + 9, this.topPos + 34, this.leftPos + this.imageWidth - 9, this.topPos + this.imageHeight - 10, 0xFF241407);
        graphics.renderOutline(this.leftPos + 9, this.topPos + 34, this.imageWidth - 18, this.imageHeight - 44, 0xFF755322);

    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, 14, 11, TEXT, false);

        String operatingState;
        int stateColor;

        // The checks run in priority order: not formed, disabled, generating, out of fuel,
        // standby. Out of fuel means fuel in mB is less than one tick's use; for example, fuel 1
        // against 6 quarter-units gives 4 < 6, so it shows no_fuel.
        if (!this.menu.isFormed()) {
            operatingState = Component.translatable("status.sgjourney_mobs.generator.invalid").getString();
            stateColor = RED;
        } else if (!this.menu.isEnabled()) {
            operatingState = Component.translatable("status.sgjourney_mobs.generator.disabled").getString();
            stateColor = MUTED;
        } else if (this.menu.isActive()) {
            operatingState = Component.translatable("status.sgjourney_mobs.generator.generating").getString();
            stateColor = GREEN;
        } else if (this.menu.getFuel() * 4 < this.menu.getFuelConsumptionQuarterUnits()) {
            operatingState = Component.translatable("status.sgjourney_mobs.generator.no_fuel").getString();
            stateColor = RED;
        } else {
            operatingState = Component.translatable("status.sgjourney_mobs.generator.standby").getString();
            stateColor = GOLD;
        }

        String status = "STATUS  " + operatingState;
        graphics.drawString(this.font, status, 18, 45, stateColor, false);
        // The structure status enum name is lowercased to build the translation key, and the line
        // is green only when the structure is formed.
        graphics.drawString(this.font, Component.translatable(
                "structure.sgjourney_mobs.generator." + this.menu.getStatus().name().toLowerCase(Locale.ROOT)), 18, 60,
                this.menu.isFormed() ? GREEN : RED, false);

        // Both meter maxima, 64,000 mB and 1,000,000,000 FE, are fixed here and are not read from
        // the menu.
        drawMeter(graphics, 18, 82, "HEAVY LIQUID NAQUADAH", this.menu.getFuel(), 64000,
                FUEL, formatNumber(this.menu.getFuel()) + " / " + formatNumber(64000) + " mB");

        drawMeter(graphics, 18, 116, "ENERGY BUFFER", this.menu.getEnergy(), 1000000000,
                GREEN, formatNumber(this.menu.getEnergy()) + " / " + formatNumber(1000000000) + " FE");

        graphics.drawString(this.font, "FUEL USE  " + formatFuelRate(this.menu.getFuelConsumptionQuarterUnits())
                + " mB/t", 18, 148, MUTED, false);
        graphics.drawString(this.font, "OUTPUT  " + formatNumber(this.menu.getGenerationPerTick())
                + " FE/t", 18, 158, MUTED, false);
        graphics.drawString(this.font, Component.translatable("label.sgjourney_mobs.generator.reaction_threshold"),
                18, 173, TEXT, false);

    }

    /**
     * Draws the label on the left, the amount right-aligned to the 240 px width, and a 240x9 track
     * holding a bar up to 238 px wide.
     */
    private void drawMeter(GuiGraphics graphics, int x, int y, String label, int value, int maximum, int color, String amount) {
        graphics.drawString(this.font, label, x, y, TEXT, false);
        graphics.drawString(this.font, amount, x + 240 - this.font.width(amount), y, MUTED, false);
        graphics.fill(x, y + 12, x + 240, y + 21, 0xFF0E0905);
        // Long arithmetic is needed because 238 × 1,000,000,000 overflows an int. For example,
        // 500,000,000 FE gives 119 px. Values above the maximum clamp to 238, and a non-positive
        // maximum draws no bar.
        int width = maximum <= 0 ? 0 : (int) Math.min(238L, 238L * value / maximum);
        graphics.fill(x + 1, y + 13, x + 1 + width, y + 20, color);
        graphics.renderOutline(x, y + 12, 240, 9, 0xFF8B642A);
    }

    private static String formatNumber(int value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Converts quarter-units to mB per tick: 8 becomes "2", and 6 becomes "1.50".
     */
    private static String formatFuelRate(int quarterUnits) {
        if (quarterUnits % 4 == 0) {
            return Integer.toString(quarterUnits / 4);
        }
        return String.format(Locale.ROOT, "%.2f", quarterUnits / 4.0D);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so the hovered slot's tooltip sits above the panel and widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
