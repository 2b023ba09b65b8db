/*
 * Exposes terrain scanner and monitor block entities to ComputerCraft computers with no
 * compile-time dependency on its API. register looks up the API classes by name and installs a
 * capability provider that gives each device one cached java.lang.reflect.Proxy implementing
 * IDynamicPeripheral. invoke dispatches that proxy's calls by method name. callMethod turns the
 * numeric method index into a name from SCANNER or MONITOR, runs terminal methods at once under
 * TerrainMonitors.LOCK, and queues all other methods as a main-thread LuaTask that runs command.
 * The reflected handles are static state set by register. An IllegalArgumentException from the
 * argument helpers reaches the computer as a LuaException.
 */
package com.welbelix.sgjourney_mobs.terrain;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Reflective bridge to ComputerCraft's optional dynamic peripheral API. */
public final class TerrainPeripheral {
    /**
     * Class handles set by register; they stay null when the ComputerCraft API classes cannot be
     * found, and event tests computerApi to detect that.
     */
    private static Class<?> dynamic, task, argsApi, contextApi, computerApi;
    private static Method resultOf; private static Constructor<?> luaError;
    /**
     * getMethodNames hands out a clone of these arrays, and callMethod indexes the same array, so
     * each name's position is the numeric id a computer calls it by; reordering entries changes
     * which method an index reaches.
     */
    private static final String[] SCANNER = {"getChannel", "setChannel", "getPosition", "getMapInfo", "getRadius", "setRadius", "isScanning", "setScanning", "scan", "getTile", "getColumn"};
    private static final String[] MONITOR = {"getChannel", "setChannel", "getPosition", "getMapInfo", "setMode", "getMode", "getPixelSize", "setPixel", "fillRect", "clearPixels", "drawPixels", "present", "setMapView", "getWallPixelSize", "clearWallPixels", "drawWallTile", "drawWallPixels", "write", "blit", "clear", "clearLine", "scroll", "getSize", "setCursorPos", "getCursorPos", "setCursorBlink", "getCursorBlink", "isColor", "isColour", "setTextColor", "setTextColour", "getTextColor", "getTextColour", "setBackgroundColor", "setBackgroundColour", "getBackgroundColor", "getBackgroundColour", "setPaletteColor", "setPaletteColour", "getPaletteColor", "getPaletteColour", "setTextScale", "getTextScale"};
    /**
     * Position of "write" in MONITOR; every MONITOR entry from here on is a terminal method sent
     * to terminalCommand, so inserting a name earlier in the array requires raising this value.
     */
    private static final int FIRST_TERMINAL_METHOD = 17;
    private TerrainPeripheral() {}

    /**
     * All classes and members are resolved before the capability is registered, so a missing piece
     * aborts the whole setup with a logged error and no peripheral is exposed.
     */
    public static void register(final RegisterCapabilitiesEvent event) {
        try {
            dynamic = Class.forName("dan200.computercraft.api.peripheral.IDynamicPeripheral");
            task = Class.forName("dan200.computercraft.api.lua.LuaTask");
            argsApi = Class.forName("dan200.computercraft.api.lua.IArguments");
            contextApi = Class.forName("dan200.computercraft.api.lua.ILuaContext");
            computerApi = Class.forName("dan200.computercraft.api.peripheral.IComputerAccess");
            resultOf = Class.forName("dan200.computercraft.api.lua.MethodResult").getMethod("of", Object[].class);
            luaError = Class.forName("dan200.computercraft.api.lua.LuaException").getConstructor(String.class);
            final Class<?> cap = Class.forName("dan200.computercraft.api.peripheral.PeripheralCapability");
            @SuppressWarnings("unchecked")
            final BlockCapability<Object, Direction> peripheral = (BlockCapability<Object, Direction>) cap.getMethod("get").invoke(null);
            // The side argument is ignored, so every face yields the same peripheral; caching the
            // proxy on the device keeps one object identity across capability lookups.
            event.registerBlockEntity(peripheral, TerrainRegistration.DEVICE, (device, ignored) -> {
                final TerrainDevice terrain = device;
                if (terrain.peripheral == null)
                    terrain.peripheral = Proxy.newProxyInstance(dynamic.getClassLoader(), new Class<?>[] {dynamic}, (proxy, method, args) -> invoke(terrain, proxy, method, args));
                return terrain.peripheral;
            });
        } catch (final ReflectiveOperationException exception) {
            SGJourneyMobs.LOGGER.error("Terrain devices: optional ComputerCraft API unavailable", exception);
        }
    }

    /**
     * args follows the IDynamicPeripheral signatures, so for callMethod args[1] is the
     * ILuaContext, args[2] the method index and args[3] the IArguments; any unhandled name returns
     * null.
     */
    private static Object invoke(final TerrainDevice device, final Object proxy, final Method method, final Object[] args) throws Throwable {
        return switch (method.getName()) {
            case "getType" -> device.scanner() ? "terrain_scanner" : "monitor";
            case "getAdditionalTypes" -> Set.of(device.scanner() ? "goauld_terrain_scanner" : "goauld_monitor");
            case "getTarget" -> device;
            // Two proxies are equal when both targets are TerrainDevice instances with the same
            // display() object, so peripherals on different members of one display group compare
            // equal.
            case "equals" -> {
                if (proxy == args[0]) yield true;
                if (args[0] == null || !dynamic.isInstance(args[0])) yield false;
                try {
                    final Object target = dynamic.getMethod("getTarget").invoke(args[0]);
                    yield target instanceof TerrainDevice other && device.display() == other.display();
                } catch (final ReflectiveOperationException ignored) { yield false; }
            }
            // One constant hash for every proxy keeps hashCode consistent with equals, since
            // proxies on different blocks can be equal.
            case "hashCode" -> TerrainPeripheral.class.hashCode();
            case "toString" -> "Goauld terrain peripheral at " + device.getBlockPos();
            case "getMethodNames" -> (device.scanner() ? SCANNER : MONITOR).clone();
            // Keyed by the computer access object; the stored attachment name becomes the first
            // argument of every event that event queues to this computer.
            case "attach" -> { device.computers.put(args[0], (String) computerApi.getMethod("getAttachmentName").invoke(args[0])); yield null; }
            case "detach" -> { device.computers.remove(args[0]); yield null; }
            case "callMethod" -> {
                final String name = (device.scanner() ? SCANNER : MONITOR)[(Integer) args[2]];
                argsApi.getMethod("escapes").invoke(args[3]);
                // The arguments are read into a plain array here, so the deferred task works from
                // these values rather than from the IArguments object.
                final Object[] values = (Object[]) argsApi.getMethod("getAll").invoke(args[3]);
                // Rejects the call when the device or its display root has been removed, or when
                // the device has no controller and its monitorOrigin names a different block.
                if (!device.scanner() && (Integer) args[2] >= FIRST_TERMINAL_METHOD) {
                    // Terminal commands run directly on the calling thread under the monitor lock.
                    synchronized (TerrainMonitors.LOCK) {
                        try {
                            if (device.isRemoved() || device.display().isRemoved()
                                    || device.controller == null && device.monitorOrigin != null
                                    && !device.monitorOrigin.equals(device.getBlockPos()))
                                throw new IllegalArgumentException("Monitor owner is not loaded");
                            // The returned Object[] is wrapped in a one-element array so
                            // reflection passes it as the single varargs parameter of
                            // MethodResult.of instead of spreading it.
                            yield resultOf.invoke(null, new Object[] {terminalCommand(device.display(), name, values)});
                        } catch (final IllegalArgumentException exception) {
                            // The LuaException is built reflectively so the message reaches the
                            // computer as a Lua error.
                            throw (Throwable) luaError.newInstance(exception.getMessage());
                        }
                    }
                }
                // Every non-terminal method runs through this LuaTask proxy; execute rechecks that
                // the device is still loaded on a server level, refreshes it, and then calls
                // command under the same lock the terminal path uses.
                final Object work = Proxy.newProxyInstance(task.getClassLoader(), new Class<?>[] {task}, (taskProxy, taskMethod, taskArgs) -> {
                    if (!taskMethod.getName().equals("execute")) return null;
                    try {
                        if (device.isRemoved() || !(device.getLevel() instanceof ServerLevel))
                            throw new IllegalArgumentException("Device is no longer loaded");
                        TerrainMonitors.refresh(device);
                        synchronized (TerrainMonitors.LOCK) { return command(device.display(), name, values); }
                    } catch (final IllegalArgumentException exception) { throw (Throwable) luaError.newInstance(exception.getMessage()); }
                });
                // executeMainThreadTask yields a MethodResult whose Lua return values are the
                // array that execute produces; unwrapping InvocationTargetException lets a
                // LuaException raised inside it propagate as itself.
                try { yield contextApi.getMethod("executeMainThreadTask", task).invoke(args[1], work); }
                catch (final InvocationTargetException exception) { throw exception.getCause(); }
            }
            default -> null;
        };
    }

    /**
     * Queues an event to every computer attached to any member of the device's display group, or
     * to the root alone when its member list is empty. Each event gets the attachment name
     * prepended, so values (5, "x") are sent as (name, 5, "x"). A computer whose queueEvent call
     * fails reflectively is removed from its member's map.
     */
    public static void event(final TerrainDevice device, final String name, final Object... values) {
        if (computerApi == null) return; // ComputerCraft API not loaded
        final TerrainDevice root = device.display();
        final List<TerrainDevice> recipients = root.members.isEmpty() ? List.of(root) : root.members;
        for (final TerrainDevice member : recipients) member.computers.forEach((computer, attachment) -> {
            final Object[] args = new Object[values.length + 1];
            args[0] = attachment;
            System.arraycopy(values, 0, args, 1, values.length);
            try { computerApi.getMethod("queueEvent", String.class, Object[].class).invoke(computer, name, args); }
            catch (final ReflectiveOperationException exception) { member.computers.remove(computer); }
        });
    }

    /**
     * Rejects a missing argument, a non-Number, NaN or infinity; messages count arguments from 1.
     */
    private static double number(final Object[] values, final int index) {
        if (index >= values.length || !(values[index] instanceof Number number) || !Double.isFinite(number.doubleValue()))
            throw new IllegalArgumentException("Argument " + (index + 1) + " must be a finite number");
        return number.doubleValue();
    }
    /**
     * A value passes only if it equals Math.rint of itself and lies within the inclusive bounds,
     * so 3.0 is accepted and 3.5 is not. For example, integer(args, 0, 16, 256) with 300 throws
     * "Argument 1 must be an integer in 16..256". The bounds are ints, so the final cast cannot
     * overflow.
     */
    private static int integer(final Object[] values, final int index, final int min, final int max) {
        final double value = number(values, index);
        if (value != Math.rint(value) || value < min || value > max)
            throw new IllegalArgumentException("Argument " + (index + 1) + " must be an integer in " + min + ".." + max);
        return (int) value;
    }
    private static String string(final Object[] values, final int index) {
        if (index >= values.length || !(values[index] instanceof String value))
            throw new IllegalArgumentException("Expected string at argument " + (index + 1));
        return value;
    }
    private static boolean bool(final Object[] values, final int index) {
        if (index >= values.length || !(values[index] instanceof Boolean value))
            throw new IllegalArgumentException("Expected boolean");
        return value;
    }
    /**
     * result() is an empty array, meaning no Lua return values; result(null, "unexplored") follows
     * the nil-plus-reason convention.
     */
    private static Object[] result(final Object... values) { return values; }

    /**
     * Runs on the server thread under TerrainMonitors.LOCK, on the display root that callMethod
     * passes in. Every non-terminal name in SCANNER and MONITOR has a case here.
     */
    private static Object[] command(final TerrainDevice device, final String name, final Object[] args) {
        final ServerLevel level = (ServerLevel) device.getLevel();
        final TerrainAtlas atlas = TerrainAtlas.get(level);
        switch (name) {
            case "getChannel" -> { return result(device.channel); }
            case "setChannel" -> { device.channel(integer(args, 0, 1, 9999)); return result(); }
            case "getPosition" -> { final Vec3 pos = device.worldPosition(); return result(Map.of("x", pos.x, "y", pos.y, "z", pos.z, "dimension", level.dimension().location().toString())); }
            // tileSize and resolution are fixed, matching the 16 by 16, one-sample-per-block tiles
            // that getTile reads.
            case "getMapInfo" -> { return result(Map.of("channel", device.channel, "dimension", level.dimension().location().toString(), "tiles", atlas.count(device.channel), "tileSize", 16, "resolution", 1, "status", device.scanStatus)); }
            case "getRadius" -> { return result(device.radius); }
            // The radius is limited to 16..256, and any change starts a rescan.
            case "setRadius" -> { device.radius = integer(args, 0, 16, 256); device.rescan(); return result(); }
            case "isScanning" -> { return result(device.scanning); }
            case "setScanning" -> { device.scanning = bool(args, 0); device.change(); return result(); }
            case "scan" -> { device.scanning = true; device.rescan(); return result(true); }
            case "getTile" -> {
                // The chunk bound 1875000 is 30000000 / 16, the block coordinate limit used by
                // getColumn expressed in chunks.
                final int cx = integer(args, 0, -1875000, 1875000);
                final int cz = integer(args, 1, -1875000, 1875000);
                final TerrainAtlas.Tile tile = atlas.tile(device.channel, cx, cz);
                if (tile == null) return result(null, "unexplored");
                final Map<Integer, Object> columns = new LinkedHashMap<>();
                // A tile's 256 columns are stored row-major by z, then x (i = localZ * 16 +
                // localX), and a height of Integer.MIN_VALUE marks a column with no data. Lua keys
                // are i + 1, so i = 17 is key 18 at world x = cx * 16 + 1 and z = cz * 16 + 1.
                for (int i = 0; i < 256; i++) if (tile.heights[i] != Integer.MIN_VALUE)
                    columns.put(i + 1, Map.of("x", cx * 16 + i % 16, "z", cz * 16 + i / 16, "height", tile.heights[i], "surface", tile.ground[i], "color", tile.colors[i], "block", tile.blocks[i]));
                return result(Map.of("chunkX", cx, "chunkZ", cz, "scannedTick", tile.scanned, "columns", columns));
            }
            case "getColumn" -> {
                final int x = integer(args, 0, -30000000, 30000000);
                final int z = integer(args, 1, -30000000, 30000000);
                // The arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1
                // with local x (x & 15) = 15.
                final TerrainAtlas.Tile tile = atlas.tile(device.channel, x >> 4, z >> 4);
                if (tile == null) return result(null, "unexplored");
                final int i = (z & 15) * 16 + (x & 15);
                if (tile.ground[i] == Integer.MIN_VALUE) return result(null, "no surface");
                // getChunkNow does not load chunks; when it returns null the block list is omitted
                // and "loaded" is false.
                final LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                final Map<String, Object> data = new LinkedHashMap<>();
                data.put("height", tile.heights[i]); data.put("surface", tile.ground[i]); data.put("color", tile.colors[i]); data.put("block", tile.blocks[i]);
                data.put("loaded", chunk != null);
                if (chunk != null) {
                    final Map<Integer, Object> blocks = new LinkedHashMap<>(); int index = 1;
                    // Lists every non-air block from the surface (no lower than the minimum build
                    // height) up to, but not including, the maximum build height, keyed 1, 2, 3
                    // and so on in order.
                    for (int y = Math.max(level.getMinBuildHeight(), tile.ground[i]); y < level.getMaxBuildHeight(); y++) {
                        final BlockState state = chunk.getBlockState(new BlockPos(x, y, z));
                        if (!state.isAir()) blocks.put(index++, Map.of("y", y, "block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()));
                    }
                    data.put("blocks", blocks);
                }
                return result(data);
            }
            // The index order here matches the numbers setMode assigns.
            case "getMode" -> { return result((new String[] {"map", "terminal", "graphics", "wall_graphics"})[device.mode]); }
            case "setMode" -> {
                device.mode = switch (string(args, 0)) {
                    case "map" -> 0; case "terminal" -> 1; case "graphics" -> 2; case "wall_graphics" -> 3;
                    default -> throw new IllegalArgumentException("Expected map, terminal, graphics or wall_graphics");
                }; device.change(); return result();
            }
            case "setMapView" -> {
                device.centerX = integer(args, 0, -30000000, 30000000);
                device.centerZ = integer(args, 1, -30000000, 30000000);
                device.zoom = integer(args, 2, 1, 16);
                // Setting a view also turns off follow and switches the display to map mode.
                device.follow = false; device.mode = 0; device.change(); return result();
            }
            // The graphics canvas is fixed at 256 by 256, stored row-major in pixels at y * 256 +
            // x.
            case "getPixelSize" -> { return result(256, 256); }
            case "getWallPixelSize" -> {
                final TerrainWallCanvas wall = device.wallCanvas();
                // The generation and the block position are returned as decimal strings;
                // clearWallPixels and drawWallTile later compare the generation by string
                // equality.
                return result(wall.columns * 256, wall.rows * 256, Long.toString(wall.generation), device.mode == 3, Long.toString(device.getBlockPos().asLong()));
            }
            case "clearWallPixels" -> {
                // The generation argument is optional; when it is given and no longer matches, the
                // wall has been resized and the call is refused.
                if (args.length > 0 && !Long.toString(device.wallCanvas().generation).equals(string(args, 0)))
                    throw new IllegalArgumentException("Monitor wall changed size");
                device.resetWall(); device.mode = 3; return result(Long.toString(device.wallCanvas().generation));
            }
            case "drawWallTile" -> {
                final TerrainWallCanvas wall = device.wallCanvas();
                if (args.length > 3 && !Long.toString(wall.generation).equals(string(args, 3)))
                    throw new IllegalArgumentException("Monitor wall changed size");
                // Column and row are 1-based for the caller and converted to 0-based tile indices
                // here.
                wall.drawTile(integer(args, 0, 1, wall.columns) - 1, integer(args, 1, 1, wall.rows) - 1, string(args, 2));
                device.mode = 3; return result();
            }
            case "drawWallPixels" -> {
                final TerrainWallCanvas wall = device.wallCanvas();
                wall.drawPixels(integer(args, 0, 1, wall.columns * 256) - 1, integer(args, 1, 1, wall.rows * 256) - 1, integer(args, 2, 1, wall.columns * 256), integer(args, 3, 1, wall.rows * 256), string(args, 4));
                device.mode = 3; return result();
            }
            // The colour is 0xRRGGBB, and OR-ing in 0xFF000000 makes every stored pixel fully
            // opaque.
            case "clearPixels" -> { Arrays.fill(device.pixels, 0xFF000000 | integer(args, 0, 0, 0xFFFFFF)); device.mode = 2; device.change(); return result(); }
            case "setPixel" -> {
                final int x = integer(args, 0, 1, 256) - 1, y = integer(args, 1, 1, 256) - 1;
                device.pixels[y * 256 + x] = 0xFF000000 | integer(args, 2, 0, 0xFFFFFF); device.mode = 2; device.change(); return result();
            }
            case "fillRect" -> {
                final int x = integer(args, 0, 1, 256) - 1, y = integer(args, 1, 1, 256) - 1;
                final int w = integer(args, 2, 1, 256), h = integer(args, 3, 1, 256), color = integer(args, 4, 0, 0xFFFFFF);
                // Coordinates are 1-based, so x = 251 becomes 250 here, and a width of 10 gives
                // 260 > 256, which is rejected.
                if (x + w > 256 || y + h > 256) throw new IllegalArgumentException("Rectangle outside display");
                for (int row = y; row < y + h; row++) Arrays.fill(device.pixels, row * 256 + x, row * 256 + x + w, 0xFF000000 | color);
                device.mode = 2; device.change(); return result();
            }
            case "drawPixels" -> {
                final int x = integer(args, 0, 1, 256) - 1, y = integer(args, 1, 1, 256) - 1;
                final int w = integer(args, 2, 1, 256), h = integer(args, 3, 1, 256);
                final String hex = string(args, 4);
                // Each pixel takes six hex digits, so w = 2 and h = 1 require exactly 12
                // characters.
                if (x + w > 256 || y + h > 256 || hex.length() != w * h * 6)
                    throw new IllegalArgumentException("Expected width*height RGB hex pixels inside display");
                final int[] decoded = new int[w * h];
                for (int i = 0; i < decoded.length; i++) try { decoded[i] = 0xFF000000 | Integer.parseInt(hex.substring(i * 6, i * 6 + 6), 16); }
                catch (final NumberFormatException exception) { throw new IllegalArgumentException("Invalid RGB hex"); }
                // Row r of the decoded block lands at offset (r + y) * 256 + x in the 256-wide
                // canvas.
                for (int row = 0; row < h; row++) System.arraycopy(decoded, row * w, device.pixels, (row + y) * 256 + x, w);
                device.mode = 2; device.change(); return result();
            }
            // present only marks the device changed and does not alter any pixels.
            case "present" -> { device.change(); return result(); }
            default -> throw new IllegalArgumentException("Unknown method");
        }
    }

    /**
     * Runs on the calling computer's thread under TerrainMonitors.LOCK. Getters return early.
     * Setters break out of the switch to the shared tail, which switches to terminal mode, bumps
     * the revision and marks the terminal dirty.
     */
    private static Object[] terminalCommand(final TerrainDevice device, final String name, final Object[] args) {
        final TerrainTerminal terminal = device.terminal;
        switch (name) {
            case "getSize" -> { return result(terminal.width, terminal.height); }
            case "getCursorPos" -> { return result(terminal.x, terminal.y); }
            case "getCursorBlink" -> { return result(terminal.blink); }
            case "getTextScale" -> { return result(terminal.scale); }
            case "isColor", "isColour" -> { return result(true); }
            case "setCursorPos" -> { terminal.x = integer(args, 0, -1000000, 1000000); terminal.y = integer(args, 1, -1000000, 1000000); }
            case "setCursorBlink" -> terminal.blink = bool(args, 0);
            // Colours are reported as ComputerCraft bit flags, 1 << stored index; the setters
            // accept 1..32768, the range 2^0..2^15.
            case "getTextColor", "getTextColour" -> { return result(1 << terminal.foreground); }
            case "setTextColor", "setTextColour" -> terminal.foreground = TerrainTerminal.colour(integer(args, 0, 1, 32768));
            case "getBackgroundColor", "getBackgroundColour" -> { return result(1 << terminal.background); }
            case "setBackgroundColor", "setBackgroundColour" -> terminal.background = TerrainTerminal.colour(integer(args, 0, 1, 32768));
            case "getPaletteColor", "getPaletteColour" -> {
                final int color = terminal.palette[TerrainTerminal.colour(integer(args, 0, 1, 32768))];
                // A packed 0xRRGGBB value becomes three fractions in 0..1; 0xFF8000 gives 1.0,
                // 128/255 ≈ 0.502 and 0.0.
                return result(((color >> 16) & 255) / 255.0, ((color >> 8) & 255) / 255.0, (color & 255) / 255.0);
            }
            case "setPaletteColor", "setPaletteColour" -> {
                final int index = TerrainTerminal.colour(integer(args, 0, 1, 32768));
                // Two arguments mean a packed integer colour. Otherwise three 0..1 components are
                // each rounded to 0..255 and packed, so (1, 0.5, 0) becomes 0xFF, round(127.5) =
                // 0x80 and 0x00, giving 0xFF8000.
                if (args.length == 2) { terminal.palette[index] = integer(args, 1, 0, 0xFFFFFF); break; }
                int color = 0; for (int i = 1; i <= 3; i++) {
                    final double value = number(args, i);
                    if (value < 0 || value > 1) throw new IllegalArgumentException("RGB components must be 0..1");
                    color = color << 8 | (int) Math.round(value * 255);
                }
                terminal.palette[index] = color; break;
            }
            case "write" -> terminal.write(string(args, 0), null, null);
            case "blit" -> terminal.write(string(args, 0), string(args, 1), string(args, 2));
            case "clear" -> terminal.clear();
            case "clearLine" -> terminal.clearLine();
            case "scroll" -> terminal.scroll(integer(args, 0, -1000000, 1000000));
            case "setTextScale" -> {
                final int oldWidth = terminal.width, oldHeight = terminal.height;
                terminal.resize(number(args, 0));
                // terminalResized is raised only when the new scale actually changes the character
                // grid size.
                if (oldWidth != terminal.width || oldHeight != terminal.height) device.terminalResized = true;
            }
            default -> throw new IllegalArgumentException("Unknown method");
        }
        device.mode = 1; ++device.revision; device.terminalDirty = true; return result();
    }
}
