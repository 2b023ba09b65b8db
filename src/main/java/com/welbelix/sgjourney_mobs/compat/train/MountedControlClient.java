/*
 * Installs the client-side handler for clicks on mounted devices and clears their client state
 * when the player logs out. During client setup, it stores a handler in the shared clientClick
 * field. The handler ignores players who are not in a chair, works out whether the player is
 * sneaking, and sends the position, hand and that flag to the server.
 */
package com.welbelix.sgjourney_mobs.compat.train;

import com.welbelix.sgjourney_mobs.network.ChairInteractionModifier;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class MountedControlClient {
    @EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork defers the assignment to the main thread after setup, so clientClick is
            // unset until then.
            event.enqueueWork(() -> MountedControlDevices.clientClick = click -> {
                if (!ChairInteractionModifier.isChair(click.player())) return;
                Minecraft minecraft = Minecraft.getInstance();
                // Sneaking is true only with no screen open, the window focused, the sneak key
                // bound in options held, and the right shift key not held. Holding right shift
                // alone therefore never counts, even if it is bound to sneak.
                boolean sneaking = minecraft.screen == null && minecraft.isWindowActive()
                    && minecraft.options.keyShift.isDown()
                    && !InputConstants.isKeyDown(minecraft.getWindow().getWindow(),
                    InputConstants.KEY_RSHIFT);
                PacketDistributor.sendToServer(new ChairInteractionModifier(
                    click.position(), click.hand(), sneaking));
            });
        }
    }
    /**
     * Clears the device state held on the client so it does not carry over into the next world or
     * server.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        MountedControlDevices.clientClear();
    }
}
