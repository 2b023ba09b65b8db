/*
 * Draws a text status readout on the monitor block's front face from the block entity's link state
 * and dialing snapshot. The render method isolates its transforms between a push and a pop, then
 * moves the origin onto the facing side with orientToFront. It scales text units down to world
 * size with Y flipped, so lines written at larger y values appear lower on the screen. Each line
 * goes through drawCentered at full brightness. A header and a power line always show; below them
 * come either the link state name, or status, direction, chevron count and destination once the
 * link is connected.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.StargateDisplayMonitorBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.stargate.StargateDisplayMonitorBlock;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

public class StargateDisplayMonitorRenderer implements BlockEntityRenderer<StargateDisplayMonitorBlockEntity> {
    /**
     * One text unit becomes 0.0055 blocks, so the 112-unit destination width limit is about 0.62
     * blocks on screen.
     */
    private static final float CRT_TEXT_SCALE = 0.0055F;
    /**
     * Added to every y in drawCentered and also passed as the power line's own y. The header
     * therefore lands at -36 and the power line at -24.
     */
    private static final float CRT_TEXT_Y_OFFSET = -12.0F;

    private final Font font;

    public StargateDisplayMonitorRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(StargateDisplayMonitorBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = blockEntity.getBlockState().getValue(StargateDisplayMonitorBlock.FACING);
        DialingNetworkManager.LinkState link = blockEntity.getLinkState();
        DialingNetworkManager.Snapshot snapshot = blockEntity.getSnapshot();
        poseStack.pushPose();
        orientToFront(poseStack, facing);
        poseStack.scale(CRT_TEXT_SCALE, -CRT_TEXT_SCALE, CRT_TEXT_SCALE);
        // Full block and sky light are packed here instead of using packedLight, so the screen
        // reads at the same brightness whatever the lighting around the block.
        int crtLight = LightTexture.pack(15, 15);
        drawCentered("STARGATE STATUS", -24.0F, 0xFFB8FFFF, poseStack, bufferSource, crtLight);
        int power = powerPercent(snapshot);
        // Not connected takes the first color whatever the power value; otherwise a reading below
        // 20 percent takes the second color and anything else the third.
        int powerColor = link != DialingNetworkManager.LinkState.CONNECTED ? 0xFF74B9BD : power < 20 ? 0xFFFF7777 : 0xFF7CFF94;
        drawCentered("POWER " + power + "%", CRT_TEXT_Y_OFFSET, powerColor, poseStack, bufferSource, crtLight);
        if (link != DialingNetworkManager.LinkState.CONNECTED) {
            // The enum constant name with underscores turned into spaces is the message, so
            // FREQUENCY_CONFLICT reads "FREQUENCY CONFLICT" and takes the distinct color below.
            drawCentered(link.name().replace('_', ' '), 7.0F,
                    link == DialingNetworkManager.LinkState.FREQUENCY_CONFLICT ? 0xFFFF7777 : 0xFFFFD86B,
                    poseStack, bufferSource, crtLight);
        } else {
            String status = snapshot.status().displayName().getString().toUpperCase(Locale.ROOT);
            drawCentered(status, 3.0F, statusColor(snapshot.status()), poseStack, bufferSource, crtLight);
            String direction = snapshot.connected() ? (snapshot.outgoing() ? "OUTGOING" : "INCOMING") : "GATE OFFLINE";
            drawCentered(direction + "  CHV " + snapshot.chevronsEngaged(), 15.0F,
                    snapshot.connected() ? 0xFFFFD86B : 0xFF74B9BD, poseStack, bufferSource, crtLight);
            // A blank name draws an empty line. Any other name is uppercased and cut to whatever
            // prefix fits in 112 text units.
            var destination = snapshot.destinationName().isBlank()
                    ? ""
                    : font.plainSubstrByWidth(snapshot.destinationName().toUpperCase(Locale.ROOT), 112);
            drawCentered(destination, 27.0F, 0xFFB8FFFF, poseStack, bufferSource, crtLight);
        }
        poseStack.popPose();
    }

    /**
     * Integer percentage of stored energy against the target, for example 250 of 1000 gives 25. It
     * is capped at 100 when storage exceeds the target.
     */
    private static int powerPercent(DialingNetworkManager.Snapshot snapshot) {
        // A zero or negative target reports 0 instead of dividing by it.
        if (snapshot.energyTarget() <= 0L) {
            return 0;
        }
        return (int) Math.min(100L, snapshot.energyStored() * 100L / snapshot.energyTarget());
    }

    /**
     * Moves the origin to the center of the facing side, 0.002 blocks outside the block so the
     * text sits in front of the face. It then turns the pose about Y so text runs across that
     * face. Directions not listed, up and down, leave the pose unchanged.
     */
    private void orientToFront(PoseStack poseStack, Direction facing) {
        switch (facing) {
            case NORTH -> {
                poseStack.translate(0.5F, 0.5F, -0.002F);
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            }
            case SOUTH -> poseStack.translate(0.5F, 0.5F, 1.002F);
            case WEST -> {
                poseStack.translate(-0.002F, 0.5F, 0.5F);
                poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
            }
            case EAST -> {
                poseStack.translate(1.002F, 0.5F, 0.5F);
                poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            }
            default -> {
            }
        }
    }

    private void drawCentered(String text, float y, int color, PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        // Starts the text half its width left of the origin, so a 40-unit string runs from -20 to
        // 20.
        float x = -font.width(text) / 2.0F;
        font.drawInBatch(text, x, y + CRT_TEXT_Y_OFFSET, color, false, poseStack.last().pose(),
                bufferSource, Font.DisplayMode.POLYGON_OFFSET, 0, light);
    }

    /**
     * Statuses listed in the first group share one color, those in the second group another, and
     * any status not listed falls to the default color.
     */
    private int statusColor(DialingComputerBlockEntity.ComputerStatus status) {
        return switch (status) {
            case DIALING, DIALING_PAUSED, WAITING_WORMHOLE, OPENING_IRIS, IRIS_CLOSING,
                    INCOMING_KAWOOSH, INCOMING_MANUAL_OPEN -> 0xFFFFD86B;
            case IDLE, CONNECTED, INCOMING_SECURED -> 0xFF7CFF94;
            default -> 0xFFFF7777;
        };
    }
}
