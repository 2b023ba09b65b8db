/*
 * Server-side handlers that drive companion mobs marked through CompanionMobData, excluding
 * CompanionEntity. Each tick a companion removes itself if it is an orphaned summon, follows its
 * owner across levels, then either sits or fights and follows. Every second it also syncs its
 * health percentage into its linked token. Target-change and damage events block attacks on
 * protected entities, and a token-linked companion's death is turned into storage back in its
 * token. Owner right-clicks toggle sitting, show status, or equip the held item.
 */
package com.welbelix.sgjourney_mobs.companion;

import com.welbelix.sgjourney_mobs.entities.CompanionEntity;
import com.welbelix.sgjourney_mobs.entities.ReplicatorCarter;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class CompanionMobEvents {
    /**
     * 600 ticks is 30 seconds at 20 ticks per second, and 400.0 is 20 blocks squared.
     */
    private static final int CATCH_UP_INTERVAL = 600;
    private static final double CATCH_UP_DISTANCE_SQUARED = 400.0;

    private CompanionMobEvents() {
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)
                || mob instanceof CompanionEntity
                || mob.level().isClientSide
                || !CompanionMobData.isCompanion(mob)) {
            return;
        }

        // A summon is discarded when its summoner is gone, or when that summoner is a
        // ReplicatorCarter that no longer lists this summon's UUID as active.
        if (CompanionMobData.isSummon(mob)) {
            Mob summoner = CompanionMobData.getLivingSummoner(mob);
            if (summoner == null
                    || summoner instanceof ReplicatorCarter carter
                    && !carter.isActiveReplicatorSummon(mob.getUUID())) {
                mob.discard();
                return;
            }
        }

        // With the owner offline the companion neither moves toward them nor updates its token,
        // because the method returns before both.
        ServerPlayer owner = CompanionMobData.getOwner(mob);
        if (owner == null) {
            return;
        }

        // The cross-dimension jump is tried once per second, unless the companion sits, and lands
        // 1 block offset on X and Z. Returning stops any pathing toward an owner in another level.
        if (owner.level() != mob.level()) {
            if (mob.tickCount % 20 == 0 && !CompanionMobData.isSitting(mob)) {
                mob.changeDimension(new DimensionTransition(
                        owner.serverLevel(),
                        owner.position().add(1.0, 0.0, 1.0),
                        Vec3.ZERO,
                        owner.getYRot(),
                        0.0F,
                        DimensionTransition.DO_NOTHING));
            }
            return;
        }

        // While sitting, navigation and target are cleared on every tick, so target events cannot
        // make it wander off.
        if (CompanionMobData.isSitting(mob)) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        } else {
            // Targets are re-chosen every 10 ticks rather than every tick, because
            // updateCombatTarget can scan for nearby monsters.
            if (mob.tickCount % 10 == 0) {
                updateCombatTarget(mob, owner);
            }
            // Following starts only with no target and at more than 5 blocks (25 = 5²), using a
            // 1.15 speed modifier.
            if (mob.getTarget() == null && mob.distanceToSqr(owner) > 25.0) {
                mob.getNavigation().moveTo(owner, 1.15);
            }
            // Every 30 seconds, a companion more than 20 blocks away jumps to the owner with a
            // 1-block X/Z offset. This runs even while it is fighting.
            if (mob.tickCount % CATCH_UP_INTERVAL == 0 && mob.distanceToSqr(owner) > CATCH_UP_DISTANCE_SQUARED) {
                mob.teleportTo(owner.getX() + 1.0, owner.getY(), owner.getZ() + 1.0);
            }
        }

        // This block sits outside the sitting check, so sitting companions keep their token
        // updated too.
        if (mob.tickCount % 20 == 0 && CompanionMobData.hasTokenLink(mob)) {
            var linkId = CompanionMobData.getLinkId(mob);
            ItemStack token = linkId == null
                    ? ItemStack.EMPTY
                    : CompanionTokenItem.findLinkedToken(owner, linkId);
            // A copy its token no longer names (deployed again while this one lay unloaded) leaves.
            if (!token.isEmpty() && !mob.getUUID().equals(CompanionTokenItem.getDeployedId(token))) {
                mob.discard();
                return;
            }
            if (!token.isEmpty()) {
                // The health percentage is clamped to 1..100. For example, 7 of 20 health gives
                // 35, and 0.05 of 20 rounds to 0 and is raised to 1.
                int recovery = Math.max(1, Math.min(
                        100,
                        Math.round(mob.getHealth() * 100.0F / mob.getMaxHealth())));
                CompanionTokenItem.setRecovery(token, recovery);
            }
        }
    }

    /**
     * Candidates are tried in order: what the owner last hurt, what last hurt the owner, the mob's
     * current target, then the nearest Monster within 24 blocks of its bounding box. If none
     * qualifies, the target is set to null, which clears it.
     */
    private static void updateCombatTarget(Mob mob, ServerPlayer owner) {
        LivingEntity target = owner.getLastHurtMob();
        if (!isUsableTarget(mob, target)) {
            target = owner.getLastHurtByMob();
        }
        if (!isUsableTarget(mob, target)) {
            target = mob.getTarget();
        }
        if (!isUsableTarget(mob, target)) {
            target = mob.level().getEntitiesOfClass(
                            Monster.class,
                            mob.getBoundingBox().inflate(24.0),
                            candidate -> candidate.isAlive()
                                    && !CompanionMobData.isCompanion(candidate)
                                    && CompanionMobData.canAttack(mob, candidate))
                    .stream()
                    .min(Comparator.comparingDouble(mob::distanceToSqr))
                    .orElse(null);
        }
        mob.setTarget(target);
    }

    private static boolean isUsableTarget(Mob mob, LivingEntity target) {
        // 48.0 * 48.0 is 2304, so candidates farther than 48 blocks are rejected.
        return target != null
                && target.isAlive()
                && mob.distanceToSqr(target) <= 48.0 * 48.0
                && CompanionMobData.canAttack(mob, target);
    }

    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        // Any new target that canAttack forbids is replaced with null, which stops other AI goals
        // from aiming at the owner or allies.
        if (event.getEntity() instanceof Mob mob
                && !(mob instanceof CompanionEntity)
                && CompanionMobData.isCompanion(mob)) {
            LivingEntity target = event.getNewAboutToBeSetTarget();
            if (target != null && !CompanionMobData.canAttack(mob, target)) {
                event.setNewAboutToBeSetTarget(null);
            }
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Unlike the other handlers, this one does not exclude CompanionEntity. The source's
        // causing entity is checked, so a companion's ranged attacks are also blocked against
        // protected targets.
        if (event.getSource().getEntity() instanceof Mob attacker
                && CompanionMobData.isCompanion(attacker)) {
            if (!CompanionMobData.canAttack(attacker, event.getEntity())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only token-linked companions are rescued; summons and unlinked companions die normally.
        if (!(event.getEntity() instanceof Mob mob)
                || mob instanceof CompanionEntity
                || !CompanionMobData.isCompanion(mob)
                || !CompanionMobData.hasTokenLink(mob)) {
            return;
        }

        ServerPlayer owner = CompanionMobData.getOwner(mob);
        UUID linkId = CompanionMobData.getLinkId(mob);
        if (owner == null || linkId == null) {
            return;
        }

        // If the owner is offline or the token cannot be found, death proceeds normally.
        ItemStack token = CompanionTokenItem.findLinkedToken(owner, linkId);
        if (token.isEmpty()) {
            return;
        }

        // Store the companion back into its token instead of letting it die.
        event.setCanceled(true);
        // Health is set to 1 before storing, so storeCompanion sees a living value rather than the
        // fatal one.
        mob.setHealth(1.0F);
        CompanionTokenItem.storeCompanion(token, mob, true);
        // Equipment is cleared only after storeCompanion has run, so the store call reads the
        // slots before they are emptied.
        clearEquipment(mob);
        owner.displayClientMessage(Component.literal(
                mob.getDisplayName().getString() + " has been incapacitated. Their token requires medical treatment."), false);
        mob.discard();
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the companion's owner gets these interactions. Everyone else falls through to
        // normal handling.
        if (!(event.getTarget() instanceof Mob mob)
                || mob instanceof CompanionEntity
                || !CompanionMobData.isCompanion(mob)
                || !event.getEntity().getUUID().equals(CompanionMobData.getOwnerId(mob))) {
            return;
        }

        if (!mob.level().isClientSide) {
            ItemStack held = event.getEntity().getItemInHand(event.getHand());
            String name = mob.getDisplayName().getString();
            // Sneak with an empty hand toggles sitting, an empty hand alone shows status, and any
            // held item other than a token is equipped. A held token does nothing here but still
            // cancels the interaction.
            if (event.getEntity().isShiftKeyDown() && held.isEmpty()) {
                boolean sitting = !CompanionMobData.isSitting(mob);
                CompanionMobData.setSitting(mob, sitting);
                event.getEntity().displayClientMessage(Component.literal(
                        name + (sitting ? " will hold position." : " will follow you.")), true);
            } else if (held.isEmpty()) {
                event.getEntity().displayClientMessage(Component.literal(
                        name + ": " + Math.ceil(mob.getHealth()) + "/" + Math.ceil(mob.getMaxHealth())
                                + " health — " + (CompanionMobData.isSitting(mob) ? "holding position" : "following")), true);
            } else if (!(held.getItem() instanceof CompanionTokenItem)) {
                EquipmentSlot slot = mob.getEquipmentSlotForItem(held);
                // Items the mob would wear in the BODY slot are put in the main hand instead.
                if (slot == EquipmentSlot.BODY) {
                    slot = EquipmentSlot.MAINHAND;
                }
                ItemStack previous = mob.getItemBySlot(slot);
                ItemStack replacement = held.copyWithCount(1);
                mob.setItemSlot(slot, replacement);
                // Creative-mode players keep their item; otherwise one item is taken from the
                // stack.
                if (!event.getEntity().getAbilities().instabuild) {
                    held.shrink(1);
                }
                // The item being replaced goes into the player's inventory, or is dropped at the
                // player when the inventory is full.
                if (!previous.isEmpty() && !event.getEntity().addItem(previous)) {
                    event.getEntity().drop(previous, false);
                }
                event.getEntity().displayClientMessage(Component.literal(
                        name + " equipped " + replacement.getHoverName().getString() + "."), true);
            }
        }
        // Cancelling on both client and server keeps the vanilla interaction from running for the
        // owner.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    private static void clearEquipment(Mob mob) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.setItemSlot(slot, ItemStack.EMPTY);
        }
    }
}
