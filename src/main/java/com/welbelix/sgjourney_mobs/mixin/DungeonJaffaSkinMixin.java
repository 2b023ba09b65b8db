/*
 * Stores a skin index in the synced data of SGJourney Jaffa entities and saves and loads it with
 * the entity's NBT. At the head of texture() it uses the index to replace the returned texture.
 * Reads come straight from entityData, while writes pass through DungeonJaffaSkins.normalize.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.dungeon.DungeonJaffaSkins;
import com.welbelix.sgjourney_mobs.dungeon.JaffaSkinAccess;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.povstalec.sgjourney.common.entities.Human;
import net.povstalec.sgjourney.common.entities.Jaffa;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a synced skin index to SGJourney's Jaffa and uses it to override the
 * texture. Index -1 leaves SGJourney's own texture logic untouched.
 */
@Mixin(Jaffa.class)
public abstract class DungeonJaffaSkinMixin extends Human implements JaffaSkinAccess
{
    /**
     * The key is defined against Jaffa.class so it takes its id in Jaffa's synced data sequence.
     * Its default of -1 is set in defineSynchedData.
     */
    @Unique
    private static final EntityDataAccessor<Integer> SGMOBS_SKIN =
            SynchedEntityData.defineId(Jaffa.class, EntityDataSerializers.INT);

    @Unique
    private static final String SGMOBS_SKIN_TAG = "SGMobsJaffaSkin";

    protected DungeonJaffaSkinMixin(EntityType<? extends Human> entityType, Level level)
    {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData)
    {
        // The super call comes first so Human's entries are defined before this one.
        super.defineSynchedData(entityData);
        entityData.define(SGMOBS_SKIN, -1);
    }

    @Override
    public int sgmobs$getSkin()
    {
        return entityData.get(SGMOBS_SKIN);
    }

    @Override
    public void sgmobs$setSkin(int skin)
    {
        entityData.set(SGMOBS_SKIN, DungeonJaffaSkins.normalize(skin));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound)
    {
        super.addAdditionalSaveData(compound);

        // Only a skin of 0 or more is written. A Jaffa with no skin therefore leaves no tag and
        // loads back as -1 through the missing-tag branch below.
        if(sgmobs$getSkin() >= 0)
            compound.putInt(SGMOBS_SKIN_TAG, sgmobs$getSkin());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound)
    {
        super.readAdditionalSaveData(compound);
        // Loaded values also pass through setSkin, so they are normalized and synced like any
        // other change.
        sgmobs$setSkin(compound.contains(SGMOBS_SKIN_TAG) ? compound.getInt(SGMOBS_SKIN_TAG) : -1);
    }

    /**
     * remap is false because texture is SGJourney's method. The override applies only when a skin
     * is set and DungeonJaffaSkins.standardJaffa accepts this entity; otherwise the original
     * method runs.
     */
    @Inject(method = "texture", at = @At("HEAD"), cancellable = true, remap = false)
    private void sgmobs$texture(CallbackInfoReturnable<ResourceLocation> callback)
    {
        if(sgmobs$getSkin() >= 0 && DungeonJaffaSkins.standardJaffa(this))
            callback.setReturnValue(DungeonJaffaSkins.texture(sgmobs$getSkin()));
    }
}
