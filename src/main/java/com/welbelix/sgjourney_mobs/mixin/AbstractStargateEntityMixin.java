/*
 * Adds two hooks to the stargate block entity. The first runs just before getStargate calls
 * fetchStargate on the server: if the gate's 9-chevron address is missing, of another type, or not
 * in the server's BlockEntityList, it re-adds the gate to the network, creating an address only
 * when none exists. The second runs at the end of each server tick of an iris-capable gate and
 * applies the RF iris rules using per-gate state held by IrisDefenseManager: it clears that state
 * when no RF iris is installed, keeps opening a forced-open iris, and drains energy each tick a
 * closed iris stays shut.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.items.RfIrisItem;
import com.welbelix.sgjourney_mobs.stargate.IrisDefenseManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractStargateEntity.class, remap = false)
public abstract class AbstractStargateEntityMixin {
    /**
     * True only while the restore hook is re-registering this gate, so getStargate calls made
     * during that registration can be stopped early.
     */
    @Unique
    private boolean sgmobs$restoringGateRecord;

    @Inject(
            method = "getStargate()Lnet/povstalec/sgjourney/common/sgjourney/stargate/SGJourneyBlockEntityStargate;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/povstalec/sgjourney/common/block_entities/stargate/AbstractStargateEntity;fetchStargate()Lnet/povstalec/sgjourney/common/sgjourney/stargate/SGJourneyBlockEntityStargate;"
            ),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void sgmobs$restoreMissingGateRecord(CallbackInfoReturnable<?> callback) {
        // Re-entrant lookup while the gate is being re-registered
        if (this.sgmobs$restoringGateRecord) {
            // Setting a return value cancels getStargate for the nested call, so fetchStargate is
            // not reached and the restore cannot recurse into itself.
            callback.setReturnValue(null);
            return;
        }

        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) (Object) this;
        // Only a server level gives access to the registry, and a removed gate is skipped so it is
        // not put back into the network.
        if (!(gate.getLevel() instanceof ServerLevel level) || gate.isRemoved()) {
            return;
        }

        Address.Immutable address = gate.get9ChevronAddress();
        BlockEntityList registry = BlockEntityList.get(level.getServer());
        // An address of another type fails this check, so the gate is re-registered, but a new
        // address is generated only when the address is null.
        boolean validAddress = address != null && address.getType() == Address.Type.ADDRESS_9_CHEVRON;
        if (validAddress && registry.containsStargate(address)) {
            return;
        }

        // The finally block resets the flag even if registration throws; without it every later
        // lookup on this gate would return null.
        this.sgmobs$restoringGateRecord = true;
        try {
            if (address == null) {
                gate.set9ChevronAddress(registry.generate9ChevronAddress(level.getRandom()));
            }
            // The hook then returns without cancelling, so the original fetchStargate call still
            // runs after the gate is registered again.
            gate.addStargateToNetwork();
        } finally {
            this.sgmobs$restoringGateRecord = false;
        }
    }
	
	@Inject(method = "tick(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/povstalec/sgjourney/common/block_entities/stargate/AbstractStargateEntity;)V", at = @At("TAIL"), remap = false)
	private static void sgjourneyMobs$tickRfIris(Level level, BlockPos pos, BlockState state, AbstractStargateEntity<?> stargate, CallbackInfo callbackInfo) {
	   // Iris state and energy are handled only on the server.
	   if (level.isClientSide())
	      return;
	   
	   if (stargate instanceof IrisStargateEntity irisGate) {
	      IrisInfo irisInfo = irisGate.irisInfo();
		  ItemStack installedIris = irisInfo.getIris();

	      // The power-failure flag is dropped whenever the gate is not connected.
	      if (!stargate.isConnected())
	         IrisDefenseManager.clearPowerFailure(irisGate);

		  // With any other iris or none at all, all three flags are cleared so no RF iris state
		  // stays attached to this gate.
		  if (!installedIris.is(ModItems.RF_IRIS.get())) {
		     IrisDefenseManager.clearPendingImpact(irisGate);
		     IrisDefenseManager.clearForcedOpen(irisGate);
		     IrisDefenseManager.clearPowerFailure(irisGate);
		     return;
		  }
		  // While forced open, the iris is driven open on every tick until its progress reaches 0,
		  // and only then is the flag dropped; the return skips the energy draw.
		  if (IrisDefenseManager.shouldForceOpen(irisGate)) {
	         if (irisInfo.getIrisProgress() > 0) {
	            irisInfo.moveIris(IrisInfo.IrisMotion.OPENING_COMPUTER);
	            // Marks the block entity for saving and sends the new iris state to clients.
	            stargate.setChanged();
	            irisGate.updateClient();
	         } else {
	            IrisDefenseManager.clearForcedOpen(irisGate);
	         }
	         return;
	      }
		  // While an impact is pending, the iris draws no energy and is not forced open.
		  if (IrisDefenseManager.hasPendingImpact(irisGate)) {
		     return;
		  }
	      // Only a fully closed iris uses energy, so an iris that is open or still moving draws
	      // nothing.
	      if (!irisInfo.isIrisClosed())
	         return;

	      // A closed RF iris draws 500 energy per tick; without it the iris is forced open
	      long energyConsumed = stargate.getEnergyStorage().depleteEnergy(RfIrisItem.ENERGY_PER_TICK, false);
	      // If the drain falls short, for example 300 returned against 500 needed, the iris is
	      // flagged forced open and starts opening in this same tick.
	      if (energyConsumed < RfIrisItem.ENERGY_PER_TICK) {
	         // Once this flag is set, the branch above keeps opening the iris on later ticks.
	         IrisDefenseManager.forceOpen(irisGate);
	         if (irisInfo.getIrisProgress() > 0) {
	            irisInfo.moveIris(IrisInfo.IrisMotion.OPENING_COMPUTER);
	            stargate.setChanged();
	            irisGate.updateClient();
	         }
	      }
	   }
	}

	

}
