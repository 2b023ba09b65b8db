/*
 * Mixin invoker that lets code cast a Camera to this interface and call its setPosition with world
 * coordinates.
 */
package com.welbelix.sgjourney_mobs.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the camera's setPosition method.
 */
@Mixin(Camera.class)
public interface CameraAccessor
{
    @Invoker("setPosition")
    void sgjourneyMobs$setPosition(double x, double y, double z);
}
