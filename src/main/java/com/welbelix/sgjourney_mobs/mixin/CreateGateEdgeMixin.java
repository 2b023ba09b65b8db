/*
 * Makes a Create track edge report itself as inter-dimensional when GateRailEdges marks it as a
 * gate portal edge, even when both ends lie in the same world. Edges that are already
 * inter-dimensional are left as they are.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.GateRailEdges;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.graph.TrackEdge", remap = false)
public abstract class CreateGateEdgeMixin {
    @Inject(method = "isInterDimensional", at = @At("RETURN"), cancellable = true)
    private void sgmobs$sameWorldGateEdge(CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && GateRailEdges.portal(this))
            cir.setReturnValue(true);
    }
}
