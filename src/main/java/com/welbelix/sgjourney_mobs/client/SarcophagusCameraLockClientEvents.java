/*
 * While the local player is sleeping beside or on a sarcophagus, each camera-angle update moves
 * the camera and fixes its direction based on that sarcophagus's orientation. The camera-angle
 * handler first checks that a player exists and is in the sleeping pose. It then asks
 * findSarcophagusFacing, which uses getFacing on nearby block states, for a FACING value. If
 * either step fails, the handler returns early and the normal camera is left untouched.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusBlock;
import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusPartBlock;
import com.welbelix.sgjourney_mobs.mixin.CameraAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class SarcophagusCameraLockClientEvents {
    private static final double HEAD_OFFSET = 0.68D;
    private static final double CAMERA_HEIGHT_OFFSET = 0.34D;
    private static final float FEET_LOOK_PITCH = 8.0F;

    private SarcophagusCameraLockClientEvents() {
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || player.getPose() != Pose.SLEEPING) {
            return;
        }

        Direction facing = findSarcophagusFacing(player);
        if (facing == null) {
            return;
        }

        Camera camera = event.getCamera();
        // The camera moves 0.68 blocks along the facing direction and 0.34 above the player's
        // position: facing EAST (stepX 1, stepZ 0) with the player at x 10.5, z 4.5 gives cameraX
        // 11.18 and cameraZ 4.5.
        double cameraX = player.getX() + facing.getStepX() * HEAD_OFFSET;
        double cameraY = player.getY() + CAMERA_HEIGHT_OFFSET;
        double cameraZ = player.getZ() + facing.getStepZ() * HEAD_OFFSET;
        ((CameraAccessor) camera).sgjourneyMobs$setPosition(cameraX, cameraY, cameraZ);

        // Yaw turns the view opposite to the facing, and pitch 8 tilts it slightly downward; roll
        // is reset so no other tilt carries over.
        Direction towardFeet = facing.getOpposite();
        event.setYaw(towardFeet.toYRot());
        event.setPitch(FEET_LOOK_PITCH);
        event.setRoll(0.0F);
    }

    /**
     * The checks run in this order: the player's own block, then the block below, then the block
     * above, then each horizontal neighbour at the same level and one level lower. That is 11
     * positions, and the first match wins, so where two sarcophagi are in range the earlier
     * position decides.
     */
    private static Direction findSarcophagusFacing(Player player) {
        BlockPos base = player.blockPosition();
        Direction facing = getFacing(player.level().getBlockState(base));
        if (facing != null) {
            return facing;
        }

        facing = getFacing(player.level().getBlockState(base.below()));
        if (facing != null) {
            return facing;
        }

        facing = getFacing(player.level().getBlockState(base.above()));
        if (facing != null) {
            return facing;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            facing = getFacing(player.level().getBlockState(base.relative(direction)));
            if (facing != null) {
                return facing;
            }
            facing = getFacing(player.level().getBlockState(base.below().relative(direction)));
            if (facing != null) {
                return facing;
            }
        }

        return null;
    }

    /**
     * Either the main block or a part block counts; any other block, or one without the FACING
     * property, gives null.
     */
    private static Direction getFacing(BlockState state) {
        if (state.getBlock() instanceof GoauldSarcophagusBlock && state.hasProperty(GoauldSarcophagusBlock.FACING)) {
            return state.getValue(GoauldSarcophagusBlock.FACING);
        }
        if (state.getBlock() instanceof GoauldSarcophagusPartBlock && state.hasProperty(GoauldSarcophagusPartBlock.FACING)) {
            return state.getValue(GoauldSarcophagusPartBlock.FACING);
        }
        return null;
    }
}
