// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

public class Address {
    public static class Dimension {
    }
    public static class Immutable {
    }
    public static class Mutable {
    }
    public static class Type {
    }
}
