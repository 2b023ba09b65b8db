// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartFurnace extends AbstractMinecart {
    public double xPush;
    public double zPush;

    public MinecartFurnace(EntityType<? extends MinecartFurnace> type, Level level) { super(type, level); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Vanilla also saves remaining fuel; this stub has no fuel.
        tag.putDouble("PushX", xPush);
        tag.putDouble("PushZ", zPush);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        xPush = tag.getDouble("PushX");
        zPush = tag.getDouble("PushZ");
    }
}
