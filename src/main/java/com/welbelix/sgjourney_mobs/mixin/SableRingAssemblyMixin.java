/*
 * Wraps Sable's block-moving step so gate and ring relocation handlers are open while the blocks
 * move. The positions are copied into a list of immutable BlockPos values. Both handlers are
 * opened with that list, and the original move runs with the same list.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.welbelix.sgjourney_mobs.compat.rings.RingRelocation;
import com.welbelix.wayfarer.GateAssemblyRelocation;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.api.SubLevelAssemblyHelper", remap = false)
public abstract class SableRingAssemblyMixin {
    @WrapMethod(method = "moveBlocks")
    private static void sgmobs$move(ServerLevel level, @Coerce Object transform,
                                    Iterable<BlockPos> blocks, Operation<Void> original) {
        ArrayList<BlockPos> positions = new ArrayList<>();
        for (BlockPos pos : blocks) {
            // immutable() guards against an iterable that hands out one reused mutable position,
            // which would otherwise leave every list entry pointing at the same changing value.
            positions.add(pos.immutable());
        }
        // try-with-resources closes rings before gates, the reverse of opening order, and does so
        // even if the move throws.
        try (var gates = GateAssemblyRelocation.begin(level, transform, positions);
             var rings = RingRelocation.begin(level, transform, positions)) {
            original.call(level, transform, positions);
        }
    }
}
