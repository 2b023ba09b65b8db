/*
 * Stops an RF iris from closing when the stargate lacks energy, by checking at the head of
 * IrisInfo.moveIris.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.items.RfIrisItem;

import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IrisInfo.class, remap = false)
public abstract class IrisInfoMixin
{
    @Shadow protected AbstractStargateEntity<?> stargate;

    @Shadow
    public abstract ItemStack getIris();

    @Shadow
    public abstract short getIrisProgress();

    @Inject(method = "moveIris", at = @At("HEAD"), cancellable = true)
    private void sgjourneyMobs$preventUnpoweredRfIrisClosing(IrisInfo.IrisMotion irisMotion,
            CallbackInfoReturnable<Boolean> callbackInfo)
    {
        ItemStack iris = this.getIris();

        // Only the closing motion of an RF iris is checked; opening, and any other iris item, go
        // through the original method. Stored energy below RfIrisItem.ENERGY_PER_TICK returns
        // false and cancels moveIris, so the iris does not move. At or above that amount, the
        // original method runs.
        if(iris.is(ModItems.RF_IRIS.get()) && irisMotion.isClosing())
        {
            if(stargate.getEnergyStorage().getTrueEnergyStored() < RfIrisItem.ENERGY_PER_TICK)
                callbackInfo.setReturnValue(false);

            return;
        }
    }
}
