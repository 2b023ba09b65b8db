// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.Map;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.criteria()));
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        boolean granted = p.grantProgress(criterion);
        if (granted && !wasDone && p.isDone()) {
            // Every completed advancement is announced to the console here. The game announces
            // only advancements whose display asks for it, and only while the announce gamerule is
            // on.
            player.server.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    player.getGameProfile().getName() + " has made the advancement [" + advancement.id() + "]"));
        }
        return granted;
    }

    public boolean revoke(AdvancementHolder advancement, String criterion) {
        return getOrStartProgress(advancement).revokeProgress(criterion);
    }
}
