/*
 * A horizontally facing block with an invisible render shape that anchors a multiblock galaxy-map
 * display and owns a GalaxyMapEntity. Placement picks a facing from the clicked face or the
 * player's view, asks GalaxyMapStructure whether the footprint fits, and checks that the player
 * may edit every cell. On the server, setPlacedBy assembles the structure and onRemove dismantles
 * it once the anchor becomes a different block. Right-clicks go through the static open helper,
 * and only the server gets a ticker, which keeps the entity's snapshot current.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GalaxyMapBlock extends BaseEntityBlock {
   /**
    * simpleCodec uses the one-argument constructor, so a block decoded from this codec always has
    * tall set to false.
    */
   public static final MapCodec<GalaxyMapBlock> CODEC = simpleCodec(GalaxyMapBlock::new);
   public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
   /**
    * Fixed at construction and passed to the structure calls for fit, cell list, assembly, shape
    * and dismantling.
    */
   private final boolean tall;

   protected MapCodec<? extends BaseEntityBlock> codec() {
      return CODEC;
   }

   public GalaxyMapBlock(BlockBehaviour.Properties properties) {
      this(properties, false);
   }

   public GalaxyMapBlock(BlockBehaviour.Properties properties, boolean tall) {
      super(properties);
      this.tall = tall;
      // North is only the default; getStateForPlacement always sets the real facing.
      this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
   }

   public boolean isTall() {
      return this.tall;
   }

   protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      builder.add(new Property[]{FACING});
   }

   public BlockState getStateForPlacement(BlockPlaceContext context) {
      // Example: clicking the east side of a block gives EAST; clicking a top or bottom face while
      // looking north gives SOUTH, the opposite of the view direction.
      Direction facing = context.getClickedFace().getAxis().isHorizontal() ? context.getClickedFace() : context.getHorizontalDirection().getOpposite();
      // Returning null from getStateForPlacement makes Minecraft cancel the placement, so nothing
      // is placed when the footprint does not fit.
      if (!GalaxyMapStructure.fits(context.getLevel(), context.getClickedPos(), facing, this.tall)) {
         return null;
      } else {
         Player player = context.getPlayer();
         // Without a player, such as a non-player placement, the per-cell permission check is
         // skipped and only the fit test applies.
         if (player != null) {
            // Every cell of the multiblock must be editable by the placing player
            for(GalaxyMapStructure.Cell cell : GalaxyMapStructure.cells(this.tall)) {
               BlockPos target = GalaxyMapStructure.position(context.getClickedPos(), facing, cell.u(), cell.v());
               // A single refused cell rejects the whole multiblock rather than placing part of
               // it.
               if (!player.mayUseItemAt(target, context.getClickedFace(), context.getItemInHand())) {
                  return null;
               }
            }
         }

         return this.defaultBlockState().setValue(FACING, facing);
      }
   }

   public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity owner, ItemStack item) {
      super.setPlacedBy(level, pos, state, owner, item);
      // Assembly runs only on the server, so the client never builds the structure itself.
      if (!level.isClientSide) {
         GalaxyMapStructure.assemble(level, pos, state.getValue(FACING), this.tall);
      }

   }

   protected RenderShape getRenderShape(BlockState state) {
      // The anchor's own model is not drawn; the board's visuals come from the block entity
      // renderer.
      return RenderShape.INVISIBLE;
   }

   public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
      return new GalaxyMapEntity(pos, state);
   }

   protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
      // Uses the shape of cell (0, 0), the anchor, turned to the block's facing.
      return GalaxyMapStructure.shape(0, 0, state.getValue(FACING), this.tall);
   }

   protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
      return open(level, pos, player);
   }

   /**
    * Returns FAIL when the level forbids the player to interact here and PASS when no
    * GalaxyMapEntity is present. Otherwise the client hands the board to clientOpen, and
    * sidedSuccess gives SUCCESS on the client and CONSUME on the server.
    */
   static InteractionResult open(Level level, BlockPos pos, Player player) {
      if (!level.mayInteract(player, pos)) {
         return InteractionResult.FAIL;
      } else if (!(level.getBlockEntity(pos) instanceof GalaxyMapEntity board)) {
         return InteractionResult.PASS;
      } else {
         if (level.isClientSide) {
            GalaxyMapEntity.clientOpen.accept(board);
         }

         return InteractionResult.sidedSuccess(level.isClientSide);
      }
   }

   public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
      // The client gets no ticker. createTickerHelper yields null unless the requested type is the
      // galaxy-map entity type.
      return level.isClientSide ? null : createTickerHelper(type, GalaxyMapRegistration.ENTITY.get(), (tickLevel, tickPos, tickState, tickEntity) -> GalaxyMapEntity.tick(tickLevel, tickPos, tickState, tickEntity));
   }

   protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
      // Skips same-block state changes, so dismantling happens only on real removal or
      // replacement, and it runs before super.onRemove removes the block entity.
      if (!state.is(next.getBlock()) && !level.isClientSide) {
         GalaxyMapStructure.dismantle(level, pos, state.getValue(FACING), this.tall);
      }

      super.onRemove(state, level, pos, next, moving);
   }

   /**
    * Rotation and mirroring leave the state untouched, so FACING keeps the value set at placement.
    */
   protected BlockState rotate(BlockState state, Rotation rotation) {
      return state;
   }

   protected BlockState mirror(BlockState state, Mirror mirror) {
      return state;
   }
}
