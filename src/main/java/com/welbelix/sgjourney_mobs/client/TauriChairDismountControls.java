/*
 * While the local player rides a seat entity flagged as a Tauri chair, the sneak input is driven
 * solely by the right-shift key, and a hint naming that key is shown for 20 ticks after boarding.
 * The two handlers share lastSeat to notice a change of seat, and hintTicks as the countdown.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Tauri seat dismount: held right-shift (physical), shown in the mount hint.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class TauriChairDismountControls {
    /**
     * Seats are compared by reference, so moving straight to a different Tauri seat restarts the
     * hint.
     */
    private static GoauldBenchSeatEntity lastSeat;
    private static int hintTicks;

    private TauriChairDismountControls() {
    }

    /**
     * At lowest priority this runs after other listeners, so its value for shiftKeyDown overrides
     * theirs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player || !(event.getEntity().getVehicle() instanceof GoauldBenchSeatEntity seat) || !seat.isTauriChairSeat()) {
            return;
        }

        // Right shift counts only with no screen open and the window focused; the normal sneak
        // binding is overwritten either way, so it no longer dismounts.
        boolean dismount = mc.screen == null && mc.isWindowActive() && InputConstants.isKeyDown(mc.getWindow().getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT);
        event.getInput().shiftKeyDown = dismount;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        GoauldBenchSeatEntity seat = mc.player != null && mc.player.getVehicle() instanceof GoauldBenchSeatEntity current && current.isTauriChairSeat() ? current : null;
        if (seat != lastSeat) {
            // Leaving the seat sets the countdown to 0, and boarding sets it to 20.
            hintTicks = seat == null ? 0 : 20;
        }
        // The post-decrement shows the message while the value goes 20 down to 1, which is 20
        // ticks; once the seat is gone, the short-circuit stops further decrementing.
        if (seat != null && hintTicks-- > 0) {
            mc.gui.setOverlayMessage(Component.translatable("mount.onboard", Component.translatable("key.keyboard.right.shift")), false);
        }
        lastSeat = seat;
    }
}
