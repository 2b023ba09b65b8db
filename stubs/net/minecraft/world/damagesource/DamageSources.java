// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Fireball;

// Holders come from the damage_type registry when the registries hold it, else stand-alone holders keyed the same.
public class DamageSources {
    @Nullable private final RegistryAccess registries;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> holders = new HashMap<>();
    private final DamageSource generic;
    private final DamageSource genericKill;
    private final DamageSource cramming;

    public DamageSources(@Nullable RegistryAccess registries) {
        this.registries = registries;
        this.generic = source(DamageTypes.GENERIC);
        this.genericKill = source(DamageTypes.GENERIC_KILL);
        this.cramming = source(DamageTypes.CRAMMING);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return holders.computeIfAbsent(key, k -> {
            if (registries != null) {
                var found = registries.registry(k.registryKey()).flatMap(r -> r.getHolder(k));
                if (found.isPresent()) return found.get();
            }
            Holder.Reference<DamageType> ref = Holder.Reference.createStandAlone(k);
            // The fallback msgId is the key path, so a death message reads
            // death.attack.player_attack, where Minecraft's player_attack type has the msgId
            // player.
            ref.bindValue(new DamageType(k.location().getPath(), 0.1F));
            return ref;
        });
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource generic() { return generic; }
    public DamageSource genericKill() { return genericKill; }
    public DamageSource cramming() { return cramming; }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity thrower) { return source(DamageTypes.MOB_PROJECTILE, projectile, thrower); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    /**
     * With a null causer this stub still uses the fireball type and leaves the causer null;
     * Minecraft switches to unattributed_fireball and uses the fireball as both the direct and the
     * causing entity.
     */
    public DamageSource fireball(Fireball fireball, @Nullable Entity causing) { return source(DamageTypes.FIREBALL, fireball, causing); }
    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
}
