/*
 * Client renderer for one personnel type. It builds an SgcModel from the baked player layer and a
 * per-type skin-layout JSON, points at a per-type texture, hides the player overlay parts and adds
 * a standard armor layer. The layout is read synchronously from the resource manager while the
 * renderer is constructed, so a missing or unreadable file makes renderer creation fail.
 */
package com.welbelix.sgjourney_mobs.sgc;

import com.welbelix.sgjourney_mobs.sg30.SG30SkinLayout;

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

public final class SgcRenderer extends HumanoidMobRenderer<SgcCompanion, SgcModel> {
    private final ResourceLocation texture;

    public SgcRenderer(EntityRendererProvider.Context context, SgcPersonnelType member){
        // The layout is loaded inside the super call because the model needs it at construction;
        // 0.5 is the shadow radius.
        super(context, new SgcModel(context.bakeLayer(ModelLayers.PLAYER), layout(member)), 0.5F);
        this.texture=ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/sgc/"+member.id+".png");
        // Hides the second-skin overlay parts so only the six base limbs carry visible geometry.
        model.hat.visible=false;
        model.jacket.visible=false;
        model.rightSleeve.visible=false;
        model.leftSleeve.visible=false;
        model.rightPants.visible=false;
        model.leftPants.visible=false;
        // Inner and outer armor models come from the vanilla player armor layers, so equipped
        // armor fits the player-shaped body.
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(
            context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
            new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
            context.getModelManager()));
    }

    private static SG30SkinLayout layout(SgcPersonnelType member){
        ResourceLocation resource=ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "models/sgc/"+member.id+".json");
        // getResourceOrThrow throws FileNotFoundException, which is an IOException, when the JSON
        // is absent, so both a missing file and a failed read reach the catch below.
        try(var stream=Minecraft.getInstance().getResourceManager().getResourceOrThrow(resource).open();
            var reader=new InputStreamReader(stream, StandardCharsets.UTF_8)){
            return SG30SkinLayout.read(reader);
        } catch(IOException error){
            // Rethrown unchecked because layout runs inside the constructor's super call; the
            // message names the id whose file failed.
            throw new IllegalStateException("Cannot load SGC skin layout: "+member.id, error);
        }
    }

    /**
     * Every entity drawn by this renderer instance gets the same texture, for example
     * textures/entity/sgc/sgc_medic.png for MEDIC.
     */
    @Override
    public ResourceLocation getTextureLocation(SgcCompanion entity){return texture;}
}
