// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOMOBLOOT = new Key<>("doMobLoot", true);
    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    public <T extends BooleanValue> T getRule(Key<T> key) {
        @SuppressWarnings("unchecked")
        T rule = (T) rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
        return rule;
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T extends BooleanValue> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() {
            return id;
        }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * This takes no server and runs no change callback, unlike Minecraft's set, which notifies
         * the server when a rule changes.
         */
        public void set(boolean value) {
            this.value = value;
        }
    }
}
