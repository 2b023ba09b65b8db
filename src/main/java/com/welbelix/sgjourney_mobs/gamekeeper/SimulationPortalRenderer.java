/*
 * Draws the portal on the client as a glowing violet oval that always faces the camera, 1.1 blocks
 * above the entity's feet, then lets the base renderer draw the name tag. The oval is built from
 * 40 wedge segments and a bright rim in the lightning render type.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class SimulationPortalRenderer extends EntityRenderer<SimulationPortalEntity> {
    public SimulationPortalRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public ResourceLocation getTextureLocation(SimulationPortalEntity entity) { return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png"); }
    @Override public void render(SimulationPortalEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Rotating by the camera orientation keeps the flat oval facing the viewer.
        pose.pushPose(); pose.translate(0, 1.1, 0); pose.mulPose(entityRenderDispatcher.cameraOrientation());
        VertexConsumer v = buffers.getBuffer(RenderType.lightning());
        for (int i=0; i<40; i++) {
            double a = i * Math.PI * 2 / 40, b = (i + 1) * Math.PI * 2 / 40;
            // Scaling x by 0.65 makes the oval 1.3 wide and 2 tall.
            float ax=(float)Math.cos(a)*.65f, ay=(float)Math.sin(a), bx=(float)Math.cos(b)*.65f, by=(float)Math.sin(b);
            // The lightning render type draws quads, so each segment is a faint centre-to-edge
            // wedge, closed by the next centre vertex, followed by a rim band 6% wider drawn at
            // alpha 210.
            vertex(v,pose,0,0,45); vertex(v,pose,ax,ay,100); vertex(v,pose,bx,by,100);
            vertex(v,pose,0,0,45); vertex(v,pose,ax,ay,210); vertex(v,pose,ax*1.06f,ay*1.06f,210); vertex(v,pose,bx*1.06f,by*1.06f,210); vertex(v,pose,bx,by,210);
        }
        pose.popPose(); super.render(entity, yaw, partial, pose, buffers, light);
    }
    /**
     * Every vertex shares one violet colour; only alpha varies.
     */
    private static void vertex(VertexConsumer v, PoseStack pose, float x, float y, int alpha) { v.addVertex(pose.last(), x, y, 0).setColor(155, 120, 255, alpha); }
}
