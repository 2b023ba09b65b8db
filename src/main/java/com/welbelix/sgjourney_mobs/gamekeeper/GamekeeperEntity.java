/*
 * A fleeing mob that activates once a player comes within 12 blocks or a hit lands, then drops
 * gold trail piles while being chased. After 400 active ticks it stops and channels for 80 ticks
 * before vanishing without loot; each accepted hit resets the channel and rewinds the chase. On
 * death it sends the apparition packet to players within 32 blocks, scatters gold piles, drops
 * emeralds and rarely opens a simulation portal over the bounds given to configure. All counters
 * and bounds are saved, so a chase resumes after reload.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GamekeeperEntity extends PathfinderMob {
    /**
     * Ticks since activation; keeps counting while channeling and paces trail piles.
     */
    private int chaseTicks;
    /**
     * Ticks spent channeling once chaseTicks reaches 400; zero means not channeling.
     */
    private int channelTicks;
    /**
     * Trail piles placed so far, capped at 8.
     */
    private int trailPiles;
    private boolean activated;
    /**
     * Guards death rewards against running twice.
     */
    private boolean rewarded;
    /**
     * Until configure runs, min and max stay at the origin and the portal roll on death is
     * skipped.
     */
    private boolean configured;
    private BlockPos min = BlockPos.ZERO;
    private BlockPos max = BlockPos.ZERO;

    public GamekeeperEntity(EntityType<? extends GamekeeperEntity> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        this.xpReward = 20;
    }

    /**
     * Stores the bounds later passed to SimulationPortalEntity.open on death; the encounter passes
     * the dungeon's footprint.
     */
    public void configure(BlockPos min, BlockPos max) {
        this.min = min;
        this.max = max;
        this.configured = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Flees players within 16 blocks at speed modifier 1.2, switching to 1.55 when close; its
        // priority outranks strolling and looking.
        this.goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Player.class, 16.0F, 1.2, 1.55));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server copy of a living Gamekeeper runs the chase logic.
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) {
            return;
        }

        // Activation never reverts and is saved, so a reload does not reset it.
        if (!activated && level.getNearestPlayer(this, 12.0) != null) {
            activated = true;
        }
        if (!activated) {
            return;
        }

        chaseTicks++;
        // Tries a pile every 80 ticks (4 seconds at 20 ticks per second); failed placements don't
        // count toward the cap, so the next chance comes 80 ticks later.
        if (chaseTicks % 80 == 0 && trailPiles < 8 && GamekeeperEncounter.pile(level, this.blockPosition())) {
            trailPiles++;
        }
        if (chaseTicks >= 400) {
            // Navigation is stopped again on every channel tick, so it stays put while escaping.
            this.getNavigation().stop();
            channelTicks++;
            // Sent once per channel start; after a hit resets channelTicks, the message repeats
            // when channeling restarts.
            if (channelTicks == 1) {
                for (Player p : level.players()) {
                    // 1024 is 32 squared, so only players within 32 blocks see the warning.
                    if (p.distanceToSqr(this) < 1024) {
                        p.displayClientMessage(Component.literal("The Gamekeeper is escaping! Hit him to interrupt."), true);
                    }
                }
            }
            if (channelTicks % 5 == 0) {
                level.sendParticles(ParticleTypes.PORTAL, this.getX(), this.getY() + 1, this.getZ(), 12, 0.4, 0.7, 0.4, 0.05);
            }
            // After 80 channel ticks it is discarded rather than killed, so die never runs and
            // nothing drops.
            if (channelTicks >= 80) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 1, this.getZ(), 60, 0.5, 0.8, 0.5, 0.08);
                this.discard();
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        boolean accepted = super.hurt(source, damage);
        // Only hits that super.hurt accepts and that leave it alive interrupt the escape.
        if (accepted && this.isAlive()) {
            activated = true;
            channelTicks = 0;
            // A hit at chase tick 450 rewinds to 300, so channeling restarts 100 ticks later; a
            // hit at 120 leaves 120.
            chaseTicks = Math.min(chaseTicks, 300);
        }
        return accepted;
    }

    @Override
    public void die(DamageSource source) {
        // rewarded is set before the loop, so a second die call skips every reward.
        if (!rewarded && this.level() instanceof ServerLevel level) {
            rewarded = true;
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(this) <= 1024) {
                    PacketDistributor.sendToPlayer(player, GamekeeperApparitionPayload.INSTANCE);
                }
            }
            // The doMobLoot rule gates piles, emeralds and the portal, but not the apparition
            // packet sent above.
            if (level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
                // Twelve independent attempts, each of which may fail, so anywhere from zero to
                // twelve piles appear.
                for (int i = 0; i < 12; i++) {
                    GamekeeperEncounter.pile(level, this.blockPosition());
                }
                // nextInt(4) gives 0..3, so 2 to 5 emeralds.
                this.spawnAtLocation(new ItemStack(Items.EMERALD, 2 + random.nextInt(4)));
                // A 1-in-20 roll, made only for a configured Gamekeeper.
                if (configured && random.nextInt(20) == 0) {
                    SimulationPortalEntity.open(level, this.blockPosition(), min, max);
                }
            }
        }
        super.die(source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Chase", chaseTicks);
        tag.putInt("Channel", channelTicks);
        tag.putInt("Trail", trailPiles);
        tag.putBoolean("Activated", activated);
        tag.putBoolean("Rewarded", rewarded);
        tag.putBoolean("Configured", configured);
        // Positions are packed into single longs with BlockPos.asLong and unpacked with
        // BlockPos.of.
        tag.putLong("Min", min.asLong());
        tag.putLong("Max", max.asLong());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as zero or false, so a tag without them yields an unactivated,
        // unconfigured Gamekeeper.
        chaseTicks = tag.getInt("Chase");
        channelTicks = tag.getInt("Channel");
        trailPiles = tag.getInt("Trail");
        activated = tag.getBoolean("Activated");
        rewarded = tag.getBoolean("Rewarded");
        configured = tag.getBoolean("Configured");
        min = BlockPos.of(tag.getLong("Min"));
        max = BlockPos.of(tag.getLong("Max"));
    }
}
