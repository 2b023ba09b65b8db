// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

// Moves the mob in a straight line toward the wanted position (no collision, no path).
public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return hasWanted; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public void stop() { hasWanted = false; }

    public void tick() {
        if (!hasWanted) return;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (distance <= step || distance < 1.0E-4) {
            mob.setPos(wantedX, wantedY, wantedZ);
            hasWanted = false;
            return;
        }
        if (dx * dx + dz * dz > 1.0E-6) {
            // Faces the new heading at once, where Minecraft turns the body at most 90 degrees a
            // tick.
            float yaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            mob.setYRot(yaw);
            mob.yBodyRot = yaw;
        }
        double f = step / distance;
        // Moves the mob by setting its position, where Minecraft's control only sets the mob's
        // speed and its travel code does the moving.
        mob.setPos(mob.getX() + dx * f, mob.getY() + dy * f, mob.getZ() + dz * f);
    }
}
