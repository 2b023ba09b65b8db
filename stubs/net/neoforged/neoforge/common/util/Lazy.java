// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.common.util;

import java.util.function.Supplier;

public interface Lazy<T> extends Supplier<T> {
    void invalidate();

    static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>() {
            private boolean computed;
            private T value;

            @Override
            public synchronized T get() {
                if (!computed) {
                    value = supplier.get();
                    computed = true;
                }
                return value;
            }

            @Override
            public synchronized void invalidate() {
                computed = false;
                value = null;
            }
        };
    }
}
