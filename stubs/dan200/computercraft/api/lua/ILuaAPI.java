// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api.lua;

public interface ILuaAPI {
    String[] getNames();

    default void startup() {
    }

    default void shutdown() {
    }
}
