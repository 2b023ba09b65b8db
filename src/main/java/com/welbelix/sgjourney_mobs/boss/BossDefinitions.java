/*
 * Static definitions for three bosses. Each has a seven-value personality, four dialogue pools,
 * and three phases whose ids run 1 to 3 as BossPhaseDefinition requires.
 */
package com.welbelix.sgjourney_mobs.boss;

import java.util.List;

import net.minecraft.world.BossEvent;

public final class BossDefinitions {

    /**
     * Personality values follow record order: aggression, preferred distance, teleport, retreat,
     * speech, melee avoidance and target switch. Preferred distance 12 makes the adaptive AI
     * report KEEPING_DISTANCE beyond 18 blocks.
     */
    public static final BossDefinition DOCI = new BossDefinition(
            "The Doci",
            new BossPersonality(0.45F, 12.0F, 0.0F, 0.0F, 0.30F, 0.15F, 0.0F),
            new BossDialogue(
                    List.of("The Doci: Hallowed are the Ori."),
                    List.of("The Doci: The Ori speak through me.", "The Doci: Hallowed are the Ori."),
                    List.of("The Doci: Your resistance is meaningless."),
                    List.of("The Doci: Origin shall endure...")
            ),
            new BossPhaseDefinition()
                    .add(new BossPhase(1, "The Doci", BossEvent.BossBarColor.RED))
                    .add(new BossPhase(2, "The Doci - Voice of the Ori", BossEvent.BossBarColor.YELLOW))
                    .add(new BossPhase(3, "The Doci - Judgment of the Ori", BossEvent.BossBarColor.PURPLE))
    );

    public static final BossDefinition RA = new BossDefinition(
            "System Lord Ra",
            new BossPersonality(0.60F, 14.0F, 0.0F, 0.35F, 0.20F, 0.60F, 0.15F),
            new BossDialogue(
                    List.of("Ra: I am your god."),
                    List.of("Ra: You dare challenge me?", "Ra: There can be no gods but me!"),
                    List.of("Ra: I will not be denied!"),
                    List.of("Ra: No... I am a god...")
            ),
            new BossPhaseDefinition()
                    .add(new BossPhase(1, "System Lord Ra", BossEvent.BossBarColor.YELLOW))
                    .add(new BossPhase(2, "Ra - False God Revealed", BossEvent.BossBarColor.RED))
                    .add(new BossPhase(3, "Ra - There Can Be No Gods But Me", BossEvent.BossBarColor.PURPLE))
    );

    public static final BossDefinition ADRIA = new BossDefinition(
            "Adria, the Orici",
            new BossPersonality(0.90F, 14.0F, 0.85F, 0.80F, 0.15F, 1.0F, 0.25F),
            new BossDialogue(
                    List.of("Adria: The Ori have shown me the truth."),
                    List.of("Adria: You leave me no choice.", "Adria: The power of the Ori is mine."),
                    List.of("Adria: You cannot destroy what I have become."),
                    List.of("Adria: This is not the end...")
            ),
            new BossPhaseDefinition()
                    .add(new BossPhase(1, "Adria, the Orici", BossEvent.BossBarColor.WHITE))
                    .add(new BossPhase(2, "Adria - Herald of the Ori", BossEvent.BossBarColor.RED))
                    .add(new BossPhase(3, "Ascended Adria", BossEvent.BossBarColor.YELLOW))
    );

    /**
     * The private constructor keeps this a constant holder with no instances.
     */
    private BossDefinitions() {
    }
}
