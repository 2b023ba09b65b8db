// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.contraptions.actors.trainControls;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.LevelAccessor;

/** The driving keys each player holds, per level. */
public final class ControlsServerHandler {
    public static final PerLevel<Map<UUID, Collection<Integer>>> receivedInputs = new PerLevel<>();

    private ControlsServerHandler() {
    }

    /** A value kept for each level. */
    public static final class PerLevel<T> {
        private final Map<LevelAccessor, Object> values = new WeakHashMap<>();

        @SuppressWarnings("unchecked")
        public T get(LevelAccessor level) {
            return (T) values.computeIfAbsent(level, ignored -> new HashMap<>());
        }
    }
}
