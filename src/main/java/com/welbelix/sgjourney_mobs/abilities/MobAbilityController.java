/*
 * Server-side state machine that picks and runs one ability at a time from a mob's loadout. Each
 * tick counts down the per-ability, global and selection-delay timers and advances the combo
 * controller. It then either moves the ability in progress through its CHARGING and ACTIVE phases
 * or, when idle and no timer blocks, starts a ready combo step or the best usable ability. A
 * failed selection or activation sets a selection delay before the next attempt. Timers count
 * calls to tick, so they equal game ticks only when tick runs once per game tick.
 */
package com.welbelix.sgjourney_mobs.abilities;

import com.welbelix.sgjourney_mobs.abilities.combo.AbilityComboController;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class MobAbilityController<T extends Mob> {

    private final T mob;
    private final MobAbilityContext<T> context;
    private final MobAbilityLoadout<T> loadout;
    private final AbilityComboController<T> comboController;

    /**
     * Remaining cooldown per ability id; entries are removed when they reach zero, so a missing
     * key means the ability is ready.
     */
    private final Map<ResourceLocation, Integer> cooldowns = new HashMap<>();

    /**
     * While positive, blocks every start, including combo steps; it changes only through
     * setGlobalCooldownTicks and clearAllCooldowns.
     */
    private int globalCooldownTicks;
    /**
     * Delay applied when nothing could start or an activation failed; 10 by default, and its
     * setter clamps it to at least 1.
     */
    private int failedSelectionDelayTicks = 10;
    /**
     * Counts down the current failure delay; while positive, neither selection nor combo starts
     * happen.
     */
    private int selectionDelayTicks;

    /**
     * Set while an ability is charging or active; phase and phaseTick track its progress.
     */
    private @Nullable MobAbility<T> currentAbility;
    private AbilityPhase phase = AbilityPhase.IDLE;
    private int phaseTick;

    public MobAbilityController(
            T mob,
            MobAbilityLoadout<T> loadout
    ) {
        this.mob = mob;
        this.loadout = loadout;
        this.context = new MobAbilityContext<>(mob, this);
        this.comboController = new AbilityComboController<>(mob);
    }

    public void tick() {
        // Abilities run only on the server; client copies of the mob do nothing here.
        if (mob.level().isClientSide()) {
            return;
        }

        // Timers count down before any early return, so cooldowns keep moving during a long cast
        // or after death.
        tickCooldowns();
        comboController.tick();

        // A dead or removed mob ends its ability through the interrupted hook and drops any
        // pending combo step.
        if (!mob.isAlive() || mob.isRemoved()) {
            interruptCurrentAbility();
            comboController.cancelPending();

            return;
        }

        // While an ability is in progress nothing new is selected; tickCurrentAbility owns the
        // rest of the tick.
        if (currentAbility != null) {
            tickCurrentAbility();

            return;
        }

        // A ready combo step waits here until the global cooldown and selection delay are zero.
        if (globalCooldownTicks > 0 || selectionDelayTicks > 0) {
            return;
        }

        // Then it is tried before normal selection, and still needs canStartAbility.
        ResourceLocation comboAbilityId = comboController.pollReadyAbility();

        if (comboAbilityId != null) {
            MobAbility<T> comboAbility = findAbility(comboAbilityId);

            // If the polled id is not in the loadout or cannot start, normal selection runs in
            // this same tick.
            if (comboAbility != null && canStartAbility(comboAbility)) {
                startAbility(comboAbility);

                return;
            }
        }

        tryStartAbility();
    }

    private void tickCooldowns() {
        if (globalCooldownTicks > 0) {
            globalCooldownTicks--;
        }

        if (selectionDelayTicks > 0) {
            selectionDelayTicks--;
        }

        // Each count drops by one and zeroed entries are removed, so a cooldown of 3 is ready
        // again after the third call.
        cooldowns.replaceAll((id, ticks) -> Math.max(0, ticks - 1));
        cooldowns.entrySet().removeIf(entry -> entry.getValue() <= 0);
    }

    /**
     * Picks the usable ability with the highest priority and breaks ties uniformly by reservoir
     * sampling. For example, the third equal candidate replaces the current pick when nextInt(3)
     * returns 0, a one-in-three chance.
     */
    private void tryStartAbility() {
        MobAbility<T> selected = null;
        int selectedPriority = Integer.MIN_VALUE;
        int equalPriorityCount = 0;

        for (MobAbility<T> ability : loadout.abilities()) {
            if (!canStartAbility(ability)) {
                continue;
            }

            int abilityPriority = ability.priority(context);

            if (selected == null || abilityPriority > selectedPriority) {
                selected = ability;
                selectedPriority = abilityPriority;
                equalPriorityCount = 1;

                continue;
            }

            if (abilityPriority != selectedPriority) {
                continue;
            }

            equalPriorityCount++;

            if (mob.getRandom().nextInt(equalPriorityCount) == 0) {
                selected = ability;
            }
        }

        // When nothing qualifies, wait failedSelectionDelayTicks before scanning the loadout
        // again, instead of scanning every tick.
        if (selected == null) {
            selectionDelayTicks = failedSelectionDelayTicks;
            return;
        }

        startAbility(selected);
    }

    /**
     * The controller's own checks run first, so canUse is called only when timers are clear, the
     * ability is off cooldown and its target rule holds.
     */
    private boolean canStartAbility(MobAbility<T> ability) {
        return globalCooldownTicks <= 0
                && selectionDelayTicks <= 0
                && isReady(ability)
                && hasRequiredTarget(ability)
                && ability.canUse(context);
    }

    private void startAbility(MobAbility<T> selected) {
        currentAbility = selected;
        phaseTick = 0;

        // Navigation is stopped here and again on every tick while the ability runs.
        if (selected.stopsMovement()) {
            mob.getNavigation().stop();
        }

        // A negative or zero charge time activates the ability in the same tick it is chosen.
        int chargeTicks = Math.max(0, selected.chargeTicks());

        if (chargeTicks > 0) {
            phase = AbilityPhase.CHARGING;
            selected.beginCharge(context);

            return;
        }

        activateCurrentAbility();
    }

    private void tickCurrentAbility() {
        MobAbility<T> ability = currentAbility;

        if (ability == null) {
            resetCurrentAbility();

            return;
        }

        // Losing a required target mid-cast interrupts rather than finishes, so neither finished
        // nor combo completion runs.
        if (!hasRequiredTarget(ability)) {
            interruptCurrentAbility();

            return;
        }

        if (ability.stopsMovement()) {
            mob.getNavigation().stop();
        }

        switch (phase) {
            case IDLE -> resetCurrentAbility();

            case CHARGING -> {
                // The counter rises before the hook: with chargeTicks 3, tickCharge sees 1, 2 and
                // 3, and activation happens in the call that reaches 3.
                phaseTick++;

                ability.tickCharge(context, phaseTick);

                if (phaseTick >= Math.max(0, ability.chargeTicks())) {
                    activateCurrentAbility();
                }
            }

            case ACTIVE -> {
                phaseTick++;

                ability.tickActive(context, phaseTick);

                // The active phase counts the same way: with activeTicks 2, tickActive gets 1 and
                // 2, then the ability finishes in that second call.
                if (phaseTick >= Math.max(0, ability.activeTicks())) {
                    finishCurrentAbility();
                }
            }
        }
    }

    private void activateCurrentAbility() {
        MobAbility<T> ability = currentAbility;

        if (ability == null) {
            resetCurrentAbility();

            return;
        }

        AbilityUseResult result = ability.activate(context);

        // A failed activation skips the cooldown and the finished hook, and only delays the next
        // selection.
        if (result != AbilityUseResult.SUCCESS) {
            resetCurrentAbility();
            selectionDelayTicks = failedSelectionDelayTicks;

            return;
        }

        // The cooldown starts at activation, not at the end of the active phase, so it keeps
        // running while the ability is active.
        beginCooldown(ability);

        int activeTicks = Math.max(0, ability.activeTicks());

        // Instant abilities finish at once and report completion to the combo controller before
        // clearing.
        if (activeTicks <= 0) {
            ability.finished(context);
            comboController.onAbilityCompleted(ability.id());
            resetCurrentAbility();

            return;
        }

        phase = AbilityPhase.ACTIVE;
        phaseTick = 0;
    }

    private void finishCurrentAbility() {
        MobAbility<T> ability = currentAbility;

        if (ability != null) {
            ability.finished(context);
            comboController.onAbilityCompleted(ability.id());
        }

        resetCurrentAbility();
    }

    /**
     * Callable from outside to cancel a cast: interrupted runs instead of finished, no combo
     * completion is reported, and any cooldown already started stays.
     */
    public void interruptCurrentAbility() {
        MobAbility<T> ability = currentAbility;

        if (ability != null) {
            ability.interrupted(context);
        }

        resetCurrentAbility();
    }

    private void resetCurrentAbility() {
        currentAbility = null;
        phase = AbilityPhase.IDLE;
        phaseTick = 0;
    }

    /**
     * A linear search returns the first loadout entry with the id, so with duplicate ids the
     * earlier one wins.
     */
    private @Nullable MobAbility<T> findAbility(ResourceLocation abilityId) {
        for (MobAbility<T> ability : loadout.abilities()) {
            if (ability.id().equals(abilityId)) {
                return ability;
            }
        }

        return null;
    }

    private boolean hasRequiredTarget(MobAbility<T> ability) {
        if (!ability.requiresTarget()) {
            return true;
        }

        LivingEntity target = mob.getTarget();

        return target != null && target.isAlive() && !target.isRemoved();
    }

    public boolean isReady(MobAbility<T> ability) {
        return cooldownRemaining(ability.id()) <= 0;
    }

    public int cooldownRemaining(ResourceLocation abilityId) {
        return cooldowns.getOrDefault(abilityId, 0);
    }

    public void beginCooldown(MobAbility<T> ability) {
        setCooldown(ability.id(), ability.cooldownTicks());
    }

    /**
     * Zero or negative removes the entry, which keeps every stored count positive.
     */
    public void setCooldown(ResourceLocation abilityId, int ticks) {
        if (ticks <= 0) {
            cooldowns.remove(abilityId);

            return;
        }

        cooldowns.put(abilityId, ticks);
    }

    public void clearCooldown(ResourceLocation abilityId) {
        cooldowns.remove(abilityId);
    }

    /**
     * Resets every timer and drops pending combo steps, but leaves an ability in progress running.
     */
    public void clearAllCooldowns() {
        cooldowns.clear();

        globalCooldownTicks = 0;
        selectionDelayTicks = 0;

        comboController.cancelPending();
    }

    public int globalCooldownTicks() {
        return globalCooldownTicks;
    }

    public void setGlobalCooldownTicks(int ticks) {
        globalCooldownTicks = Math.max(0, ticks);
    }

    public int failedSelectionDelayTicks() {
        return failedSelectionDelayTicks;
    }

    public void setFailedSelectionDelayTicks(int ticks) {
        failedSelectionDelayTicks = Math.max(1, ticks);
    }

    public boolean isCasting() {
        return currentAbility != null;
    }

    /**
     * Both phase flags are false when no ability runs, because resetting returns the phase to
     * IDLE.
     */
    public boolean isCharging() {
        return phase == AbilityPhase.CHARGING;
    }

    public boolean isActive() {
        return phase == AbilityPhase.ACTIVE;
    }

    public @Nullable ResourceLocation currentAbilityId() {
        return currentAbility == null ? null : currentAbility.id();
    }

    public int phaseTick() {
        return phaseTick;
    }

    public MobAbilityContext<T> context() {
        return context;
    }

    public AbilityComboController<T> combos() {
        return comboController;
    }

    private enum AbilityPhase {
        IDLE,
        CHARGING,
        ACTIVE
    }
}
