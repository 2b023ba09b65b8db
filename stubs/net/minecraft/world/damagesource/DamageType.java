// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
