/*
 * Player-shaped model that draws its six main limbs, each through a vertex consumer that
 * SG30AtlasConsumer binds to that limb's region of an SG30SkinLayout. SgcRenderer builds one model
 * per personnel type and passes in the layout it read from JSON.
 */
package com.welbelix.sgjourney_mobs.sgc;

import com.welbelix.sgjourney_mobs.sg30.SG30AtlasConsumer;
import com.welbelix.sgjourney_mobs.sg30.SG30SkinLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class SgcModel extends PlayerModel<SgcCompanion> {
    private final SG30SkinLayout layout;
    /**
     * One adapter per model instance, rebound to a new part region before each limb is rendered.
     */
    private final SG30AtlasConsumer atlas=new SG30AtlasConsumer();

    public SgcModel(ModelPart root, SG30SkinLayout layout){
        // false selects the wide-arm player geometry rather than the slim one.
        super(root, false);
        this.layout=layout;
    }

    /**
     * Only head, body, arms and legs are drawn; the hat, jacket, sleeve and pants overlays are
     * never rendered here, which matches SgcRenderer switching them invisible.
     */
    @Override
    public void renderToBuffer(PoseStack poses, VertexConsumer out, int light, int overlay, int color){
        head.render(poses, atlas.bind(out, layout.part("head")), light, overlay, color);
        body.render(poses, atlas.bind(out, layout.part("body")), light, overlay, color);
        rightArm.render(poses, atlas.bind(out, layout.part("right_arm")), light, overlay, color);
        leftArm.render(poses, atlas.bind(out, layout.part("left_arm")), light, overlay, color);
        rightLeg.render(poses, atlas.bind(out, layout.part("right_leg")), light, overlay, color);
        leftLeg.render(poses, atlas.bind(out, layout.part("left_leg")), light, overlay, color);
    }
}
