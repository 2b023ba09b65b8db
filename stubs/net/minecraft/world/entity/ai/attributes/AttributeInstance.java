// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

// No modifiers are used by the mod, so the value is the base value.
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double baseValue) { this.baseValue = baseValue; }
    public double getValue() { return attribute.value().sanitizeValue(baseValue); }
}
