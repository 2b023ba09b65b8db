/*
 * Edits a nine-glyph stargate address and a destination name for the cartouche held by the menu,
 * and sends craft, program and draft-save packets to the server. init builds the text boxes and
 * buttons, fills them from the cartouche, then overrides the glyph boxes with any draft the menu
 * reports. containerTick watches both sources and reloads the boxes only when that will not
 * overwrite what the player typed. The shared loadingAddress flag keeps programmatic setValue
 * calls from wiping the status message. PROGRAM sends a hyphen-joined address only after
 * validatedAddress accepts it, and closing saves the raw box contents as a comma-separated draft.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.menu.CartoucheTableMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundCraftCartouchePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundProgramCartouchePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundSaveCartoucheDraftPacket;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class CartoucheTableScreen extends AbstractContainerScreen<CartoucheTableMenu> {
    private static final int ADDRESS_SLOTS = 9;
    private static final int BOX_WIDTH = 26;
    /**
     * Boxes are 26 wide on a 30-pixel pitch, leaving a 4-pixel gap; box i starts at startX + i *
     * 30, so the ninth box starts at 19 + 240 = 259 and ends at 285.
     */
    private static final int BOX_SPACING = 30;
    /**
     * Colours are ARGB; this background's alpha of F0 makes it slightly translucent, while the
     * others are opaque.
     */
    private static final int BACKGROUND = 0xF00A1016;
    private static final int PANEL = 0xFF111C24;
    private static final int PANEL_INSET = 0xFF081116;
    private static final int GOLD = 0xFF9B7A32;
    private static final int GOLD_BRIGHT = 0xFFE0BC5C;
    private static final int TEXT = 0xFFE8E1C8;
    private static final int MUTED_TEXT = 0xFF8FA8B2;
    private static final int ERROR = 0xFFFF6B6B;

    private final EditBox[] symbolBoxes = new EditBox[ADDRESS_SLOTS];
    private EditBox destinationNameBox;
    /**
     * Snapshot of the cartouche compared each tick with isSameItemSameComponents to detect a
     * changed item or changed components.
     */
    private ItemStack lastCartouche = ItemStack.EMPTY;
    /**
     * Last draft array seen from the menu; a negative entry marks an empty slot, as hasDraft and
     * loadDraftAddress read it.
     */
    private int[] lastDraft = new int[ADDRESS_SLOTS];
    /**
     * Empty means the default header is shown; otherwise the text is shown uppercased, coloured by
     * statusColor.
     */
    private String validationMessage = "";
    /**
     * True while boxes are filled from code, so the responders leave validationMessage alone.
     */
    private boolean loadingAddress;

    public CartoucheTableScreen(CartoucheTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 304;
        imageHeight = 263;
        inventoryLabelX = 71;
        inventoryLabelY = 171;
        titleLabelX = 12;
        titleLabelY = 8;
    }

    @Override
    protected void init() {
        super.init();
        destinationNameBox = new EditBox(font, leftPos + 84, topPos + 92, 200, 18, Component.literal("Destination Name"));
        destinationNameBox.setMaxLength(64);
        destinationNameBox.setTextColor(0xFFE8D58D);
        destinationNameBox.setResponder(value -> {
            if (!loadingAddress) validationMessage = "";
        });
        addRenderableWidget(destinationNameBox);

        int startX = leftPos + 19;
        int boxY = topPos + 123;
        for (int index = 0; index < ADDRESS_SLOTS; index++) {
            EditBox box = new EditBox(font, startX + index * BOX_SPACING, boxY,
                    BOX_WIDTH, 20, Component.literal("Glyph " + (index + 1)));
            box.setMaxLength(2);
            // Only up to two digits can be typed, so letters and a minus sign never reach the box;
            // a typed value such as 99 still passes here and is rejected later by
            // validatedAddress.
            box.setFilter(value -> value.isEmpty() || value.matches("[0-9]{1,2}"));
            box.setTextColor(0xFFE8D58D);
            box.setTextColorUneditable(0xFF687780);
            box.setResponder(value -> {
                if (!loadingAddress) validationMessage = "";
            });
            symbolBoxes[index] = box;
            addRenderableWidget(box);
        }

        addRenderableWidget(new InscriptionButton(
                leftPos + 207, topPos + 43, 84, 22, Component.literal("CRAFT BLANK"),
                this::craftCartouche));
        addRenderableWidget(new InscriptionButton(
                leftPos + 52, topPos + 146, 64, 15, Component.literal("PROGRAM"), this::saveAddress));
        addRenderableWidget(new InscriptionButton(
                leftPos + 120, topPos + 146, 64, 15, Component.literal("CLEAR"), this::clearAddress));
        addRenderableWidget(new InscriptionButton(
                leftPos + 188, topPos + 146, 64, 15, Component.literal("DONE"), this::onClose));

        // The cartouche is loaded first, then a draft with any non-negative entry overrides the
        // glyph boxes; the name box keeps the cartouche's name.
        loadAddress(menu.getCartoucheStack());
        lastDraft = menu.getDraftAddress();
        if (hasDraft(lastDraft)) loadDraftAddress(lastDraft);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        ItemStack cartouche = menu.getCartoucheStack();
        int[] draft = menu.getDraftAddress();
        // A changed draft is loaded if it holds a glyph or the boxes are empty, so an emptied
        // draft never erases glyphs the player has typed; a copy is stored as the comparison
        // snapshot.
        if (!Arrays.equals(draft, lastDraft)) {
            if (hasDraft(draft) || !hasEditorInput()) loadDraftAddress(draft);
            lastDraft = Arrays.copyOf(draft, draft.length);
        }
        if (!ItemStack.isSameItemSameComponents(cartouche, lastCartouche)) {
            // A new cartouche replaces the boxes only when there is neither a draft nor typed
            // input; otherwise only the snapshot is updated, so the same change is not handled
            // again next tick.
            if (!hasDraft(draft) && !hasEditorInput()) {
                loadAddress(cartouche);
            } else {
                lastCartouche = cartouche.copy();
            }
        }
    }

    /**
     * Fills the glyph boxes from a draft: a negative entry becomes blank, and a draft shorter than
     * nine entries is padded with 0 for the missing slots.
     */
    private void loadDraftAddress(int[] draft) {
        loadingAddress = true;
        for (int index = 0; index < symbolBoxes.length; index++) {
            int symbol = index < draft.length ? draft[index] : 0;
            symbolBoxes[index].setValue(symbol >= 0 ? Integer.toString(symbol) : "");
        }
        loadingAddress = false;
    }

    /**
     * True when at least one entry is non-negative; an empty or all-negative array counts as no
     * draft.
     */
    private static boolean hasDraft(int[] draft) {
        for (int symbol : draft) if (symbol >= 0) return true;
        return false;
    }

    /**
     * Looks only at the glyph boxes; text in the destination name box does not count as input
     * here.
     */
    private boolean hasEditorInput() {
        for (EditBox box : symbolBoxes) {
            if (box != null && !box.getValue().isBlank()) return true;
        }
        return false;
    }

    /**
     * Shows the cartouche's programmable symbols, leaving boxes beyond the returned length blank,
     * and fills the name only when the stack has a custom name.
     */
    private void loadAddress(ItemStack cartouche) {
        loadingAddress = true;
        int[] symbols = DialingComputerCartouche.readProgrammableSymbols(cartouche);
        for (int index = 0; index < symbolBoxes.length; index++) {
            if (symbolBoxes[index] != null) {
                symbolBoxes[index].setValue(index < symbols.length
                        ? Integer.toString(symbols[index])
                        : "");
            }
        }
        if (destinationNameBox != null) {
            destinationNameBox.setValue(cartouche.has(DataComponents.CUSTOM_NAME)
                    ? cartouche.getHoverName().getString() : "");
        }
        lastCartouche = cartouche.copy();
        // Sets the prompt for an empty slot or clears any earlier status once a cartouche is
        // shown.
        validationMessage = cartouche.isEmpty() ? "Insert or craft a cartouche to program it." : "";
        loadingAddress = false;
    }

    private void craftCartouche() {
        PacketDistributor.sendToServer(
                new ServerboundCraftCartouchePacket(menu.getBlockEntityPos()));
        validationMessage = "Crafting cartouche...";
    }

    /**
     * The empty-slot check uses the client's view of the slot; validatedAddress writes its own
     * error message when it returns null.
     */
    private void saveAddress() {
        if (menu.getCartoucheStack().isEmpty()) {
            validationMessage = "Insert or craft a cartouche first.";
            return;
        }
        String address = validatedAddress();
        if (address == null) return;
        PacketDistributor.sendToServer(new ServerboundProgramCartouchePacket(
                menu.getBlockEntityPos(), address, destinationNameBox.getValue()));
        validationMessage = "Programming cartouche...";
    }

    private void clearAddress() {
        // Setting the boxes fires the responders and clears the message, so the status message is
        // assigned only after the packets are sent.
        for (EditBox box : symbolBoxes) box.setValue("");
        destinationNameBox.setValue("");
        // Clears the stored draft, and when a cartouche is present it is also programmed with an
        // empty address and an empty name.
        PacketDistributor.sendToServer(new ServerboundSaveCartoucheDraftPacket(
                menu.getBlockEntityPos(), ""));
        if (!menu.getCartoucheStack().isEmpty()) {
            PacketDistributor.sendToServer(new ServerboundProgramCartouchePacket(
                    menu.getBlockEntityPos(), "", ""));
            validationMessage = "Clearing cartouche...";
        } else {
            validationMessage = "Saved entry cleared.";
        }
    }

    @Override
    public void onClose() {
        PacketDistributor.sendToServer(new ServerboundSaveCartoucheDraftPacket(
                menu.getBlockEntityPos(), serializeDraft()));
        super.onClose();
    }

    /**
     * Joins the nine trimmed box values with commas and keeps blanks, so glyphs 12 and 5 in the
     * first two boxes give 12,5 followed by seven more commas.
     */
    private String serializeDraft() {
        StringBuilder draft = new StringBuilder();
        for (int index = 0; index < symbolBoxes.length; index++) {
            if (index > 0) draft.append(',');
            draft.append(symbolBoxes[index].getValue().trim());
        }
        return draft.toString();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is handled before the focused box sees the key, and the box gets the next chance
        // at any other key before Tab is passed on.
        if (isTextFieldFocused()) {
            // Let Escape (256) still close the screen.
            if (keyCode == 256) return super.keyPressed(keyCode, scanCode, modifiers);
            if (getFocused() != null && getFocused().keyPressed(keyCode, scanCode, modifiers)) return true;
            // Tab (258) still moves focus between fields.
            if (keyCode == 258) return super.keyPressed(keyCode, scanCode, modifiers);
            return true; // swallow remaining keys so they don't trigger inventory shortcuts
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private boolean isTextFieldFocused() {
        if (destinationNameBox != null && destinationNameBox.isFocused()) return true;
        for (EditBox box : symbolBoxes) {
            if (box != null && box.isFocused()) return true;
        }
        return false;
    }

    /**
     * Returns the address or null after setting an error. Filled boxes must form an unbroken run
     * from the left, 0 may appear only in the last filled box, other glyphs must be 1 to 47, and
     * no glyph may repeat. For example 3,12,7,25,40,1,0 gives 3-12-7-25-40-1-0 and passes with
     * seven glyphs, while 3,12,7,25,40,0 fails because only five glyphs come before the origin.
     */
    private String validatedAddress() {
        StringBuilder address = new StringBuilder();
        Set<Integer> used = new HashSet<>();
        boolean foundBlank = false;
        int count = 0;

        // Find the last filled box index so point of origin 0 must be there
        int lastFilledIndex = -1;
        // The first pass finds where the origin is allowed before the second pass checks each box.
        for (int i = 0; i < symbolBoxes.length; i++) {
            if (!symbolBoxes[i].getValue().trim().isEmpty()) lastFilledIndex = i;
        }

        for (int i = 0; i < symbolBoxes.length; i++) {
            EditBox box = symbolBoxes[i];
            String value = box.getValue().trim();
            if (value.isEmpty()) {
                foundBlank = true;
                continue;
            }
            if (foundBlank) {
                validationMessage = "Fill the glyph boxes from left to right.";
                return null;
            }
            int symbol;
            try {
                // A typed 05 parses to 5, and 00 parses to 0.
                symbol = Integer.parseInt(value);
            } catch (NumberFormatException exception) {
                validationMessage = "Use glyphs 1-47; 0 is the final origin.";
                return null;
            }
            if (symbol == 0) {
                if (i != lastFilledIndex) {
                    validationMessage = "Point of origin 0 must be last.";
                    return null;
                }
            } else if (symbol < 1 || symbol > 47) {
                validationMessage = "Use glyphs 1-47; 0 is the final origin.";
                return null;
            }
            if (!used.add(symbol)) {
                validationMessage = "An address cannot repeat a glyph.";
                return null;
            }
            if (!address.isEmpty()) address.append('-');
            address.append(symbol);
            count++;
        }

        // A lone 0 has no hyphen, so it is matched separately; when every box is blank the count
        // is 0 and the length rule rejects it.
        boolean explicitOrigin = address.toString().endsWith("-0") || address.toString().equals("0");
        // At least six glyphs are needed, not counting a final origin 0.
        if (count < 6 || (explicitOrigin && count < 7)) {
            validationMessage = "Enter at least 6 glyphs before the origin.";
            return null;
        }
        return address.toString();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight,
                BACKGROUND);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4,
                topPos + imageHeight - 4, PANEL);
        drawBorderedPanel(graphics, 8, 18, 296, 69);
        drawBorderedPanel(graphics, 8, 72, 296, 166);
        drawSlot(graphics, 82, 44);
        drawSlot(graphics, 118, 44);
        drawSlot(graphics, 172, 44);
        graphics.drawString(font, "+", leftPos + 107, topPos + 50, GOLD_BRIGHT, false);
        graphics.drawString(font, "=", leftPos + 155, topPos + 50, GOLD_BRIGHT, false);
        drawPlayerSlots(graphics);
    }

    /**
     * Draws a one-pixel gold frame, an inset fill, and a one-pixel highlight line four pixels
     * below the top, inset four pixels on each side.
     */
    private void drawBorderedPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.fill(leftPos + left, topPos + top, leftPos + right,
                topPos + bottom, GOLD);
        graphics.fill(leftPos + left + 1, topPos + top + 1, leftPos + right - 1,
                topPos + bottom - 1, PANEL_INSET);
        graphics.fill(leftPos + left + 4, topPos + top + 4, leftPos + right - 4,
                topPos + top + 5, 0xFF31444F);
    }

    /**
     * Draws an 18-pixel gold square with a 16-pixel inset at (x, y), matching an item slot's area.
     */
    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17,
                topPos + y + 17, GOLD);
        graphics.fill(leftPos + x, topPos + y, leftPos + x + 16,
                topPos + y + 16, PANEL_INSET);
    }

    private void drawPlayerSlots(GuiGraphics graphics) {
        // Three inventory rows sit at y 184, 202 and 220, then the hotbar at 242, all nine columns
        // starting at x 71 on an 18-pixel pitch.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, 71 + column * 18, 184 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) drawSlot(graphics, 71 + column * 18, 242);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, Component.literal("CARTOUCHE INSCRIPTION TABLE"),
                titleLabelX, titleLabelY, GOLD_BRIGHT, false);
        graphics.drawString(font, "CREATE BLANK CARTOUCHE", 17, 23, TEXT, false);
        graphics.drawCenteredString(font, "4 MATCHING CHISELED BLOCKS + 1 PAPER",
                imageWidth / 2, 31, MUTED_TEXT);

        // A pending or error message replaces the address help line in the same spot.
        String inscriptionHeader = validationMessage.isEmpty()
                ? "INSCRIBE ADDRESS   6-8: LOCAL ORIGIN   9: SPECIFIC GATE"
                : validationMessage.toUpperCase();
        graphics.drawCenteredString(font, inscriptionHeader, imageWidth / 2, 77,
                validationMessage.isEmpty() ? TEXT : statusColor());
        graphics.drawString(font, "DESTINATION", 17, 97, MUTED_TEXT, false);

        int startX = 19;
        for (int index = 0; index < ADDRESS_SLOTS; index++) {
            // Each number is centred over its box, for example box 1 at 19 + 13 = 32.
            graphics.drawCenteredString(font, Integer.toString(index + 1),
                    startX + index * BOX_SPACING + BOX_WIDTH / 2, 114, MUTED_TEXT);
        }
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                MUTED_TEXT, false);
    }

    /**
     * Picks the colour by keyword: messages containing first, cannot, must, insert or glyph are
     * red, and progress messages such as Programming cartouche... stay gold.
     */
    private int statusColor() {
        String message = validationMessage.toLowerCase(Locale.ROOT);
        return message.contains("first") || message.contains("cannot")
                || message.contains("must") || message.contains("insert")
                || message.contains("glyph")
                ? ERROR : GOLD_BRIGHT;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the screen and widgets so that they appear on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Flat button that runs the given action on press and draws its own frame instead of the
     * default button sprite.
     */
    private static final class InscriptionButton extends AbstractButton {
        private final Runnable action;

        private InscriptionButton(int x, int y, int width, int height,
                                  Component message, Runnable action) {
            super(x, y, width, height, message);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                                    float partialTick) {
            int border = isHoveredOrFocused() ? GOLD_BRIGHT : GOLD;
            int fill = isHoveredOrFocused() ? 0xFF263943 : 0xFF14232B;
            // The frame is the full button rectangle, and the fill is drawn one pixel inside it to
            // leave a one-pixel border.
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), border);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1,
                    getY() + getHeight() - 1, fill);
            // The label is centred vertically for an 8-pixel line, so a 15-pixel button puts it 3
            // pixels down, and it turns grey while the button is inactive.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2,
                    active ? TEXT : 0xFF667078);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
