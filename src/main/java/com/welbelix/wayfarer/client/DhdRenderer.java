/*
 * Renders DHD block entities from JSON meshes of raw quads, with one mesh per style read when the
 * renderer is constructed. render places and turns the mesh to the block's facing, picks a mesh,
 * and draws every named group in a base pass. It then redraws the glyph faces of selected key
 * groups in an emissive pass with a lit texture. selected links group names of the form key_N to
 * the block entity's selection, and draw filters each quad by whether it is a glyph face.
 */
package com.welbelix.wayfarer.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbelix.wayfarer.DhdBlock;
import com.welbelix.wayfarer.DhdBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class DhdRenderer implements BlockEntityRenderer<DhdBlockEntity>
{
    /**
     * Maps each group name to flat quad data; these are field initializers, so every renderer
     * instance reads all three files.
     */
    private final Map<String, float[]> asgard = load("asgard");
    private final Map<String, float[]> milky = load("milky_way");
    private final Map<String, float[]> jumper = load("puddle_jumper");

    public DhdRenderer(BlockEntityRendererProvider.Context c)
    {
    }

    /**
     * Reads wayfarer:models/dhd/<name>.mesh.json, an object whose members are float arrays in
     * which each 32 floats form one quad of 4 vertices with 8 floats each: x, y, z, u, v, nx, ny,
     * nz. LinkedHashMap keeps the file's group order, which becomes the draw order.
     */
    private static Map<String, float[]> load(String name)
    {
        Map<String, float[]> groups = new LinkedHashMap<>();

        try (
                InputStream stream =
                        Minecraft.getInstance()
                                .getResourceManager()
                                .getResourceOrThrow(
                                        ResourceLocation.fromNamespaceAndPath(
                                                "wayfarer",
                                                "models/dhd/" + name + ".mesh.json"
                                        )
                                )
                                .open();

                InputStreamReader reader = new InputStreamReader(
                        stream,
                        StandardCharsets.UTF_8
                )
        )
        {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            for (Map.Entry<String, JsonElement> e : root.entrySet())
            {
                JsonArray arr = e.getValue().getAsJsonArray();
                float[] values = new float[arr.size()];

                // A length that is not a multiple of 32, such as 40 floats, would leave a partial
                // quad, so loading fails instead.
                if (values.length % 32 != 0)
                    throw new IllegalStateException("Invalid DHD quad");

                for (int i = 0; i < values.length; i++)
                    values[i] = arr.get(i).getAsFloat();

                groups.put(e.getKey(), values);
            }
        }
        catch (IOException e)
        {
            // Read failures surface as IllegalStateException, so a mesh that cannot be read stops
            // renderer construction rather than drawing nothing.
            throw new IllegalStateException("Cannot load DHD mesh", e);
        }

        return groups;
    }

    @Override
    public void render(DhdBlockEntity dhd, float partial, PoseStack stack, MultiBufferSource buffers, int light, int overlay)
    {
        stack.pushPose();
        // Centers the mesh on the block in x and z while y starts at the block's floor.
        stack.translate(0.5, 0.0, 0.5);

        // Turns the mesh by 180 minus the facing's yaw; a facing with yaw 180 leaves it unrotated,
        // and yaw 0 turns it half a turn.
        stack.mulPose(Axis.YP.rotationDegrees(
                180.0F - dhd.getBlockState()
                        .getValue(DhdBlock.FACING)
                        .toYRot()
        ));

        // Mesh coordinates are in sixteenths of a block, so a span of 16 covers one block.
        stack.scale(0.0625F, 0.0625F, 0.0625F);

        // A supergate controller always uses the puddle jumper mesh, whatever its asgard flag
        // says.
        Map<String, float[]> mesh =
                dhd.supergateController()
                        ? jumper
                        : dhd.asgard()
                                ? asgard
                                : milky;

        // The texture file comes from the style's asset name; the lit pass below uses the same
        // name with _lit appended.
        ResourceLocation baseTexture = ResourceLocation.fromNamespaceAndPath(
                "wayfarer",
                "textures/block/dhd_" + dhd.style().assetName() + ".png"
        );

        VertexConsumer baseConsumer =
                buffers.getBuffer(RenderType.entityCutoutNoCull(baseTexture));

        // Base pass; crystal and status lights are full bright unless a Pegasus DHD has a count of zero
        for (Map.Entry<String, float[]> entry : mesh.entrySet())
        {
            // Selected keys pass surface 1, which leaves their glyph faces to the lit pass; every
            // other group is drawn whole with surface 0.
            draw(
                    entry.getValue(),
                    baseConsumer,
                    stack,

                    (entry.getKey().equals("crystal")
                            || entry.getKey().equals("status_lights"))
                            && (!dhd.pegasus() || dhd.count() > 0)
                            ? LightTexture.FULL_BRIGHT
                            : light,

                    selected(dhd, entry.getKey()) ? 1 : 0
            );
        }

        // Selected keys get a second, emissive pass with the lit texture
        VertexConsumer litConsumer = null;

        for (Map.Entry<String, float[]> entry : mesh.entrySet())
        {
            if (!selected(dhd, entry.getKey()))
                continue;

            // The emissive buffer is requested only once a selected key is found, so frames with
            // no selection never touch it.
            if (litConsumer == null)
            {
                ResourceLocation litTexture = ResourceLocation.fromNamespaceAndPath(
                        "wayfarer",
                        "textures/block/dhd_" + dhd.style().assetName() + "_lit.png"
                );

                litConsumer = buffers.getBuffer(
                        RenderType.entityTranslucentEmissive(litTexture)
                );
            }

            draw(entry.getValue(), litConsumer, stack, LightTexture.FULL_BRIGHT, 2);
        }

        stack.popPose();
    }

    /**
     * Only groups named key_ followed by an integer map to a key index: key_7 asks
     * dhd.selected(7), other names are never selected, and a key_ name with a non-numeric suffix
     * throws NumberFormatException.
     */
    private static boolean selected(DhdBlockEntity dhd, String name)
    {
        return name.startsWith("key_")
                && dhd.selected(Integer.parseInt(name.substring(4)));
    }

    // surface:
    // 0 = whole model part
    // 1 = all faces except glyph faces
    // 2 = glyph faces only
    private static void draw(
            float[] data,
            VertexConsumer out,
            PoseStack stack,
            int light,
            int surface
    )
    {
        for (int quadStart = 0; quadStart < data.length; quadStart += 32)
        {
            // A quad counts as a glyph face when its first vertex's v coordinate is below 0.625,
            // so v 0.5 is a glyph face and v 0.7 is not; the other three vertices are not checked.
            boolean glyphFace = data[quadStart + 4] < 0.625F;

            if (surface == 1 && glyphFace)
                continue;

            if (surface == 2 && !glyphFace)
                continue;

            // Steps through the quad's four vertices 8 floats apart, with opaque white color so
            // the texture shows unchanged.
            for (int i = quadStart; i < quadStart + 32; i += 8)
            {
                out.addVertex(
                                stack.last(),
                                data[i],
                                data[i + 1],
                                data[i + 2]
                        )
                        .setColor(255, 255, 255, 255)
                        .setUv(data[i + 3], data[i + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(
                                stack.last(),
                                data[i + 5],
                                data[i + 6],
                                data[i + 7]
                        );
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox(DhdBlockEntity be)
    {
        // Reaches half a block past the block on x and z and 1.8 blocks up, covering a mesh larger
        // than one block.
        BlockPos p = be.getBlockPos();

        return new AABB(
                p.getX() - 0.5,
                p.getY(),
                p.getZ() - 0.5,
                p.getX() + 1.5,
                p.getY() + 1.8,
                p.getZ() + 1.5
        );
    }

    @Override
    public boolean shouldRenderOffScreen(DhdBlockEntity be)
    {
        // Always true, so the game keeps drawing the DHD even when its own block position is off
        // screen, relying on the wider bounding box above.
        return true;
    }
}
