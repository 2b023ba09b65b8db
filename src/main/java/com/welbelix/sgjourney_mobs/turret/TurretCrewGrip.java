/*
 * Poses a standing crew member's arms on the client so its hands reach the turret's two grips. For
 * each side, apply finds the grip in the world and moves it into model space relative to the
 * shoulder. It then solves the arm's rotations and a stretch length, which it writes into yScale.
 * Before overwriting, apply saves the original arm and sleeve scales in a map keyed by model, and
 * before restores and removes them. The pair therefore has to bracket each frame, or the stretched
 * lengths carry over into the next one.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.welbelix.sgjourney_mobs.entities.AsgardCompanionModel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TurretCrewGrip {
    /**
     * Weak keys let models be collected while an entry remains; each model holds at most one saved
     * set, because put replaces it.
     */
    private static final Map<HumanoidModel<?>, Lengths> LENGTHS = new WeakHashMap<>();

    private TurretCrewGrip() {
    }

    public static boolean operating(LivingEntity entity) {
        return entity.getVehicle() instanceof CannonSeat seat && seat.standingCrew();
    }

    /**
     * Does nothing when apply returned early and saved nothing for this model.
     */
    public static void before(HumanoidModel<?> model) {
        Lengths original = LENGTHS.remove(model);
        if (original == null) return;
        model.rightArm.yScale = original.right;
        model.leftArm.yScale = original.left;
        if (model instanceof PlayerModel<?> player) {
            player.rightSleeve.yScale = original.rightSleeve;
            player.leftSleeve.yScale = original.leftSleeve;
        }
    }

    public static void apply(
        LivingEntity entity,
        HumanoidModel<?> model,
        float partial,
        Matrix4f base,
        Matrix4f current
    ) {
        // These early returns come before the scales are saved, so a later call to before finds
        // nothing to restore.
        if (!(entity.getVehicle() instanceof CannonSeat seat) || !seat.standingCrew()
                || !(entity.level().getBlockEntity(seat.crewAnchor()) instanceof StaffCannonEntity turret)) {
            return;
        }
        ShipFrame frame = ShipFrame.at(entity.level(), seat.crewAnchor());
        if (!frame.valid()) return;
        boolean browning = turret.getBlockState().getBlock() instanceof StaffCannonBlock type && type.browning();
        // Computes (base⁻¹·current)⁻¹, which equals current⁻¹·base, turning feet-relative world
        // offsets into the model's posed space.
        Matrix4f worldToModel = new Matrix4f(base).invert().mul(current).invert();
        Vec3 feet = entity.getPosition(partial);
        Vec3 origin = Vec3.atLowerCornerOf(turret.getBlockPos()).add(0.5, 0.0, 0.5);
        float sleeveR = model instanceof PlayerModel<?> player ? player.rightSleeve.yScale : 1.0F;
        float sleeveL = model instanceof PlayerModel<?> player ? player.leftSleeve.yScale : 1.0F;
        LENGTHS.put(
            model,
            new Lengths(model.rightArm.yScale, model.leftArm.yScale, sleeveR, sleeveL)
        );
        // Runs twice: side -1 drives the right arm and side +1 the left.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 handle = TurretGripGeometry.handle(browning, turret.pitch, side);
            // Negated yaw in radians rotates the grip about Y. For example, at yaw 90, gc is 0 and
            // gs is -1, so the local (x, z) becomes (-z, x) before frame.position maps it out.
            double gunAngle = Math.toRadians(-turret.yaw);
            double gc = Math.cos(gunAngle), gs = Math.sin(gunAngle);
            Vec3 world = frame.position(origin.add(
                handle.x * gc + handle.z * gs,
                handle.y,
                -handle.x * gs + handle.z * gc
            ));
            // The offset is taken from the interpolated feet, matching the partial-tick position
            // the model is drawn at.
            Vec3 delta = world.subtract(feet);
            ModelPart arm = side < 0 ? model.rightArm : model.leftArm;
            Vec3 target = TurretGripGeometry.modelTarget(
                delta,
                worldToModel,
                new Vec3(arm.x, arm.y, arm.z)
            );
            // The Asgard model uses a hand offset of 0 and a hand length of 11 instead of HAND_X
            // and HAND_Y.
            boolean asgard = model instanceof AsgardCompanionModel;
            TurretGripGeometry.Arm grip = TurretGripGeometry.solve(
                target, side, asgard ? 0.0 : TurretGripGeometry.HAND_X, asgard ? 11.0 : TurretGripGeometry.HAND_Y
            );
            arm.xRot = grip.xRot();
            arm.yRot = grip.yRot();
            arm.zRot = grip.zRot();
            arm.yScale = grip.length();
        }
        // Sleeves copy the solved arm pose so they follow the arms.
        if (model instanceof PlayerModel<?> player) {
            player.rightSleeve.copyFrom(model.rightArm);
            player.leftSleeve.copyFrom(model.leftArm);
        }
    }

    /**
     * Arm and sleeve yScale values saved before apply stretches them.
     */
    private record Lengths(float right, float left, float rightSleeve, float leftSleeve) {
    }
}
