/*
 * Sends a boss's dialogue as system messages to nearby players at fixed moments. The controller
 * ticks it for the one-time spawn line and the low-health line, the phase manager calls
 * onPhaseChanged with the new phase, and the controller calls onDeath. Every path ends in say,
 * which sends nothing outside a server level.
 */
package com.welbelix.sgjourney_mobs.boss;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class BossDialogueManager {

    private final BossController controller;
    private final BossDialogue dialogue;
    private boolean spawnLineSent;
    private boolean lowHealthLineSent;

    public BossDialogueManager(BossController controller, BossDialogue dialogue) {
        this.controller = controller;
        this.dialogue = dialogue;
    }

    public void tick() {
        Mob boss = controller.mob();
        // The spawn line fires once, on the first tick the boss has a living target.
        if (!spawnLineSent && boss.getTarget() != null && boss.getTarget().isAlive()) {
            sayRandom(dialogue.spawnLines());
            spawnLineSent = true;
        }

        float healthPercent = boss.getMaxHealth() <= 0.0F ? 0.0F : boss.getHealth() / boss.getMaxHealth();
        // The low-health line needs the final phase and health at or below 25%, for example 50 of
        // 200.
        if (!lowHealthLineSent && controller.phaseManager().getCurrentPhase() == controller.phaseManager().getMaximumPhase() && healthPercent <= 0.25F) {
            sayRandom(dialogue.lowHealthLines());
            lowHealthLineSent = true;
        }
    }

    public void onPhaseChanged(int phase) {
        // Phase 2 shows the first phase line and phase 3 the second; out-of-range indices are
        // skipped. Clearing the flag re-arms the low-health line.
        int lineIndex = phase - 2;
        if (lineIndex >= 0 && lineIndex < dialogue.phaseLines().size()) {
            say(dialogue.phaseLines().get(lineIndex));
        }
        lowHealthLineSent = false;
    }

    public void onDeath() {
        sayRandom(dialogue.deathLines());
    }

    public void sayRandom(List<String> lines) {
        if (!lines.isEmpty()) {
            say(lines.get(controller.mob().getRandom().nextInt(lines.size())));
        }
    }

    public void say(String text) {
        Mob boss = controller.mob();
        if (text == null || text.isBlank() || !(boss.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        Component message = Component.literal(text);
        for (ServerPlayer player : serverLevel.players()) {
            // Squared distances are compared with 48 squared (2304), reaching living,
            // non-spectating players within 48 blocks without a square root.
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(boss) <= 48.0D * 48.0D) {
                player.sendSystemMessage(message);
            }
        }
    }
}
