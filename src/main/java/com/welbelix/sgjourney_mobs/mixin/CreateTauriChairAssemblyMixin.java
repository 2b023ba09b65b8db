package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.CreateChairSeats;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records chairs as seats when Create assembles a contraption and repairs those seats after the
 * contraption is read back from NBT.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.Contraption", remap = false)
public abstract class CreateTauriChairAssemblyMixin {
    /**
     * Create's passenger map from assembly, passed to the chair capture together with the seat
     * list.
     */
    @Shadow private Map<BlockPos, Entity> initialPassengers;

    @Shadow public abstract List<BlockPos> getSeats();

    @Shadow protected abstract BlockPos toLocalPos(BlockPos pos);

    @Shadow public abstract Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks();

    // Runs after Create has added the block, so its own seat handling has already happened.
    @Inject(method = "addBlock", at = @At("TAIL"))
    private void sgmobs$captureChair(Level level, BlockPos pos,
                                     Pair<StructureTemplate.StructureBlockInfo, BlockEntity> syncData,
                                     CallbackInfo callback) {
        // Both the world position and its contraption-local form are passed. The state comes from
        // the block info that addBlock has just stored.
        CreateChairSeats.captureChair(level, pos, toLocalPos(pos), syncData.getKey().state(),
                getSeats(), initialPassengers);
    }

    /**
     * Rebuilds the seat list from the stored blocks once the contraption has been read.
     */
    @Inject(method = "readNBT", at = @At("TAIL"))
    private void sgmobs$restoreChairs(Level level, CompoundTag tag, boolean spawnData, CallbackInfo callback) {
        // At TAIL the block map is already filled from NBT. The return value is unused, so any
        // repair has to be made to the seat list that getSeats() returns.
        CreateChairSeats.repairSeats(getBlocks(), getSeats());
    }
}
