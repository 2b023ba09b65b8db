/*
 * Implemented by a mob that owns a MobAbilityController, exposing that controller to other code.
 */
package com.welbelix.sgjourney_mobs.abilities;

import net.minecraft.world.entity.Mob;

public interface MobAbilityUser<T extends Mob> {

    MobAbilityController<T> getAbilityController();
}
