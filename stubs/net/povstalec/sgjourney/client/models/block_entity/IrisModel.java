// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.models.block_entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

// Iris blades; drawing is not reproduced here.
public class IrisModel {
    private final boolean shield;
    private final float size;

    public IrisModel(boolean shield, float size) {
        this.shield = shield;
        this.size = size;
    }

    public void renderIris(BlockEntity blockEntity, PoseStack stack, MultiBufferSource buffers, int light, int overlay, float progress) {
    }
}
