package com.welbelix.wayfarer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.wayfarer.OriSupergate;
import com.welbelix.wayfarer.Wayfarer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * J77: gate, DHD and supergate renderers are built by the client pass and run without error (the bundled
 * gate and DHD meshes are empty placeholders, so no vertex count is checked).
 */
class GateRenderingTest {
    /** Places the block and renders its block entity with the registered renderer, as a frame does. */
    private static void draw(Block block, BlockPos pos, float partial) {
        ServerLevel level = TestGame.overworld();
        level.setBlock(pos, block.defaultBlockState(), 3);
        BlockEntity entity = level.getBlockEntity(pos);
        assertNotNull(entity, block + " has a block entity");
        BlockEntityRenderer<BlockEntity> renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(entity.getType());
        assertNotNull(renderer, block + " has a renderer");
        Map<RenderType, BufferBuilder> buffers = new HashMap<>();
        MultiBufferSource counting = type -> buffers.computeIfAbsent(type,
                key -> new BufferBuilder(new ByteBufferBuilder(256), key.mode(), key.format()));
        renderer.render(entity, partial, new PoseStack(), counting, 0xF000F0, 0);
        renderer.render(entity, partial, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0, 0);
        // Leaves no idle gate behind in the shared world.
        level.removeBlock(pos, false);
    }

    @Test
    void eachGateVariantDhdAndTheSupergateRenderWithoutError() {
        TestGame.server();
        int x = 6500;
        for (Block gate : List.of(Wayfarer.MILKY_WAY_GATE.get(), Wayfarer.PEGASUS_GATE.get(), Wayfarer.UNIVERSE_GATE.get())) {
            draw(gate, new BlockPos(x += 16, 64, 6200), 0.5F);
        }
        for (Block dhd : List.of(Wayfarer.MILKY_WAY_DHD.get(), Wayfarer.PEGASUS_DHD.get(), Wayfarer.ASGARD_DHD.get())) {
            draw(dhd, new BlockPos(x += 16, 64, 6200), 0.0F);
        }
        draw(OriSupergate.CORE, new BlockPos(x + 32, 64, 6200), 0.0F);
        assertInstanceOf(GateRenderer.class, Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(Wayfarer.GATE_ENTITY.get()));
        assertEquals(DhdRenderer.class, Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(Wayfarer.DHD_ENTITY.get()).getClass());
    }
}
