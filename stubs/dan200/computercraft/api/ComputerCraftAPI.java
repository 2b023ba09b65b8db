// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api;

public class ComputerCraftAPI {
}
