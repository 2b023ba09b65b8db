// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.shared.computer.inventory;

public class ComputerMenuWithoutInventory {
}
