// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

// No view volume: nothing is culled.
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
