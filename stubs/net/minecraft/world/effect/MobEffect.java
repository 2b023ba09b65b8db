// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final String descriptionId;

    /**
     * The description id is passed in here, while Minecraft builds it lazily from the effect's
     * registry key.
     */
    protected MobEffect(MobEffectCategory category, int color, String descriptionId) {
        this.category = category;
        this.color = color;
        this.descriptionId = descriptionId;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public String getDescriptionId() { return descriptionId; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
}
