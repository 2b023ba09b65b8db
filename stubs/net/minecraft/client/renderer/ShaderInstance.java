// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

// A shader is named and kept; it is never compiled. Uniforms take values and drop them.
public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;

    // Reads the shader's program file, as the game does before compiling it.
    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation location, VertexFormat vertexFormat) throws IOException {
        this(location.toString(), vertexFormat);
        resourceProvider.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json"));
    }

    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat vertexFormat) throws IOException {
        this(name, vertexFormat);
    }

    ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public AbstractUniform safeGetUniform(String name) {
        return DUMMY_UNIFORM;
    }

    @Override
    public void close() {
    }
}
