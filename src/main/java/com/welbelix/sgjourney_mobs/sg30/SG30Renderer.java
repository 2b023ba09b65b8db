/*
 * Renders one SG30 member as a humanoid mob with a player model. At construction it reads the
 * member's skin layout from client resources, builds an SG30Model with it and fixes the texture
 * path. It also hides the player overlay parts and adds an armor layer using the inner and outer
 * player armor models. For LILY the files are models/sg30/lily.json and
 * textures/entity/sg30/lily.png.
 */
package com.welbelix.sgjourney_mobs.sg30;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public final class SG30Renderer extends HumanoidMobRenderer<SG30Companion, SG30Model> {
    private final ResourceLocation texture;

    public SG30Renderer(EntityRendererProvider.Context context, SG30Member member) {
        // The layout is read now, so a bad or missing file fails when renderers are created, not
        // during drawing; 0.5 is the shadow radius.
        super(context, new SG30Model(context.bakeLayer(ModelLayers.PLAYER), layout(member)), 0.5f);
        texture = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs",
                "textures/entity/sg30/" + member.id + ".png");
        // Hidden because the custom atlas carries no regions for these overlay parts.
        model.hat.visible = false;
        model.jacket.visible = false;
        model.rightSleeve.visible = false;
        model.leftSleeve.visible = false;
        model.rightPants.visible = false;
        model.leftPants.visible = false;
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    private static SG30SkinLayout layout(SG30Member member) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs",
                "models/sg30/" + member.id + ".json");
        // Stream and reader are closed by try-with-resources. An IOException becomes an
        // IllegalStateException naming the member id, while layout errors pass through as
        // IllegalArgumentException.
        try (var stream = Minecraft.getInstance().getResourceManager().getResourceOrThrow(file).open();
             var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return SG30SkinLayout.read(reader);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load SG-30 skin layout: " + member.id, error);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(SG30Companion entity) {
        return texture;
    }
}
