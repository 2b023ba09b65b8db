// Stand-in for Mekanism (not the real code): only what this mod uses.
package mekanism.api;

/** Whether a transfer is done or only tried. */
public enum Action {
    EXECUTE, SIMULATE
}
