/*
 * Registers the single-stack phase shifter item and keeps the instance in ITEM, which
 * PhaseCuriosBridge passes to findFirstCurio. ITEM stays null until the item registration runs.
 * The item's tooltip always shows its description and adds a Curios hint when the bridge is
 * unavailable.
 */
package com.welbelix.sgjourney_mobs.phase;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class PhaseRegistration {
    public static Item ITEM;

    @SubscribeEvent public static void register(RegisterEvent event) {
        // RegisterEvent fires once per registry, and this lambda runs only for the item registry.
        event.register(Registries.ITEM, helper -> {
            ITEM = new Item(new Item.Properties().stacksTo(1)) {
                @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tips, TooltipFlag flag) {
                    tips.add(Component.translatable("tooltip.sgjourney_mobs.phase_shifter").withStyle(ChatFormatting.AQUA));
                    // The grey hint appears whenever available() is false: when Curios is absent,
                    // when its API does not match, or after an earlier lookup has failed.
                    if (!PhaseCuriosBridge.available()) tips.add(Component.translatable("message.sgjourney_mobs.phase_requires_curios").withStyle(ChatFormatting.GRAY));
                }
            };
            helper.register(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "tollan_phase_shifter"), ITEM);
        });
    }
}
