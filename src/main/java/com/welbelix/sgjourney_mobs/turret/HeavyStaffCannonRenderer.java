/*
 * Draws the cannon from a quad mesh read from a JSON resource once, when the class loads. The
 * quads are split into three groups: the base turns with the block's facing, the yaw group with
 * the turret yaw, and the pitch group with yaw and then pitch about the barrel pivot. Opaque quads
 * are drawn in one pass and glass quads in a second, translucent pass. The texture is divided into
 * one column per material.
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
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

public final class HeavyStaffCannonRenderer implements BlockEntityRenderer<HeavyStaffCannonEntity> {
	private static final ResourceLocation TEXTURE = TurretRegistration.id("textures/turret/heavy_staff_cannon_turret.png");
	/**
	 * One quad with four vertex positions, its UVs within a material cell, an index into
	 * MATERIALS, a group name and a unit normal.
	 */
	private record Face(float[][] v, float[][] uv, int material, String group, float nx, float ny, float nz) {}
	/**
	 * List order sets each material's texture column, and index 5 ("glass") selects the
	 * translucent pass.
	 */
	private static final List<String> MATERIALS = List.of("metal", "edge", "gold", "gold_light", "sand", "glass", "black", "glow");
	/**
	 * A load failure throws IllegalStateException while the class initializes.
	 */
	private static final List<Face> FACES = load();

	public HeavyStaffCannonRenderer(BlockEntityRendererProvider.Context context) {}

	private static List<Face> load() {
		try (InputStream in = HeavyStaffCannonRenderer.class.getResourceAsStream("/assets/sgjourney_mobs/models/mesh/heavy_staff_cannon_turret.json")) {
			if (in == null) throw new IOException("Missing cannon mesh");
			JsonObject mesh = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			List<Face> faces = new ArrayList<>();
			for (JsonElement raw : mesh.getAsJsonArray("quads")) {
				// Quads without a "uv" array use the full cell, with corners in this order.
				JsonObject q = raw.getAsJsonObject(); float[][] v = new float[4][3], uv = {{0,0},{0,1},{1,1},{1,0}};
				for (int i = 0; i < 4; i++) for (int a = 0; a < 3; a++) v[i][a] = q.getAsJsonArray("v").get(i).getAsJsonArray().get(a).getAsFloat();
				if (q.has("uv")) for (int i = 0; i < 4; i++) for (int a = 0; a < 2; a++) uv[i][a] = q.getAsJsonArray("uv").get(i).getAsJsonArray().get(a).getAsFloat();
				// The normal is the cross product of edges v0→v1 and v0→v2, and that single normal
				// is used for all four vertices.
				float ax = v[1][0]-v[0][0], ay = v[1][1]-v[0][1], az = v[1][2]-v[0][2], bx = v[2][0]-v[0][0], by = v[2][1]-v[0][1], bz = v[2][2]-v[0][2];
				float nx = ay*bz-az*by, ny = az*bx-ax*bz, nz = ax*by-ay*bx, len = (float) Math.sqrt(nx*nx+ny*ny+nz*nz);
				// Skip degenerate quads that have no usable normal
				if (len < 1e-7) continue; faces.add(new Face(v, uv, MATERIALS.indexOf(q.get("material").getAsString()), q.get("group").getAsString(), nx/len, ny/len, nz/len));
			}
			return List.copyOf(faces);
		} catch (IOException | RuntimeException ex) { throw new IllegalStateException("Unable to load heavy staff cannon mesh", ex); }
	}

	@Override
	public void render(HeavyStaffCannonEntity d, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		float yaw = d.renderYaw(partial), pitch = d.renderPitch(partial);
		pose.pushPose(); pose.translate(.5, 0, .5);
		// Each group is visited in both passes, and the face filter keeps only glass or only
		// non-glass quads for the pass.
		for (boolean glass : new boolean[]{false, true}) for (String group : List.of("base", "yaw", "pitch")) {
			pose.pushPose();
			// Angles are negated to match the sign convention the entity uses for yaw. The pitch
			// group rotates about the horizontal axis at height 2.95, the same pivot the entity
			// uses for aiming and the muzzle.
			if (group.equals("base")) pose.mulPose(Axis.YP.rotationDegrees(-d.getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot()));
			else if (group.equals("yaw")) pose.mulPose(Axis.YP.rotationDegrees(-yaw));
			else { pose.mulPose(Axis.YP.rotationDegrees(-yaw)); pose.translate(0, 2.95, 0); pose.mulPose(Axis.XP.rotationDegrees(pitch)); pose.translate(0, -2.95, 0); }
			VertexConsumer out = buffers.getBuffer(glass ? RenderType.entityTranslucent(TEXTURE) : RenderType.entityCutoutNoCull(TEXTURE));
			for (Face f : FACES) if (f.group.equals(group) && f.material == 5 == glass) for (int i = 0; i < 4; i++) {
				// Each of the 8 columns is 1/8 of the texture width, and the cell is inset by 1.5%
				// on each side to avoid sampling neighbours. For example, material 2 with u=0
				// gives (2+0.015)/8 ≈ 0.252, and with u=1 gives (2+0.985)/8 ≈ 0.373.
				float u = (f.material + .015F + f.uv[i][0] * .97F) / 8F, v = .015F + f.uv[i][1] * .97F;
				out.addVertex(pose.last(), f.v[i][0], f.v[i][1], f.v[i][2]).setColor(255,255,255,255).setUv(u, v)
					.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose.last(), f.nx, f.ny, f.nz);
			}
			pose.popPose();
		}
		pose.popPose();
	}
	/**
	 * The model reaches well beyond its own block, so it is drawn even when the block itself is
	 * off screen.
	 */
	@Override public boolean shouldRenderOffScreen(HeavyStaffCannonEntity d) { return true; }
	/**
	 * The block box is grown by 2 on every side and then by 3 more upward, covering the 3×3×4
	 * model with margin.
	 */
	@Override public AABB getRenderBoundingBox(HeavyStaffCannonEntity d) { return new AABB(d.getBlockPos()).inflate(2).expandTowards(0, 3, 0); }
}
