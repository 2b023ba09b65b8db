// Stand-in for Minecraft's client (blaze3d) (not the real code): only what this mod uses.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
