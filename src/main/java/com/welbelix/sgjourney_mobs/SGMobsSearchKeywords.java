/*
 * Adds the word "sgmobs" to the tooltips of items from the sgjourney_mobs and wayfarer namespaces,
 * which lets a creative search for that word list them. It runs on the client only.
 */
package com.welbelix.sgjourney_mobs;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class SGMobsSearchKeywords {
    /**
     * One shared Component instance is added to every matching tooltip.
     */
    private static final Component SEARCH_ALIAS = Component.literal("sgmobs");

    private SGMobsSearchKeywords() {
    }

    @SubscribeEvent
    public static void addCreativeSearchAlias(ItemTooltipEvent event) {
        // Only tooltips built without a player (creative search indexing) get the alias
        if (event.getEntity() != null || event.getItemStack().isEmpty()) {
            return;
        }

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        // The namespace must match exactly, so wayfarer items get the alias and vanilla items do
        // not.
        if (id != null && ("sgjourney_mobs".equals(id.getNamespace()) || "wayfarer".equals(id.getNamespace()))) {
            event.getToolTip().add(SEARCH_ALIAS);
        }
    }
}
