/*
 * A per-thread flag that is true only while code runs through run; it lets that code know it came
 * from the table.
 */
package com.welbelix.sgjourney_mobs.recipe;

import java.util.function.Supplier;

/** Marks recipe checks/results that originate from the Goa'uld table block. */
public final class GoauldTableRecipeContext {
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);
    private GoauldTableRecipeContext() {}

    public static boolean active() { return ACTIVE.get(); }
    public static void run(Runnable operation) { run(() -> { operation.run(); return null; }); }

    public static <T> T run(Supplier<T> operation) {
        Boolean previous = ACTIVE.get();
        ACTIVE.set(true);
        try { return operation.get(); }
        finally {
            // Nested calls keep the flag true; the outermost call removes the thread's entry.
            if (previous) ACTIVE.set(true); else ACTIVE.remove();
        }
    }
}
