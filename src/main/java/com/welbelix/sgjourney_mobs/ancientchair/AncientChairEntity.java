/*
 * Block entity of the chair root. On the server it clears LIT when loaded, and on the client it
 * tracks fade state for the renderer, which calls activation each frame to get a 0 to 1 glow
 * level.
 */
package com.welbelix.sgjourney_mobs.ancientchair;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class AncientChairEntity extends BlockEntity {
    /**
     * lastLit is the LIT value last seen by activation, and start is the fade level at the moment
     * it changed.
     */
    private boolean lastLit;
    private float start;
    /**
     * Game time of the last LIT change; -1 means no change has been seen, so the level snaps to 0
     * or 1.
     */
    private long changed = -1L;

    public AncientChairEntity(BlockPos pos, BlockState state) {
        super(AncientChairRegistration.ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A chair saved or reloaded while occupied comes back unlit.
        if (level != null && !level.isClientSide) AncientChairBlock.occupied(level, worldPosition, false);
    }

    // Fades between off and on over 12 ticks whenever the LIT state changes
    public float activation(float partial) {
        if (level == null) return 0f;
        boolean lit = getBlockState().getValue(AncientChairBlock.LIT);
        long now = level.getGameTime();
        // Example: lastLit true, start 0, changed 100, now 106 and partial 0 give 0 + (1 - 0) * 6
        // / 12 = 0.5; from tick 112 on, the clamp holds it at 1.
        float current = changed < 0 ? (lastLit ? 1f : 0f) : start + ((lastLit ? 1f : 0f) - start) * Math.clamp((now - changed + partial) / 12f, 0f, 1f);
        // Changes are only noticed when activation is called. The current level becomes the new
        // start, so a reversal mid-fade continues from there, and this call still returns the
        // pre-change level.
        if (lit != lastLit) {
            start = current;
            lastLit = lit;
            changed = now;
        }
        return current;
    }
}
