// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api;

import dan200.computercraft.api.lua.ILuaAPIFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComputerCraftAPI {
    private static final List<ILuaAPIFactory> API_FACTORIES = new CopyOnWriteArrayList<>();

    private ComputerCraftAPI() {
    }

    public static void registerAPIFactory(ILuaAPIFactory factory) {
        API_FACTORIES.add(factory);
    }

    public static List<ILuaAPIFactory> apiFactories() {
        return API_FACTORIES;
    }
}
