/*
 * Registers the Goa'uld table shaped recipe serializer under sgjourney_mobs:goauld_table_shaped on
 * the mod event bus, so recipes of that type can be read from data.
 */
package com.welbelix.sgjourney_mobs.recipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class GoauldRecipeRegistration {
    private GoauldRecipeRegistration() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.RECIPE_SERIALIZER, helper -> helper.register(
                ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "goauld_table_shaped"),
                GoauldTableRecipe.Serializer.INSTANCE));
    }
}
