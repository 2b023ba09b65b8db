// Stand-in for Minecraft's client (blaze3d) (not the real code): only what this mod uses.
package com.mojang.blaze3d.platform;

// A window of fixed size (no real window is opened). getWindow() is the GLFW handle, 0 here.
public class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0;

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
