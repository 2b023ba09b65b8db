/*
 * Extends the Goauld transport rings block so that, on the server, it also works as a timed
 * spawner. A spawn egg used on the block stores its entity id in a compound kept in the ring
 * entity's persistent data. The wrapped ticker runs the normal ring tick and then
 * serverSpawnerTick. That method counts down a delay, needs a nearby player and a low local
 * population, then runs a ring sequence whose materialize tick calls spawnWave. Delay, sequence
 * counter and target Y all live in that compound, and the ring's connected and progress values are
 * set and cleared together with them.
 */
package com.welbelix.sgjourney_mobs.blocks.transporter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.povstalec.sgjourney.common.block_entities.transporter.GoauldTransportRingsEntity;
import net.povstalec.sgjourney.common.blocks.transporter.AbstractTransportRingsBlock;
import net.povstalec.sgjourney.common.blocks.transporter.GoauldTransportRingsBlock;

/**
 * Transport rings that periodically beam in waves of a configured entity type.
 */
public class TransportRingSpawnerBlock extends GoauldTransportRingsBlock
{
	/**
	 * Key of the compound that holds all spawner settings and state; the other keys below are
	 * entries inside it.
	 */
	private static final String ROOT = "sgjourney_mobs_ring_spawner";
	private static final String ENTITY_ID = "EntityId";
	private static final String DELAY = "Delay";
	private static final String MIN_DELAY = "MinSpawnDelay";
	private static final String MAX_DELAY = "MaxSpawnDelay";
	private static final String SPAWN_COUNT = "SpawnCount";
	private static final String MAX_NEARBY = "MaxNearbyEntities";
	private static final String PLAYER_RANGE = "RequiredPlayerRange";
	private static final String SPAWN_RANGE = "SpawnRange";
	private static final String SEQUENCE = "SequenceTicks";
	private static final String TARGET_Y = "TargetY";
	
	/**
	 * Defaults are in ticks or blocks, since DELAY drops by one each server tick and the ranges
	 * are used as block distances.
	 */
	private static final int DEFAULT_INITIAL_DELAY = 20;
	private static final int DEFAULT_MIN_DELAY = 200;
	private static final int DEFAULT_MAX_DELAY = 800;
	private static final int DEFAULT_SPAWN_COUNT = 4;
	private static final int DEFAULT_MAX_NEARBY = 6;
	private static final int DEFAULT_PLAYER_RANGE = 16;
	private static final int DEFAULT_SPAWN_RANGE = 4;
	
	public TransportRingSpawnerBlock(BlockBehaviour.Properties properties)
	{
		super(properties);
	}
	
	@Override
	protected InteractionResult useWithoutItem(BlockState blockState, Level level, BlockPos blockPos, Player player, BlockHitResult blockHitResult)
	{
		// A plain click is handled by the inherited use method, exactly as for ordinary rings.
		use(blockState, level, blockPos, player, blockHitResult);
		
		return InteractionResult.sidedSuccess(level.isClientSide());
	}
	
	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState blockState, Level level, BlockPos blockPos, Player player, InteractionHand hand, BlockHitResult blockHitResult)
	{
		if(stack.getItem() instanceof SpawnEggItem spawnEgg)
		{
			if(!level.isClientSide())
			{
				BlockEntity entity = level.getBlockEntity(blockPos);
				
				if(entity instanceof GoauldTransportRingsEntity rings)
				{
					EntityType<?> entityType = spawnEgg.getType(stack);
					ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
					
					if(key != null)
					{
						// Sets the new type and a short first delay, then stops any running wave.
						// The explicit reset of SEQUENCE and TARGET_Y that follows also covers a
						// stored value at or below zero, which endSequenceIfNecessary skips.
						CompoundTag data = spawnerData(rings);
						data.putString(ENTITY_ID, key.toString());
						data.putInt(DELAY, DEFAULT_INITIAL_DELAY);
						endSequenceIfNecessary((ServerLevel) level, blockPos, blockState, data, rings);
						data.putInt(SEQUENCE, 0);
						data.remove(TARGET_Y);
						
						rings.setChanged();
						
						// Players in creative mode keep the egg.
						if(!player.getAbilities().instabuild)
							stack.shrink(1);
					}
				}
			}
			
			// The egg click reports success even when the block entity or registry key is missing,
			// so the egg is not used in any other way.
			return ItemInteractionResult.sidedSuccess(level.isClientSide());
		}
		
		use(blockState, level, blockPos, player, blockHitResult);

		return ItemInteractionResult.sidedSuccess(level.isClientSide());
	}
	
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType)
	{
		// The parent ticker is wrapped rather than replaced, so ring animation keeps working; if
		// the parent gives no ticker, the spawner logic never runs either.
		BlockEntityTicker<T> normalRingTicker = super.getTicker(level, state, blockEntityType);
		if(normalRingTicker == null)
			return null;
		
		return (tickerLevel, blockPos, blockState, blockEntity) ->
		{
			normalRingTicker.tick(tickerLevel, blockPos, blockState, blockEntity);
			
			if(!tickerLevel.isClientSide() && tickerLevel instanceof ServerLevel serverLevel && blockEntity instanceof GoauldTransportRingsEntity rings)
				serverSpawnerTick(serverLevel, blockPos, blockState, rings);
		};
	}
	
	private static void serverSpawnerTick(ServerLevel level, BlockPos pos, BlockState state, GoauldTransportRingsEntity rings)
	{
		// Until the rings belong to a transporter network, each tick tries to register them and
		// returns without spawning.
		if(rings.getTransporter() == null)
		{
			rings.addTransporterToNetwork();
			rings.updateTransporter();
			rings.setChanged();
			return;
		}
		
		CompoundTag data = spawnerData(rings);
		// Fills in missing keys so the getInt reads below see the defaults rather than 0.
		ensureDefaults(data);
		
		int requiredPlayerRange = data.getInt(PLAYER_RANGE);
		boolean playerNearby = level.hasNearbyAlivePlayer(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, requiredPlayerRange);
		
		if(!playerNearby)
		{
			// With no player in range, any running wave is aborted and the delay does not count
			// down.
			endSequenceIfNecessary(level, pos, state, data, rings);
			return;
		}
		
		int sequenceTicks = data.getInt(SEQUENCE);
		
		// While idle, the spawner leaves rings that are already connected alone, and its delay
		// pauses until they disconnect.
		if(sequenceTicks == 0 && rings.isConnected())
			return;
		
		if(sequenceTicks > 0)
		{
			sequenceTicks++;
			data.putInt(SEQUENCE, sequenceTicks);
			
			int transportHeight = rings.getTransportHeight();
			int materializeTick = rings.getTimeUntilTransport();
			// Worked example: a transport height of 16 ends the sequence at tick 98.
			int sequenceEndTick = transportHeight * 2 + 66;
			
			rings.updateTicks(materializeTick, sequenceTicks);
			
			// The counter reaches 2 at the earliest before this check, so a materialize tick of 1
			// or less never spawns; otherwise the equality fires exactly once per sequence.
			if(sequenceTicks == materializeTick)
				spawnWave(level, pos, data);
			
			// Ends the wave, clears the ring state and schedules the next wave with a fresh random
			// delay.
			if(sequenceTicks >= sequenceEndTick)
			{
				rings.setConnected(false);
				rings.setProgress(-1);
				data.putInt(SEQUENCE, 0);
				data.remove(TARGET_Y);
				resetDelay(data, level.random);
			}
			
			rings.setChanged();
			return;
		}
		
		int delay = data.getInt(DELAY);
		if(delay > 0)
		{
			data.putInt(DELAY, delay - 1);
			rings.setChanged();
			return;
		}
		
		EntityType<?> type = configuredEntityType(data);
		// When the area is full, the spawner waits a whole new random delay instead of checking
		// again next tick.
		if(tooManyNearby(level, pos, type, data))
		{
			resetDelay(data, level.random);
			rings.setChanged();
			return;
		}
		
		// Starts a wave. For example, a gap two blocks above gives emptySpace 2, transport height
		// 16 and a target Y of the ring Y plus 2.
		int emptySpace = calculateEmptySpace(level, pos, state);
		int transportHeight = calculateTransportHeight(emptySpace);
		rings.emptySpace = emptySpace;
		rings.transportHeight = transportHeight;
		data.putInt(TARGET_Y, pos.getY() + emptySpace);
		data.putInt(SEQUENCE, 1);
		rings.setConnected(true);
		rings.updateTicks(rings.getTimeUntilTransport(), 0);
		rings.setChanged();
	}
	
	private static void spawnWave(ServerLevel level, BlockPos ringPos, CompoundTag data)
	{
		// Without a stored target, entities appear one block above the ring.
		BlockPos pos = new BlockPos(ringPos.getX(), data.contains(TARGET_Y) ? data.getInt(TARGET_Y) : ringPos.getY() + 1, ringPos.getZ());
		EntityType<?> type = configuredEntityType(data);
		int count = Math.max(1, data.getInt(SPAWN_COUNT));
		int maxNearby = Math.max(1, data.getInt(MAX_NEARBY));
		
		// Counts around the target block, not the ring. For example, count 4, maxNearby 6 and 4
		// already present leaves 2 attempts.
		int existing = nearbyCount(level, pos, type, data.getInt(SPAWN_RANGE));
		int allowed = Math.max(0, maxNearby - existing);
		int attempts = Math.min(count, allowed);
		
		for(int i = 0; i < attempts; i++)
		{
			Entity entity = type.create(level);
			// A failed create skips that slot without retrying, so fewer entities may appear.
			if(entity == null)
				continue;
			
			// Entities are spaced evenly on a circle of radius 0.58; four attempts use 0, 90, 180
			// and 270 degrees, and a single entity stands at the block center.
			double angle = (Math.PI * 2D) * i / Math.max(1, attempts);
			double radius = attempts <= 1 ? 0D : 0.58D;
			double x = pos.getX() + 0.5D + Math.cos(angle) * radius;
			double y = pos.getY();
			double z = pos.getZ() + 0.5D + Math.sin(angle) * radius;
			
			entity.moveTo(x, y, z, level.random.nextFloat() * 360.0F, 0.0F);
			
			if(entity instanceof Mob mob)
			{
				BlockPos spawnPos = BlockPos.containing(x, y, z);
				// finalizeSpawn uses the SPAWNER spawn type and the local difficulty at the
				// entity's block.
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.SPAWNER, null);
			}
			
			level.addFreshEntity(entity);
		}
	}
	
	// Finds the ring travel offset: the first three-block gap above, or (facing down) a floor with three free blocks over it
	private static int calculateEmptySpace(ServerLevel level, BlockPos pos, BlockState state)
	{
		// Without a FACING property the offset is 0, so the wave targets the ring's own Y.
		if(!state.hasProperty(AbstractTransportRingsBlock.FACING))
			return 0;
		
		Direction facing = state.getValue(AbstractTransportRingsBlock.FACING);
		
		if(facing == Direction.DOWN)
		{
			// Looks for a solid block between 4 and 16 below with three replaceable blocks above
			// it, and returns the offset of the lowest free block; a floor 5 below gives -4.
			for(int i = 4; i <= 16; i++)
			{
				if(!level.getBlockState(pos.below(i)).canBeReplaced() && level.getBlockState(pos.below(i - 1)).canBeReplaced() && level.getBlockState(pos.below(i - 2)).canBeReplaced() && level.getBlockState(pos.below(i - 3)).canBeReplaced())
					return -i + 1;
			}
			
			return 0;
		}
		
		// Returns the first offset where three stacked blocks are replaceable, checking up to 18
		// blocks above; it gives 0 if none is found.
		for(int i = 1; i <= 16; i++)
		{
			if(level.getBlockState(pos.above(i)).canBeReplaced() && level.getBlockState(pos.above(i + 1)).canBeReplaced() && level.getBlockState(pos.above(i + 2)).canBeReplaced())
				return i;
		}
		
		return 0;
	}
	
	private static int calculateTransportHeight(int emptySpace)
	{
		// Upward offsets get 8 extra. For example, 2 gives 16, -4 gives 16 and 0 gives 0.
		if(emptySpace > 0)
			return Math.abs(emptySpace * 4) + 8;
		
		return Math.abs(emptySpace * 4);
	}
	
	private static boolean tooManyNearby(ServerLevel level, BlockPos ringPos, EntityType<?> type, CompoundTag data)
	{
		int spawnRange = data.getInt(SPAWN_RANGE);
		// A stored MAX_NEARBY of 0 or less counts as 1.
		return nearbyCount(level, ringPos, type, spawnRange) >= Math.max(1, data.getInt(MAX_NEARBY));
	}
	
	private static int nearbyCount(ServerLevel level, BlockPos pos, EntityType<?> type, int spawnRange)
	{
		// Uses the block's unit box, widened horizontally by the spawn range (at least 1) and
		// vertically by 4; a range of 4 gives a 9 by 9 by 9 box.
		AABB box = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1D, pos.getY() + 1D, pos.getZ() + 1D)
				.inflate(Math.max(1, spawnRange), 4D, Math.max(1, spawnRange));
		return level.getEntities((Entity) null, box, entity -> entity.isAlive() && entity.getType() == type).size();
	}
	
	private static EntityType<?> configuredEntityType(CompoundTag data)
	{
		// Empty, unparseable or unregistered ids all fall back to pig.
		ResourceLocation id = ResourceLocation.tryParse(data.getString(ENTITY_ID));
		if(id == null)
			return EntityType.PIG;
		
		return BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(EntityType.PIG);
	}
	
	private static CompoundTag spawnerData(GoauldTransportRingsEntity rings)
	{
		// Returns the stored compound itself, so callers edit the saved spawner state directly; it
		// is created empty on first access.
		CompoundTag persistent = rings.getPersistentData();
		if(!persistent.contains(ROOT, Tag.TAG_COMPOUND))
			persistent.put(ROOT, new CompoundTag());
		
		return persistent.getCompound(ROOT);
	}
	
	private static void ensureDefaults(CompoundTag data)
	{
		if(!data.contains(ENTITY_ID))
			data.putString(ENTITY_ID, BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.PIG).toString());
		if(!data.contains(DELAY))
			data.putInt(DELAY, DEFAULT_INITIAL_DELAY);
		if(!data.contains(MIN_DELAY))
			data.putInt(MIN_DELAY, DEFAULT_MIN_DELAY);
		if(!data.contains(MAX_DELAY))
			data.putInt(MAX_DELAY, DEFAULT_MAX_DELAY);
		if(!data.contains(SPAWN_COUNT))
			data.putInt(SPAWN_COUNT, DEFAULT_SPAWN_COUNT);
		if(!data.contains(MAX_NEARBY))
			data.putInt(MAX_NEARBY, DEFAULT_MAX_NEARBY);
		if(!data.contains(PLAYER_RANGE))
			data.putInt(PLAYER_RANGE, DEFAULT_PLAYER_RANGE);
		if(!data.contains(SPAWN_RANGE))
			data.putInt(SPAWN_RANGE, DEFAULT_SPAWN_RANGE);
		if(!data.contains(SEQUENCE))
			data.putInt(SEQUENCE, 0);
	}
	
	private static void resetDelay(CompoundTag data, RandomSource random)
	{
		// Picks a delay from min up to max minus one, for example 200 to 799 with the defaults;
		// the clamping keeps max above min so nextInt gets a positive bound.
		int min = Math.max(1, data.getInt(MIN_DELAY));
		int max = Math.max(min + 1, data.getInt(MAX_DELAY));
		
		data.putInt(DELAY, min + random.nextInt(max - min));
	}
	
	private static void endSequenceIfNecessary(ServerLevel level, BlockPos pos, BlockState state, CompoundTag data, GoauldTransportRingsEntity rings)
	{
		// Acts only while a wave sequence is running.
		if(data.getInt(SEQUENCE) <= 0)
			return;
		
		data.putInt(SEQUENCE, 0);
		data.remove(TARGET_Y);
		rings.setConnected(false);
		rings.setProgress(-1);
		rings.setChanged();
	}
}
