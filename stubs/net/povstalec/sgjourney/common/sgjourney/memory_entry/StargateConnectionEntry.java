// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.memory_entry;

import net.minecraft.nbt.CompoundTag;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;

public class StargateConnectionEntry {
    private final String name;
    private final long gameTime;
    private final StargateConnection.Result result;

    public StargateConnectionEntry(String name, long gameTime, StargateConnection.Result result) {
        this.name = name;
        this.gameTime = gameTime;
        this.result = result;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", "stargate_connection");
        tag.putString("Name", name);
        tag.putLong("GameTime", gameTime);
        tag.putIntArray("Address", result.address().toArray());
        tag.putString("Feedback", result.feedback().name());
        return tag;
    }
}
