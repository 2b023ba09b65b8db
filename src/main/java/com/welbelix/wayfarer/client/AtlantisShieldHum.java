/*
 * Plays a looping idle hum at a gate's portal centre while all of these hold: the gate's energy
 * shield is on, its iris is closed, the local player is within 48 blocks, and block and master
 * volume are above zero. The gate renderer calls sync each frame, which either keeps the current
 * loop for that gate in ACTIVE or starts a new one. tick stops a loop once its conditions fail.
 * cleanup removes stopped or failing entries after each client tick, so a later sync can start a
 * fresh loop.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.GateAudio;
import com.welbelix.wayfarer.GateBlockEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Looping hum at the portal centre of a gate whose energy shield is closed. */
@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class AtlantisShieldHum extends AbstractTickableSoundInstance {
    /**
     * Holds one loop per gate; entries leave only through cleanup, which also stops the sound.
     */
    private static final HashMap<GateBlockEntity, AtlantisShieldHum> ACTIVE = new HashMap<>();

    private final GateBlockEntity gate;
    /**
     * Game time at creation; sync uses it to give a new loop 20 ticks before judging it by the
     * sound manager.
     */
    private final long born;

    private AtlantisShieldHum(GateBlockEntity gate, SoundEvent sound) {
        super(sound, SoundSource.BLOCKS, RandomSource.create());
        this.gate = gate;
        this.born = gate.getLevel().getGameTime();
        this.looping = true;
        this.volume = 0.8F;
        // The position is captured once here; the sound does not follow the gate afterwards.
        Vec3 center = gate.portalCenter();
        this.x = center.x;
        this.y = center.y;
        this.z = center.z;
    }

    /**
     * Checks the same conditions sync tests before starting, plus that the gate is not removed and
     * is in the player's current level; the 48-block range is compared as a squared distance of
     * 2304.
     */
    private boolean valid() {
        Minecraft mc = Minecraft.getInstance();
        return !gate.isRemoved()
                && gate.getLevel() == mc.level
                && mc.player != null
                && mc.player.distanceToSqr(x, y, z) < 48.0 * 48.0
                && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0.0F
                && mc.options.getSoundSourceVolume(SoundSource.BLOCKS) > 0.0F
                && gate.irisInfo().energyShield()
                && gate.irisInfo().isIrisClosed();
    }

    public static void sync(GateBlockEntity gate) {
        if (!gate.irisInfo().energyShield() || !gate.irisInfo().isIrisClosed()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null
                || mc.player.position().distanceToSqr(gate.portalCenter()) >= 48.0 * 48.0
                || mc.options.getSoundSourceVolume(SoundSource.BLOCKS) == 0.0F
                || mc.options.getSoundSourceVolume(SoundSource.MASTER) == 0.0F) return;

        AtlantisShieldHum old = ACTIVE.get(gate);
        // An existing loop is kept when it is not stopped and is either active or younger than 20
        // ticks, so a loop the sound manager does not yet report as active is not replaced on
        // every frame.
        if (old != null && !old.isStopped()
                && (mc.getSoundManager().isActive(old) || gate.getLevel().getGameTime() - old.born < 20L)) return;
        if (old != null) mc.getSoundManager().stop(old);

        // With no shield_idle event available, nothing plays and no entry is stored.
        Optional<SoundEvent> sound = Optional.ofNullable(GateAudio.event("shield_idle"));
        if (sound.isPresent()) {
            AtlantisShieldHum loop = new AtlantisShieldHum(gate, sound.get());
            ACTIVE.put(gate, loop);
            mc.getSoundManager().play(loop);
        }
    }

    @Override
    public void tick() {
        if (!valid()) stop();
    }

    @SubscribeEvent
    public static void cleanup(ClientTickEvent.Post event) {
        // Removing through the iterator drops entries during the pass without a
        // ConcurrentModificationException.
        Iterator<AtlantisShieldHum> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            AtlantisShieldHum sound = it.next();
            if (sound.isStopped() || !sound.valid()) {
                Minecraft.getInstance().getSoundManager().stop(sound);
                it.remove();
            }
        }
    }
}
