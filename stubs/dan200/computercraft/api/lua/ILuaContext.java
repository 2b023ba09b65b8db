// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api.lua;

public interface ILuaContext {
    MethodResult executeMainThreadTask(LuaTask task) throws LuaException;
}
