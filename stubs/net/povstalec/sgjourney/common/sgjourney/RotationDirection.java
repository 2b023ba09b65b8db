// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

public enum RotationDirection {
    CLOCKWISE,
    ANTICLOCKWISE
}
