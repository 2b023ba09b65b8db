/*
 * Builds the hooded, robed humanoid model for Anubis from boxes defined in code, and bakes it in
 * the constructor. Each of the seven parts HumanoidModel expects (head, hat, body, both arms, both
 * legs) is an empty pivot, and the visible boxes are attached to them as children, so the humanoid
 * animation moves the hood, robe and sleeves with their parent. Mirrored pairs carry the suffixes
 * _-1 and _1, where _-1 has the negated x offset and the opposite z rotation. Texture offsets are
 * laid out in three rows, at v 1, 25 and 48, of a 256 by 256 texture.
 */
package com.welbelix.sgjourney_mobs.anubis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class AnubisModel extends HumanoidModel<AnubisEntity> {
    public AnubisModel() {
        // No model layer is registered; the mesh is defined and baked again each time an
        // AnubisModel is constructed.
        super(layer().bakeRoot());
    }

    /**
     * Units are model pixels with y pointing down, so negative y on head children lies above the
     * neck pivot and the feet end at y 24. Every box is centred on its own pivot, with its origin
     * at minus half its size: dark_presence spans -3.05 to 3.05 for a width of 6.1. As a result,
     * each rotation turns a piece about its centre.
     */
    private static LayerDefinition layer() {
        MeshDefinition root = new MeshDefinition();
        PartDefinition rootPart = root.getRoot();

        // The empty cube list means the head part draws nothing itself; its pivot at the origin
        // keeps head turns centred on the neck point.
        PartDefinition head = rootPart.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));
        // Each box takes a texture strip 2 × (width + depth) wide and depth + height tall. For
        // dark_presence that is 2 × (6.1 + 3.8) = 19.8, running from u 1 to about 20.8, just short
        // of hood_back at 22. Keeping offsets ascending with no overlap stops two pieces from
        // sampling the same texels.
        head.addOrReplaceChild("dark_presence", CubeListBuilder.create().texOffs(1, 1).addBox(-3.05F, -3.4F, -1.9F, 6.1F, 6.8F, 3.8F), PartPose.offsetAndRotation(0.0F, -3.9F, 0.2F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("hood_back", CubeListBuilder.create().texOffs(22, 1).addBox(-4.4F, -4.25F, -1.0F, 8.8F, 8.5F, 2.0F), PartPose.offsetAndRotation(0.0F, -3.45F, 3.05F, 0.0F, 0.0F, 0.0F));
        // The same rule spaces this row: 2 × (5.6 + 7.0) = 25.2 from u 45 ends at 70.2, clear of
        // hood_peak at 72.
        head.addOrReplaceChild("hood_crown", CubeListBuilder.create().texOffs(45, 1).addBox(-2.8F, -0.9F, -3.5F, 5.6F, 1.8F, 7.0F), PartPose.offsetAndRotation(0.0F, -8.1F, 0.6F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("hood_peak", CubeListBuilder.create().texOffs(72, 1).addBox(-1.6F, -0.45F, -2.85F, 3.2F, 0.9F, 5.7F), PartPose.offsetAndRotation(0.0F, -9.2F, 0.65F, 0.0F, 0.0F, 0.0F));
        // Rotations are in radians, so 0.35 leans this hood side about 20 degrees. hood_upper_1
        // uses -0.35 so that both sides lean symmetrically.
        head.addOrReplaceChild("hood_upper_-1", CubeListBuilder.create().texOffs(91, 1).addBox(-1.0F, -2.25F, -3.8F, 2.0F, 4.5F, 7.6F), PartPose.offsetAndRotation(-3.25F, -5.6F, 0.1F, 0.0F, 0.0F, 0.35F));
        head.addOrReplaceChild("hood_lower_-1", CubeListBuilder.create().texOffs(112, 1).addBox(-0.8F, -2.65F, -3.85F, 1.6F, 5.3F, 7.7F), PartPose.offsetAndRotation(-3.8F, -1.75F, 0.05F, 0.0F, 0.0F, -0.08F));
        // The rims sit at z near -3.8, level with the front edge of the hood sides: hood_upper
        // spans z -3.8 to 3.8 around its pivot at 0.1.
        head.addOrReplaceChild("rim_upper_-1", CubeListBuilder.create().texOffs(132, 1).addBox(-0.45F, -1.75F, -0.275F, 0.9F, 3.5F, 0.55F), PartPose.offsetAndRotation(-2.1F, -6.45F, -3.775F, 0.0F, 0.0F, 0.48F));
        head.addOrReplaceChild("rim_side_-1", CubeListBuilder.create().texOffs(136, 1).addBox(-0.38F, -2.35F, -0.3F, 0.76F, 4.7F, 0.6F), PartPose.offsetAndRotation(-3.12F, -3.15F, -3.85F, 0.0F, 0.0F, 0.04F));
        head.addOrReplaceChild("rim_lower_-1", CubeListBuilder.create().texOffs(140, 1).addBox(-0.6F, -1.25F, -0.35F, 1.2F, 2.5F, 0.7F), PartPose.offsetAndRotation(-2.25F, -0.2F, -3.75F, 0.0F, 0.0F, -0.8F));
        head.addOrReplaceChild("hood_upper_1", CubeListBuilder.create().texOffs(145, 1).addBox(-1.0F, -2.25F, -3.8F, 2.0F, 4.5F, 7.6F), PartPose.offsetAndRotation(3.25F, -5.6F, 0.1F, 0.0F, 0.0F, -0.35F));
        head.addOrReplaceChild("hood_lower_1", CubeListBuilder.create().texOffs(166, 1).addBox(-0.8F, -2.65F, -3.85F, 1.6F, 5.3F, 7.7F), PartPose.offsetAndRotation(3.8F, -1.75F, 0.05F, 0.0F, 0.0F, 0.08F));
        head.addOrReplaceChild("rim_upper_1", CubeListBuilder.create().texOffs(186, 1).addBox(-0.45F, -1.75F, -0.275F, 0.9F, 3.5F, 0.55F), PartPose.offsetAndRotation(2.1F, -6.45F, -3.775F, 0.0F, 0.0F, -0.48F));
        head.addOrReplaceChild("rim_side_1", CubeListBuilder.create().texOffs(190, 1).addBox(-0.38F, -2.35F, -0.3F, 0.76F, 4.7F, 0.6F), PartPose.offsetAndRotation(3.12F, -3.15F, -3.85F, 0.0F, 0.0F, -0.04F));
        head.addOrReplaceChild("rim_lower_1", CubeListBuilder.create().texOffs(194, 1).addBox(-0.6F, -1.25F, -0.35F, 1.2F, 2.5F, 0.7F), PartPose.offsetAndRotation(2.25F, -0.2F, -3.75F, 0.0F, 0.0F, 0.8F));

        PartDefinition body = rootPart.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));
        // The robe hangs from the body pivot, so it follows body rotation rather than the legs.
        body.addOrReplaceChild("upper_robe", CubeListBuilder.create().texOffs(199, 1).addBox(-4.5F, -5.5F, -2.6F, 9.0F, 11.0F, 5.2F), PartPose.offsetAndRotation(0.0F, 5.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Row one ends with this tallest strip, 0.65 + 21.8 ≈ 22.5 pixels from v 1, which is why
        // row two starts at v 25.
        body.addOrReplaceChild("inner_violet", CubeListBuilder.create().texOffs(229, 1).addBox(-2.7F, -10.9F, -0.325F, 5.4F, 21.8F, 0.65F), PartPose.offsetAndRotation(0.0F, 12.4F, -3.525F, 0.0F, 0.0F, 0.0F));
        // Row two starts here at v 25; the mantles tilt outward by ∓0.22 radians over the
        // shoulders.
        body.addOrReplaceChild("mantle_-1", CubeListBuilder.create().texOffs(1, 25).addBox(-2.2F, -1.9F, -3.05F, 4.4F, 3.8F, 6.1F), PartPose.offsetAndRotation(-3.7F, 1.7F, 0.25F, 0.0F, 0.0F, -0.22F));
        body.addOrReplaceChild("lapel_-1", CubeListBuilder.create().texOffs(23, 25).addBox(-0.7F, -4.85F, -0.425F, 1.4F, 9.7F, 0.85F), PartPose.offsetAndRotation(-3.25F, 6.85F, -2.675F, 0.0F, 0.0F, 0.055F));
        body.addOrReplaceChild("mantle_1", CubeListBuilder.create().texOffs(29, 25).addBox(-2.2F, -1.9F, -3.05F, 4.4F, 3.8F, 6.1F), PartPose.offsetAndRotation(3.7F, 1.7F, 0.25F, 0.0F, 0.0F, 0.22F));
        body.addOrReplaceChild("lapel_1", CubeListBuilder.create().texOffs(51, 25).addBox(-0.7F, -4.85F, -0.425F, 1.4F, 9.7F, 0.85F), PartPose.offsetAndRotation(3.25F, 6.85F, -2.675F, 0.0F, 0.0F, -0.055F));
        // The skirt tiers widen downward, from 9.3 to 10.2 to 11.2 pixels. The hem's lower edge
        // reaches 21.1 + 2.5 = 23.6, almost at the feet, and because the tiers are body children
        // they don't swing with the legs.
        body.addOrReplaceChild("skirt_upper", CubeListBuilder.create().texOffs(57, 25).addBox(-4.65F, -2.5F, -2.8F, 9.3F, 5.0F, 5.6F), PartPose.offsetAndRotation(0.0F, 12.5F, 0.1F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("skirt_middle", CubeListBuilder.create().texOffs(88, 25).addBox(-5.1F, -2.85F, -3.1F, 10.2F, 5.7F, 6.2F), PartPose.offsetAndRotation(0.0F, 16.85F, 0.1F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("skirt_hem", CubeListBuilder.create().texOffs(122, 25).addBox(-5.6F, -2.5F, -3.3F, 11.2F, 5.0F, 6.6F), PartPose.offsetAndRotation(0.0F, 21.1F, 0.05F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("outer_fold_-1", CubeListBuilder.create().texOffs(159, 25).addBox(-0.7F, -6.8F, -0.6F, 1.4F, 13.6F, 1.2F), PartPose.offsetAndRotation(-4.65F, 16.3F, -2.75F, 0.0F, 0.0F, 0.07F));
        body.addOrReplaceChild("edge_fold_-1", CubeListBuilder.create().texOffs(166, 25).addBox(-0.5F, -6.75F, -1.5F, 1.0F, 13.5F, 3.0F), PartPose.offsetAndRotation(-5.15F, 16.45F, 0.15F, 0.0F, 0.0F, 0.07F));
        // The rear folds are tilted slightly on all three axes, and rear_fold_1 mirrors this by
        // flipping the signs of the y and z rotations.
        body.addOrReplaceChild("rear_fold_-1", CubeListBuilder.create().texOffs(175, 25).addBox(-1.6F, -10.05F, -0.425F, 3.2F, 20.1F, 0.85F), PartPose.offsetAndRotation(-3.5F, 13.25F, 3.225F, 0.045F, -0.045F, 0.045F));
        body.addOrReplaceChild("outer_fold_1", CubeListBuilder.create().texOffs(185, 25).addBox(-0.7F, -6.8F, -0.6F, 1.4F, 13.6F, 1.2F), PartPose.offsetAndRotation(4.65F, 16.3F, -2.75F, 0.0F, 0.0F, -0.07F));
        body.addOrReplaceChild("edge_fold_1", CubeListBuilder.create().texOffs(192, 25).addBox(-0.5F, -6.75F, -1.5F, 1.0F, 13.5F, 3.0F), PartPose.offsetAndRotation(5.15F, 16.45F, 0.15F, 0.0F, 0.0F, -0.07F));
        body.addOrReplaceChild("rear_fold_1", CubeListBuilder.create().texOffs(201, 25).addBox(-1.6F, -10.05F, -0.425F, 3.2F, 20.1F, 0.85F), PartPose.offsetAndRotation(3.5F, 13.25F, 3.225F, 0.045F, 0.045F, -0.045F));
        // Row two's tallest strip is 1.1 + 20.3 = 21.4 pixels from v 25, ending before row three
        // at v 48.
        body.addOrReplaceChild("back_center", CubeListBuilder.create().texOffs(211, 25).addBox(-1.8F, -10.15F, -0.55F, 3.6F, 20.3F, 1.1F), PartPose.offsetAndRotation(0.0F, 13.05F, 3.7F, 0.045F, 0.0F, 0.0F));

        // The shoulder pivots at (∓5, 2) and the hip pivots at (∓1.9, 12) are the points
        // HumanoidModel rotates limbs about. The sleeves sit a further 1.1 pixels out, centred 6.1
        // pixels from the middle line.
        PartDefinition rightArm = rootPart.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
        // Placed in row two: 2 × (4.0 + 4.8) = 17.6 from u 222 ends at 239.6, inside the 256-pixel
        // width.
        rightArm.addOrReplaceChild("sleeve_top", CubeListBuilder.create().texOffs(222, 25).addBox(-2.0F, -2.75F, -2.4F, 4.0F, 5.5F, 4.8F), PartPose.offsetAndRotation(-1.1F, 1.25F, 0.0F, 0.0F, 0.0F, 0.0F));
        rightArm.addOrReplaceChild("sleeve_mid", CubeListBuilder.create().texOffs(1, 48).addBox(-2.25F, -2.25F, -2.65F, 4.5F, 4.5F, 5.3F), PartPose.offsetAndRotation(-1.1F, 5.25F, 0.0F, 0.0F, 0.0F, 0.0F));
        rightArm.addOrReplaceChild("sleeve_bell", CubeListBuilder.create().texOffs(22, 48).addBox(-2.55F, -2.05F, -2.9F, 5.1F, 4.1F, 5.8F), PartPose.offsetAndRotation(-1.1F, 8.45F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The cuff spans y 9.6 to 10.25 below the shoulder, at the bottom of the widening sleeve
        // bell.
        rightArm.addOrReplaceChild("cuff", CubeListBuilder.create().texOffs(45, 48).addBox(-2.6F, -0.325F, -2.95F, 5.2F, 0.65F, 5.9F), PartPose.offsetAndRotation(-1.1F, 9.925F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The hand spans y 10.0 to 11.2, just under the cuff, so only its lower part shows at the
        // sleeve's end.
        rightArm.addOrReplaceChild("dark_hand", CubeListBuilder.create().texOffs(69, 48).addBox(-1.35F, -0.6F, -1.3F, 2.7F, 1.2F, 2.6F), PartPose.offsetAndRotation(-1.1F, 10.6F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition leftArm = rootPart.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));
        leftArm.addOrReplaceChild("sleeve_top", CubeListBuilder.create().texOffs(97, 48).addBox(-2.0F, -2.75F, -2.4F, 4.0F, 5.5F, 4.8F), PartPose.offsetAndRotation(1.1F, 1.25F, 0.0F, 0.0F, 0.0F, 0.0F));
        leftArm.addOrReplaceChild("sleeve_mid", CubeListBuilder.create().texOffs(116, 48).addBox(-2.25F, -2.25F, -2.65F, 4.5F, 4.5F, 5.3F), PartPose.offsetAndRotation(1.1F, 5.25F, 0.0F, 0.0F, 0.0F, 0.0F));
        leftArm.addOrReplaceChild("sleeve_bell", CubeListBuilder.create().texOffs(137, 48).addBox(-2.55F, -2.05F, -2.9F, 5.1F, 4.1F, 5.8F), PartPose.offsetAndRotation(1.1F, 8.45F, 0.0F, 0.0F, 0.0F, 0.0F));
        leftArm.addOrReplaceChild("cuff", CubeListBuilder.create().texOffs(160, 48).addBox(-2.6F, -0.325F, -2.95F, 5.2F, 0.65F, 5.9F), PartPose.offsetAndRotation(1.1F, 9.925F, 0.0F, 0.0F, 0.0F, 0.0F));
        leftArm.addOrReplaceChild("dark_hand", CubeListBuilder.create().texOffs(184, 48).addBox(-1.35F, -0.6F, -1.3F, 2.7F, 1.2F, 2.6F), PartPose.offsetAndRotation(1.1F, 10.6F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition rightLeg = rootPart.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));
        // Each leg draws only this boot, at 10.9 ± 1.1 from the hip pivot, which is 21.8 to 24 in
        // model space, so below the skirt only the bottom of the leg appears.
        rightLeg.addOrReplaceChild("hidden_boot", CubeListBuilder.create().texOffs(81, 48).addBox(-1.8F, -1.1F, -1.85F, 3.6F, 2.2F, 3.7F), PartPose.offsetAndRotation(0.0F, 10.9F, 0.05F, 0.0F, 0.0F, 0.0F));

        PartDefinition leftLeg = rootPart.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));
        leftLeg.addOrReplaceChild("hidden_boot", CubeListBuilder.create().texOffs(196, 48).addBox(-1.8F, -1.1F, -1.85F, 3.6F, 2.2F, 3.7F), PartPose.offsetAndRotation(0.0F, 10.9F, 0.05F, 0.0F, 0.0F, 0.0F));
        // HumanoidModel's constructor looks up a child named hat, so this empty part must exist or
        // building the model fails.
        rootPart.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // The 256 × 256 size is what texture offsets are divided by, so the texture image must use
        // the same dimensions.
        return LayerDefinition.create(root, 256, 256);
    }
}
