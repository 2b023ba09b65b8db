/*
 * During client setup, registers two model properties on the stargate locator item. locator_state
 * is 0 with no destination, 1 when the holder is in the destination's dimension, and 0.5
 * otherwise, including when there is no holder. locator_angle is the fraction of a turn from the
 * holder's facing to the destination, computed by bearing, and is 0 when there is no destination
 * or holder.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.items.GoauldStargateLocatorItem;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoauldLocatorClientEvents {
    private GoauldLocatorClientEvents() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers registration to the main thread, because client setup events are
        // dispatched in parallel.
        event.enqueueWork(() -> {
            ItemProperties.register(ModItems.GOAULD_STARGATE_LOCATOR.get(),
                    ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "locator_state"),
                    (stack, level, living, seed) -> {
                        GoauldStargateLocatorItem.Destination target = GoauldStargateLocatorItem.destination(stack);
                        if (target == null) {
                            return 0.0F;
                        }
                        // Without a living holder, the entity representation (an item frame or
                        // dropped item entity) is used; an item with neither has no holder.
                        Entity holder = living != null ? living : stack.getEntityRepresentation();
                        return holder != null && holder.level().dimension().location().equals(target.dimension()) ? 1.0F : 0.5F;
                    });
            ItemProperties.register(ModItems.GOAULD_STARGATE_LOCATOR.get(),
                    ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "locator_angle"),
                    (stack, level, living, seed) -> {
                        GoauldStargateLocatorItem.Destination target = GoauldStargateLocatorItem.destination(stack);
                        Entity holder = living != null ? living : stack.getEntityRepresentation();
                        if (target == null || holder == null) {
                            return 0.0F;
                        }
                        // Adding 0.5 aims at the centre of the destination block rather than its
                        // corner.
                        return bearing(
                                target.position().getX() + 0.5D - holder.getX(),
                                target.position().getZ() + 0.5D - holder.getZ(),
                                holder.getYRot());
                    });
        });
    }

    /**
     * atan2(-dx, dz) gives a yaw in Minecraft's convention (0 faces +Z, -90 faces +X), and the
     * difference is wrapped into a fraction of a turn. A target due +X with the holder at yaw 0
     * gives -90, so turns = -0.25, which becomes 0.75; the same target with the holder at yaw -90
     * gives 0.
     */
    static float bearing(double dx, double dz, float yaw) {
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double turns = (targetYaw - yaw) / 360.0D;
        return (float) (turns - Math.floor(turns));
    }
}
