// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame");
    public static final SimpleParticleType SOUL = register("soul");
    public static final SimpleParticleType PORTAL = register("portal");
    public static final SimpleParticleType ENCHANT = register("enchant");
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark");
    public static final SimpleParticleType POOF = register("poof");
    public static final SimpleParticleType WITCH = register("witch");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType REVERSE_PORTAL = register("reverse_portal");
    public static final SimpleParticleType HEART = register("heart");
    public static final SimpleParticleType FLASH = register("flash");
    public static final SimpleParticleType EXPLOSION = register("explosion");

    /**
     * Every type here gets the limiter override false, while the game's register takes that flag
     * per type.
     */
    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType(false));
    }
}
