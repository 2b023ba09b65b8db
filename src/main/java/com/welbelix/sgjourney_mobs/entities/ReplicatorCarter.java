/*
 * Lets a tame or raid-marked Carter keep up to two replicator summons beside her while she has a
 * living target. On the server, each tick counts the cooldown down. Every 10 ticks she drops slots
 * whose UUID no longer resolves, then refills the empty slots on her left and right, and starts a
 * 200-tick cooldown if any spawn succeeded. The two UUID slots and the cooldown are saved to NBT,
 * so tracking survives a reload. A raid Carter marks her replicators as raid mobs, and a tame one
 * registers them as her own summons through CompanionMobData.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyRaidAggressionHandler;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class ReplicatorCarter extends CompanionEntity {
    private static final String FIRST_SUMMON_ID = "ReplicatorCarterFirstSummon";
    private static final String SECOND_SUMMON_ID = "ReplicatorCarterSecondSummon";
    private static final String SUMMON_COOLDOWN = "ReplicatorCarterSummonCooldown";
    /**
     * Counted down once per server tick, so 200 ticks is 10 seconds at the standard 20 ticks per
     * second.
     */
    private static final int REPLACEMENT_COOLDOWN_TICKS = 200;

    @Nullable
    private UUID firstSummonId;
    @Nullable
    private UUID secondSummonId;
    private int summonCooldown;

    public ReplicatorCarter(EntityType<? extends ReplicatorCarter> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            return;
        }

        // The decrement happens before the 10-tick gate, so the cooldown runs at full tick rate.
        if (this.summonCooldown > 0) {
            this.summonCooldown--;
        }

        if (this.tickCount % 10 != 0) {
            return;
        }

        // Pruning runs before the tame, sit and target checks, so slots free up even while she
        // cannot summon.
        clearMissingSummons();

        LivingEntity target = this.getTarget();
        boolean raidMode = GalaxyRaidAggressionHandler.isGalaxyRaidMob(this);
        if (!this.isTame() && !raidMode) {
            return;
        }
        // Sitting stops only a tame Carter; a raid Carter keeps summoning.
        if (this.isOrderedToSit() && !raidMode) {
            return;
        }
        if (target == null || !target.isAlive() || summonCooldown > 0) {
            return;
        }

        // One successful spawn in either slot is enough to start the cooldown. For example, if
        // only the second slot fills, the first slot waits 200 ticks before it is retried.
        boolean spawnedAny = false;
        if (this.firstSummonId == null) {
            this.firstSummonId = spawnReplicator(-1.0D);
            spawnedAny = this.firstSummonId != null;
        }
        if (this.secondSummonId == null) {
            this.secondSummonId = spawnReplicator(1.0D);
            spawnedAny = spawnedAny || this.secondSummonId != null;
        }

        if (spawnedAny) {
            this.summonCooldown = REPLACEMENT_COOLDOWN_TICKS;
        }
    }

    @Nullable
    private UUID spawnReplicator(double sideOffset) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        Mob replicator = ModEntities.REPLICATOR.get().create(serverLevel);
        if (replicator == null) {
            return null;
        }

        // Yaw in degrees becomes an offset along (cos, sin), which lies at right angles to where
        // she faces. At yaw 0, sideOffset -1 puts the summon at x-1 and +1 at x+1, with z
        // unchanged.
        double radians = Math.toRadians(this.getYRot());
        double x = this.getX() + Math.cos(radians) * sideOffset;
        double z = this.getZ() + Math.sin(radians) * sideOffset;
        replicator.moveTo(x, this.getY(), z, this.getYRot(), 0.0F);
        // The replicator is finalized, tagged and given her target before addFreshEntity, so it
        // enters the world already configured.
        replicator.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(replicator.blockPosition()), MobSpawnType.EVENT, null);
        if (GalaxyRaidAggressionHandler.isGalaxyRaidMob(this)) {
            GalaxyRaidAggressionHandler.markAsGalaxyRaidMob(replicator);
        } else {
            CompanionMobData.activateSummon(replicator, this);
        }
        replicator.setTarget(this.getTarget());

        // A failed add returns null, so the slot stays empty and no particles or sound play. The
        // next 10-tick check retries it if the cooldown is not running.
        if (!serverLevel.addFreshEntity(replicator)) {
            return null;
        }

        serverLevel.sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                replicator.getX(),
                replicator.getY() + 0.25D,
                replicator.getZ(),
                24,
                0.35D,
                0.25D,
                0.35D,
                0.08D
        );
        // A null player argument sends the sound to every nearby player.
        serverLevel.playSound(null, replicator.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.PLAYERS, 0.8F, 1.6F);
        return replicator.getUUID();
    }

    private void clearMissingSummons() {
        if (this.firstSummonId != null && resolveSummon(this.firstSummonId) == null) {
            this.firstSummonId = null;
        }
        if (this.secondSummonId != null && resolveSummon(this.secondSummonId) == null) {
            this.secondSummonId = null;
        }
    }

    @Nullable
    private Mob resolveSummon(UUID summonId) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        // Every dimension is searched, so a summon that changed dimension still fills its slot. It
        // counts only while alive and either summoned by this Carter or marked as a raid mob.
        for (ServerLevel level : serverLevel.getServer().getAllLevels()) {
            Entity entity = level.getEntity(summonId);
            if (entity instanceof Mob summon && summon.isAlive()
                    && (CompanionMobData.isSummonedBy(summon, this) || GalaxyRaidAggressionHandler.isGalaxyRaidMob(summon))) {
                return summon;
            }
        }
        return null;
    }

    /**
     * Looks up only the two stored slots. A null slot never matches because equals(null) is false,
     * but summonId itself must be non-null.
     */
    public boolean isActiveReplicatorSummon(UUID summonId) {
        return summonId.equals(this.firstSummonId) || summonId.equals(this.secondSummonId);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.firstSummonId != null) {
            tag.putUUID(FIRST_SUMMON_ID, this.firstSummonId);
        }
        if (this.secondSummonId != null) {
            tag.putUUID(SECOND_SUMMON_ID, this.secondSummonId);
        }
        tag.putInt(SUMMON_COOLDOWN, this.summonCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys leave the slot empty, and the next check will refill it.
        this.firstSummonId = tag.hasUUID(FIRST_SUMMON_ID) ? tag.getUUID(FIRST_SUMMON_ID) : null;
        this.secondSummonId = tag.hasUUID(SECOND_SUMMON_ID) ? tag.getUUID(SECOND_SUMMON_ID) : null;
        // A negative saved cooldown is clamped to 0.
        this.summonCooldown = Math.max(0, tag.getInt(SUMMON_COOLDOWN));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.31D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.35D);
    }
}
