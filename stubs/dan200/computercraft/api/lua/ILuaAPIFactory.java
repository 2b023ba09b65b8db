// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api.lua;

@FunctionalInterface
public interface ILuaAPIFactory {
    ILuaAPI create(IComputerSystem computer);
}
