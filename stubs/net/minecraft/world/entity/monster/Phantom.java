// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class Phantom extends Mob implements Enemy {
    private int size;

    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public void setPhantomSize(int size) {
        this.size = Math.clamp(size, 0, 64);
        refreshDimensions();
    }

    public int getPhantomSize() { return size; }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(1.0F + 0.15F * size); }

    /**
     * Always false here; in Minecraft this is true in open daylight, and a phantom then catches
     * fire.
     */
    protected boolean isSunBurnTick() { return false; }

    @Override
    protected boolean shouldDespawnInPeaceful() { return true; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Size", size);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setPhantomSize(tag.getInt("Size"));
    }
}
