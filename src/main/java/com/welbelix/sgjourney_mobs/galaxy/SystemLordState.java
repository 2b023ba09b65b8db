/*
 * Tracks one system lord's campaign state: a fixed id, faction and home world, plus flags and
 * counters changed through setters. Numeric fields are kept in range by every setter and by load:
 * hate from 0 to 1000, raid strength from 1 to 5, and territory and last raid time never below
 * zero. save writes all fields to an NBT compound, and load rebuilds them, reading absent keys as
 * false or zero before clamping. None of the setters marks any saved data dirty.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import net.minecraft.nbt.CompoundTag;

public class SystemLordState {
    private final String id;
    private final String factionId;
    private final String homeWorldId;
    private boolean alive;
    private boolean discovered;
    private boolean awareOfPlayer;
    private boolean campaignStarted;
    private int hate;
    private int territory;
    private int raidStrength;
    private long lastRaidGameTime;

    public SystemLordState(String id, String factionId, String homeWorldId) {
        this.id = id;
        this.factionId = factionId;
        this.homeWorldId = homeWorldId;
        this.alive = true;
        this.discovered = false;
        this.awareOfPlayer = false;
        this.campaignStarted = false;
        this.hate = 0;
        // A new lord starts with one territory and raid strength 1, the lowest strength allowed.
        this.territory = 1;
        this.raidStrength = 1;
        this.lastRaidGameTime = 0L;
    }

    public String id() {
        return id;
    }

    public String factionId() {
        return factionId;
    }

    public String homeWorldId() {
        return homeWorldId;
    }

    public boolean alive() {
        return alive;
    }

    public boolean discovered() {
        return discovered;
    }

    public boolean awareOfPlayer() {
        return awareOfPlayer;
    }

    public boolean campaignStarted() {
        return campaignStarted;
    }

    public int hate() {
        return hate;
    }

    public int territory() {
        return territory;
    }

    public int raidStrength() {
        return raidStrength;
    }

    public long lastRaidGameTime() {
        return lastRaidGameTime;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public void setAwareOfPlayer(boolean awareOfPlayer) {
        this.awareOfPlayer = awareOfPlayer;
    }

    public void setCampaignStarted(boolean campaignStarted) {
        this.campaignStarted = campaignStarted;
    }

    public void addHate(int amount) {
        // Adds first, then clamps: hate 980 plus 50 gives 1000, and hate 30 plus -50 gives 0.
        this.hate = clamp(this.hate + amount, 0, 1000);
    }

    public void setHate(int hate) {
        this.hate = clamp(hate, 0, 1000);
    }

    public void setHateAtLeast(int minimumHate) {
        // Only ever raises hate: with hate at 350, setHateAtLeast(200) keeps 350, while
        // setHateAtLeast(1200) gives 1000.
        this.hate = Math.max(this.hate, clamp(minimumHate, 0, 1000));
    }

    public void setTerritory(int territory) {
        this.territory = Math.max(0, territory);
    }

    public void setRaidStrength(int raidStrength) {
        // Out-of-range values are clamped, e.g. 0 becomes 1 and 9 becomes 5.
        this.raidStrength = clamp(raidStrength, 1, 5);
    }

    public void setLastRaidGameTime(long lastRaidGameTime) {
        this.lastRaidGameTime = Math.max(0L, lastRaidGameTime);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("FactionId", factionId);
        tag.putString("HomeWorldId", homeWorldId);
        tag.putBoolean("Alive", alive);
        tag.putBoolean("Discovered", discovered);
        tag.putBoolean("AwareOfPlayer", awareOfPlayer);
        tag.putBoolean("CampaignStarted", campaignStarted);
        tag.putInt("Hate", hate);
        tag.putInt("Territory", territory);
        tag.putInt("RaidStrength", raidStrength);
        tag.putLong("LastRaidGameTime", lastRaidGameTime);
        return tag;
    }

    public static SystemLordState load(CompoundTag tag) {
        // The values stored in the tag then overwrite the constructor's defaults.
        SystemLordState state = new SystemLordState(
            tag.getString("Id"),
            tag.getString("FactionId"),
            tag.getString("HomeWorldId")
        );
        state.alive = tag.getBoolean("Alive");
        state.discovered = tag.getBoolean("Discovered");
        // A tag without these keys loads the lord as unaware and with no campaign started.
        state.awareOfPlayer = tag.contains("AwareOfPlayer") && tag.getBoolean("AwareOfPlayer");
        state.campaignStarted = tag.contains("CampaignStarted") && tag.getBoolean("CampaignStarted");
        // Stored numbers pass through the same clamps as the setters.
        state.hate = clamp(tag.getInt("Hate"), 0, 1000);
        state.territory = Math.max(0, tag.getInt("Territory"));
        // A tag without RaidStrength reads as 0, which clamps to 1.
        state.raidStrength = clamp(tag.getInt("RaidStrength"), 1, 5);
        // A tag without LastRaidGameTime loads as 0.
        state.lastRaidGameTime = tag.contains("LastRaidGameTime") ? Math.max(0L, tag.getLong("LastRaidGameTime")) : 0L;
        return state;
    }

    private static int clamp(int value, int min, int max) {
        // Expects min <= max; a value below min returns min and a value above max returns max.
        return Math.max(min, Math.min(max, value));
    }
}
