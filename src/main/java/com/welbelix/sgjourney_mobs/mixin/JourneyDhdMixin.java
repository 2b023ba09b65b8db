/*
 * Adds a saved link to every DHD block entity: a gate position, a gate UUID and a close revision,
 * which JourneyDhdBridge reads and sets through JourneyDhdAccess. The link is written into the
 * save data and the client update tag, and read back from both, so it survives reloads and reaches
 * clients. On server levels, the DHD's cached stargate lookup is replaced by
 * JourneyDhdBridge.choose. The bridge also runs at the start of each DHD tick. When the bridge
 * resolves a gate, the last status line is swapped for that gate's position.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.JourneyDhdAccess;
import com.welbelix.wayfarer.JourneyDhdBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.api.dhd.DHD;
import net.povstalec.sgjourney.api.stargate.DHDControlledStargate;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.misc.AutoCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractDHDEntity.class, remap = false)
public abstract class JourneyDhdMixin implements JourneyDhdAccess {
    /**
     * Linked gate position; it is null when unlinked, and it is only saved together with
     * sgmobs$id.
     */
    @Unique private BlockPos sgmobs$root;
    @Unique private UUID sgmobs$id;
    /**
     * -1 stands for no recorded revision and is also what load falls back to when the key is
     * absent.
     */
    @Unique private long sgmobs$closeRevision = -1L;
    /**
     * Set by load when a complete link was read, and consumed once through sgmobs$takeSavedDraft.
     */
    @Unique private boolean sgmobs$savedDraft;

    @Override
    public BlockPos sgmobs$gate() {
        return sgmobs$root;
    }

    @Override
    public UUID sgmobs$identity() {
        return sgmobs$id;
    }

    @Override
    public long sgmobs$revision() {
        return sgmobs$closeRevision;
    }

    /**
     * Read-and-clear: a second call returns false until the next load sets the flag again.
     */
    @Override
    public boolean sgmobs$takeSavedDraft() {
        boolean saved = sgmobs$savedDraft;
        sgmobs$savedDraft = false;
        return saved;
    }

    @Override
    public void sgmobs$revision(long revision) {
        sgmobs$closeRevision = revision;
    }

    /**
     * Sets all three link fields together; it leaves the saved-draft flag untouched.
     */
    @Override
    public void sgmobs$link(BlockPos pos, UUID id, long revision) {
        sgmobs$root = pos;
        sgmobs$id = id;
        sgmobs$closeRevision = revision;
    }

    @Unique
    private void sgmobs$save(CompoundTag tag) {
        // A half-set link (only the position or only the UUID) writes no keys, so it loads back as
        // fully unlinked.
        if (sgmobs$root == null || sgmobs$id == null) return;

        tag.putLong("SGMobsGate", sgmobs$root.asLong());
        tag.putUUID("SGMobsGateId", sgmobs$id);
        tag.putLong("SGMobsCloseRevision", sgmobs$closeRevision);
    }

    @Unique
    private void sgmobs$load(CompoundTag tag) {
        // Each field is read on its own and cleared when its key is missing, so loading a tag from
        // an unlinked DHD wipes any link held in memory.
        sgmobs$root = tag.contains("SGMobsGate") ? BlockPos.of(tag.getLong("SGMobsGate")) : null;
        sgmobs$id = tag.hasUUID("SGMobsGateId") ? tag.getUUID("SGMobsGateId") : null;
        sgmobs$closeRevision = tag.contains("SGMobsCloseRevision") ? tag.getLong("SGMobsCloseRevision") : -1L;
        // True only when both the position and the UUID came from the tag; a tag holding just one
        // of them leaves the flag false.
        sgmobs$savedDraft = sgmobs$root != null && sgmobs$id != null;
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void sgmobs$save(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfo callback) {
        sgmobs$save(tag);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void sgmobs$load(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfo callback) {
        sgmobs$load(tag);
    }

    /**
     * Adds the link keys to the update tag going to clients; handleUpdateTag below reads them back
     * with the same loader.
     */
    @Inject(method = "getUpdateTag", at = @At("RETURN"))
    private void sgmobs$tag(HolderLookup.Provider lookup, CallbackInfoReturnable<CompoundTag> callback) {
        sgmobs$save(callback.getReturnValue());
    }

    @Inject(method = "handleUpdateTag", at = @At("TAIL"))
    private void sgmobs$tag(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfo callback) {
        sgmobs$load(tag);
    }

    /**
     * Only server levels get the new fetch; on clients the fetch set up by the original method
     * stays.
     */
    @Inject(method = "setupAutoCache", at = @At("TAIL"))
    private void sgmobs$cache(AutoCache.Receiver<DHD, DHDControlledStargate> receiver, CallbackInfo callback) {
        AbstractDHDEntity<?> dhd = (AbstractDHDEntity<?>) (Object) this;
        // The lambda reads receiver.controller each time it runs, not once when it is installed.
        if (dhd.getLevel() instanceof ServerLevel)
            receiver.setFetch(() -> JourneyDhdBridge.choose(dhd, receiver.controller));
    }

    /**
     * Runs at the head, so the bridge acts before the DHD's own tick work.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private static void sgmobs$tick(Level level, BlockPos pos, BlockState state, AbstractDHDEntity<?> dhd,
                                    CallbackInfo callback) {
        JourneyDhdBridge.tick(dhd);
    }

    @Inject(method = "getStatus", at = @At("RETURN"), cancellable = true)
    private void sgmobs$status(CallbackInfoReturnable<List<Component>> callback) {
        AbstractDHDEntity<?> dhd = (AbstractDHDEntity<?>) (Object) this;
        GateBlockEntity gate = JourneyDhdBridge.resolve(dhd);
        if (gate == null) return;

        // Copies the original lines, drops the last one if any, then adds the gate line; an empty
        // original list ends up holding only the gate line.
        ArrayList<Component> status = new ArrayList<>(callback.getReturnValue());
        if (!status.isEmpty()) status.removeLast();
        status.add(Component.literal("SG Mobs gate: " + gate.getBlockPos().toShortString()));
        callback.setReturnValue(status);
    }
}
