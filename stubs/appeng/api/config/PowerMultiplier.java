// Stand-in for AE2 (not the real code): only what this mod uses.
package appeng.api.config;

/** Scales a power amount; only the plain one is used here. */
public enum PowerMultiplier {
    ONE
}
