// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
