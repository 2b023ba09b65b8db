// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculateDifficulty(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    // Shortcut for callers that already know the effective value.
    public DifficultyInstance(float effectiveDifficulty) {
        // getDifficulty reports NORMAL whatever value is passed here; Minecraft's
        // DifficultyInstance has only the four-argument constructor, which keeps the real base
        // difficulty.
        this.base = Difficulty.NORMAL;
        this.effectiveDifficulty = effectiveDifficulty;
    }

    public Difficulty getDifficulty() {
        return base;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }

    public boolean isHarderThan(float value) {
        return effectiveDifficulty > value;
    }

    public float getSpecialMultiplier() {
        return effectiveDifficulty < 2.0F ? 0.0F : effectiveDifficulty > 4.0F ? 1.0F : (effectiveDifficulty - 2.0F) / 2.0F;
    }

    private static float calculateDifficulty(Difficulty difficulty, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        if (difficulty == Difficulty.PEACEFUL) return 0.0F;
        boolean hard = difficulty == Difficulty.HARD;
        float total = 0.75F;
        float time = Math.clamp((levelTime - 72000.0F) / 1440000.0F, 0.0F, 1.0F) * 0.25F;
        total += time;
        float local = Math.clamp(chunkInhabitedTime / 3600000.0F, 0.0F, 1.0F) * (hard ? 1.0F : 0.75F);
        local += Math.clamp(moonBrightness * 0.25F, 0.0F, time);
        if (difficulty == Difficulty.EASY) local *= 0.5F;
        return difficulty.getId() * (total + local);
    }
}
