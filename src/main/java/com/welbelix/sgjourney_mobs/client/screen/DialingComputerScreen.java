/*
 * Renders the dialing computer's container screen. It shows an archive list of loaded cartouches,
 * with each destination name and its address glyphs, plus a two-page grid of cartouche storage
 * frames, the player inventory frames and status labels. All shown state is read from the menu on
 * every frame. User actions go back through inventory button clicks: a cartouche slot index dials,
 * and ids 100 to 105 drive the controls and paging. The archive scroll offset is the only local
 * state, and it is clamped against the current cartouche count before every draw and hit test.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.menu.DialingComputerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.client.resourcepack.symbols.ClientPointOfOrigin;
import net.povstalec.sgjourney.client.resourcepack.symbols.ClientSymbols;
import net.povstalec.sgjourney.common.misc.Conversion;
import net.povstalec.sgjourney.common.misc.InventoryUtil;
import net.povstalec.sgjourney.common.sgjourney.PointOfOrigin;
import net.povstalec.sgjourney.common.sgjourney.Symbols;

import org.jetbrains.annotations.Nullable;

public class DialingComputerScreen extends AbstractContainerScreen<DialingComputerMenu> {
    private static final ResourceLocation BACKGROUND_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/gui/dialing_computer.png");

    /**
     * Packed ARGB colours with full alpha, so the sign bit is set and they read as negative ints.
     */
    private static final int BORDER_COLOR = -14559784;
    private static final int SLOT_COLOR = -14125703;
    private static final int ROW_COLOR = -15914450;
    private static final int HOVER_COLOR = -15252663;
    private static final int ACTIVE_COLOR = -14456766;
    private static final int TEXT_COLOR = -4653057;
    private static final int MUTED_TEXT_COLOR = -9127491;
    private static final int ERROR_COLOR = -34953;

    /**
     * Layout offsets are relative to leftPos/topPos, the top-left corner of the GUI image.
     */
    private static final int ARCHIVE_X = 10;
    private static final int ARCHIVE_Y = 52;
    private static final int ARCHIVE_WIDTH = 202;
    private static final int ARCHIVE_ROW_HEIGHT = 26;
    private static final int VISIBLE_ARCHIVE_ROWS = 4;
    /**
     * 26 px per row times 4 rows gives a list area 104 px tall.
     */
    private static final int ARCHIVE_HEIGHT = ARCHIVE_ROW_HEIGHT * VISIBLE_ARCHIVE_ROWS;
    private static final int SCROLL_TRACK_X = 215;
    private static final int STORAGE_X = 232;
    private static final int STORAGE_Y = 52;
    /**
     * Four 18 px columns take 72 px, so the storage scroll track sits 3 px right of the grid.
     */
    private static final int STORAGE_SCROLL_TRACK_X = STORAGE_X + 75;
    /**
     * Five rows of 18 px, matching 20 slots per page laid out in 4 columns.
     */
    private static final int STORAGE_HEIGHT = 90;

    /**
     * Index into the loaded-cartouche list of the entry shown in the top archive row; it stays on
     * the client and is never sent.
     */
    private int archiveScroll;
    /**
     * Kept as fields so updateControlButtons can change their enabled state and labels; they are
     * null until init runs.
     */
    private Button irisButton;
    private Button pauseButton;
    private Button stopButton;
    private Button networkButton;

    /**
     * The image size must be set here, because super.init centres leftPos/topPos using
     * imageWidth/imageHeight.
     */
    public DialingComputerScreen(DialingComputerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 320;
        this.imageHeight = 258;
        this.inventoryLabelX = 17;
        this.inventoryLabelY = 168;
    }

    @Override
    protected void init() {
        super.init();
        // Button ids 100 to 103 are the controls (100 disconnect, 101 iris, 102 pause, 103 stop);
        // 0 to 39 are taken by dial clicks and 104/105 by paging, so every id stays distinct.
        this.irisButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("button.sgjourney_mobs.dialing_computer.iris"),
                        button -> this.sendButton(101))
                .bounds(this.leftPos + 188, this.topPos + 180, 56, 16)
                .build());
        this.pauseButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("button.sgjourney_mobs.dialing_computer.pause"),
                        button -> this.sendButton(102))
                .bounds(this.leftPos + 248, this.topPos + 180, 60, 16)
                .build());
        this.stopButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("button.sgjourney_mobs.dialing_computer.stop"),
                        button -> this.sendButton(103))
                .bounds(this.leftPos + 188, this.topPos + 199, 120, 16)
                .build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("button.sgjourney_mobs.dialing_computer.disconnect"),
                        button -> this.sendButton(100))
                .bounds(this.leftPos + 234, this.topPos + 149, 68, 16)
                .build());
        // Opens a child screen with this one as parent instead of sending a button id, passing the
        // block position and current frequency.
        this.networkButton = this.addRenderableWidget(Button.builder(
                Component.translatable("button.sgjourney_mobs.network"),
                button -> this.minecraft.setScreen(new NetworkFrequencyScreen(this,
                        this.menu.getBlockEntityPos(), this.menu.getNetworkFrequency())))
                .bounds(this.leftPos + 236, this.topPos + 17, 70, 16)
                .build());
        // Sets the correct enabled state and labels before the first frame is drawn.
        this.updateControlButtons();
    }

    /**
     * Iris state 0 disables the iris button, 2 shows the open-iris label, and any other value
     * shows close-iris. Pause and stop are enabled only while the menu reports busy. The null
     * checks cover calls made before init.
     */
    private void updateControlButtons() {
        if (this.irisButton != null) {
            this.irisButton.active = this.menu.getIrisState() != 0;
            this.irisButton.setMessage(Component.translatable(this.menu.getIrisState() == 2
                    ? "button.sgjourney_mobs.dialing_computer.open_iris"
                    : "button.sgjourney_mobs.dialing_computer.close_iris"));
        }
        if (this.pauseButton != null) {
            this.pauseButton.active = this.menu.isBusy();
            this.pauseButton.setMessage(Component.translatable(this.menu.isDialingPaused()
                    ? "button.sgjourney_mobs.dialing_computer.resume"
                    : "button.sgjourney_mobs.dialing_computer.pause"));
        }
        if (this.stopButton != null) this.stopButton.active = this.menu.isBusy();
    }

    /**
     * The cartouche slot index, 0 to 39, is itself the button id sent for dialing.
     */
    private void dial(int cartoucheSlot) {
        this.sendButton(cartoucheSlot);
    }

    /**
     * Does nothing when there is no game mode, such as when the client is not in a world;
     * otherwise the menu's container id goes with the click.
     */
    private void sendButton(int id) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The texture is declared the same size as the image, so it is blitted 1:1 with no
        // scaling.
        graphics.blit(BACKGROUND_TEXTURE, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0, 0,
                this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);
        // Background layers are drawn in order under the slot items, labels and widgets that the
        // parent draws afterwards.
        this.drawArchive(graphics, mouseX, mouseY);
        this.drawCartoucheSlots(graphics);
        this.drawStorageScrollBar(graphics);
        this.drawInventorySlots(graphics);
    }

    private void drawArchive(GuiGraphics graphics, int mouseX, int mouseY) {
        List<Integer> slots = this.getLoadedCartoucheSlots();
        // Cartouches may have been removed since the last frame, so the scroll is clamped first to
        // keep it from pointing past the end.
        this.clampArchiveScroll(slots.size());

        int left = this.leftPos + ARCHIVE_X;
        int top = this.topPos + ARCHIVE_Y;
        // A border 1 px wider on every side, then the dark list fill inside it.
        graphics.fill(left - 1, top - 1, left + ARCHIVE_WIDTH + 1, top + ARCHIVE_HEIGHT + 1, BORDER_COLOR);
        graphics.fill(left, top, left + ARCHIVE_WIDTH, top + ARCHIVE_HEIGHT, -16379629);

        if (slots.isEmpty()) {
            Component text = Component.translatable("label.sgjourney_mobs.dialing_computer.empty_archive");
            graphics.drawCenteredString(this.font, text, left + ARCHIVE_WIDTH / 2,
                    top + ARCHIVE_HEIGHT / 2 - 4, MUTED_TEXT_COLOR);
            // Passing 0 makes the scrollbar draw as a full, inactive bar.
            this.drawScrollBar(graphics, 0);
            return;
        }

        // Draws at most four rows starting at archiveScroll and stops early when fewer loaded
        // cartouches remain.
        for (int row = 0; row < VISIBLE_ARCHIVE_ROWS; row++) {
            int index = this.archiveScroll + row;
            if (index >= slots.size()) break;

            int cartoucheSlot = slots.get(index);
            int rowTop = top + row * ARCHIVE_ROW_HEIGHT;
            boolean hovered = isInside(mouseX, mouseY, left, rowTop, ARCHIVE_WIDTH, ARCHIVE_ROW_HEIGHT - 1);
            // The active dial slot takes priority over the hover highlight.
            int color = this.menu.getActiveSlot() == cartoucheSlot ? ACTIVE_COLOR :
                    hovered ? HOVER_COLOR : ROW_COLOR;
            graphics.fill(left + 1, rowTop + 1, left + ARCHIVE_WIDTH - 1, rowTop + ARCHIVE_ROW_HEIGHT - 1, color);
            this.drawArchiveEntry(graphics, cartoucheSlot, left, rowTop);
        }

        this.drawScrollBar(graphics, slots.size());
    }

    private void drawArchiveEntry(GuiGraphics graphics, int cartoucheSlot, int rowLeft, int rowTop) {
        ItemStack cartouche = this.menu.getCartoucheStack(cartoucheSlot);
        // The name is truncated to 150 px so it does not run into the slot number drawn on the
        // right.
        String destination = this.destinationName(cartouche, cartoucheSlot).toUpperCase(Locale.ROOT);
        String destinationText = this.font.plainSubstrByWidth(destination, 150);
        graphics.drawString(this.font, destinationText, rowLeft + 4, rowTop + 2, TEXT_COLOR, false);

        // Shows the slot number 1-based with two digits; for example slot 4 becomes "#05".
        String slotText = String.format(Locale.ROOT, "#%02d", cartoucheSlot + 1);
        graphics.drawString(this.font, slotText, rowLeft + ARCHIVE_WIDTH - this.font.width(slotText) - 4,
                rowTop + 2, MUTED_TEXT_COLOR, false);

        int[] symbols = this.menu.getAddressSymbols(cartoucheSlot);
        // An empty array means the menu has no resolved address for this slot, so a red label
        // replaces the glyphs.
        if (symbols.length == 0) {
            graphics.drawString(this.font, Component.translatable("label.sgjourney_mobs.dialing_computer.unresolved"),
                    rowLeft + 4, rowTop + 14, ERROR_COLOR, false);
            return;
        }

        ClientSymbols clientSymbols = this.getSymbols(cartouche);
        // Glyphs are 12 px wide and spaced 14 px apart; 9 symbols end at rowLeft+128, well inside
        // the 202 px row.
        for (int index = 0; index < symbols.length; index++) {
            this.drawGlyph(graphics, clientSymbols, symbols[index], rowLeft + 4 + index * 14, rowTop + 12);
        }
    }

    /**
     * Glyph 0 is the point of origin. Values 1 to size() are textured from the cartouche's symbol
     * set. Anything else, including every glyph when the set is null, falls back to a numbered
     * box.
     */
    private void drawGlyph(GuiGraphics graphics, @Nullable ClientSymbols symbols, int glyph, int left, int top) {
        if (glyph == 0) {
            this.drawPointOfOrigin(graphics, left, top);
            return;
        }

        if (symbols != null && glyph >= 1 && glyph <= symbols.size()) {
            int textureSize = 16;
            // The whole 16x16 symbol texture is scaled down into a 12x12 cell.
            graphics.blit(symbols.getExtendedSymbolTexture(glyph), left, top, 12, 12, 0, 0,
                    textureSize, textureSize, textureSize, textureSize);
            return;
        }

        this.drawGlyphNumber(graphics, Integer.toString(glyph), left, top);
    }

    private void drawPointOfOrigin(GuiGraphics graphics, int left, int top) {
        ClientPointOfOrigin point = this.getPointOfOrigin();
        if (point == null) {
            this.drawGlyphNumber(graphics, "0", left, top);
            return;
        }
        // The universal point of origin uses a 32 px texture and the others use 16 px; either way
        // the full texture is scaled into 12x12.
        int textureSize = PointOfOrigin.UNIVERSAL_LOCATION.toString().equals(this.menu.getPointOfOrigin()) ? 32 : 16;
        // If the texture blit throws, the numbered "0" box is drawn instead.
        try {
            graphics.blit(point.getExtendedTexture(), left, top, 12, 12, 0, 0,
                    textureSize, textureSize, textureSize, textureSize);
        } catch (RuntimeException ignored) {
            this.drawGlyphNumber(graphics, "0", left, top);
        }
    }

    /**
     * A 12x12 box with a 1 px border and the text centred 2 px from the top.
     */
    private void drawGlyphNumber(GuiGraphics graphics, String text, int left, int top) {
        graphics.fill(left, top, left + 12, top + 12, SLOT_COLOR);
        graphics.fill(left + 1, top + 1, left + 11, top + 11, -16313321);
        graphics.drawCenteredString(this.font, text, left + 6, top + 2, TEXT_COLOR);
    }

    /**
     * Reads the "symbols" string from the cartouche's block entity tag. It returns null when the
     * tag or key is missing, when the value is not a string, or when the lookup throws.
     */
    private @Nullable ClientSymbols getSymbols(ItemStack cartouche) {
        CompoundTag blockEntityData = InventoryUtil.getBlockEntityTag(cartouche);
        ResourceKey<Symbols> symbolsKey = null;
        if (blockEntityData != null && blockEntityData.contains("symbols", Tag.TAG_STRING)) {
            symbolsKey = Conversion.stringToSymbols(blockEntityData.getString("symbols"));
        }
        try {
            return symbolsKey == null ? null : ClientSymbols.getSymbols(symbolsKey);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns null for an empty or unparseable id, or when the lookup throws, so callers draw the
     * numbered fallback.
     */
    private @Nullable ClientPointOfOrigin getPointOfOrigin() {
        String pointId = this.menu.getPointOfOrigin();
        if (pointId.isEmpty()) return null;
        ResourceLocation id = ResourceLocation.tryParse(pointId);
        if (id == null) return null;
        try {
            return ClientPointOfOrigin.getPointOfOrigin(ResourceKey.create(PointOfOrigin.REGISTRY_KEY, id));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void drawScrollBar(GuiGraphics graphics, int totalEntries) {
        int left = this.leftPos + SCROLL_TRACK_X;
        int top = this.topPos + ARCHIVE_Y;
        graphics.fill(left, top, left + 4, top + ARCHIVE_HEIGHT, -16379629);
        graphics.fill(left + 1, top + 1, left + 3, top + ARCHIVE_HEIGHT - 1, SLOT_COLOR);
        // With 4 or fewer entries nothing can scroll, so the whole track is filled as one thumb.
        if (totalEntries <= VISIBLE_ARCHIVE_ROWS) {
            graphics.fill(left, top, left + 4, top + ARCHIVE_HEIGHT, BORDER_COLOR);
            return;
        }
        // Here totalEntries is above 4, so maxScroll is at least 1 and the division is safe. For
        // example, 8 entries give a 52 px thumb and 52 px of travel over a maxScroll of 4; scroll
        // 2 puts the thumb 26 px down.
        int thumbHeight = Math.max(12, ARCHIVE_HEIGHT * VISIBLE_ARCHIVE_ROWS / totalEntries);
        int travel = ARCHIVE_HEIGHT - thumbHeight;
        int maxScroll = totalEntries - VISIBLE_ARCHIVE_ROWS;
        int thumbTop = top + travel * this.archiveScroll / maxScroll;
        graphics.fill(left, thumbTop, left + 4, thumbTop + thumbHeight, BORDER_COLOR);
    }

    /**
     * The page selects slots page*20 onward, placed in 4 columns and 5 rows of 18 px. It stops at
     * slot 40, so page 1 covers slots 20 to 39. Only the frames are drawn, and the active dial
     * slot is highlighted.
     */
    private void drawCartoucheSlots(GuiGraphics graphics) {
        int firstSlot = this.menu.getCartouchePage() * 20;
        for (int visibleSlot = 0; visibleSlot < 20; visibleSlot++) {
            int cartoucheSlot = firstSlot + visibleSlot;
            if (cartoucheSlot >= 40) break;

            int column = visibleSlot % 4;
            int row = visibleSlot / 4;
            int left = this.leftPos + STORAGE_X + column * 18;
            int top = this.topPos + STORAGE_Y + row * 18;
            boolean active = this.menu.getActiveSlot() == cartoucheSlot;
            int color = active ? ACTIVE_COLOR : SLOT_COLOR;
            graphics.fill(left, top, left + 18, top + 18, color);
            graphics.fill(left + 1, top + 1, left + 17, top + 17, -16313321);
        }
    }

    private void drawStorageScrollBar(GuiGraphics graphics) {
        int left = this.leftPos + STORAGE_SCROLL_TRACK_X;
        int top = this.topPos + STORAGE_Y;
        graphics.fill(left, top, left + 4, top + STORAGE_HEIGHT, -16379629);
        graphics.fill(left + 1, top + 1, left + 3, top + STORAGE_HEIGHT - 1, SLOT_COLOR);

        // Two storage pages, so the thumb covers half of the track.
        int thumbHeight = Math.max(12, 45);
        int travel = STORAGE_HEIGHT - thumbHeight;
        // A maximum page index of 1 means page 0 puts the thumb at the top and page 1 puts it 45
        // px down, at the bottom.
        int maxPage = Math.max(1, 1);
        int thumbTop = top + travel * this.menu.getCartouchePage() / maxPage;
        graphics.fill(left, thumbTop, left + 4, thumbTop + thumbHeight, BORDER_COLOR);
    }

    /**
     * Three rows of nine main inventory frames start at y 178. The hotbar row sits at 236, 4 px
     * below the third row, which ends at 232.
     */
    private void drawInventorySlots(GuiGraphics graphics) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, this.leftPos + 16 + column * 18, this.topPos + 178 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, this.leftPos + 16 + column * 18, this.topPos + 236);
        }
    }

    private static void drawSlot(GuiGraphics graphics, int left, int top) {
        graphics.fill(left, top, left + 18, top + 18, SLOT_COLOR);
        graphics.fill(left + 1, top + 1, left + 17, top + 17, -16313321);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the GUI origin, because the parent translates the pose
        // before calling renderLabels.
        graphics.drawString(this.font, "FREQ " + this.menu.getNetworkFrequency(), 236, 7, MUTED_TEXT_COLOR, false);
        graphics.drawString(this.font, Component.translatable("label.sgjourney_mobs.dialing_computer.status")
                .append(": ").append(this.menu.getStatus().displayName()), 8, 19, this.statusColor(), false);
        graphics.drawString(this.font, Component.translatable("label.sgjourney_mobs.dialing_computer.interface")
                .append(": ").append(this.interfaceName()), 8, 30, MUTED_TEXT_COLOR, false);
        graphics.drawString(this.font, Component.translatable("label.sgjourney_mobs.dialing_computer.archive"),
                8, 41, TEXT_COLOR, false);
        graphics.drawString(this.font, Component.translatable("label.sgjourney_mobs.dialing_computer.storage"),
                232, 41, TEXT_COLOR, false);
        graphics.drawString(this.font, Component.translatable("label.sgjourney_mobs.dialing_computer.archive_hint"),
                8, 160, MUTED_TEXT_COLOR, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
                MUTED_TEXT_COLOR, false);
    }

    /**
     * Green for idle or connected states, amber for in-progress dialing, iris and incoming states,
     * and the error colour for any other status.
     */
    private int statusColor() {
        return switch (this.menu.getStatus()) {
            case IDLE, CONNECTED, INCOMING_SECURED -> -8585324;
            case OPENING_IRIS, DIALING, DIALING_PAUSED, WAITING_WORMHOLE, INCOMING_KAWOOSH,
                    IRIS_CLOSING, INCOMING_MANUAL_OPEN -> -10133;
            default -> ERROR_COLOR;
        };
    }

    private Component interfaceName() {
        // Interface tiers 1 to 4 map to their names; any other value, including 0, shows the none
        // label.
        String key = switch (this.menu.getInterfaceTier()) {
            case 1 -> "interface.sgjourney_mobs.basic";
            case 2 -> "interface.sgjourney_mobs.crystal";
            case 3 -> "interface.sgjourney_mobs.advanced_crystal";
            case 4 -> "interface.sgjourney_mobs.tauri_crystal";
            default -> "interface.sgjourney_mobs.none";
        };
        return Component.translatable(key);
    }

    /**
     * Scans all 40 slots and collects the indexes of the non-empty ones in ascending order.
     * Archive rows map through this list, so empty slots are skipped; with cartouches in slots 2
     * and 7, row 0 is slot 2 and row 1 is slot 7.
     */
    private List<Integer> getLoadedCartoucheSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < 40; slot++) {
            if (!this.menu.getCartoucheStack(slot).isEmpty()) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /**
     * Tries four sources in priority order: the item's custom name, the menu's destination name,
     * the dimension path from the block entity tag, and finally a translated 1-based slot label.
     */
    private String destinationName(ItemStack cartouche, int cartoucheSlot) {
        if (cartouche.has(DataComponents.CUSTOM_NAME)) {
            return cartouche.getHoverName().getString();
        }

        String menuName = this.menu.getDestinationName(cartoucheSlot);
        if (!menuName.isEmpty()) {
            return humanize(menuName);
        }

        CompoundTag blockEntityData = InventoryUtil.getBlockEntityTag(cartouche);
        if (blockEntityData != null && blockEntityData.contains("dimension", Tag.TAG_STRING)) {
            ResourceLocation dimension = ResourceLocation.tryParse(blockEntityData.getString("dimension"));
            if (dimension != null) {
                return humanize(dimension.getPath());
            }
        }

        return Component.translatable("label.sgjourney_mobs.dialing_computer.cartouche_slot",
                cartoucheSlot + 1).getString();
    }

    /**
     * Keeps the text after the last '/', splits it on '-' and '_', then capitalises each word and
     * joins them with spaces; for example "the_nether" becomes "The Nether". Empty pieces are
     * skipped. An input made only of separators, such as "__", comes back unchanged.
     */
    private static String humanize(String value) {
        int slash = value.lastIndexOf('/');
        String tail = slash >= 0 ? value.substring(slash + 1) : value;
        String[] words = tail.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) builder.append(word.substring(1));
        }
        return builder.isEmpty() ? tail : builder.toString();
    }

    /**
     * Keeps the scroll in the range 0 to max(0, total-4); with 6 entries it is limited to 0 to 2,
     * and with 3 or fewer it is forced to 0.
     */
    private void clampArchiveScroll(int totalEntries) {
        this.archiveScroll = Math.max(0, Math.min(this.archiveScroll,
                Math.max(0, totalEntries - VISIBLE_ARCHIVE_ROWS)));
    }

    /**
     * Returns -1 outside the list or below the last entry. Otherwise it divides the vertical
     * offset by the row height; 30 px down is row 1, which maps to the entry at archiveScroll+1.
     * The scroll is clamped first so the hit test matches what was drawn.
     */
    private int getClickedCartoucheSlot(double mouseX, double mouseY) {
        if (!isInside(mouseX, mouseY, this.leftPos + ARCHIVE_X, this.topPos + ARCHIVE_Y,
                ARCHIVE_WIDTH, ARCHIVE_HEIGHT)) {
            return -1;
        }

        List<Integer> slots = this.getLoadedCartoucheSlots();
        this.clampArchiveScroll(slots.size());
        int row = (int) (mouseY - this.topPos - ARCHIVE_Y) / ARCHIVE_ROW_HEIGHT;
        int index = this.archiveScroll + row;
        return index >= 0 && index < slots.size() ? slots.get(index) : -1;
    }

    private static boolean isInside(double mouseX, double mouseY, int left, int top, int width, int height) {
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on an archive row dials and consumes the event; everything else goes
        // to the parent for slots and widgets.
        if (button == 0) {
            int slot = this.getClickedCartoucheSlot(mouseX, mouseY);
            if (slot >= 0) {
                this.dial(slot);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The hit area is 7 px wider than the list so that scrolling over the scrollbar, at x 215
        // to 218, also moves the list.
        if (scrollY != 0 && isInside(mouseX, mouseY, this.leftPos + ARCHIVE_X, this.topPos + ARCHIVE_Y,
                ARCHIVE_WIDTH + 7, ARCHIVE_HEIGHT)) {
            int totalEntries = this.getLoadedCartoucheSlots().size();
            // Wheel up moves one row toward the start, and wheel down moves one row toward the
            // end.
            this.archiveScroll += scrollY > 0 ? -1 : 1;
            this.clampArchiveScroll(totalEntries);
            return true;
        }
        // This region covers the storage grid and its track. The page is changed locally right
        // away, and 104 (previous) or 105 (next) is sent to the server. The event is consumed even
        // when the page is already at an end and does not change.
        if (scrollY != 0 && isInside(mouseX, mouseY, this.leftPos + STORAGE_X, this.topPos + STORAGE_Y,
                STORAGE_SCROLL_TRACK_X - STORAGE_X + 4, STORAGE_HEIGHT)) {
            int nextPage = this.menu.getCartouchePage() + (scrollY > 0 ? -1 : 1);
            if (nextPage >= 0 && nextPage < 2
                    && nextPage != this.menu.getCartouchePage()) {
                this.menu.setCartouchePage(nextPage);
                this.sendButton(scrollY > 0 ? 104 : 105);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Button states are refreshed from the menu before every frame, since the menu data can
        // change at any time.
        this.updateControlButtons();
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
