/*
 * Draws each of the mod's entities once through the real render dispatcher, gathering missing
 * renderers and thrown errors so one failure doesn't hide the rest. A second test counts the
 * vertices that the bird guard's helmet layer writes and compares them with those from rendering
 * the bundled OBJ mesh directly.
 */
package com.welbelix.sgjourney_mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEquipmentDefinitions;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjMesh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Entity renderers from the client registration pass, with their OBJ equipment layers. */
class EntityRenderingTest {
    @Test
    void everyModEntityHasARendererThatDrawsAFreshEntityWithoutError() {
        TestGame.server();
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        List<String> missing = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Only entity types in the mod's namespace are checked.
            if (!id.getNamespace().equals(SGJourneyMobs.MODID)) continue;
            if (!dispatcher.renderers.containsKey(type)) {
                missing.add(id.toString());
                continue;
            }
            Entity entity = type.create(TestGame.overworld());
            // An entity type that can't be created here is skipped.
            if (entity == null) continue;
            try {
                // 0xF000F0 packs full block light and sky light (15 in each nibble), and the
                // partial tick is 1.
                dispatcher.render(entity, 0, 0, 0, 0, 1.0F, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0);
            } catch (RuntimeException error) {
                failed.add(id + ": " + error);
            }
        }
        // Failures are gathered over all types and reported together, with their ids.
        assertEquals(List.of(), missing, "entity types without a renderer");
        assertEquals(List.of(), failed, "renderers that threw");
        // The dispatcher also holds vanilla renderers, so the count checks that registration
        // filled it.
        assertTrue(dispatcher.renderers.size() > 50);
    }

    @Test
    void aBirdGuardDrawsItsObjHelmetFromTheBundledMesh() {
        TestGame.server();
        Map<RenderType, BufferBuilder> buffers = new HashMap<>();
        // Each render type gets its own builder on first request, so each layer's vertices can be
        // counted separately.
        MultiBufferSource counting = type -> buffers.computeIfAbsent(type,
                key -> new BufferBuilder(new ByteBufferBuilder(256), key.mode(), key.format()));
        Entity guard = ModEntities.BIRD_GUARD.get().create(TestGame.overworld());
        Minecraft.getInstance().getEntityRenderDispatcher().render(guard, 0, 0, 0, 0, 1.0F, new PoseStack(), counting, 0xF000F0);
        Map<String, Integer> counts = new HashMap<>();
        // A builder with no vertices builds to null, which counts as 0.
        buffers.forEach((type, builder) -> counts.put(type.toString(), builder.build() == null ? 0 : builder.build().vertexCount()));
        BufferBuilder mesh = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        // The helmet mesh alone, drawn as quads in full colour, gives the expected vertex count.
        ObjMesh.load(ObjEquipmentDefinitions.BIRD_HELMET.obj()).renderAllAsQuads(new PoseStack(), mesh, 0, 255, 255, 255, 255);
        int helmet = mesh.build().vertexCount();
        assertTrue(helmet > 0);
        // The entity's solid layer must hold exactly the helmet's vertices.
        assertEquals(helmet, counts.get("entity_solid"), "the helmet layer drew the bundled mesh: " + counts);
    }
}
