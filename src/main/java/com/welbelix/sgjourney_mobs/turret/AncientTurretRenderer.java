/*
 * Draws the Ancient turret block entity from a quad mesh read once from a bundled JSON resource.
 * The load step turns each quad into a Face with a unit normal and a material index. groupFaces
 * then sorts those faces into the base, shell, pitch and interior groups, and render walks the
 * groups in that order, giving each its own transform. FACES must be initialised before
 * GROUPED_FACES because groupFaces reads it, and the field order ensures this.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class AncientTurretRenderer implements BlockEntityRenderer<AncientTurretEntity> {
    private static final ResourceLocation TEXTURE = TurretRegistration.id("textures/turret/ancient_turret.png");
    /**
     * v holds four corner positions and uv four texture coordinates in 0..1; material is an index
     * into MATERIALS and also the texture column render samples from.
     */
    private record Face(float[][] v, float[][] uv, int material, String group, float nx, float ny, float nz) {}
    /**
     * Order matters: a name's position here picks its eighth-wide column of the texture, and index
     * 6, glow, is drawn at full brightness.
     */
    private static final List<String> MATERIALS = List.of("bronze","steel","brass","black","panel","cushion","glow","edge");
    private static final List<Face> FACES = load();
    private static final Map<String, List<Face>> GROUPED_FACES = groupFaces();

    private static Map<String, List<Face>> groupFaces() {
        Map<String, List<Face>> groups = new LinkedHashMap<>();
        // Only these four group names are accepted, and the LinkedHashMap keeps them in this draw
        // order.
        for (String name : List.of("base", "shell", "pitch", "interior")) groups.put(name, new ArrayList<>());
        for (Face face : FACES) {
            List<Face> group = groups.get(face.group);
            if (group == null) throw new IllegalStateException("Unknown turret group: " + face.group);
            group.add(face);
        }
        // Each group list is made read-only once filled, and the map itself is wrapped read-only
        // too.
        groups.replaceAll((name, faces) -> List.copyOf(faces));
        return Collections.unmodifiableMap(groups);
    }

    public AncientTurretRenderer(BlockEntityRendererProvider.Context ignored) {}
    private static List<Face> load() {
        try (InputStream in = AncientTurretRenderer.class.getResourceAsStream("/assets/sgjourney_mobs/models/mesh/ancient_turret.json")) {
            if (in == null) throw new IOException("Missing Ancient turret mesh");
            JsonObject mesh = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Face> faces = new ArrayList<>();
            for (JsonElement element : mesh.getAsJsonArray("quads")) {
                JsonObject q = element.getAsJsonObject();
                // When a quad has no uv entry, its corners map in order to the four corners of the
                // material's texture cell.
                float[][] v = new float[4][3], uv = {{0,0},{0,1},{1,1},{1,0}};
                for (int i=0;i<4;i++) for (int j=0;j<3;j++) v[i][j] = q.getAsJsonArray("v").get(i).getAsJsonArray().get(j).getAsFloat();
                if (q.has("uv")) for (int i=0;i<4;i++) for (int j=0;j<2;j++) uv[i][j] = q.getAsJsonArray("uv").get(i).getAsJsonArray().get(j).getAsFloat();
                // The normal is the cross product of edges v0→v1 and v0→v2; a quad whose first
                // three corners are collinear or coincident gets a length near zero and is dropped
                // rather than given a NaN normal.
                float ax=v[1][0]-v[0][0],ay=v[1][1]-v[0][1],az=v[1][2]-v[0][2];
                float bx=v[2][0]-v[0][0],by=v[2][1]-v[0][1],bz=v[2][2]-v[0][2];
                float nx=ay*bz-az*by,ny=az*bx-ax*bz,nz=ax*by-ay*bx,len=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);
                if (len < 1.0e-7D) continue;
                // An unknown material name aborts the whole load, and any failure here surfaces as
                // an IllegalStateException while the class initialises.
                int material = MATERIALS.indexOf(q.get("material").getAsString());
                if (material < 0) throw new IOException("Unknown Ancient turret material");
                faces.add(new Face(v, uv, material, q.get("group").getAsString(), nx/len, ny/len, nz/len));
            }
            return List.copyOf(faces);
        } catch (IOException | RuntimeException ex) { throw new IllegalStateException("Unable to load Ancient turret mesh", ex); }
    }

    @Override
    public void render(AncientTurretEntity turret, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        float renderYaw = turret.renderYaw(partialTick);
        float renderPitch = turret.renderPitch(partialTick);
        Minecraft mc = Minecraft.getInstance();
        // When the local player looks in first person from the seat linked to this turret, the
        // shell group is skipped.
        boolean inside = mc.player != null && mc.getCameraEntity() == mc.player && mc.options.getCameraType().isFirstPerson()
            && mc.player.getVehicle() instanceof AncientTurretSeat seat && seat.getId() == turret.gunnerSeatId;
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        pose.pushPose();
        // Moves the origin to the horizontal centre of the block, because mesh x and z coordinates
        // are centred on zero.
        pose.translate(0.5D, 0.0D, 0.5D);
        for (Map.Entry<String, List<Face>> entry : GROUPED_FACES.entrySet()) {
            String group = entry.getKey();
            if (inside && group.equals("shell")) continue;
            pose.pushPose();
            if (group.equals("interior")) {
                // Ceiling-mounted turrets do not mirror the interior; it is only lowered by 1.18
                // blocks and, like the base, turned to the block's facing.
                if (turret.ceiling()) pose.translate(0.0D, -1.18D, 0.0D);
                pose.mulPose(Axis.YP.rotationDegrees(-turret.getBlockState().getValue(AncientTurretBlock.FACING).toYRot()));
            } else {
                // For ceiling mounts the other groups are flipped vertically, mapping mesh height
                // y to 1 − y within the block.
                if (turret.ceiling()) { pose.translate(0.0F, 1.0F, 0.0F); pose.scale(1.0F, -1.0F, 1.0F); }
                if (group.equals("base")) pose.mulPose(Axis.YP.rotationDegrees(-turret.getBlockState().getValue(AncientTurretBlock.FACING).toYRot()));
                else {
                    // Shell and pitch follow the interpolated yaw; pitch is also tilted about a
                    // horizontal axis at PIVOT_Y by moving the pivot to the origin, rotating, and
                    // moving back.
                    pose.mulPose(Axis.YP.rotationDegrees(-renderYaw));
                    if (group.equals("pitch")) {
                        pose.translate(0.0D, AncientTurretGeometry.PIVOT_Y, 0.0D);
                        pose.mulPose(Axis.XP.rotationDegrees(renderPitch));
                        pose.translate(0.0D, -AncientTurretGeometry.PIVOT_Y, 0.0D);
                    }
                }
            }
            for (Face f : entry.getValue()) for (int i=0;i<4;i++) {
                // Example: material 2, brass, gives u (2 + 0.015)/8 ≈ 0.252 at uv 0 and (2 +
                // 0.985)/8 ≈ 0.373 at uv 1, so coordinates stay inside the column with a 0.015
                // margin that keeps sampling off the neighbouring columns.
                float u=(f.material+0.015F+f.uv[i][0]*0.97F)/8.0F, v=0.015F+f.uv[i][1]*0.97F;
                out.addVertex(pose.last(), f.v[i][0], f.v[i][1], f.v[i][2]).setColor(255,255,255,255).setUv(u,v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(f.material == 6 ? LightTexture.FULL_BRIGHT : light).setNormal(pose.last(), f.nx, f.ny, f.nz);
            }
            pose.popPose();
        }
        pose.popPose();
    }

    @Override public boolean shouldRenderOffScreen(AncientTurretEntity turret) { return false; }
    /**
     * The block box is grown by three blocks on every side, so geometry drawn outside the block's
     * own cell still counts when culling.
     */
    @Override public AABB getRenderBoundingBox(AncientTurretEntity turret) { return new AABB(turret.getBlockPos()).inflate(3.0D); }
}
