/*
 * Holds the Lua `display` API for one computer. Each instance binds to a Device and reads or
 * writes that device's pixel buffer, mode flag and revision counter, always locking itself first
 * and then the device. Drawing calls change only pixels. startup, setMode and present bump the
 * revision, which the device's menus poll, so a drawn picture goes out only after one of those
 * three calls. moveTo rebinds the API when its computer ends up on another Device.
 */
package com.welbelix.sgjourney_mobs.computer;

import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;

import java.util.Arrays;

/** Per-computer 256×256 display state + the `display` Lua API. */
public final class ComputerDisplay implements ILuaAPI {
    /**
     * Not final because moveTo swaps it; every method reads it under this object's lock, so a
     * method never sees a half-finished rebind.
     */
    private GoauldComputer.Device device;

    /**
     * Joining the device's list is what lets moveDisplayTo find this API and rebind it later.
     */
    ComputerDisplay(GoauldComputer.Device d) { device = d; d.displayApis.add(this); }

    /** Rebind to the block that now holds this computer (move support). */
    synchronized void moveTo(GoauldComputer.Device target) {
        // Leaving the old list before joining the new one keeps this API in exactly one device's
        // list.
        device.displayApis.remove(this);
        device = target;
        target.displayApis.add(this);
    }

    @Override
    public synchronized void startup() {
        // Each boot clears the buffer to black and drops back to terminal mode. The revision bump
        // makes watching menus send that blank frame.
        synchronized (device) {
            Arrays.fill(device.pixels, 0);
            device.display = false;
            device.revision++;
        }
    }

    @Override
    public String[] getNames() { return new String[]{"display"}; }

    @LuaFunction
    public final synchronized Object[] getPixelSize() {
        return new Object[]{GoauldComputer.Device.WIDTH, GoauldComputer.Device.HEIGHT};
    }

    @LuaFunction
    public final synchronized void setMode(String mode) throws LuaException {
        if (!mode.equals("terminal") && !mode.equals("display")) {
            throw new LuaException("Expected terminal or display");
        }
        synchronized (device) {
            device.display = mode.equals("display");
            device.revision++;
        }
    }

    @LuaFunction
    public final synchronized String getMode() {
        synchronized (device) { return device.display ? "display" : "terminal"; }
    }

    private static void colour(int c) throws LuaException {
        // Only 24-bit values pass, so every stored pixel fits 0xRRGGBB; for example, -1 and
        // 0x1000000 both throw.
        if (c < 0 || c > 0xFFFFFF) throw new LuaException("Expected RGB colour 0x000000 to 0xFFFFFF");
    }

    @LuaFunction
    public final synchronized void clearPixels(int rgb) throws LuaException {
        colour(rgb);
        // The revision is not bumped here, so viewers see the cleared buffer only after present or
        // setMode.
        synchronized (device) { Arrays.fill(device.pixels, rgb); }
    }

    @LuaFunction
    public final synchronized void setPixel(int x, int y, int rgb) throws LuaException {
        colour(rgb);
        // Coordinates are 1-based as in Lua. The index maps (1,1) to 0 and (256,256) to (255)*256
        // + 255 = 65535.
        if (x < 1 || x > GoauldComputer.Device.WIDTH || y < 1 || y > GoauldComputer.Device.HEIGHT) {
            throw new LuaException("Pixel coordinates are 1 to 256");
        }
        synchronized (device) { device.pixels[(y - 1) * GoauldComputer.Device.WIDTH + (x - 1)] = rgb; }
    }

    @LuaFunction
    public final synchronized void fillRect(int x, int y, int w, int h, int rgb) throws LuaException {
        colour(rgb);
        // x must be at most 257 - w, so w = 256 allows only x = 1. w or h of 0 passes and draws
        // nothing.
        if (w < 0 || h < 0 || w > GoauldComputer.Device.WIDTH || h > GoauldComputer.Device.HEIGHT
            || x < 1 || y < 1 || x > GoauldComputer.Device.WIDTH + 1 - w
            || y > GoauldComputer.Device.HEIGHT + 1 - h) {
            throw new LuaException("Rectangle must fit within 256 x 256");
        }
        synchronized (device) {
            // Each row is one contiguous slice. For x = 10 and w = 3, row yy fills indices
            // yy*256+9 through yy*256+11.
            for (int yy = y - 1; yy < y - 1 + h; yy++) {
                Arrays.fill(device.pixels, yy * GoauldComputer.Device.WIDTH + (x - 1),
                    yy * GoauldComputer.Device.WIDTH + (x - 1) + w, rgb);
            }
        }
    }

    /** Push whatever has been drawn to everyone watching. */
    @LuaFunction
    public final synchronized void present() {
        // Only the counter changes; menus notice it at their next fifth-tick check.
        synchronized (device) { device.revision++; }
    }
}
