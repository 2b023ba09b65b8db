/*
 * One phase: its 1-based id plus a boss bar name and colour.
 */
package com.welbelix.sgjourney_mobs.boss;

import net.minecraft.world.BossEvent;

public record BossPhase(int id, String bossBarName, BossEvent.BossBarColor color) {
}
