/*
 * Holds the mutable progress record for one boss: the faction and world it belongs to, whether it
 * has been discovered, defeated or had its address unlocked, and the threat and trust thresholds
 * attached to it. Callers read it through the accessors and change it through the setters. save
 * and load use the same tag keys, so a saved state reloads field for field.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import net.minecraft.nbt.CompoundTag;

public class BossState {
    private final String id;
    private String factionId;
    private String worldId;

    private boolean discovered;
    private boolean defeated;
    private boolean addressUnlocked;

    private int threatRequired;
    private int trustRequired;

    /**
     * A new boss starts undiscovered, undefeated and locked, with a threat requirement of 100 and
     * a trust requirement of 0; load reuses this constructor and then overwrites every one of
     * these defaults.
     */
    public BossState(String id, String factionId, String worldId) {
        this.id = id;
        this.factionId = factionId;
        this.worldId = worldId;

        this.discovered = false;
        this.defeated = false;
        this.addressUnlocked = false;

        this.threatRequired = 100;
        this.trustRequired = 0;
    }

    public String id() {
        return id;
    }

    public String factionId() {
        return factionId;
    }

    public String worldId() {
        return worldId;
    }

    public boolean discovered() {
        return discovered;
    }

    public boolean defeated() {
        return defeated;
    }

    public boolean addressUnlocked() {
        return addressUnlocked;
    }

    public int threatRequired() {
        return threatRequired;
    }

    public int trustRequired() {
        return trustRequired;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public void setDefeated(boolean defeated) {
        this.defeated = defeated;
    }

    public void setAddressUnlocked(boolean addressUnlocked) {
        this.addressUnlocked = addressUnlocked;
    }

    /**
     * Negative inputs are floored to zero, so setThreatRequired(-5) stores 0; setTrustRequired
     * below follows the same rule.
     */
    public void setThreatRequired(int threatRequired) {
        this.threatRequired = Math.max(0, threatRequired);
    }

    public void setTrustRequired(int trustRequired) {
        this.trustRequired = Math.max(0, trustRequired);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("FactionId", factionId);
        tag.putString("WorldId", worldId);

        tag.putBoolean("Discovered", discovered);
        tag.putBoolean("Defeated", defeated);
        tag.putBoolean("AddressUnlocked", addressUnlocked);

        tag.putInt("ThreatRequired", threatRequired);
        tag.putInt("TrustRequired", trustRequired);

        return tag;
    }

    public static BossState load(CompoundTag tag) {
        BossState state = new BossState(
                tag.getString("Id"),
                tag.getString("FactionId"),
                tag.getString("WorldId")
        );

        state.discovered = tag.getBoolean("Discovered");
        state.defeated = tag.getBoolean("Defeated");
        state.addressUnlocked = tag.getBoolean("AddressUnlocked");

        // load assigns the fields directly instead of going through the setters, so a negative
        // stored value is kept as it is, and a tag without ThreatRequired yields 0 rather than the
        // constructor's 100, because CompoundTag.getInt returns 0 for an absent key.
        state.threatRequired = tag.getInt("ThreatRequired");
        state.trustRequired = tag.getInt("TrustRequired");

        return state;
    }
}
