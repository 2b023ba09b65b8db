// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.SubLevelHelper;

/** The mod's entry point: its helper that finds the sub-level an entity or block belongs to. */
public final class Sable {
    public static final SubLevelHelper HELPER = new SubLevelHelper();

    private Sable() {
    }
}
