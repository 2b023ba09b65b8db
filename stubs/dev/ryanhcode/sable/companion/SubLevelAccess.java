// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.companion;

/** What other mods may hold of a sub-level. */
public interface SubLevelAccess {
}
