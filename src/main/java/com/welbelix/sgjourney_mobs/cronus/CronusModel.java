/*
 * Builds the complete cube mesh for a humanoid-shaped entity model and bakes it straight into the
 * HumanoidModel superclass, so the standard humanoid animation can drive it. The static layer
 * method adds seven named top-level parts under one root: head, body, both arms, both legs and an
 * empty hat. Those parts carry no cubes of their own; every visible box is a child. Each child
 * moves with the top-level part it hangs from, so any rotation the humanoid logic applies to, say,
 * right_arm also swings its sleeve, pauldrons, bracer and hand. The layer maps all cubes onto one
 * 256 by 256 texture.
 */
package com.welbelix.sgjourney_mobs.cronus;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The type argument ties this model to CronusEntity, so the humanoid pose setup reads that
 * entity's state when it positions the seven top-level parts.
 */
public final class CronusModel extends HumanoidModel<CronusEntity> {
    /**
     * Each new instance calls layer() and bakeRoot() again, so the whole mesh is rebuilt and baked
     * per construction rather than shared between instances.
     */
    public CronusModel() {
        // HumanoidModel's constructor looks up its standard parts by name on this root ("head",
        // "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"), so every one of those
        // children must exist in the mesh below or construction fails.
        super(layer().bakeRoot());
    }

    /**
     * Each addBox call gives the box's minimum corner and then its width, height and depth,
     * measured from the part's own pivot. Nearly every box here starts at minus half its size on
     * each axis, so it is centred on its pivot, and the PartPose offset places that centre
     * relative to the parent. Example: face is addBox(-3.5, -3.85, -3.05, 7, 7.7, 6.1) at offset y
     * -3.85, so it spans y -7.7 to 0 under the head pivot. Negative Y points up in this model
     * space. Rotation angles are in radians.
     */
    private static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The head part is an empty pivot at the origin; the face and hair pieces are its
        // children, so they all turn together when the head yaws or pitches.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0F, 0F, 0F));
        // Texture offsets run along rows starting at v = 1, 16, 28 and 49, and each cube reads a
        // strip 2*(w+d) wide and d+h tall. For the face that is 2*(7+6.1) = 26.2 wide from u = 1,
        // ending at 27.2, just short of the crown's start at u = 29, and 6.1+7.7 = 13.8 tall,
        // ending at 14.8, below the next row at 16. Enlarging a box can push its strip into its
        // neighbour's.
        head.addOrReplaceChild("face", CubeListBuilder.create().texOffs(1, 1).addBox(-3.5F, -3.85F, -3.05F, 7F, 7.7F, 6.1F), PartPose.offsetAndRotation(0F, -3.85F, -0.25F, 0F, 0F, 0F));

        // The crown centre at y -7.725 with half-height 0.425 spans -8.15 to -7.3, overlapping the
        // face top at -7.7 so no gap shows. swept_top then spans -8.45 to -7.95 and leans by
        // -0.035 rad about Z.
        head.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(29, 1).addBox(-3.25F, -0.425F, -2.75F, 6.5F, 0.85F, 5.5F), PartPose.offsetAndRotation(0F, -7.725F, 0.05F, 0F, 0F, 0F));
        head.addOrReplaceChild("swept_top", CubeListBuilder.create().texOffs(54, 1).addBox(-2.9F, -0.25F, -2.3F, 5.8F, 0.5F, 4.6F), PartPose.offsetAndRotation(0F, -8.2F, 0.4F, 0F, 0F, -0.035F));
        head.addOrReplaceChild("front_hairline", CubeListBuilder.create().texOffs(76, 1).addBox(-3.3F, -0.275F, -0.35F, 6.6F, 0.55F, 0.7F), PartPose.offsetAndRotation(0F, -7.625F, -3.05F, 0F, 0F, 0F));
        head.addOrReplaceChild("rear_hair", CubeListBuilder.create().texOffs(92, 1).addBox(-3.65F, -2.75F, -0.7F, 7.3F, 5.5F, 1.4F), PartPose.offsetAndRotation(0F, -3.95F, 3.4F, 0F, 0F, 0F));

        // Side locks come in pairs, a lock and a smaller tip just below it. The right side uses
        // negative X offsets and positive Z tilt, and the matching left lines use the same values
        // with X and Z tilt negated. Each lock steps outward (3.5, 3.64, 3.78) and back as it goes
        // down.
        head.addOrReplaceChild("r_lock_0", CubeListBuilder.create().texOffs(111, 1).addBox(-0.55F, -1.85F, -1.125F, 1.1F, 3.7F, 2.25F), PartPose.offsetAndRotation(-3.5F, -5.05F, -0.575F, 0.05F, 0F, 0.085F));
        // The tip sits at y -3, which is the bottom of r_lock_0: -5.05 plus the lock's half-height
        // 1.85 gives -3.2. With half-height 0.4 the tip spans -3.4 to -2.6, capping the lock's
        // end.
        head.addOrReplaceChild("r_lock_tip_0", CubeListBuilder.create().texOffs(119, 1).addBox(-0.4F, -0.4F, -0.75F, 0.8F, 0.8F, 1.5F), PartPose.offsetAndRotation(-3.5F, -3F, -0.6F, 0F, 0F, -0.09F));
        head.addOrReplaceChild("r_lock_1", CubeListBuilder.create().texOffs(125, 1).addBox(-0.55F, -2.15F, -1.125F, 1.1F, 4.3F, 2.25F), PartPose.offsetAndRotation(-3.64F, -2.75F, 0.325F, 0.05F, 0F, 0.085F));
        head.addOrReplaceChild("r_lock_tip_1", CubeListBuilder.create().texOffs(133, 1).addBox(-0.4F, -0.4F, -0.75F, 0.8F, 0.8F, 1.5F), PartPose.offsetAndRotation(-3.64F, -0.4F, 0.3F, 0F, 0F, -0.09F));
        head.addOrReplaceChild("r_lock_2", CubeListBuilder.create().texOffs(139, 1).addBox(-0.55F, -1.9F, -1.125F, 1.1F, 3.8F, 2.25F), PartPose.offsetAndRotation(-3.78F, -0.6F, 1.225F, 0.05F, 0F, 0.085F));
        head.addOrReplaceChild("r_lock_tip_2", CubeListBuilder.create().texOffs(147, 1).addBox(-0.4F, -0.4F, -0.75F, 0.8F, 0.8F, 1.5F), PartPose.offsetAndRotation(-3.78F, 1.5F, 1.2F, 0F, 0F, -0.09F));
        head.addOrReplaceChild("l_lock_0", CubeListBuilder.create().texOffs(153, 1).addBox(-0.55F, -1.85F, -1.125F, 1.1F, 3.7F, 2.25F), PartPose.offsetAndRotation(3.5F, -5.05F, -0.575F, 0.05F, 0F, -0.085F));
        head.addOrReplaceChild("l_lock_tip_0", CubeListBuilder.create().texOffs(161, 1).addBox(-0.4F, -0.4F, -0.75F, 0.8F, 0.8F, 1.5F), PartPose.offsetAndRotation(3.5F, -3F, -0.6F, 0F, 0F, 0.09F));
        head.addOrReplaceChild("l_lock_1", CubeListBuilder.create().texOffs(167, 1).addBox(-0.55F, -2.15F, -1.125F, 1.1F, 4.3F, 2.25F), PartPose.offsetAndRotation(3.64F, -2.75F, 0.325F, 0.05F, 0F, -0.085F));
        head.addOrReplaceChild("l_lock_tip_1", CubeListBuilder.create().texOffs(175, 1).addBox(-0.4F, -0.4F, -0.75F, 0.8F, 0.8F, 1.5F), PartPose.offsetAndRotation(3.64F, -0.4F, 0.3F, 0F, 0F, 0.09F));
        head.addOrReplaceChild("l_lock_2", CubeListBuilder.create().texOffs(181, 1).addBox(-0.55F, -1.9F, -1.125F, 1.1F, 3.8F, 2.25F), PartPose.offsetAndRotation(3.78F, -0.6F, 1.225F, 0.05F, 0F, -0.085F));
        head.addOrReplaceChild("l_lock_tip_2", CubeListBuilder.create().texOffs(189, 1).addBox(-0.4F, -0.4F, -0.75F, 0.8F, 0.8F, 1.5F), PartPose.offsetAndRotation(3.78F, 1.5F, 1.2F, 0F, 0F, 0.09F));
        // Four rear locks are spaced 1.65 apart in X from -2.4 to 2.55 at z 3.675, behind
        // rear_hair (z 3.4 with half-depth 0.7). The two left of centre tilt by -0.035 rad and the
        // two right by +0.035, and all pitch back 0.08 rad.
        head.addOrReplaceChild("rear_lock_0", CubeListBuilder.create().texOffs(195, 1).addBox(-0.7F, -1.65F, -0.575F, 1.4F, 3.3F, 1.15F), PartPose.offsetAndRotation(-2.4F, 0.15F, 3.675F, 0.08F, 0F, -0.035F));
        head.addOrReplaceChild("rear_lock_1", CubeListBuilder.create().texOffs(202, 1).addBox(-0.7F, -1.65F, -0.575F, 1.4F, 3.3F, 1.15F), PartPose.offsetAndRotation(-0.75F, 0.15F, 3.675F, 0.08F, 0F, -0.035F));
        head.addOrReplaceChild("rear_lock_2", CubeListBuilder.create().texOffs(209, 1).addBox(-0.7F, -1.65F, -0.575F, 1.4F, 3.3F, 1.15F), PartPose.offsetAndRotation(0.9F, 0.15F, 3.675F, 0.08F, 0F, 0.035F));
        head.addOrReplaceChild("rear_lock_3", CubeListBuilder.create().texOffs(216, 1).addBox(-0.7F, -1.65F, -0.575F, 1.4F, 3.3F, 1.15F), PartPose.offsetAndRotation(2.55F, 0.15F, 3.675F, 0.08F, 0F, 0.035F));

        // Body children are stacked vertically. Neck spans y -0.1 to 2.4, torso 2.0 to 8.8, waist
        // 8.8 to 11.0 and belt 10.6 to 12.1, each found as offset plus or minus half-height, so
        // torso and waist meet exactly at 8.8.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0F, 0F, 0F));
        body.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(223, 1).addBox(-1.65F, -1.25F, -1.55F, 3.3F, 2.5F, 3.1F), PartPose.offsetAndRotation(0F, 1.15F, 0F, 0F, 0F, 0F));
        body.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(1, 16).addBox(-3.9F, -3.4F, -2F, 7.8F, 6.8F, 4F), PartPose.offsetAndRotation(0F, 5.4F, 0F, 0F, 0F, 0F));
        body.addOrReplaceChild("waist", CubeListBuilder.create().texOffs(26, 16).addBox(-3.55F, -1.1F, -1.85F, 7.1F, 2.2F, 3.7F), PartPose.offsetAndRotation(0F, 9.9F, 0F, 0F, 0F, 0F));
        body.addOrReplaceChild("belt", CubeListBuilder.create().texOffs(49, 16).addBox(-3.85F, -0.75F, -2.1F, 7.7F, 1.5F, 4.2F), PartPose.offsetAndRotation(0F, 11.35F, 0F, 0F, 0F, 0F));
        // The buckle sits at z -2.22, with its back face at -2.42 and its front face at -2.02. The
        // belt's front face is at -2.1, so the buckle stands proud of the belt.
        body.addOrReplaceChild("buckle", CubeListBuilder.create().texOffs(74, 16).addBox(-0.72F, -0.75F, -0.2F, 1.44F, 1.5F, 0.4F), PartPose.offsetAndRotation(0F, 11.3F, -2.22F, 0F, 0F, 0F));
        // In names such as cuirass_edge_-1 and _1, the suffix matches the sign of the X offset
        // (-3.65 and 3.65). Child names need only be unique under one parent, because
        // addOrReplaceChild replaces an existing child with the same name.
        body.addOrReplaceChild("cuirass_edge_-1", CubeListBuilder.create().texOffs(79, 16).addBox(-0.17F, -3.95F, -0.15F, 0.34F, 7.9F, 0.3F), PartPose.offsetAndRotation(-3.65F, 6.15F, -2.03F, 0F, 0F, 0F));
        body.addOrReplaceChild("shoulder_strap_-1", CubeListBuilder.create().texOffs(82, 16).addBox(-0.52F, -1.4F, -0.24F, 1.04F, 2.8F, 0.48F), PartPose.offsetAndRotation(-2.9F, 2.65F, -2.11F, 0F, 0F, 0F));
        body.addOrReplaceChild("clasp_-1", CubeListBuilder.create().texOffs(87, 16).addBox(-0.42F, -0.42F, -0.16F, 0.84F, 0.84F, 0.32F), PartPose.offsetAndRotation(-2.9F, 2.07F, -2.49F, 0F, 0F, 0F));
        body.addOrReplaceChild("cuirass_edge_1", CubeListBuilder.create().texOffs(91, 16).addBox(-0.17F, -3.95F, -0.15F, 0.34F, 7.9F, 0.3F), PartPose.offsetAndRotation(3.65F, 6.15F, -2.03F, 0F, 0F, 0F));
        body.addOrReplaceChild("shoulder_strap_1", CubeListBuilder.create().texOffs(94, 16).addBox(-0.52F, -1.4F, -0.24F, 1.04F, 2.8F, 0.48F), PartPose.offsetAndRotation(2.9F, 2.65F, -2.11F, 0F, 0F, 0F));
        body.addOrReplaceChild("clasp_1", CubeListBuilder.create().texOffs(99, 16).addBox(-0.42F, -0.42F, -0.16F, 0.84F, 0.84F, 0.32F), PartPose.offsetAndRotation(2.9F, 2.07F, -2.49F, 0F, 0F, 0F));
        // The ridge runs down the chest centre, y 2.1 to 10.4. At z -2.125 with half-depth 0.175,
        // its front is at -2.3, just ahead of the torso front at -2.0.
        body.addOrReplaceChild("cuirass_ridge", CubeListBuilder.create().texOffs(103, 16).addBox(-0.13F, -4.15F, -0.175F, 0.26F, 8.3F, 0.35F), PartPose.offsetAndRotation(0F, 6.25F, -2.125F, 0F, 0F, 0F));

        // Fur mantle along the back of the shoulders, tilted outward toward the edges.
        body.addOrReplaceChild("fur_top_0", CubeListBuilder.create().texOffs(106, 16).addBox(-0.9F, -0.85F, -1.6F, 1.8F, 1.7F, 3.2F), PartPose.offsetAndRotation(-4.7F, 1.74F, 2.7F, 0F, 0F, -0.105F));
        // Each fringe hangs below and behind the fur_top of the same index, at z 3.35 versus 2.7,
        // and pitches back 0.07 rad. The tops step 1.6 across in X, and their Z tilt grows toward
        // the ends, from 0 at index 3 to plus or minus 0.105 at indices 0 and 6.
        body.addOrReplaceChild("fur_fringe_0", CubeListBuilder.create().texOffs(117, 16).addBox(-0.7F, -0.625F, -0.75F, 1.4F, 1.25F, 1.5F), PartPose.offsetAndRotation(-4.78F, 2.525F, 3.35F, 0.07F, 0F, 0F));
        body.addOrReplaceChild("fur_top_1", CubeListBuilder.create().texOffs(124, 16).addBox(-0.9F, -0.85F, -1.6F, 1.8F, 1.7F, 3.2F), PartPose.offsetAndRotation(-3.1F, 1.56F, 2.7F, 0F, 0F, -0.07F));
        body.addOrReplaceChild("fur_fringe_1", CubeListBuilder.create().texOffs(135, 16).addBox(-0.7F, -0.625F, -0.75F, 1.4F, 1.25F, 1.5F), PartPose.offsetAndRotation(-3.18F, 2.775F, 3.35F, 0.07F, 0F, 0F));
        body.addOrReplaceChild("fur_top_2", CubeListBuilder.create().texOffs(142, 16).addBox(-0.9F, -0.85F, -1.6F, 1.8F, 1.7F, 3.2F), PartPose.offsetAndRotation(-1.5F, 1.38F, 2.7F, 0F, 0F, -0.035F));
        body.addOrReplaceChild("fur_fringe_2", CubeListBuilder.create().texOffs(153, 16).addBox(-0.7F, -0.625F, -0.75F, 1.4F, 1.25F, 1.5F), PartPose.offsetAndRotation(-1.58F, 2.525F, 3.35F, 0.07F, 0F, 0F));
        body.addOrReplaceChild("fur_top_3", CubeListBuilder.create().texOffs(160, 16).addBox(-0.9F, -0.85F, -1.6F, 1.8F, 1.7F, 3.2F), PartPose.offsetAndRotation(0.1F, 1.2F, 2.7F, 0F, 0F, 0F));
        body.addOrReplaceChild("fur_fringe_3", CubeListBuilder.create().texOffs(171, 16).addBox(-0.7F, -0.625F, -0.75F, 1.4F, 1.25F, 1.5F), PartPose.offsetAndRotation(0.02F, 2.775F, 3.35F, 0.07F, 0F, 0F));
        body.addOrReplaceChild("fur_top_4", CubeListBuilder.create().texOffs(178, 16).addBox(-0.9F, -0.85F, -1.6F, 1.8F, 1.7F, 3.2F), PartPose.offsetAndRotation(1.7F, 1.38F, 2.7F, 0F, 0F, 0.035F));
        body.addOrReplaceChild("fur_fringe_4", CubeListBuilder.create().texOffs(189, 16).addBox(-0.7F, -0.625F, -0.75F, 1.4F, 1.25F, 1.5F), PartPose.offsetAndRotation(1.62F, 2.525F, 3.35F, 0.07F, 0F, 0F));
        body.addOrReplaceChild("fur_top_5", CubeListBuilder.create().texOffs(196, 16).addBox(-0.9F, -0.85F, -1.6F, 1.8F, 1.7F, 3.2F), PartPose.offsetAndRotation(3.3F, 1.56F, 2.7F, 0F, 0F, 0.07F));
        body.addOrReplaceChild("fur_fringe_5", CubeListBuilder.create().texOffs(207, 16).addBox(-0.7F, -0.625F, -0.75F, 1.4F, 1.25F, 1.5F), PartPose.offsetAndRotation(3.22F, 2.775F, 3.35F, 0.07F, 0F, 0F));
        body.addOrReplaceChild("fur_top_6", CubeListBuilder.create().texOffs(214, 16).addBox(-0.9F, -0.85F, -1.6F, 1.8F, 1.7F, 3.2F), PartPose.offsetAndRotation(4.9F, 1.74F, 2.7F, 0F, 0F, 0.105F));
        body.addOrReplaceChild("fur_fringe_6", CubeListBuilder.create().texOffs(225, 16).addBox(-0.7F, -0.625F, -0.75F, 1.4F, 1.25F, 1.5F), PartPose.offsetAndRotation(4.82F, 2.525F, 3.35F, 0.07F, 0F, 0F));

        // Fur stepping down over each shoulder, then the cape hanging at the back.
        body.addOrReplaceChild("front_fur_-1_0", CubeListBuilder.create().texOffs(232, 16).addBox(-0.7F, -0.575F, -1.75F, 1.4F, 1.15F, 3.5F), PartPose.offsetAndRotation(-3.55F, 0.875F, -0.8F, 0F, 0F, -0.14F));
        body.addOrReplaceChild("front_fur_-1_1", CubeListBuilder.create().texOffs(243, 16).addBox(-0.7F, -0.575F, -1.75F, 1.4F, 1.15F, 3.5F), PartPose.offsetAndRotation(-4.25F, 1.275F, -0.8F, 0F, 0F, -0.14F));
        body.addOrReplaceChild("front_fur_-1_2", CubeListBuilder.create().texOffs(1, 28).addBox(-0.7F, -0.575F, -1.75F, 1.4F, 1.15F, 3.5F), PartPose.offsetAndRotation(-4.95F, 1.675F, -0.8F, 0F, 0F, -0.14F));
        body.addOrReplaceChild("front_fur_1_0", CubeListBuilder.create().texOffs(12, 28).addBox(-0.7F, -0.575F, -1.75F, 1.4F, 1.15F, 3.5F), PartPose.offsetAndRotation(3.65F, 0.875F, -0.8F, 0F, 0F, 0.14F));
        body.addOrReplaceChild("front_fur_1_1", CubeListBuilder.create().texOffs(23, 28).addBox(-0.7F, -0.575F, -1.75F, 1.4F, 1.15F, 3.5F), PartPose.offsetAndRotation(4.35F, 1.275F, -0.8F, 0F, 0F, 0.14F));
        body.addOrReplaceChild("front_fur_1_2", CubeListBuilder.create().texOffs(34, 28).addBox(-0.7F, -0.575F, -1.75F, 1.4F, 1.15F, 3.5F), PartPose.offsetAndRotation(5.05F, 1.675F, -0.8F, 0F, 0F, 0.14F));
        // The cape spans y 3.15 to 21.95 under the body pivot (12.55 plus or minus 9.4), so it
        // hangs well below the belt. Its X rotation of 0.07 rad swings the lower end backward.
        body.addOrReplaceChild("cape_middle", CubeListBuilder.create().texOffs(45, 28).addBox(-2.1F, -9.4F, -0.325F, 4.2F, 18.8F, 0.65F), PartPose.offsetAndRotation(0F, 12.55F, 2.925F, 0.07F, 0F, 0F));
        // Side folds turn inward by plus or minus 0.07 rad about Y and flare by plus or minus
        // 0.045 about Z. The fur edges sit 1.5 further out at x plus or minus 4.8, with the same
        // pitch and Z tilt but no Y turn.
        body.addOrReplaceChild("cape_fold_-1", CubeListBuilder.create().texOffs(56, 28).addBox(-1.4F, -9.1F, -0.325F, 2.8F, 18.2F, 0.65F), PartPose.offsetAndRotation(-3.3F, 12.3F, 3.125F, 0.085F, -0.07F, 0.045F));
        body.addOrReplaceChild("cape_fur_edge_-1", CubeListBuilder.create().texOffs(64, 28).addBox(-0.32F, -9F, -0.45F, 0.64F, 18F, 0.9F), PartPose.offsetAndRotation(-4.8F, 12.5F, 3.2F, 0.085F, 0F, 0.045F));
        body.addOrReplaceChild("cape_fold_1", CubeListBuilder.create().texOffs(69, 28).addBox(-1.4F, -9.1F, -0.325F, 2.8F, 18.2F, 0.65F), PartPose.offsetAndRotation(3.3F, 12.3F, 3.125F, 0.085F, 0.07F, -0.045F));
        body.addOrReplaceChild("cape_fur_edge_1", CubeListBuilder.create().texOffs(77, 28).addBox(-0.32F, -9F, -0.45F, 0.64F, 18F, 0.9F), PartPose.offsetAndRotation(4.8F, 12.5F, 3.2F, 0.085F, 0F, -0.045F));

        // The right arm pivot at (-5, 2, 0) is the shoulder joint the humanoid animation rotates.
        // Child Y offsets below are measured from this pivot, so the hand's centre at 10.025 lands
        // near y 12 in the body frame.
        PartDefinition right_arm = root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5F, 2F, 0F));
        right_arm.addOrReplaceChild("sleeve", CubeListBuilder.create().texOffs(82, 28).addBox(-1.6F, -3.2F, -1.7F, 3.2F, 6.4F, 3.4F), PartPose.offsetAndRotation(-1F, 2.5F, 0F, 0F, 0F, 0F));
        // Three stacked pauldron plates step down by 0.95 in Y, shrink by 0.12 in width and depth
        // each step, and tilt further outward (-0.16, -0.195, -0.23 rad) so the lower plates
        // splay.
        right_arm.addOrReplaceChild("pauldron_0", CubeListBuilder.create().texOffs(97, 28).addBox(-1.975F, -0.775F, -2.375F, 3.95F, 1.55F, 4.75F), PartPose.offsetAndRotation(-0.905F, -0.225F, -0.005F, 0F, 0F, -0.16F));
        right_arm.addOrReplaceChild("pauldron_1", CubeListBuilder.create().texOffs(116, 28).addBox(-1.915F, -0.775F, -2.315F, 3.83F, 1.55F, 4.63F), PartPose.offsetAndRotation(-0.965F, 0.725F, -0.065F, 0F, 0F, -0.195F));
        right_arm.addOrReplaceChild("pauldron_2", CubeListBuilder.create().texOffs(134, 28).addBox(-1.855F, -0.775F, -2.255F, 3.71F, 1.55F, 4.51F), PartPose.offsetAndRotation(-1.025F, 1.675F, -0.125F, 0F, 0F, -0.23F));
        right_arm.addOrReplaceChild("bracer", CubeListBuilder.create().texOffs(152, 28).addBox(-1.66F, -1.575F, -1.78F, 3.32F, 3.15F, 3.56F), PartPose.offsetAndRotation(-1F, 7.125F, 0F, 0F, 0F, 0F));
        // The bands are centred at 5.775 and 8.475 with half-height 0.175. The bracer spans 5.55
        // to 8.7, so the bands start 0.05 inside each end, and they are slightly wider and deeper
        // than the bracer so they show around it.
        right_arm.addOrReplaceChild("bracer_band_5.6", CubeListBuilder.create().texOffs(167, 28).addBox(-1.72F, -0.175F, -1.84F, 3.44F, 0.35F, 3.68F), PartPose.offsetAndRotation(-1F, 5.775F, 0F, 0F, 0F, 0F));
        right_arm.addOrReplaceChild("bracer_band_8.3", CubeListBuilder.create().texOffs(183, 28).addBox(-1.72F, -0.175F, -1.84F, 3.44F, 0.35F, 3.68F), PartPose.offsetAndRotation(-1F, 8.475F, 0F, 0F, 0F, 0F));
        right_arm.addOrReplaceChild("hand", CubeListBuilder.create().texOffs(199, 28).addBox(-1.4F, -1.325F, -1.5F, 2.8F, 2.65F, 3F), PartPose.offsetAndRotation(-1F, 10.025F, 0F, 0F, 0F, 0F));

        // The left arm repeats the right arm's parts with X offsets and Z tilts of the opposite
        // sign. It reuses the same child names, which is allowed because they hang from a
        // different parent part.
        PartDefinition left_arm = root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5F, 2F, 0F));
        left_arm.addOrReplaceChild("sleeve", CubeListBuilder.create().texOffs(18, 49).addBox(-1.6F, -3.2F, -1.7F, 3.2F, 6.4F, 3.4F), PartPose.offsetAndRotation(1F, 2.5F, 0F, 0F, 0F, 0F));
        left_arm.addOrReplaceChild("pauldron_0", CubeListBuilder.create().texOffs(33, 49).addBox(-1.975F, -0.775F, -2.375F, 3.95F, 1.55F, 4.75F), PartPose.offsetAndRotation(1.095F, -0.225F, -0.005F, 0F, 0F, 0.16F));
        left_arm.addOrReplaceChild("pauldron_1", CubeListBuilder.create().texOffs(52, 49).addBox(-1.915F, -0.775F, -2.315F, 3.83F, 1.55F, 4.63F), PartPose.offsetAndRotation(1.035F, 0.725F, -0.065F, 0F, 0F, 0.195F));
        left_arm.addOrReplaceChild("pauldron_2", CubeListBuilder.create().texOffs(70, 49).addBox(-1.855F, -0.775F, -2.255F, 3.71F, 1.55F, 4.51F), PartPose.offsetAndRotation(0.975F, 1.675F, -0.125F, 0F, 0F, 0.23F));
        left_arm.addOrReplaceChild("bracer", CubeListBuilder.create().texOffs(88, 49).addBox(-1.66F, -1.575F, -1.78F, 3.32F, 3.15F, 3.56F), PartPose.offsetAndRotation(1F, 7.125F, 0F, 0F, 0F, 0F));
        left_arm.addOrReplaceChild("bracer_band_5.6", CubeListBuilder.create().texOffs(103, 49).addBox(-1.72F, -0.175F, -1.84F, 3.44F, 0.35F, 3.68F), PartPose.offsetAndRotation(1F, 5.775F, 0F, 0F, 0F, 0F));
        left_arm.addOrReplaceChild("bracer_band_8.3", CubeListBuilder.create().texOffs(119, 49).addBox(-1.72F, -0.175F, -1.84F, 3.44F, 0.35F, 3.68F), PartPose.offsetAndRotation(1F, 8.475F, 0F, 0F, 0F, 0F));
        left_arm.addOrReplaceChild("hand", CubeListBuilder.create().texOffs(135, 49).addBox(-1.4F, -1.325F, -1.5F, 2.8F, 2.65F, 3F), PartPose.offsetAndRotation(1F, 10.025F, 0F, 0F, 0F, 0F));
        // These plate and finger parts have no counterpart on the right arm. The plate spans x
        // 0.05 to 1.95 at the front of the hand (z -1.65), and the three fingers step 0.8 in X
        // from -0.12, hanging to y 11.5.
        left_arm.addOrReplaceChild("ribbon_plate", CubeListBuilder.create().texOffs(148, 49).addBox(-0.95F, -0.95F, -0.2F, 1.9F, 1.9F, 0.4F), PartPose.offsetAndRotation(1F, 9.95F, -1.65F, 0F, 0F, 0F));
        left_arm.addOrReplaceChild("ribbon_finger_0", CubeListBuilder.create().texOffs(154, 49).addBox(-0.13F, -0.575F, -0.14F, 0.26F, 1.15F, 0.28F), PartPose.offsetAndRotation(-0.12F, 10.925F, -1.58F, 0F, 0F, 0F));
        left_arm.addOrReplaceChild("ribbon_finger_1", CubeListBuilder.create().texOffs(157, 49).addBox(-0.13F, -0.575F, -0.14F, 0.26F, 1.15F, 0.28F), PartPose.offsetAndRotation(0.68F, 10.925F, -1.58F, 0F, 0F, 0F));
        left_arm.addOrReplaceChild("ribbon_finger_2", CubeListBuilder.create().texOffs(160, 49).addBox(-0.13F, -0.575F, -0.14F, 0.26F, 1.15F, 0.28F), PartPose.offsetAndRotation(1.48F, 10.925F, -1.58F, 0F, 0F, 0F));

        // Each leg pivot sits at y 12, the hip joint the walk animation swings. The leg runs 0 to
        // 8 below it and the boot toe ends at 12, so the sole lands at y 24, the bottom of a
        // standard humanoid leg.
        PartDefinition right_leg = root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12F, 0F));
        right_leg.addOrReplaceChild("leg", CubeListBuilder.create().texOffs(212, 28).addBox(-1.75F, -4F, -1.75F, 3.5F, 8F, 3.5F), PartPose.offsetAndRotation(0F, 4F, 0F, 0F, 0F, 0F));
        // The tunic flap covers the front of the upper leg at z -1.835 and pitches -0.035 rad so
        // its lower edge moves forward. The trim line sits just in front of it at z -2.06.
        right_leg.addOrReplaceChild("tunic_flap", CubeListBuilder.create().texOffs(227, 28).addBox(-1.9F, -3.65F, -0.225F, 3.8F, 7.3F, 0.45F), PartPose.offsetAndRotation(0F, 3.65F, -1.835F, -0.035F, 0F, 0F));
        right_leg.addOrReplaceChild("tunic_trim", CubeListBuilder.create().texOffs(237, 28).addBox(-0.11F, -3.65F, -0.06F, 0.22F, 7.3F, 0.12F), PartPose.offsetAndRotation(0.01F, 3.65F, -2.06F, 0F, 0F, 0F));
        // boot_shaft spans y 7.4 to 11.3, overlapping the leg's lower end at 8. boot_toe spans
        // 11.1 to 12.0 and is shifted forward by 0.35 in Z, so it sticks out in front of the
        // shaft.
        right_leg.addOrReplaceChild("boot_shaft", CubeListBuilder.create().texOffs(239, 28).addBox(-1.75F, -1.95F, -1.78F, 3.5F, 3.9F, 3.56F), PartPose.offsetAndRotation(0F, 9.35F, 0F, 0F, 0F, 0F));
        right_leg.addOrReplaceChild("boot_toe", CubeListBuilder.create().texOffs(1, 49).addBox(-1.85F, -0.45F, -2.15F, 3.7F, 0.9F, 4.3F), PartPose.offsetAndRotation(0F, 11.55F, -0.35F, 0F, 0F, 0F));

        PartDefinition left_leg = root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(1.9F, 12F, 0F));
        left_leg.addOrReplaceChild("leg", CubeListBuilder.create().texOffs(163, 49).addBox(-1.75F, -4F, -1.75F, 3.5F, 8F, 3.5F), PartPose.offsetAndRotation(0F, 4F, 0F, 0F, 0F, 0F));
        left_leg.addOrReplaceChild("tunic_flap", CubeListBuilder.create().texOffs(178, 49).addBox(-1.9F, -3.65F, -0.225F, 3.8F, 7.3F, 0.45F), PartPose.offsetAndRotation(0F, 3.65F, -1.835F, -0.035F, 0F, 0F));
        // The trim's X offset here is -1.74, while the right leg's trim is at 0.01; the two values
        // are not mirror images of each other.
        left_leg.addOrReplaceChild("tunic_trim", CubeListBuilder.create().texOffs(188, 49).addBox(-0.11F, -3.65F, -0.06F, 0.22F, 7.3F, 0.12F), PartPose.offsetAndRotation(-1.74F, 3.65F, -2.06F, 0F, 0F, 0F));
        left_leg.addOrReplaceChild("boot_shaft", CubeListBuilder.create().texOffs(190, 49).addBox(-1.75F, -1.95F, -1.78F, 3.5F, 3.9F, 3.56F), PartPose.offsetAndRotation(0F, 9.35F, 0F, 0F, 0F, 0F));
        left_leg.addOrReplaceChild("boot_toe", CubeListBuilder.create().texOffs(206, 49).addBox(-1.85F, -0.45F, -2.15F, 3.7F, 0.9F, 4.3F), PartPose.offsetAndRotation(0F, 11.55F, -0.35F, 0F, 0F, 0F));

        // "hat" gets no cubes and a zero pose. It exists only so the superclass can find a part by
        // that name.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // The 256 by 256 texture size must match the image used to render this model. Every
        // texOffs above is measured in those pixels, and the furthest strip used ends below u 256.
        return LayerDefinition.create(mesh, 256, 256);
    }

}
