package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.JourneyDhdBridge;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.packets.ServerboundDHDUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Guards the DHD update packet so its work only runs when the sender may use the targeted DHD.
 */
@Mixin(value = ServerboundDHDUpdatePacket.class, remap = false)
public abstract class JourneyDhdPacketMixin {
    /**
     * Replaces the enqueueWork call inside handle. The packet and outer context are the handler's
     * own arguments, captured by the redirect. The guarded task is queued on the same context.
     */
    @Redirect(method = "handle",
              at = @At(value = "INVOKE",
                       target = "Lnet/neoforged/neoforge/network/handling/IPayloadContext;enqueueWork(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;"))
    private static CompletableFuture<Void> sgmobs$guard(IPayloadContext context, Runnable work,
                                                        ServerboundDHDUpdatePacket packet, IPayloadContext outer) {
        // Skip the work when the target chunk is unloaded or the player is not allowed to use the DHD.
        return context.enqueueWork(() -> {
            Level level = context.player().level();
            // Checked first, so the block entity lookup only happens on a loaded chunk.
            if (!level.hasChunkAt(packet.blockPos())) return;

            BlockEntity blockEntity = level.getBlockEntity(packet.blockPos());
            // A block entity that is not a DHD is not refused here, and the original work still
            // runs for it.
            if (blockEntity instanceof AbstractDHDEntity<?> dhd
                    && !JourneyDhdBridge.mayUse(dhd, context.player())) return;

            // The original work runs inside the same queued task, right after the checks pass.
            work.run();
        });
    }
}
