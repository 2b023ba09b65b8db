// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.joml.Quaternionf;

// Builds a renderer for each EntityType from EntityRenderers' providers, and the player renderers per skin model
// (createRenderers, done by the game on resource reload), and hands them out.
public class EntityRenderDispatcher {
    public Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    private final Quaternionf cameraOrientation = new Quaternionf();

    public void createRenderers(EntityRendererProvider.Context context) {
        renderers = EntityRenderers.createEntityRenderers(context);
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> players = new HashMap<>();
        players.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        players.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        playerRenderers = players;
    }

    public void prepare(Level level, Camera camera, Entity crosshairPickEntity) {
        // Only the camera rotation is kept; the game also stores the level, camera and picked
        // entity.
        cameraOrientation.set(camera.rotation());
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) (Object) playerRenderers.get(player.getSkin().model());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        // An entity with no renderer is skipped quietly; the game has no such check.
        if (renderer == null) return;
        poseStack.pushPose();
        // Only translates by x, y, z; the game also adds the renderer's render offset and draws
        // shadow, fire and debug hitbox.
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
