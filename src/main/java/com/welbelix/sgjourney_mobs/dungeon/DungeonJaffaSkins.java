/*
 * Gives each server-side sgjourney jaffa that carries a dungeon id or is a galaxy raid mob a
 * player skin index. Indices are handed out in turn from a counter saved in the overworld's data,
 * so the rotation carries on across restarts. A jaffa that already has a non-negative skin keeps
 * it.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.galaxy.GalaxyRaidAggressionHandler;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonJaffaSkins {
    private static final ResourceLocation JAFFA = ResourceLocation.fromNamespaceAndPath("sgjourney", "jaffa");
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    public static final int COUNT = NAMES.length;
    private static final ResourceLocation[] TEXTURES = Arrays.stream(NAMES)
            .map(name -> ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/" + name + ".png"))
            .toArray(ResourceLocation[]::new);

    private DungeonJaffaSkins() {}

    public static boolean standardJaffa(final Entity entity) {
        return JAFFA.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public static ResourceLocation texture(final int skin) {
        // floorMod keeps any input in range, so a skin of -1 maps to index 8 rather than throwing.
        return TEXTURES[Math.floorMod(skin, COUNT)];
    }

    public static int normalize(final int skin) {
        // Every negative value collapses to -1, the unset marker that onJoin tests; for example 11
        // becomes 2.
        return skin < 0 ? -1 : skin % COUNT;
    }

    public static MobSpawnType spawnType(final Entity entity) {
        return standardJaffa(entity) ? MobSpawnType.COMMAND : MobSpawnType.EVENT;
    }

    /**
     * LOWEST priority makes this run after the other listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(final EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        // A non-negative skin means one was already assigned, for example restored from a save, so
        // rejoining does not reassign it.
        if (!standardJaffa(entity) || !(entity instanceof JaffaSkinAccess access) || access.sgmobs$getSkin() >= 0) {
            return;
        }
        if (!entity.getPersistentData().contains("sgjourney_mobs_dungeon_id")
                && !GalaxyRaidAggressionHandler.isGalaxyRaidMob(entity)) {
            return;
        }

        // The counter always lives in the overworld's storage, so jaffa joining any dimension
        // share one rotation.
        Cycle cycle = level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Cycle::new, Cycle::load),
                "sgmobs_jaffa_skin_cycle");
        access.sgmobs$setSkin(cycle.take());
    }

    private static final class Cycle extends SavedData {
        private int next;

        private int take() {
            int result = this.next;
            // Wraps after the last name: 8 becomes 0. setDirty ensures the new value is written on
            // the next save.
            this.next = (this.next + 1) % COUNT;
            this.setDirty();
            return result;
        }

        private static Cycle load(final CompoundTag tag, final HolderLookup.Provider registries) {
            Cycle cycle = new Cycle();
            // An absent tag reads as 0, and an out-of-range stored value is folded back into 0 to
            // COUNT-1.
            cycle.next = Math.floorMod(tag.getInt("Next"), COUNT);
            return cycle;
        }

        @Override
        public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
            tag.putInt("Next", this.next);
            return tag;
        }
    }
}
