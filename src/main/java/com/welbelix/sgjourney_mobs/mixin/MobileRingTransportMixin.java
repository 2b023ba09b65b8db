/*
 * Hooks two static steps of ring transport so that MobileRings can replace them. transportTraveler
 * uses a three-way Boolean result: null leaves the original transfer running.
 * recursivePassengerTeleport is switched on MobileRings.active() rather than on a returned result.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.rings.MobileRings;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.api.transporter.Transporter;
import net.povstalec.sgjourney.common.sgjourney.TransporterConnection;
import net.povstalec.sgjourney.common.sgjourney.Transporting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes ring transport through MobileRings where it takes over.
 */
@Mixin(value = Transporting.class, remap = false)
public abstract class MobileRingTransportMixin {
    /**
     * Uses MobileRings' result when it returns one; otherwise the normal transfer runs.
     */
    @Inject(method = "transportTraveler", at = @At("HEAD"), cancellable = true)
    private static void sgmobs$transfer(MinecraftServer server, TransporterConnection connection,
                                        Transporter origin, Transporter output, Entity traveler,
                                        CallbackInfoReturnable<Boolean> callback) {
        // A null result means MobileRings did not take over; true or false becomes the method's
        // result, and the original transfer is skipped.
        Boolean handled = MobileRings.transfer(server, connection, origin, output, traveler);
        if (handled != null) callback.setReturnValue(handled);
    }

    /**
     * Replaces the passenger teleport while MobileRings is active.
     */
    @Inject(method = "recursivePassengerTeleport", at = @At("HEAD"), cancellable = true)
    private static void sgmobs$passengerTree(TransporterConnection connection, ServerLevel level,
                                             Transporter origin, Transporter output, Entity traveler,
                                             Vec3 position, Vec3 motion, Vec3 look,
                                             CallbackInfoReturnable<Entity> callback) {
        // While inactive, the original recursion runs. While active, whatever teleportTree
        // returns, null included, becomes the teleported entity.
        if (MobileRings.active())
            callback.setReturnValue(MobileRings.teleportTree(connection, level, origin, output, traveler,
                    position, motion, look));
    }
}
