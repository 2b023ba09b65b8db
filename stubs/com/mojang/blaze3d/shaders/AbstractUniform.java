// Stand-in for Minecraft's client (blaze3d) (not the real code): only what this mod uses.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

// Uniform values go nowhere: nothing is drawn.
public class AbstractUniform {
    public void set(float x, float y, float z, float w) {
    }

    public void set(int x, int y) {
    }

    public void set(Matrix4f matrix) {
    }

    public void set(Matrix3f matrix) {
    }
}
