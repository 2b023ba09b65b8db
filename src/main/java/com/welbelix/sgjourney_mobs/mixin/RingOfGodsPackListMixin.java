/*
 * Removes four of this mod's own structure packs from the list Structurize reports. Packs with the
 * same names but another owner stay in place.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.ldtteam.structurize.storage.StructurePackMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.ldtteam.structurize.storage.StructurePacks", remap = false)
public abstract class RingOfGodsPackListMixin {
    /**
     * Names are matched exactly, and a pack must also be owned by sgjourney_mobs to be removed.
     */
    private static final Set<String> sgmobs$oldPacks = Set.of(
            "Stargate - Aesir",
            "Stargate - SG Mobs Milky Way",
            "Stargate - Pegasus",
            "Stargate - Universe"
    );

    @Inject(method = "getPackMetas", at = @At("RETURN"), cancellable = true)
    private static void sgmobs$onePack(CallbackInfoReturnable<Collection<StructurePackMeta>> cir) {
        // The result is copied before filtering so the original collection is left as it was. The
        // copy replaces the return value only when removeIf actually removed a pack.
        ArrayList<StructurePackMeta> packs = new ArrayList<>(cir.getReturnValue());
        if (packs.removeIf(pack -> sgmobs$oldPacks.contains(pack.getName())
                && "sgjourney_mobs".equals(pack.getOwner()))) {
            cir.setReturnValue(packs);
        }
    }
}
