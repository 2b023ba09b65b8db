/*
 * Tracks one galaxy faction's standing: its type, a threat score and a trust score kept between 0
 * and 1000, and whether it has been discovered. The scores change only through addThreat and
 * addTrust, which clamp the running total. The state round-trips through a CompoundTag via save
 * and load.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import net.minecraft.nbt.CompoundTag;

public class FactionState {
    private final String id;
    private GalaxyFactionType type;

    private int threat;
    private int trust;
    private boolean discovered;

    public FactionState(String id, GalaxyFactionType type) {
        this.id = id;
        this.type = type;

        this.threat = 0;
        this.trust = 0;
        this.discovered = false;
    }

    public String id() {
        return id;
    }

    public GalaxyFactionType type() {
        return type;
    }

    public int threat() {
        return threat;
    }

    public int trust() {
        return trust;
    }

    public boolean discovered() {
        return discovered;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    /**
     * The sum is clamped after adding, so a threat of 990 plus 25 becomes 1000 and a threat of 30
     * plus -50 becomes 0; addTrust works the same way.
     */
    public void addThreat(int amount) {
        this.threat = clamp(this.threat + amount, 0, 1000);
    }

    public void addTrust(int amount) {
        this.trust = clamp(this.trust + amount, 0, 1000);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Type", type.name());
        tag.putInt("Threat", threat);
        tag.putInt("Trust", trust);
        tag.putBoolean("Discovered", discovered);
        return tag;
    }

    public static FactionState load(CompoundTag tag) {
        String id = tag.getString("Id");
        // valueOf throws IllegalArgumentException when the stored Type string names no
        // GalaxyFactionType constant, including when the key is absent.
        GalaxyFactionType type = GalaxyFactionType.valueOf(tag.getString("Type"));

        FactionState state = new FactionState(id, type);
        // Loaded scores are assigned directly and are not clamped again.
        state.threat = tag.getInt("Threat");
        state.trust = tag.getInt("Trust");
        state.discovered = tag.getBoolean("Discovered");

        return state;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
