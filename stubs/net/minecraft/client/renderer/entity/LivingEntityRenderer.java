// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

// Runs the game's per-frame sequence (body and head rotation, model animation, model and layer passes) on the
// pose stack; draws nothing. No limb swing is fed to the model (entities keep no walk animation here).
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Only riding is set; the game also sets attackTime and young on the model.
        model.riding = entity.isPassenger();
        float yBodyRot = rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float yHeadRot = rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = yHeadRot - yBodyRot;
        float headPitch = entity.xRotO + partialTick * (entity.getXRot() - entity.xRotO);
        float bob = entity.tickCount + partialTick;
        setupRotations(entity, poseStack, bob, yBodyRot, partialTick, 1.0F);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.prepareMobModel(entity, 0.0F, 0.0F, partialTick);
        model.setupAnim(entity, 0.0F, 0.0F, bob, netHeadYaw, headPitch);
        // An invisible entity gets no render type at all; the game may still draw it translucent
        // for a viewer who can see it, or outlined when glowing.
        RenderType renderType = entity.isInvisible() ? null : model.renderType(getTextureLocation(entity));
        if (renderType != null) {
            model.renderToBuffer(poseStack, buffer.getBuffer(renderType), packedLight, getOverlayCoords(entity, 0.0F), -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(poseStack, buffer, packedLight, entity, 0.0F, 0.0F, partialTick, bob, netHeadYaw, headPitch);
            }
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        // Only body yaw and the death tilt are applied; the game also handles freezing shake, spin
        // attack, sleeping and upside-down names.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
        if (entity.deathTime > 0) {
            float flip = Math.min(1.0F, (float) Math.sqrt((entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(flip * 90.0F));
        }
    }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {
    }

    public static int getOverlayCoords(LivingEntity entity, float u) {
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    private static float rotLerp(float delta, float start, float end) {
        float diff = (end - start) % 360.0F;
        if (diff >= 180.0F) diff -= 360.0F;
        if (diff < -180.0F) diff += 360.0F;
        return start + delta * diff;
    }
}
