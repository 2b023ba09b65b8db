/*
 * Holds the changeable campaign state of one world, keyed by a fixed id: owner faction and system
 * lord, discovery and liberation flags, a boss id and whether it was defeated, a threat level and
 * story progress. Setters normalise input so string fields never hold null and the numbers stay in
 * range. save writes every field to a CompoundTag under fixed keys, and load rebuilds a state from
 * such a tag using the same normalisation, so saving and then loading gives back the same values.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import net.minecraft.nbt.CompoundTag;

public class WorldState {

    private final String id;
    private String ownerFaction;
    private String ownerSystemLord;
    private boolean discovered;
    private boolean liberated;
    private String bossId;
    private boolean bossDefeated;
    private int threatLevel;
    private int storyProgress;

    /**
     * Delegates with an empty system lord, so worlds built this way report hasOwnerSystemLord as
     * false.
     */
    public WorldState(String id, String ownerFaction) {
        this(id, ownerFaction, "");
    }

    /**
     * Null owner strings become "" so the getters never return null; every flag starts false, the
     * boss id starts empty and both counters start at 0.
     */
    public WorldState(String id, String ownerFaction, String ownerSystemLord) {
        this.id = id;
        this.ownerFaction = ownerFaction == null ? "" : ownerFaction;
        this.ownerSystemLord = ownerSystemLord == null ? "" : ownerSystemLord;
        this.discovered = false;
        this.liberated = false;
        this.bossId = "";
        this.bossDefeated = false;
        this.threatLevel = 0;
        this.storyProgress = 0;
    }

    public String id() {
        return id;
    }

    public String ownerFaction() {
        return ownerFaction;
    }

    public void setOwnerFaction(String ownerFaction) {
        this.ownerFaction = ownerFaction == null ? "" : ownerFaction;
    }

    public String ownerSystemLord() {
        return ownerSystemLord;
    }

    public void setOwnerSystemLord(String ownerSystemLord) {
        this.ownerSystemLord = ownerSystemLord == null ? "" : ownerSystemLord;
    }

    public boolean hasOwnerSystemLord() {
        // A blank value such as "  " counts as no owner, which is stricter than the empty-string
        // default the setters store.
        return ownerSystemLord != null && !ownerSystemLord.isBlank();
    }

    public boolean discovered() {
        return discovered;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public boolean liberated() {
        return liberated;
    }

    public void setLiberated(boolean liberated) {
        this.liberated = liberated;
    }

    public String bossId() {
        return bossId;
    }

    public void setBossId(String bossId) {
        this.bossId = bossId == null ? "" : bossId;
    }

    public boolean bossDefeated() {
        return bossDefeated;
    }

    public void setBossDefeated(boolean bossDefeated) {
        this.bossDefeated = bossDefeated;
    }

    public int threatLevel() {
        return threatLevel;
    }

    public void setThreatLevel(int threatLevel) {
        // Threat is kept within 0..1000: 1500 is stored as 1000 and -5 as 0.
        this.threatLevel = clamp(threatLevel, 0, 1000);
    }

    public int storyProgress() {
        return storyProgress;
    }

    public void setStoryProgress(int storyProgress) {
        // Only a lower bound applies: -3 is stored as 0, while any positive value is kept as
        // given.
        this.storyProgress = Math.max(0, storyProgress);
    }

    /**
     * These keys must match the ones read in load; renaming one here leaves that value unread in
     * tags written earlier.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();

        tag.putString("Id", id);
        tag.putString("OwnerFaction", ownerFaction);
        tag.putString("OwnerSystemLord", ownerSystemLord);

        tag.putBoolean("Discovered", discovered);
        tag.putBoolean("Liberated", liberated);

        tag.putString("BossId", bossId);
        tag.putBoolean("BossDefeated", bossDefeated);

        tag.putInt("ThreatLevel", threatLevel);
        tag.putInt("StoryProgress", storyProgress);

        return tag;
    }

    public static WorldState load(CompoundTag tag) {
        // A tag written without OwnerSystemLord falls back to "". The other keys rely on the
        // CompoundTag getters returning "", false or 0 for a missing key.
        String ownerSystemLord = tag.contains("OwnerSystemLord")
                ? tag.getString("OwnerSystemLord")
                : "";

        WorldState state = new WorldState(
                tag.getString("Id"),
                tag.getString("OwnerFaction"),
                ownerSystemLord
        );

        // Fields are assigned directly rather than through the setters, so the range rules for
        // threat and progress are repeated below to keep loaded values within the same limits.
        state.discovered = tag.getBoolean("Discovered");
        state.liberated = tag.getBoolean("Liberated");

        state.bossId = tag.getString("BossId");
        state.bossDefeated = tag.getBoolean("BossDefeated");

        state.threatLevel = clamp(tag.getInt("ThreatLevel"), 0, 1000);
        state.storyProgress = Math.max(0, tag.getInt("StoryProgress"));

        return state;
    }

    /**
     * Assumes min <= max; for example, clamp(1500, 0, 1000) first takes min(1000, 1500) = 1000 and
     * then max(0, 1000) = 1000.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
