/*
 * Client mod-bus wiring for the four Vanir armor pieces. It maps each item to its OBJ definition
 * in ObjPlayerArmorRegistry and registers one shared item extension that supplies their armor
 * model. It adds OBJ armor layers to every player skin renderer and to the armor stand renderer,
 * and lists the items in the combat creative tab. Both the extension and layer handlers call
 * registerDefinitions, so the mapping is filled whichever of those events runs first.
 */
package com.welbelix.sgjourney_mobs.client.armor;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjArmorStandLayer;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjPlayerArmorLayer;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjPlayerArmorRegistry;
import com.welbelix.sgjourney_mobs.client.render.obj.VanirObjEquipmentDefinitions;

import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VanirArmorClientEvents {
    private VanirArmorClientEvents() {
    }

    private static void registerDefinitions() {
        ObjPlayerArmorRegistry.register(ModItems.VANIR_HELMET.get(), VanirObjEquipmentDefinitions.HELMET);
        ObjPlayerArmorRegistry.register(ModItems.VANIR_CHESTPLATE.get(), VanirObjEquipmentDefinitions.CHESTPLATE);
        ObjPlayerArmorRegistry.register(ModItems.VANIR_LEGGINGS.get(), VanirObjEquipmentDefinitions.LEGGINGS);
        ObjPlayerArmorRegistry.register(ModItems.VANIR_BOOTS.get(), VanirObjEquipmentDefinitions.BOOTS);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        registerDefinitions();
        // One instance serves all four items, so they share the single model it builds.
        VanirArmorClientExtensions extension = new VanirArmorClientExtensions();
        event.registerItem(extension,
            ModItems.VANIR_HELMET.get(),
            ModItems.VANIR_CHESTPLATE.get(),
            ModItems.VANIR_LEGGINGS.get(),
            ModItems.VANIR_BOOTS.get());
    }

    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        registerDefinitions();
        // Every skin model gets its own renderer and layer; a skin with no renderer is skipped.
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new ObjPlayerArmorLayer(renderer));
            }
        }
        // Armor stands use a separate layer class.
        ArmorStandRenderer stand = event.getRenderer(EntityType.ARMOR_STAND);
        if (stand != null) {
            stand.addLayer(new ObjArmorStandLayer(stand));
        }
    }

    @SubscribeEvent
    public static void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // The pieces are added only to the combat tab.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(ModItems.VANIR_HELMET.get());
            event.accept(ModItems.VANIR_CHESTPLATE.get());
            event.accept(ModItems.VANIR_LEGGINGS.get());
            event.accept(ModItems.VANIR_BOOTS.get());
        }
    }
}
