/*
 * Defines a facing block that owns a TerrainDevice block entity and acts as a scanner or, when
 * scanner is false, as a touchable monitor. A right-click on a monitor's front face first
 * refreshes the device's wall through TerrainMonitors (server only). It then maps the hit point
 * onto the whole multi-block display and forwards it to TerrainNetwork as a terminal, wall or
 * image touch, chosen by the display's mode. Any other click, including a sneaking click or a hit
 * on the border, opens TerrainMenu for the device on the server.
 */
package com.welbelix.sgjourney_mobs.terrain;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class TerrainBlock extends BaseEntityBlock {
    /**
     * Set per block instance; it decides placement, whether touches are handled and the menu
     * title, and the codec rebuilds blocks with the same value.
     */
    public final boolean scanner;

    protected DirectionProperty facingProperty() {
        return BlockStateProperties.HORIZONTAL_FACING;
    }

    public static Direction facing(BlockState state) {
        // Casts the state's block to TerrainBlock, so this only works for states of this block or
        // its subclasses.
        return state.getValue(((TerrainBlock) state.getBlock()).facingProperty());
    }

    public TerrainBlock(Properties properties, boolean scanner) {
        super(properties);
        this.scanner = scanner;
        registerDefaultState(stateDefinition.any().setValue(facingProperty(), Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(p -> new TerrainBlock(p, scanner)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(facingProperty());
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the player, so a player looking east places a WEST-facing block; only a
        // non-scanner placed on a top face asks for UP.
        return defaultBlockState().setValue(facingProperty(), !scanner && ctx.getClickedFace() == Direction.UP
                ? Direction.UP : ctx.getHorizontalDirection().getOpposite());
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(facingProperty(), rotation.rotate(state.getValue(facingProperty())));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing, so it
        // reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(facingProperty())));
    }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TerrainDevice(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so TerrainDevice.tick runs only on the server;
        // createTickerHelper also yields null when the type is not DEVICE.
        return level.isClientSide ? null :
                createTickerHelper(type, TerrainRegistration.DEVICE,
                        (blockLevel, pos, blockState, device) -> TerrainDevice.tick(blockLevel, pos, blockState, device));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Scanners skip touch handling and go straight to the menu.
        if (!scanner && level.getBlockEntity(pos) instanceof TerrainDevice device) {
            if (!level.isClientSide) TerrainMonitors.refresh(device);
            // display() supplies the device whose mode and content are shown, which may differ
            // from the clicked one; the geometry below still uses the clicked device's size and
            // origin.
            TerrainDevice render = device.display();
            if (render.mode != 0 && !player.isShiftKeyDown() &&
                    hit.getDirection() == state.getValue(facingProperty())) {
                Vec3 local = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
                // u is the hit's horizontal fraction, 0 to 1, within this block's face, taken from
                // x or z and inverted on the NORTH, EAST and UP faces.
                double u = switch (hit.getDirection()) {
                    case SOUTH -> local.x; case NORTH -> 1 - local.x; case EAST -> 1 - local.z;
                    case WEST -> local.z; case UP -> 1 - local.x; default -> 0;
                };
                Direction rx = TerrainMonitors.right(device);
                // A device without a monitorOrigin is treated as its own origin.
                BlockPos origin = device.monitorOrigin == null ? pos : device.monitorOrigin;
                // Normalised hit position on the whole monitor wall, excluding the border
                double tx3d = (TerrainMonitors.offset(pos, origin, rx) + u - 0.09375) / (device.monitorWidth - 0.1875);
                double ty3d = (TerrainMonitors.offset(pos, origin, TerrainMonitors.down(device))
                        + (hit.getDirection() == Direction.UP ? 1 - local.z : 1 - local.y) - 0.09375)
                        / (device.monitorHeight - 0.1875);
                // 0.09375 is the border on each side, so 0.1875 is removed from the span; e.g.
                // width 2, offset 1, u 0.5 gives (1.5 − 0.09375) / 1.8125 ≈ 0.776. Hits on the
                // border fall outside 0..1 and reach the menu instead.
                if (tx3d >= 0 && tx3d < 1 && ty3d >= 0 && ty3d < 1) {
                    if (!level.isClientSide) {
                        // mode 1: terminal, mode 3: wall image spanning all monitors
                        if (render.mode == 1) {
                            TerrainNetwork.terminalTouch(render, tx3d * render.terminal.canvasWidth,
                                    ty3d * render.terminal.canvasHeight);
                        } else if (render.mode == 3) {
                            TerrainNetwork.touch(render, (int) (tx3d * render.monitorWidth * 256),
                                    (int) (ty3d * render.monitorHeight * 256));
                        } else {
                            // Other modes draw one 256-pixel square centred in the canvas; a 3×2
                            // wall gives canvas 2.8125×1.8125, size 1.8125 and 0.5 side margins,
                            // so tx3d 0.5 maps to tx 128. Hits on those margins are consumed
                            // without a touch.
                            double canvasWidth = device.monitorWidth - 0.1875;
                            double canvasHeight = device.monitorHeight - 0.1875;
                            double size = Math.min(canvasWidth, canvasHeight);
                            int tx = (int) ((tx3d * canvasWidth - (canvasWidth - size) / 2) / size * 256);
                            int ty = (int) ((ty3d * canvasHeight - (canvasHeight - size) / 2) / size * 256);
                            if (tx >= 0 && tx < 256 && ty >= 0 && ty < 256)
                                TerrainNetwork.touch(render, tx, ty);
                        }
                    }
                    // Returning here stops a touch inside the display from also opening the menu.
                    return InteractionResult.sidedSuccess(level.isClientSide);
                }
            }
        }
        if (player instanceof ServerPlayer serverPlayer &&
                level.getBlockEntity(pos) instanceof TerrainDevice device) {
            // The position is written as extra menu data sent to the client.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new TerrainMenu(id, inventory, device),
                    Component.translatable(scanner ? "block.sgjourney_mobs.goauld_terrain_scanner" :
                            "block.sgjourney_mobs.goauld_monitor")), buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
