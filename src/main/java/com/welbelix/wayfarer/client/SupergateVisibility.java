package com.welbelix.wayfarer.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The supergate's render test, as GateRenderer.shouldRender does it for gates: in range of the
 * nearest point of the bounds, then inside the frustum, where a missing frustum counts as visible.
 */
final class SupergateVisibility {
    private SupergateVisibility() {
    }

    static boolean visible(AABB bounds, Vec3 camera, Frustum frustum, int viewDistance) {
        double dx = Math.max(bounds.minX - camera.x, Math.max(0, camera.x - bounds.maxX));
        double dy = Math.max(bounds.minY - camera.y, Math.max(0, camera.y - bounds.maxY));
        double dz = Math.max(bounds.minZ - camera.z, Math.max(0, camera.z - bounds.maxZ));
        if (dx * dx + dy * dy + dz * dz >= viewDistance * (double) viewDistance) return false;
        return frustum == null || frustum.isVisible(bounds);
    }
}
