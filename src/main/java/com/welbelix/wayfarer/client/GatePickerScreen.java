/*
 * Client screen for choosing which nearby gate a DHD menu links to, driven by the
 * GatePickerPayload.Reply that the menu holds in gateChoices. On init it adopts whatever reply the
 * menu already has and sends a Request. Each tick compares that reply by reference and adopts a
 * new one when it appears. Nearly every state change rebuilds all widgets through buildWidgets, so
 * layout, scroll offset and button states are recomputed together. Picking a row sends a Select
 * carrying the reply's session and the gate position. It sets pending, which keeps the dropdown
 * and Refresh disabled until a different reply object is adopted.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.DhdMenu;
import com.welbelix.wayfarer.GatePickerPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GatePickerScreen extends Screen {
    private static final int DROPDOWN_Y = 60;
    private static final int ROW_HEIGHT = 20;
    /**
     * 60 + 20 + 2 = 82 pixels from the panel top, so the first list row sits just below the
     * dropdown button.
     */
    private static final int LIST_Y = DROPDOWN_Y + ROW_HEIGHT + 2;
    /**
     * Distance of the status line above the panel bottom; it is also subtracted when working out
     * how many list rows fit.
     */
    private static final int STATUS_BOTTOM = 52;

    private final DhdScreen parent;
    private final DhdMenu menu;
    /**
     * Compared by reference with menu.gateChoices, so any new reply object counts as a change even
     * if its contents match.
     */
    private GatePickerPayload.Reply shown;
    private boolean open;
    /**
     * Set when a gate is picked and cleared only when updateChoices adopts a different reply.
     */
    private boolean pending;
    /**
     * Index of the first gate shown in the list; kept between 0 and gates().size() - rows.
     */
    private int offset;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Number of visible list rows, always between 1 and 6.
     */
    private int rows;
    private String message = "Loading nearby gates...";
    private Component linkedGateText;

    public GatePickerScreen(final DhdScreen parent, final DhdMenu menu) {
        super(Component.literal("Link a Stargate"));
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    protected void init() {
        // Builds the widgets from whatever reply the menu already holds, so the screen is usable
        // before the server answers the request.
        this.updateChoices();
        this.request();
    }

    private void request() {
        // The empty array passes no extra payloads alongside the request.
        PacketDistributor.sendToServer(new GatePickerPayload.Request(this.menu.containerId), new CustomPacketPayload[0]);
    }

    private List<GatePickerPayload.Entry> gates() {
        // A null reply means nothing has arrived yet; returning an empty list lets callers size
        // and index without null checks.
        return shown == null ? List.of() : shown.gates();
    }

    /**
     * Order: no reply gives "Checking...", no selection gives "None", a selection found in the
     * list gives its full label, and any other selection is shown by position marked unavailable.
     */
    private String linkedGateLabel() {
        if (shown == null) {
            return "Linked gate: Checking...";
        }
        final var linked = shown.selected();
        if (linked == null) {
            return "Linked gate: None";
        }
        for (final var entry : shown.gates()) {
            if (linked.equals(entry.position())) {
                return "Linked gate: " + label(entry);
            }
        }
        return "Linked gate: [" + linked.toShortString() + "] (unavailable)";
    }

    private String label(final GatePickerPayload.Entry entry) {
        // The name is resolved as a translation key, and the distance is rounded with Locale.ROOT,
        // so 37.6 prints as "38m" whatever the player's locale.
        return Component.translatable(entry.name()).getString() + "  [" + entry.position().toShortString() + "]  "
                + String.format(Locale.ROOT, "%.0fm", entry.distance());
    }

    private Component shortened(final String text, final int max) {
        // Cuts the text to a pixel width, never narrower than 12 pixels even when the panel is
        // very small.
        return Component.literal(this.font.plainSubstrByWidth(text, Math.max(12, max)));
    }

    private void buildWidgets() {
        // Every widget is rebuilt from scratch, so all widget state must be derivable from the
        // fields above.
        this.clearWidgets();
        // The panel is capped at 420 by 266 and keeps a 12-pixel margin on each side; on a
        // 300-wide screen it becomes 276 wide with left at 12.
        this.panelWidth = Math.min(420, this.width - 24);
        this.panelHeight = Math.min(266, this.height - 24);
        this.left = (this.width - this.panelWidth) / 2;
        this.top = (this.height - this.panelHeight) / 2;
        // With a 266-high panel: (266 - 52 - 82 - 2) / 20 = 6 rows; with a 176-high panel: 40 / 20
        // = 2 rows. The clamp keeps at least one row on tiny screens.
        this.rows = Math.clamp((this.panelHeight - STATUS_BOTTOM - LIST_Y - 2) / ROW_HEIGHT, 1, 6);
        final var gates = gates();
        // Re-clamped because the list or the row count may have shrunk; with 10 gates and 6 rows
        // the offset can be at most 4.
        this.offset = Math.clamp(this.offset, 0, Math.max(0, gates.size() - this.rows));
        this.linkedGateText = this.shortened(this.linkedGateLabel(), this.panelWidth - 24);

        // Added first so the panel background is drawn beneath every button.
        this.addRenderableOnly(this::renderPanel);
        final var dropdown = this.addRenderableWidget(Button.builder(
                        Component.literal("Available Stargates  " + (this.open ? "▲" : "▼")), button -> {
                            this.open = !this.open;
                            this.buildWidgets();
                        })
                .bounds(this.left + 12, this.top + DROPDOWN_Y, this.panelWidth - 24, 20)
                .build());
        // Disabled while there is nothing to list or a selection is awaiting the server's reply.
        dropdown.active = !gates.isEmpty() && !this.pending;
        if (dropdown.active) {
            dropdown.setTooltip(Tooltip.create(
                    Component.literal(this.open ? "Hide gate list" : "Show gate list")));
        }
        // The reply is captured so each row's Select carries the session of the reply the row was
        // built from, even if shown changes before the click.
        if (this.open && this.shown != null) {
            final var reply = this.shown;
            for (int row = 0; row < this.rows && this.offset + row < gates.size(); row++) {
                final var entry = gates.get(this.offset + row);
                // A dot marks the gate the current reply reports as selected.
                final var text = (entry.position().equals(reply.selected()) ? "● " : "  ") + this.label(entry);
                final var button = this.addRenderableWidget(Button.builder(
                                this.shortened(text, this.panelWidth - 47), widget -> {
                                    // Closing the list and rebuilding immediately disables the
                                    // dropdown and Refresh until the next reply is adopted.
                                    this.pending = true;
                                    this.open = false;
                                    this.message = "Linking selected gate...";
                                    PacketDistributor.sendToServer(new GatePickerPayload.Select(
                                                    this.menu.containerId, reply.session(), entry.position()),
                                            new CustomPacketPayload[0]);
                                    this.buildWidgets();
                                })
                        .bounds(this.left + 13, this.top + LIST_Y + row * ROW_HEIGHT, this.panelWidth - 31, ROW_HEIGHT)
                        .build());
                // The tooltip shows the full label, which the button text may have cut short.
                button.setTooltip(Tooltip.create(Component.literal(this.label(entry))));
            }
        }
        final var refresh = this.addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> {
                    // This message stays until updateChoices adopts a new reply and replaces it.
                    this.message = "Refreshing nearby gates...";
                    this.request();
                })
                .bounds(this.left + 12, this.top + this.panelHeight - 29, 90, 20)
                .build());
        refresh.active = !this.pending;
        this.addRenderableWidget(Button.builder(Component.literal("Back to DHD"), button -> this.onClose())
                .bounds(this.left + this.panelWidth - 122, this.top + this.panelHeight - 29, 110, 20)
                .build());
    }

    @Override
    public void tick() {
        if (this.minecraft == null) {
            return;
        }
        // The picker stays only while the player's open container is still this menu; otherwise
        // all screens are closed.
        if (this.minecraft.player != null && this.minecraft.player.containerMenu == this.menu) {
            if (this.shown != this.menu.gateChoices) {
                this.updateChoices();
            }
            return;
        }
        this.minecraft.setScreen(null);
    }

    private void updateChoices() {
        // Reply-derived state is reset only when the reply object changes. Widgets are rebuilt
        // either way, because layout depends on the current screen size.
        if (this.shown != this.menu.gateChoices) {
            this.shown = this.menu.gateChoices;
            // Any new reply ends a pending selection.
            this.pending = false;
            if (this.gates().isEmpty()) {
                this.open = false;
            }
            // Status priority: still loading, then a message sent with the reply, then an empty
            // list, then the default instruction.
            if (this.shown == null) {
                this.message = "Loading nearby gates...";
            } else if (!this.shown.message().isEmpty()) {
                this.message = this.shown.message();
            } else if (this.shown.gates().isEmpty()) {
                this.message = "No loaded gates in range.";
            } else {
                this.message = "Choose a gate to link it (12-second ring highlight).";
            }
        }
        this.buildWidgets();
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double horizontalAmount,
            final double verticalAmount) {
        // Each scroll event moves one row whatever its magnitude; scrolling up (a positive amount)
        // moves toward the top, so offset 2 becomes 1.
        if (this.open && verticalAmount != 0.0) {
            this.offset = Math.clamp(this.offset - (int) Math.signum(verticalAmount), 0, Math.max(0, this.gates().size() - this.rows));
            this.buildWidgets();
            return true;
        }
        // With the list closed, scrolling is left to the default handling.
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void renderPanel(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partial) {
        graphics.fill(this.left, this.top, this.left + this.panelWidth, this.top + this.panelHeight, 0xFF172630);
        graphics.fill(this.left + 1, this.top + 1, this.left + this.panelWidth - 1, this.top + this.panelHeight - 1, 0xFF263944);
        graphics.drawString(this.font, this.title, this.left + 12, this.top + 12, 0xFFE5F5FA, false);
        final var range = "150-block X/Z range · any height · " + this.gates().size() + " gates";
        graphics.drawString(this.font, this.shortened(range, this.panelWidth - 24), this.left + 12, this.top + 28, 0xFFACC2CC, false);
        graphics.drawString(this.font, this.linkedGateText, this.left + 12, this.top + 43, 0xFFE5F5FA, false);
        if (this.open) {
            final int gateCount = this.gates().size();
            final int listTop = this.top + LIST_Y;
            // Covers only the filled rows: 6 rows with 4 gates gives 80 pixels.
            final int listHeight = Math.min(this.rows, gateCount - this.offset) * ROW_HEIGHT;
            graphics.fill(this.left + 11, listTop - 1, this.left + this.panelWidth - 11, listTop + listHeight + 1, 0xFF10222A);
            // The scrollbar appears only when there are more gates than visible rows.
            if (gateCount > this.rows) {
                // With 12 gates, 6 rows and a 120-pixel list, the thumb is max(9, 120 * 6 / 12) =
                // 60 pixels. At offset 3 it starts 60 * 3 / 6 = 30 pixels down, and at offset 6 it
                // reaches the bottom.
                final int thumbHeight = Math.max(9, listHeight * this.rows / gateCount);
                final int thumbTop = listTop + (listHeight - thumbHeight) * this.offset / (gateCount - this.rows);
                graphics.fill(this.left + this.panelWidth - 16, thumbTop, this.left + this.panelWidth - 13, thumbTop + thumbHeight, 0xFF70DAE9);
            }
        }
        graphics.drawString(this.font, this.shortened(this.message, this.panelWidth - 24), this.left + 12, this.top + this.panelHeight - STATUS_BOTTOM, 0xFF9EE5E9, false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the integrated server running while the picker is open.
        return false;
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Goes back to the DHD screen only if its menu is still the player's open container;
            // otherwise all screens are closed.
            this.minecraft.setScreen(this.minecraft.player != null
                            && this.minecraft.player.containerMenu == this.menu
                    ? this.parent
                    : null);
        }
    }
}
