package com.welbelix.wayfarer;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

/**
 * After the aircraft snap, puts the camera and the player's previous-frame rotations on the new
 * pose, so the next frame does not interpolate from where the player was before the transit.
 */
final class AircraftViewReset {
    private AircraftViewReset() {
    }

    /**
     * The camera eases its eye height from the old value; the old value is set to the current one.
     */
    static void reset(GameRenderer renderer) throws ReflectiveOperationException {
        Camera camera = renderer.getMainCamera();
        Field height = Camera.class.getDeclaredField("eyeHeight");
        Field old = Camera.class.getDeclaredField("eyeHeightOld");
        height.setAccessible(true);
        old.setAccessible(true);
        old.setFloat(camera, height.getFloat(camera));
    }

    static void align(LocalPlayer player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.setYHeadRot(yaw);
        player.yHeadRotO = yaw;
        player.yBodyRot = yaw;
        player.yBodyRotO = yaw;
        player.yBob = yaw;
        player.yBobO = yaw;
        player.xBob = pitch;
        player.xBobO = pitch;
    }
}
