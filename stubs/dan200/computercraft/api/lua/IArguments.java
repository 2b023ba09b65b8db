// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api.lua;

import java.util.Map;

/** The arguments of a Lua call, as the computer hands them over (numbers arrive as Double). */
public interface IArguments {
    int count();

    Object get(int index);

    default Object[] getAll() {
        Object[] all = new Object[count()];
        for (int i = 0; i < all.length; i++) all[i] = get(i);
        return all;
    }

    default IArguments escapes() {
        return this;
    }

    default double getDouble(int index) throws LuaException {
        if (!(get(index) instanceof Number number)) throw badArgument(index, "number");
        return number.doubleValue();
    }

    default long getLong(int index) throws LuaException {
        double value = getDouble(index);
        if (value != Math.floor(value) || Double.isInfinite(value)) throw new LuaException("bad argument #" + (index + 1) + " (number has no integer representation)");
        return (long) value;
    }

    default int getInt(int index) throws LuaException {
        return (int) getLong(index);
    }

    default String getString(int index) throws LuaException {
        if (!(get(index) instanceof String string)) throw badArgument(index, "string");
        return string;
    }

    default Map<?, ?> getTable(int index) throws LuaException {
        if (!(get(index) instanceof Map<?, ?> table)) throw badArgument(index, "table");
        return table;
    }

    default boolean optBoolean(int index, boolean fallback) throws LuaException {
        Object value = get(index);
        if (value == null) return fallback;
        if (!(value instanceof Boolean bool)) throw badArgument(index, "boolean");
        return bool;
    }

    private LuaException badArgument(int index, String expected) {
        Object value = get(index);
        // This stub names the value's Java class (Double, HashMap); CC:Tweaked's message gives the
        // Lua type name instead.
        return new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got " + (value == null ? "nil" : value.getClass().getSimpleName()) + ")");
    }
}
