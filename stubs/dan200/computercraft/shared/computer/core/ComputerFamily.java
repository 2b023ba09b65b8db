// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.shared.computer.core;

public enum ComputerFamily {
    NORMAL, ADVANCED, COMMAND
}
