/*
 * Draws the staff cannon from a quad mesh read once from a JSON resource into FACES, with a unit
 * normal computed for each quad. The load fails hard: any missing or malformed entry becomes an
 * IllegalStateException during class initialisation. render draws every face twice over: an opaque
 * pass, then a translucent pass for glass faces only. Each pass goes through the groups "base",
 * "yaw" and "pitch", and each group gets its own pushed pose. Base faces follow the block's
 * facing, while yaw and pitch faces follow the entity's aim angles.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

/** Renders the cannon mesh in an opaque pass and a separate translucent glass pass. */
public final class StaffCannonRenderer implements BlockEntityRenderer<StaffCannonEntity> {
    private static final ResourceLocation TEXTURE = TurretRegistration.id("textures/turret/staff_cannon_turret.png");
    /**
     * v holds four xyz corners and uv holds four texture pairs; material is an index into
     * MATERIALS (indexOf gives -1 for an unlisted name), and nx, ny, nz form a unit normal.
     */
    private record Face(float[][] v, float[][] uv, int material, String group, float nx, float ny, float nz) {}
    /**
     * List position matters: index 5 picks the glass pass, index 3 is drawn full bright, and each
     * index selects one eighth-wide column of the texture.
     */
    private static final List<String> MATERIALS = List.of("metal", "edge", "trim", "purple", "light", "glass", "black", "glow");
    private static final List<Face> FACES = load();

    public StaffCannonRenderer(BlockEntityRendererProvider.Context context) {}

    private static List<Face> load() {
        try (var input = StaffCannonRenderer.class.getResourceAsStream("/assets/sgjourney_mobs/models/mesh/staff_cannon_turret.json")) {
            if (input == null) throw new IOException("Missing cannon mesh");
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Face> result = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("quads")) {
                var item = element.getAsJsonObject();
                // Quads without a "uv" entry map onto the whole unit square, corner by corner.
                float[][] v = new float[4][3], uv = {{0,0},{0,1},{1,1},{1,0}};
                for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++) v[i][j] = item.getAsJsonArray("v").get(i).getAsJsonArray().get(j).getAsFloat();
                if (item.has("uv")) for (int i = 0; i < 4; i++) for (int j = 0; j < 2; j++) uv[i][j] = item.getAsJsonArray("uv").get(i).getAsJsonArray().get(j).getAsFloat();
                // The normal is the cross product (v1-v0)×(v2-v0); e.g. v0=(0,0,0), v1=(1,0,0),
                // v2=(1,0,1) gives a=(1,0,0), b=(1,0,1) and a normal of (0,-1,0).
                float ax = v[1][0]-v[0][0], ay = v[1][1]-v[0][1], az = v[1][2]-v[0][2];
                float bx = v[2][0]-v[0][0], by = v[2][1]-v[0][1], bz = v[2][2]-v[0][2];
                float nx = ay*bz-az*by, ny = az*bx-ax*bz, nz = ax*by-ay*bx, len = (float) Math.sqrt(nx*nx+ny*ny+nz*nz);
                // Skip degenerate quads that have no usable normal
                if (len < 0.0000001) continue;
                // A missing "material" or "group" key throws, and the catch below wraps it.
                result.add(new Face(v, uv, MATERIALS.indexOf(item.get("material").getAsString()), item.get("group").getAsString(), nx/len, ny/len, nz/len));
            }
            return List.copyOf(result);
        } catch (IOException | RuntimeException exception) { throw new IllegalStateException("Unable to load staff cannon mesh", exception); }
    }

    @Override public void render(StaffCannonEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Moving to the block's horizontal centre makes every rotation below turn about the
        // block's vertical mid-line.
        pose.pushPose(); pose.translate(0.5, 0.0, 0.5);
        // Glass is false on the first pass, so all opaque faces of every group are written before
        // any translucent ones.
        for (boolean glass : new boolean[] {false, true}) for (String group : List.of("base", "yaw", "pitch")) {
            pose.pushPose();
            if (group.equals("base")) pose.mulPose(Axis.YP.rotationDegrees(-entity.getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot()));
            else {
                pose.mulPose(Axis.YP.rotationDegrees(-entity.yaw));
                // Translating up, rotating and translating back hinges the pitch group at height
                // PIVOT_Y, not at the block floor.
                if (group.equals("pitch")) { pose.translate(0,StaffCannonEntity.PIVOT_Y,0); pose.mulPose(Axis.XP.rotationDegrees(entity.pitch)); pose.translate(0,-StaffCannonEntity.PIVOT_Y,0); }
            }
            VertexConsumer out = buffers.getBuffer(glass ? RenderType.entityTranslucent(TEXTURE) : RenderType.entityCutoutNoCull(TEXTURE));
            // Each face is drawn in exactly one pass: the glass pass only when its material is 5.
            for (Face face : FACES) if (face.group.equals(group) && (face.material == 5) == glass) for (int i = 0; i < 4; i++) {
                // Each material occupies one eighth of the texture width, inset slightly to avoid bleeding
                float u = (face.material + 0.015f + face.uv[i][0] * 0.97f) / 8f;
                float v = 0.015f + face.uv[i][1] * 0.97f;
                // Purple faces (material 3) ignore world light and use FULL_BRIGHT.
                out.addVertex(pose.last(), face.v[i][0], face.v[i][1], face.v[i][2]).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(face.material == 3 ? LightTexture.FULL_BRIGHT : light).setNormal(pose.last(), face.nx, face.ny, face.nz);
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Drawing continues while the block itself is off-screen, because the mesh reaches past its
     * own cell.
     */
    @Override public boolean shouldRenderOffScreen(StaffCannonEntity entity) { return true; }
    /**
     * The box spans x and z from -2 to +3 blocks and y from -2 to +4 blocks, relative to the block
     * position.
     */
    @Override public AABB getRenderBoundingBox(StaffCannonEntity entity) { return new AABB(entity.getBlockPos()).inflate(2.0).expandTowards(0,1,0); }
}
