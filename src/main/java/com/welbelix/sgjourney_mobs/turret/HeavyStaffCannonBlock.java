/*
 * A horizontally facing block that forms a 3x3 structure four blocks tall, 36 cells in all, with
 * each cell storing its index in PART. Only the ROOT cell, the centre of the bottom layer, carries
 * a HeavyStaffCannonEntity and a server ticker. Placement makes the clicked position the root
 * after checking all 36 positions, then setPlacedBy fills the other 35 cells and sets the entity's
 * owner and yaw. Use on any cell is forwarded to the root's entity, and breaking any cell clears
 * the whole structure. Scheduled ticks let each cell remove itself once a loaded root is gone.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class HeavyStaffCannonBlock extends HorizontalDirectionalBlock implements EntityBlock {
   /**
    * Part number = y * 9 + (z + 1) * 3 + (x + 1), where x and z run from -1 to 1 and y from 0 to
    * 3, all relative to the root.
    */
   public static final IntegerProperty PART = IntegerProperty.create("part", 0, 35);
   /**
    * Part 4 decodes to x 0, z 0, y 0, the root cell.
    */
   public static final int ROOT = 4;
   public static final MapCodec<HeavyStaffCannonBlock> CODEC = simpleCodec(HeavyStaffCannonBlock::new);

   public HeavyStaffCannonBlock(BlockBehaviour.Properties properties) {
      super(properties);
      this.registerDefaultState(this.defaultBlockState().setValue(PART, ROOT).setValue(FACING, Direction.SOUTH));
   }

   protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
      return CODEC;
   }

   protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      builder.add(PART, FACING);
   }

   public static BlockPos root(BlockPos pos, BlockState state) {
      int part = state.getValue(PART);
      // Inverts the part numbering. Part 35 sits at (+1, +3, +1) and is moved by (-1, -3, -1) back
      // to the root.
      return pos.offset(1 - part % 3, -(part / 9), 1 - part / 3 % 3);
   }

   public static boolean controller(BlockState state) {
      return state.getValue(PART) == ROOT;
   }

   public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
      return controller(state) ? new HeavyStaffCannonEntity(pos, state) : null;
   }

   public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
      // The ticker runs only on the server, only for the root, and only for the DEVICE type, which
      // is what makes the cast safe.
      return level.isClientSide() || !controller(state) || type != TurretRegistration.DEVICE ? null
            : (world, pos, blockState, be) -> ((HeavyStaffCannonEntity) be).serverTick();
   }

   public BlockState getStateForPlacement(BlockPlaceContext context) {
      BlockPos pos = context.getClickedPos();
      // All 36 positions, the clicked one included, must be below build height, inside the world
      // border and replaceable; returning null cancels placement.
      for (int y = 0; y < 4; y++) {
         for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
               BlockPos target = pos.offset(x, y, z);
               if (target.getY() >= context.getLevel().getMaxBuildHeight()
                     || !context.getLevel().getWorldBorder().isWithinBounds(target)
                     || !context.getLevel().getBlockState(target).canBeReplaced()) {
                  return null;
               }
            }
         }
      }
      // The default state is already ROOT. Facing is set opposite to the player's horizontal
      // direction.
      return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
   }

   public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
      super.setPlacedBy(level, pos, state, placer, stack);
      if (level.isClientSide()) {
         return;
      }
      for (int y = 0; y < 4; y++) {
         for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
               // Flag 2 sends each new cell to clients without neighbour block updates.
               int part = y * 9 + (z + 1) * 3 + x + 1;
               if (part != ROOT) {
                  level.setBlock(pos.offset(x, y, z), state.setValue(PART, part), 2);
               }
            }
         }
      }
      if (level.getBlockEntity(pos) instanceof HeavyStaffCannonEntity cannon) {
         if (placer != null) {
            // Owner is only set when there is a placer entity; yaw always follows the placed
            // facing.
            cannon.owner = placer.getUUID();
         }
         cannon.yaw = state.getValue(FACING).toYRot();
         cannon.changed();
      }
   }

   protected RenderShape getRenderShape(BlockState state) {
      return RenderShape.INVISIBLE;
   }

   /**
    * Every cell's outline is a full cube in both branches; only collision follows the model.
    */
   protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
      if (state.getValue(PART) / 9 == 0) {
         return Shapes.block();
      }
      return Block.box(0, 0, 0, 16, 16, 16);
   }

   protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
      return CannonShapes.get(state.getValue(FACING), state.getValue(PART));
   }

   protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
      return interact(state, level, pos, player, player.getMainHandItem());
   }

   protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                             Player player, InteractionHand hand, BlockHitResult hit) {
      // Off-hand use is skipped, so one click reaches the cannon only once.
      if (hand != InteractionHand.MAIN_HAND) {
         return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
      }
      interact(state, level, pos, player, stack);
      return ItemInteractionResult.sidedSuccess(level.isClientSide());
   }

   private InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, ItemStack stack) {
      // The cannon logic runs only on the server, through the root's entity, whichever cell was
      // clicked; the client still reports success.
      if (!level.isClientSide() && level.getBlockEntity(root(pos, state)) instanceof HeavyStaffCannonEntity cannon) {
         cannon.interact(player, stack);
      }
      return InteractionResult.sidedSuccess(level.isClientSide());
   }

   public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
      if (!level.isClientSide()) {
         BlockPos root = root(pos, state);
         // When a non-root cell is broken, the root is destroyed with drops unless the player is
         // in creative mode.
         if (!controller(state)) {
            level.destroyBlock(root, !player.isCreative());
         }
         for (int y = 0; y < 4; y++) {
            for (int z = -1; z <= 1; z++) {
               for (int x = -1; x <= 1; x++) {
                  BlockPos target = root.offset(x, y, z);
                  // The remaining cells are removed without drops, leaving the broken cell to
                  // normal block breaking.
                  if (!target.equals(pos) && level.getBlockState(target).is(this)) {
                     level.removeBlock(target, false);
                  }
               }
            }
         }
      }
      return super.playerWillDestroy(level, pos, state, player);
   }

   protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
      // The crew is dropped only on the server, when the block really changes type and
      // MountedControlDevices.assembling does not report this position.
      if (!state.is(next.getBlock()) && !level.isClientSide() && !MountedControlDevices.assembling(pos)
            && level.getBlockEntity(pos) instanceof ControlledCannon cannon) {
         cannon.crew().drop();
      }
      super.onRemove(state, level, pos, next, moving);
   }

   protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
      super.onPlace(state, level, pos, old, moved);
      if (!level.isClientSide()) {
         // Schedules a first check, 40 ticks after placement, that the root still exists.
         level.scheduleTick(pos, this, 40);
      }
   }

   protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
      BlockPos anchor = root(pos, state);
      // A cell only removes itself when the root's chunk is loaded, so an unloaded root does not
      // strip the structure.
      if (level.hasChunkAt(anchor) && !level.getBlockState(anchor).is(this)) {
         level.removeBlock(pos, false);
      }
   }

   protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor, LevelAccessor level,
                                    BlockPos pos, BlockPos neighborPos) {
      // Any neighbour change reschedules the root check 20 ticks later and leaves the state
      // unchanged.
      level.scheduleTick(pos, this, 20);
      return state;
   }

   public BlockState rotate(BlockState state, Rotation rotation) {
      int part = state.getValue(PART);
      int x = part % 3 - 1;
      int z = part / 3 % 3 - 1;
      // The layer is kept through part / 9 * 9 while the x and z offsets rotate. With
      // CLOCKWISE_90, part 5 at (1, 0) becomes (0, 1), which is part 7.
      BlockPos offset = new BlockPos(x, 0, z).rotate(rotation);
      return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
            .setValue(PART, part / 9 * 9 + (offset.getZ() + 1) * 3 + offset.getX() + 1);
   }

   public BlockState mirror(BlockState state, Mirror mirror) {
      int part = state.getValue(PART);
      int x = part % 3 - 1;
      int z = part / 3 % 3 - 1;
      // LEFT_RIGHT flips the z offset and FRONT_BACK flips the x offset; the layer stays the same.
      if (mirror == Mirror.LEFT_RIGHT) {
         z = -z;
      }
      if (mirror == Mirror.FRONT_BACK) {
         x = -x;
      }
      return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
            .setValue(PART, part / 9 * 9 + (z + 1) * 3 + x + 1);
   }

}
