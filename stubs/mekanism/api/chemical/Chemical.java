// Stand-in for Mekanism (not the real code): only what this mod uses.
package mekanism.api.chemical;

/** A chemical, registered under its id in the registry mekanism:chemical; its colour is shown in tanks. */
public class Chemical {
    private final int tint;

    public Chemical(int tint) {
        this.tint = tint;
    }

    public int getTint() {
        return tint;
    }
}
