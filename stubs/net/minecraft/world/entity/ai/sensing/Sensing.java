// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }

    public void tick() {
    }

    public boolean hasLineOfSight(Entity entity) { return mob.hasLineOfSight(entity); }
}
