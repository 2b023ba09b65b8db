/*
 * Shows a read-only status readout for a display monitor block entity reached through its
 * container menu, plus a button that opens the frequency editor for that block. Each frame,
 * renderBg draws the framed panel and renderLabels reads the monitor's frequency, link state and
 * snapshot from the block entity. Until the link is CONNECTED only an awaiting-signal line is
 * shown; once connected the snapshot supplies gate status, power, link direction, iris,
 * destination, dialed address and open time. Address glyphs come from the client symbol and
 * point-of-origin resources, with a numeric fallback whenever those cannot be resolved.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.block_entities.stargate.StargateDisplayMonitorBlockEntity;
import com.welbelix.sgjourney_mobs.menu.StargateDisplayMonitorMenu;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkManager;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.povstalec.sgjourney.client.resourcepack.symbols.ClientPointOfOrigin;
import net.povstalec.sgjourney.client.resourcepack.symbols.ClientSymbols;
import net.povstalec.sgjourney.common.misc.Conversion;
import net.povstalec.sgjourney.common.sgjourney.PointOfOrigin;
import net.povstalec.sgjourney.common.sgjourney.Symbols;

import org.jetbrains.annotations.Nullable;

public class StargateDisplayMonitorScreen extends AbstractContainerScreen<StargateDisplayMonitorMenu> {
    private static final int CYAN = 0xFF21D5D8;
    private static final int TEXT = 0xFFB8FFFF;
    private static final int MUTED = 0xFF74B9BD;
    private static final int GREEN = 0xFF7CFF94;
    private static final int AMBER = 0xFFFFD86B;
    private static final int RED = 0xFFFF7777;

    public StargateDisplayMonitorScreen(StargateDisplayMonitorMenu menu,
                                        Inventory playerInventory,
                                        Component title) {
        super(menu, playerInventory, title);
        // A fixed 276 x 190 panel; AbstractContainerScreen centres it from these sizes in
        // super.init to set leftPos and topPos.
        this.imageWidth = 276;
        this.imageHeight = 190;
        this.titleLabelX = 12;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        // Uses the three-argument editor constructor, so the monitor edits only the frequency and
        // no code field is shown; the button spans leftPos + 204 to leftPos + 266, ending 10
        // pixels inside the right edge.
        this.addRenderableWidget(Button.builder(Component.translatable("button.sgjourney_mobs.network"), button ->
                        this.minecraft.setScreen(new NetworkFrequencyScreen(this, this.menu.getBlockEntityPos(),
                                this.monitor().getNetworkFrequency())))
                .bounds(this.leftPos + this.imageWidth - 72, this.topPos + 8, 62, 16)
                .build());
    }

    private StargateDisplayMonitorBlockEntity monitor() {
        return this.menu.getMonitor();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight,
                0xF0061114);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, CYAN);
        // Inner display area, inset 8 pixels at the sides and bottom and starting 30 pixels down,
        // leaving the top strip for the title, frequency and button.
        graphics.fill(this.leftPos + 8, this.topPos + 30, this.leftPos + this.imageWidth - 8,
                this.topPos + this.imageHeight - 8, 0xFF071619);
        graphics.renderOutline(this.leftPos + 8, this.topPos + 30, this.imageWidth - 16, this.imageHeight - 38,
                0xFF287579);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to leftPos and topPos, because AbstractContainerScreen
        // translates the pose before calling renderLabels.
        graphics.drawString(this.font, this.title, 12, 10, TEXT, false);
        graphics.drawString(this.font, "FREQ " + this.monitor().getNetworkFrequency(), 132, 12, MUTED, false);

        DialingNetworkManager.LinkState link = this.monitor().getLinkState();
        DialingNetworkManager.Snapshot snapshot = this.monitor().getSnapshot();
        // The translation key is built from the enum name, so FREQUENCY_CONFLICT looks up
        // network.sgjourney_mobs.frequency_conflict; each LinkState needs a matching key.
        Component linkText = Component.translatable("network.sgjourney_mobs." +
                link.name().toLowerCase(java.util.Locale.ROOT));
        // Any state other than CONNECTED or FREQUENCY_CONFLICT is drawn in AMBER.
        int linkColor = link == DialingNetworkManager.LinkState.CONNECTED ? GREEN
                : link == DialingNetworkManager.LinkState.FREQUENCY_CONFLICT ? RED : AMBER;
        graphics.drawString(this.font, linkText, 16, 38, linkColor, false);

        // Returning here means no snapshot field is read or shown unless the link is CONNECTED.
        if (link != DialingNetworkManager.LinkState.CONNECTED) {
            graphics.drawCenteredString(this.font, Component.translatable(
                    "label.sgjourney_mobs.monitor.awaiting_signal"), this.imageWidth / 2, 92, MUTED);
            return;
        }

        graphics.drawString(this.font, Component.literal("GATE: ").append(snapshot.status().displayName()), 16, 52,
                statusColor(snapshot), false);

        // A non-positive target gives 0 instead of dividing by zero, and long arithmetic keeps
        // stored times 100 from overflowing; 450 stored of a 1000 target gives 45, and anything
        // above the target is capped at 100.
        int percent = snapshot.energyTarget() <= 0 ? 0
                : (int) Math.min(100L, snapshot.energyStored() * 100L / snapshot.energyTarget());
        graphics.drawString(this.font, "POWER " + percent + "%", 16, 66, TEXT, false);
        graphics.fill(70, 67, 212, 74, 0xFF123337);
        // The fill is 140 pixels at 100 percent, so 45 percent fills 63 pixels; below 20 percent
        // it turns RED.
        graphics.fill(71, 68, 71 + 140 * percent / 100, 73, percent < 20 ? RED : GREEN);

        // The outgoing flag only picks a direction label while connected; otherwise OFFLINE is
        // shown whatever it holds.
        String direction = snapshot.connected() ? snapshot.outgoing() ? "OUTGOING" : "INCOMING" : "OFFLINE";
        graphics.drawString(this.font, "LINK " + direction + "  CHEVRONS " + snapshot.chevronsEngaged(), 16, 82,
                snapshot.connected() ? AMBER : MUTED, false);

        // Only 1 and 2 are named; every other value, including 0 or negatives, reads as not
        // installed.
        String iris = switch (snapshot.irisState()) {
            case 1 -> "OPEN";
            case 2 -> "CLOSED / MOVING";
            default -> "NOT INSTALLED";
        };
        // Durability is appended only when the maximum is positive, so state 1 with 3 of 10 reads
        // IRIS OPEN  3/10.
        String durability = snapshot.irisMaxDurability() > 0
                ? "  " + snapshot.irisDurability() + "/" + snapshot.irisMaxDurability() : "";
        graphics.drawString(this.font, "IRIS " + iris + durability, 16, 96,
                snapshot.irisState() == 2 ? GREEN : AMBER, false);

        String destination = snapshot.destinationName().isBlank() ? "UNKNOWN DESTINATION"
                : snapshot.destinationName().toUpperCase(java.util.Locale.ROOT);
        // Cuts the destination to 238 pixels so it stays inside the inner panel instead of running
        // past its edge.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(destination, 238), 16, 112, TEXT, false);
        drawAddress(graphics, snapshot, 16, 126);

        // Dividing by 20 treats openTime as game ticks; 1530 ticks gives 76 seconds, shown as
        // 01:16.
        int seconds = snapshot.openTime() / 20;
        graphics.drawString(this.font, String.format(java.util.Locale.ROOT,
                "OPEN TIME %02d:%02d", seconds / 60, seconds % 60), 16, 153, MUTED, false);
        // Open and outgoing is GREEN SAFE TO ENTER, open and incoming is RED, and a closed
        // wormhole is MUTED whatever its direction.
        graphics.drawString(this.font, snapshot.wormholeOpen()
                        ? snapshot.outgoing() ? "SAFE TO ENTER" : "INCOMING - DANGER" : "WORMHOLE INACTIVE",
                130, 153, snapshot.wormholeOpen() ? (snapshot.outgoing() ? GREEN : RED) : MUTED, false);
    }

    private int statusColor(DialingNetworkManager.Snapshot snapshot) {
        // Only the listed statuses get GREEN or AMBER; any other status falls through to RED.
        return switch (snapshot.status()) {
            case IDLE, CONNECTED, INCOMING_SECURED -> GREEN;
            case DIALING, DIALING_PAUSED, OPENING_IRIS, WAITING_WORMHOLE, INCOMING_KAWOOSH, IRIS_CLOSING,
                 INCOMING_MANUAL_OPEN -> AMBER;
            default -> RED;
        };
    }

    private void drawAddress(GuiGraphics graphics,
                             DialingNetworkManager.Snapshot snapshot,
                             int x,
                             int y) {
        ClientSymbols symbols = this.getSymbols(snapshot.symbols());
        // Glyph 0 is the point of origin, 1 to symbols.size() index the symbol set, and anything
        // else, or any glyph while the set is unresolved, is drawn as its number; slots are 24
        // pixels apart, so the fifth glyph starts at x + 96.
        int[] address = snapshot.address();
        for (int index = 0; index < address.length; index++) {
            int glyph = address[index];
            int glyphX = x + index * 24;
            if (glyph == 0) {
                drawPointOfOrigin(graphics, snapshot.pointOfOrigin(), glyphX, y);
            } else if (symbols != null && glyph > 0 && glyph <= symbols.size()) {
                // Draws the 16 x 16 source texture scaled up into an 18 x 18 slot.
                graphics.blit(symbols.getExtendedSymbolTexture(glyph), glyphX, y, 18, 18,
                        0, 0, 16, 16, 16, 16);
            } else {
                graphics.drawCenteredString(this.font, Integer.toString(glyph), glyphX + 9, y + 5, TEXT);
            }
        }
    }

    @Nullable
    private ClientSymbols getSymbols(String value) {
        try {
            ResourceKey<Symbols> key = Conversion.stringToSymbols(value);
            return key == null ? null : ClientSymbols.getSymbols(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void drawPointOfOrigin(GuiGraphics graphics, String value, int x, int y) {
        // tryParse returns null for a malformed string, which skips straight to the "0" fallback.
        ResourceLocation location = ResourceLocation.tryParse(value);
        if (location != null) {
            try {
                ClientPointOfOrigin pointOfOrigin = ClientPointOfOrigin.getPointOfOrigin(
                        ResourceKey.create(PointOfOrigin.REGISTRY_KEY, location));
                // The universal point-of-origin texture is sampled as 32 x 32 and every other as
                // 16 x 16, both scaled into the same 18 x 18 slot.
                int sourceSize = PointOfOrigin.UNIVERSAL_LOCATION.toString().equals(value) ? 32 : 16;
                graphics.blit(pointOfOrigin.getExtendedTexture(), x, y, 18, 18,
                        0, 0, sourceSize, sourceSize, sourceSize, sourceSize);
                return;
            } catch (RuntimeException ignored) {
                // Continue with a numeric fallback below.
            }
        }
        // Reached when the string does not parse or the lookup or blit throws, so the slot still
        // shows its glyph value 0 as text.
        graphics.drawCenteredString(this.font, "0", x + 9, y + 5, TEXT);
    }
}
