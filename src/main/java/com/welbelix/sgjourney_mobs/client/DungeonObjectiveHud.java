/*
 * Draws the objectives list from DungeonObjectiveClientState in a translucent panel after the GUI
 * renders. The packet supplies the title, entries, colours, width, anchor and offsets. The event
 * handler only forwards the graphics to the private overload.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.network.ClientboundDungeonObjectivesPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class DungeonObjectiveHud {
    private DungeonObjectiveHud() {
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        render(event.getGuiGraphics());
    }

    private static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientboundDungeonObjectivesPacket packet = DungeonObjectiveClientState.current();
        if (!packet.visible() || packet.entries().isEmpty() || minecraft.options.hideGui || minecraft.player == null) {
            return;
        }

        // Widths below 80 are raised to 80.
        int width = Math.max(80, packet.width());
        // Only "top_left" places the panel offsetX from the left. Any other anchor measures from
        // the right: a 480 px GUI with offset 10 and width 120 gives x = 350.
        int x = packet.anchor().equals("top_left")
                ? packet.offsetX() : graphics.guiWidth() - packet.offsetX() - width;
        int y = packet.offsetY();
        // The height is a 14 px title row plus 11 px per entry plus 4 px spare; the background
        // also reaches 5 px past the left, right and top.
        int height = 18 + packet.entries().size() * 11;
        graphics.fill(x - 5, y - 5, x + width + 5, y + height, 0x90000000);
        graphics.drawString(minecraft.font, packet.title(), x, y, packet.titleColor(), true);
        int lineY = y + 14;
        for (ClientboundDungeonObjectivesPacket.Entry entry : packet.entries()) {
            String prefix = entry.completed() ? "✓ " : "• ";
            int color = entry.completed() ? packet.completedColor() : packet.activeColor();
            graphics.drawString(minecraft.font, prefix + entry.text(), x, lineY, color, true);
            lineY += 11;
        }
    }
}
