/*
 * Draws Adria with the player humanoid model and a 0.45 shadow radius, choosing one of three
 * textures from her current combat phase, so her look changes as the phase advances.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AdriaRenderer extends HumanoidMobRenderer<Adria, PlayerModel<Adria>>
{
    private static final ResourceLocation ORICI = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/adria_orici.png");
    private static final ResourceLocation ARMOR = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/adria_armor.png");
    private static final ResourceLocation ASCENDED = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/adria_ascended.png");

    public AdriaRenderer(EntityRendererProvider.Context context)
    {
        // The false argument selects the wide-arm player model rather than the slim one.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER),
                false), 0.45F);
    }

    @Override
    public ResourceLocation getTextureLocation(Adria entity)
    {
        // Phase 2 shows the armor texture and phase 3 the ascended one. Phase 1 and any other
        // value fall back to the Orici texture.
        return switch(entity.getCombatPhase())
        {
            case 2 -> ARMOR;
            case 3 -> ASCENDED;
            default -> ORICI;
        };
    }
}
