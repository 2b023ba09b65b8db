// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api.lua;

@FunctionalInterface
public interface LuaTask {
    Object[] execute() throws LuaException;
}
