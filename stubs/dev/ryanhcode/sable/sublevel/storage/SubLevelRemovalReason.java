// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.sublevel.storage;

/** Why a sub-level left its level. */
public enum SubLevelRemovalReason {
    REMOVED
}
