// Stand-in for AE2 (not the real code): only what this mod uses.
package appeng.api.config;

/** The mode of a power or item operation: try only, or do it. */
public enum Actionable {
    SIMULATE, MODULATE
}
