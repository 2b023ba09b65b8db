// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }
}
