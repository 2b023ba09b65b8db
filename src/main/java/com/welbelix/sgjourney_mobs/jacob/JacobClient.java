/*
 * Registers, on the client only, the renderer for the mob's entity type, using the mod event bus.
 * The renderer draws the model with one base texture and a 0.45 shadow radius, then adds the
 * details layer on top.
 */
package com.welbelix.sgjourney_mobs.jacob;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class JacobClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderer::new fits the provider shape, since its constructor takes just the renderer
        // context.
        event.registerEntityRenderer(JacobRegistration.TYPE, Renderer::new);
    }

    private static final class Renderer extends MobRenderer<JacobCarter, JacobModel> {
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/jacob_carter.png");

        Renderer(EntityRendererProvider.Context context) {
            super(context, new JacobModel(), 0.45F);
            // Layers draw after the base model, so the details pass lands over the base texture.
            this.addLayer(new JacobDetailsLayer(this));
        }

        @Override
        public ResourceLocation getTextureLocation(JacobCarter entity) {
            return TEXTURE;
        }
    }
}
