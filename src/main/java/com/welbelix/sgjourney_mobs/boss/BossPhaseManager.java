/*
 * Keeps a boss's current phase number, starting at 1, and applies each phase's bar name and
 * colour. The controller asks shouldAdvancePhase on damage and calls advancePhase for a lethal hit
 * or a zero-health set. loadPhase restores a clamped phase number.
 */
package com.welbelix.sgjourney_mobs.boss;

import net.minecraft.network.chat.Component;

public final class BossPhaseManager {

    private final BossController controller;
    private final BossPhaseDefinition definition;
    private int currentPhase = 1;
    private boolean transitioning;

    public BossPhaseManager(BossController controller, BossPhaseDefinition definition) {
        this.controller = controller;
        this.definition = definition;
        // The controller's boss bar must already exist here.
        applyPhasePresentation();
    }

    public boolean shouldAdvancePhase(float incomingDamage) {
        // Example: with health 5 and damage 7, 5 − 7 = −2 ≤ 0, so this is true unless at the last
        // phase or already transitioning.
        return !transitioning && currentPhase < definition.size() && controller.mob().getHealth() - incomingDamage <= 0.0F;
    }

    public void advancePhase() {
        if (currentPhase >= definition.size()) {
            return;
        }

        // transitioning stays true across the health reset so that setHealth call is not itself
        // taken as a phase trigger; dialogue plays before the phase callback.
        transitioning = true;
        currentPhase++;
        controller.mob().setHealth(controller.mob().getMaxHealth());
        controller.bossBar().setProgress(1.0F);
        applyPhasePresentation();
        controller.dialogueManager().onPhaseChanged(currentPhase);
        controller.firePhaseChanged(currentPhase);
        transitioning = false;
    }

    public void loadPhase(int phase) {
        // Clamps to 1 through size, for example 0 becomes 1 and 9 becomes 3 with three phases.
        currentPhase = Math.max(1, Math.min(definition.size(), phase));
        applyPhasePresentation();
    }

    private void applyPhasePresentation() {
        BossPhase phase = definition.get(currentPhase);
        controller.bossBar().setName(Component.literal(phase.bossBarName()));
        controller.bossBar().setColor(phase.color());
    }

    public int getCurrentPhase() {
        return currentPhase;
    }

    public int getMaximumPhase() {
        return definition.size();
    }

    public BossPhase currentPhase() {
        return definition.get(currentPhase);
    }

    public boolean isTransitioning() {
        return transitioning;
    }
}
