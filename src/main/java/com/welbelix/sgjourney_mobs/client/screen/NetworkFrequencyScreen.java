/*
 * Edits a dialing network frequency, and optionally a numeric code, for the device at a given
 * block position, then sends both to the server in one packet. The screen opens over a parent
 * screen and returns to it on a successful Done, on Cancel, or on Escape. Whether the code field
 * exists depends only on whether a non-null current code was passed in, and that choice also
 * shifts every widget and label position. Input is checked on the client before sending; a failed
 * check keeps the screen open and shows a message.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.network.ServerboundSetDialingNetworkFrequencyPacket;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkFrequencyDevice;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class NetworkFrequencyScreen extends Screen {
    private final Screen parent;
    private final BlockPos devicePos;
    private final int currentFrequency;
    private final String currentGdoCode;
    private EditBox frequencyBox;
    private EditBox gdoCodeBox;
    private Button doneButton;
    private Button cancelButton;
    /**
     * Starts empty so render draws no error row until saveFrequency rejects an input; it is not
     * reset afterwards, and a later successful save closes the screen instead.
     */
    private Component validationMessage = Component.empty();

    public NetworkFrequencyScreen(Screen parent, BlockPos devicePos, int currentFrequency) {
        // Passes a null code, which makes hasGdoSettings false, so this form shows only the
        // frequency field and saveFrequency sends an empty code.
        this(parent, devicePos, currentFrequency, null);
    }

    public NetworkFrequencyScreen(Screen parent,
                                  BlockPos devicePos,
                                  int currentFrequency,
                                  String currentGdoCode) {
        super(Component.translatable("screen.sgjourney_mobs.network_frequency"));
        this.parent = parent;
        this.devicePos = devicePos;
        this.currentFrequency = currentFrequency;
        this.currentGdoCode = currentGdoCode;
    }

    private boolean hasGdoSettings() {
        // A null code is the only trigger for the compact layout; an empty but non-null code still
        // gets a code box, starting empty.
        return currentGdoCode != null;
    }

    @Override
    protected void init() {
        int x = this.width / 2;
        int y = this.height / 2;
        int frequencyY = this.hasGdoSettings() ? y - 34 : y - 8;

        // init runs again whenever the screen is rebuilt, such as on a window resize; reading the
        // old box first keeps what the user typed instead of resetting it to the stored frequency.
        String typedFrequency = this.frequencyBox == null ? Integer.toString(this.currentFrequency) : this.frequencyBox.getValue();
        this.frequencyBox = new EditBox(this.font, x - 80, frequencyY, 160, 20,
                Component.translatable("label.sgjourney_mobs.network.frequency"));
        this.frequencyBox.setMaxLength(5);
        // The filter rejects any edit that would leave non-digits but still allows an empty box,
        // so saveFrequency must handle an empty value; five digits cap entry at 99999, and the
        // real range is checked on save.
        this.frequencyBox.setFilter(value -> value.isEmpty() || value.matches("[0-9]{1,5}"));
        this.frequencyBox.setValue(typedFrequency);
        this.frequencyBox.setFocused(true);
        this.addRenderableWidget(this.frequencyBox);
        this.setInitialFocus(this.frequencyBox);

        if (this.hasGdoSettings()) {
            // Same carry-over as the frequency box; on the first init the stored code seeds the
            // field.
            String typedGdoCode = this.gdoCodeBox == null ? this.currentGdoCode : this.gdoCodeBox.getValue();
            this.gdoCodeBox = new EditBox(this.font, x - 80, y + 4, 160, 20,
                    Component.translatable("label.sgjourney_mobs.network.gdo_code"));
            this.gdoCodeBox.setMaxLength(16);
            this.gdoCodeBox.setFilter(value -> value.isEmpty() || value.matches("[0-9]{1,16}"));
            this.gdoCodeBox.setValue(typedGdoCode);
            this.addRenderableWidget(this.gdoCodeBox);
        }

        // With the code box the buttons sit at y + 34 rather than y + 22, leaving room for the
        // extra field and its label at y - 8.
        int buttonY = this.hasGdoSettings() ? y + 34 : y + 22;
        this.doneButton = Button.builder(Component.translatable("gui.done"), button -> this.saveFrequency())
                .bounds(x - 80, buttonY, 75, 20)
                .build();
        this.addRenderableWidget(this.doneButton);

        this.cancelButton = Button.builder(Component.translatable("gui.cancel"), button -> this.minecraft.setScreen(this.parent))
                .bounds(x + 5, buttonY, 75, 20)
                .build();
        this.addRenderableWidget(this.cancelButton);
    }

    private void saveFrequency() {
        try {
            // An empty box makes parseInt throw, which lands in the catch below and shows the
            // invalid-frequency message.
            int frequency = Integer.parseInt(this.frequencyBox.getValue());
            // Out-of-range values throw the same exception so one catch covers both unparsable and
            // out-of-range input.
            if (frequency < DialingNetworkFrequencyDevice.MIN_FREQUENCY || frequency > DialingNetworkFrequencyDevice.MAX_FREQUENCY) {
                throw new NumberFormatException();
            }
            String gdoCode = this.hasGdoSettings() ? this.gdoCodeBox.getValue() : "";
            // The filter allows an empty code box, so this check is what rejects an empty code;
            // nothing is sent and the screen stays open with its own message.
            if (this.hasGdoSettings() && !gdoCode.matches("[0-9]{1,16}")) {
                this.validationMessage = Component.translatable("message.sgjourney_mobs.network.invalid_gdo_code");
                return;
            }
            // Only reached after both checks pass; the parent is restored right after sending,
            // without waiting for any server reply.
            PacketDistributor.sendToServer(new ServerboundSetDialingNetworkFrequencyPacket(this.devicePos,
                    frequency, gdoCode));
            this.minecraft.setScreen(this.parent);
        } catch (NumberFormatException e) {
            this.validationMessage = Component.translatable("message.sgjourney_mobs.network.invalid_frequency");
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: 256 is Escape, 257 is Enter and 335 is keypad Enter, so either Enter key
        // submits just like the Done button.
        if (keyCode == 256) {
            this.onClose();
            return true;
        }
        if (keyCode == 257 || keyCode == 335) {
            this.saveFrequency();
            return true;
        }
        // Other keys go to the frequency box first; while that box can take input the key is
        // consumed even if the box did not use it, so it never reaches the default Screen
        // handling.
        if (this.frequencyBox.keyPressed(keyCode, scanCode, modifiers) || this.frequencyBox.canConsumeInput()) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the frequency box first and fall back to the default screen
        // handling only when that box refuses them.
        return this.frequencyBox.charTyped(codePoint, modifiers) || super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // Restores the parent instead of leaving to the game, so Escape behaves like Cancel.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        int x = this.width / 2;
        int y = this.height / 2;
        // The panel grows from 126 to 164 pixels tall when the code field is present: y - 86 to y
        // + 78 instead of y - 64 to y + 62.
        int panelTop = this.hasGdoSettings() ? y - 86 : y - 64;
        int panelBottom = this.hasGdoSettings() ? y + 78 : y + 62;

        graphics.fill(x - 104, panelTop, x + 104, panelBottom, 0xFF0A1114);
        graphics.renderOutline(x - 104, panelTop, 208, panelBottom - panelTop, 0xFF21D5D8);

        // The panel fill is drawn after super.render, so the widgets are drawn again here to
        // appear on top of it.
        this.frequencyBox.render(graphics, mouseX, mouseY, partialTick);
        if (this.gdoCodeBox != null) {
            this.gdoCodeBox.render(graphics, mouseX, mouseY, partialTick);
        }
        this.doneButton.render(graphics, mouseX, mouseY, partialTick);
        this.cancelButton.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(this.font, this.title, x, this.hasGdoSettings() ? y - 70 : y - 48, 0xFFB8FFFF);
        graphics.drawCenteredString(this.font, Component.translatable("label.sgjourney_mobs.network.range"),
                x, this.hasGdoSettings() ? y - 56 : y - 34, 0xFF74B9BD);
        if (this.hasGdoSettings()) {
            graphics.drawString(this.font, Component.translatable("label.sgjourney_mobs.network.gdo_code"),
                    x - 80, y - 8, 0xFF74B9BD, false);
        }
        // Checks the resolved text, so an empty component means no error row is drawn.
        if (!this.validationMessage.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, this.validationMessage, x,
                    this.hasGdoSettings() ? y + 61 : y + 47, 0xFFFF7777);
        }
    }
}
