/*
 * Places gates, DHDs and the Ori supergate core in the shared world and renders each block entity
 * with the renderer the client dispatcher holds for its type. A second test opens a gate with an
 * incoming raid and counts the vertices written to the wayfarer_water layer before and after the
 * wormhole opens. The last test checks the names of the three shaders SG1Shaders loads. Rendering
 * goes through a MultiBufferSource that hands out one fresh BufferBuilder per render type, so each
 * layer's output can be built and counted separately.
 */
package com.welbelix.wayfarer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.OriSupergate;
import com.welbelix.wayfarer.Wayfarer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

/**
 * Gate, DHD and supergate renderers are built by the client pass and run without error; an open gate draws
 * its wormhole on the wayfarer water layer (the bundled
 * gate and DHD meshes are empty placeholders, so no vertex count is checked).
 */
class GateRenderingTest {
    /** Places the block and renders its block entity with the registered renderer, as a frame does. */
    private static void draw(Block block, BlockPos pos, float partial) {
        // Every call places at a new position and removes the block at the end, so renders never
        // see an earlier block entity.
        ServerLevel level = TestGame.overworld();
        level.setBlock(pos, block.defaultBlockState(), 3);
        BlockEntity entity = level.getBlockEntity(pos);
        assertNotNull(entity, block + " has a block entity");
        BlockEntityRenderer<BlockEntity> renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(entity.getType());
        assertNotNull(renderer, block + " has a renderer");
        Map<RenderType, BufferBuilder> buffers = new HashMap<>();
        // Creates one builder per render type on first request and returns the same one for later
        // requests of that type.
        MultiBufferSource counting = type -> buffers.computeIfAbsent(type,
                key -> new BufferBuilder(new ByteBufferBuilder(256), key.mode(), key.format()));
        // Renders twice, once into the private builders and once into the client's own buffer
        // source, so the renderer runs against both kinds of source. 0xF000F0 is full block and
        // sky light.
        renderer.render(entity, partial, new PoseStack(), counting, 0xF000F0, 0);
        renderer.render(entity, partial, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0, 0);
        // Leaves no idle gate behind in the shared world.
        level.removeBlock(pos, false);
    }

    @Test
    void eachGateVariantDhdAndTheSupergateRenderWithoutError() {
        TestGame.server();
        // x grows by 16 before each use, so the blocks stand at 6516, 6532, 6548, then the DHDs at
        // 6564, 6580 and 6596.
        int x = 6500;
        for (Block gate : List.of(Wayfarer.MILKY_WAY_GATE.get(), Wayfarer.PEGASUS_GATE.get(), Wayfarer.UNIVERSE_GATE.get())) {
            draw(gate, new BlockPos(x += 16, 64, 6200), 0.5F);
        }
        for (Block dhd : List.of(Wayfarer.MILKY_WAY_DHD.get(), Wayfarer.PEGASUS_DHD.get(), Wayfarer.ASGARD_DHD.get())) {
            draw(dhd, new BlockPos(x += 16, 64, 6200), 0.0F);
        }
        // The core goes 32 past the last DHD, at 6628.
        draw(OriSupergate.CORE, new BlockPos(x + 32, 64, 6200), 0.0F);
        // An instance check accepts a subclass of GateRenderer, while the DHD check below needs
        // exactly DhdRenderer.
        assertInstanceOf(GateRenderer.class, Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(Wayfarer.GATE_ENTITY.get()));
        assertEquals(DhdRenderer.class, Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(Wayfarer.DHD_ENTITY.get()).getClass());
    }

    /** Renders the gate's block entity once and returns the vertices drawn per render layer. */
    private static Map<String, Integer> drawn(BlockEntity gate) {
        Map<RenderType, BufferBuilder> buffers = new HashMap<>();
        MultiBufferSource counting = type -> buffers.computeIfAbsent(type,
                key -> new BufferBuilder(new ByteBufferBuilder(256), key.mode(), key.format()));
        Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(gate.getType()).render(gate, 0.0F, new PoseStack(), counting, 0xF000F0, 0);
        Map<String, Integer> counts = new HashMap<>();
        buffers.forEach((type, builder) -> {
            // A builder that received no vertices builds to null, which counts as 0.
            var mesh = builder.build();
            // Keys by the render type's text, so the layer is looked up by a name such as
            // wayfarer_water.
            counts.put(type.toString(), mesh == null ? 0 : mesh.vertexCount());
        });
        return counts;
    }

    @Test
    void anOpenGateDrawsItsWormholeAndAnIdleGateDoesNot() {
        ServerLevel level = TestGame.overworld();
        BlockPos pos = new BlockPos(6700, 64, 6200);
        level.setBlock(pos, Wayfarer.MILKY_WAY_GATE.get().defaultBlockState(), 3);
        GateBlockEntity gate = (GateBlockEntity) level.getBlockEntity(pos);
        // getOrDefault is needed because an idle gate may never ask for the layer, and then it has
        // no entry.
        assertEquals(0, drawn(gate).getOrDefault("wayfarer_water", 0), "no wormhole on an idle gate");

        // Starts an incoming connection from a random id, with 200 as its second argument; true
        // means the gate accepted it.
        assertTrue(gate.beginRaidIncoming(UUID.randomUUID(), 200));
        // connectionAge stays negative until the wormhole is open, so this waits at most 600 ticks
        // for it.
        for (int i = 0; i < 600 && gate.connectionAge(0.0F) < 0; i++) TestGame.tick(1);
        assertTrue(gate.connectionAge(0.0F) >= 0, "the wormhole opened");
        assertTrue(drawn(gate).getOrDefault("wayfarer_water", 0) > 0, "the open wormhole is drawn: " + drawn(gate));
        level.removeBlock(pos, false);
    }

    @Test
    void theClientPassLoadsTheThreeWayfarerShadersFromTheAssets() {
        // Starting the server runs the client pass that loads the shaders before they are read.
        TestGame.server();
        assertEquals("wayfarer:gate_solid", SG1Shaders.gateSolid().getName());
        assertEquals("wayfarer:sg1_water", SG1Shaders.water().getName());
        assertEquals("wayfarer:sg1_surge", SG1Shaders.surge().getName());
    }
}
