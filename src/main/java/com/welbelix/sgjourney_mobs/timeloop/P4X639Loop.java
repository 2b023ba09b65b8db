/*
 * Runs a repeating-time puzzle across three dimensions: a public hub level with a Stargate players
 * can reach, and two copy levels, A and B, whose roles as active and spare are set by the
 * persisted slot in LoopState. On a new save it builds the arrival platforms, snapshots every
 * chunk of the 512-block square of copy A to NBT files, and restores them into B; after that the
 * server tick refills one spare chunk per tick so the next copy is always pristine. The gate and
 * travel event handlers keep players inside the active copy and turn attempts to leave into an
 * incoming-wormhole sequence that ends in a swap of the copies. The reset count drives
 * advancements and ends the loop after LIMIT swaps. The static internal flag lets this code's own
 * teleports and dials pass its handlers, and operator commands report status and control reset,
 * finish, retry and rescue.
 */
package com.welbelix.sgjourney_mobs.timeloop;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.povstalec.sgjourney.common.block_entities.StructureGenEntity;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.data.Universe;
import net.povstalec.sgjourney.common.events.custom.StargateEvent;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.Galaxy;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.BlockEntityStargate;
import net.povstalec.sgjourney.common.sgjourney.stargate.Stargate;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class P4X639Loop {
	/**
	 * PLANET is the public hub players reach by Stargate; A and B are the two interchangeable
	 * copies, used in turn as active and spare.
	 */
	public static final ResourceKey<Level> PLANET = key("p4x_639");
	public static final ResourceKey<Level> A = key("p4x_639_a");
	public static final ResourceKey<Level> B = key("p4x_639_b");

	/**
	 * The loop area runs from MIN to MIN + CHUNKS * 16 - 1, that is -256..255 on x and z, matching
	 * the 512-wide border set in started; TOTAL is 1024 chunk snapshots.
	 */
	public static final int MIN = -256;
	public static final int CHUNKS = 32;
	public static final int TOTAL = CHUNKS * CHUNKS;
	/**
	 * Number of swaps after which swap sets the phase to COMPLETE.
	 */
	public static final int LIMIT = 3;
	/**
	 * Sent on entry to a player whose stored epoch is lower than the current reset count.
	 */
	public static final String LINE = "Anyway, I’m sorry, but that just happens to be how I feel about it. What do you think?";
	public static final String END = "The time loop has ended. There’s no telling how long we were trapped. Time is moving forward again.";

	/**
	 * Persistent player tag holding the reset count the player saw at their last entry.
	 */
	private static final String EPOCH = "SGMobsP4X639Epoch";
	private static final System.Logger LOG = System.getLogger("SGMobs/P4X639");
	/**
	 * Raised while this code teleports or dials on its own, so the handlers below let those moves
	 * through; callers save and restore the old value, so nested uses keep the outer setting.
	 */
	private static boolean internal;
	/**
	 * Per-run caches for the address and gate checks; started clears them because static fields
	 * outlive one server instance in the same JVM.
	 */
	private static boolean publicAddressChecked;
	private static boolean gateSetupChecked;

	private P4X639Loop() {
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", path);
	}

	private static ResourceKey<Level> key(String path) {
		return ResourceKey.create(Registries.DIMENSION, id(path));
	}

	/**
	 * True only for the two copies, never for the hub.
	 */
	private static boolean copy(ResourceKey<Level> dimension) {
		return dimension.equals(A) || dimension.equals(B);
	}

	/**
	 * Slot 0 makes A active and B spare; swap flips the slot with 1 - slot.
	 */
	private static ServerLevel active(MinecraftServer server, LoopState state) {
		return server.getLevel(state.slot == 0 ? A : B);
	}

	private static ServerLevel spare(MinecraftServer server, LoopState state) {
		return server.getLevel(state.slot == 0 ? B : A);
	}

	/**
	 * One compressed snapshot per chunk index under the world folder, so the snapshots persist
	 * between runs and survive a FAILED state.
	 */
	private static Path file(MinecraftServer server, int index) {
		return server.getWorldPath(LevelResource.ROOT).resolve("sgmobs/p4x639/pristine/chunk_" + index + ".nbt");
	}

	/**
	 * Maps an index to its chunk's lowest corner in row-major order: index 33 gives x = -256 + 1 *
	 * 16 = -240 and z = -256 + 1 * 16 = -240; index 1023 gives 240, 240. Y starts at the minimum
	 * build height so a snapshot covers the whole column.
	 */
	private static BlockPos origin(ServerLevel level, int index) {
		return new BlockPos(MIN + (index % CHUNKS) * 16, level.getMinBuildHeight(), MIN + (index / CHUNKS) * 16);
	}

	private static void message(ServerPlayer player, String text) {
		player.sendSystemMessage(Component.literal(text));
	}

	/**
	 * Awards the single "triggered" criterion only when the advancement exists and is not yet
	 * done, so the tick can call this for every player without repeating grants.
	 */
	static void award(ServerPlayer player, String name) {
		AdvancementHolder advancement = player.server.getAdvancements().get(id("p4x639/" + name));
		if (advancement != null && !player.getAdvancements().getOrStartProgress(advancement).isDone()) {
			player.getAdvancements().award(advancement, "triggered");
		}
	}

	/**
	 * Only participants earn anything; the completion advancement also needs the COMPLETE phase,
	 * and the golf one needs membership in golfers.
	 */
	private static void awards(ServerPlayer player, LoopState state) {
		if (state.participants.contains(player.getUUID())) {
			award(player, "window_of_opportunity");
			if (state.phase == LoopState.COMPLETE) {
				award(player, "time_moves_forward");
			}
			if (state.golfers.contains(player.getUUID())) {
				award(player, "backswing");
			}
		}
	}

	/**
	 * Puts the entity at the fixed arrival point (0.5, y, -10.5) facing yaw 180, with motion and
	 * fall distance cleared so the landing does no harm; internal is raised so the travel handlers
	 * do not treat the move as an escape.
	 */
	private static void move(Entity entity, ServerLevel level, double y) {
		boolean old = internal;
		internal = true;
		try {
			entity.stopRiding();
			entity.setDeltaMovement(0, 0, 0);
			entity.teleportTo(level, 0.5, y, -10.5, Set.of(), 180.0F, 0.0F);
			entity.fallDistance = 0.0F;
		} finally {
			internal = old;
		}
	}

	/**
	 * Sends the player to the active copy's arrival height and marks them waiting, and also
	 * participant unless the loop is complete. The epoch check sends LINE only to someone who was
	 * here before a later swap: a stored epoch of 1 with resets at 2 sends it, while a first visit
	 * has no tag and gets nothing. The new epoch is stored last.
	 */
	private static void enter(ServerPlayer player, LoopState state, boolean repeat) {
		ServerLevel level = active(player.server, state);
		if (level == null) {
			return;
		}
		move(player, level, state.arrivalY);
		if (state.phase != LoopState.COMPLETE) {
			state.participants.add(player.getUUID());
		}
		state.waiting.add(player.getUUID());
		state.setDirty();
		awards(player, state);
		if (player.getPersistentData().contains(EPOCH) && player.getPersistentData().getInt(EPOCH) < state.resets) {
			message(player, LINE);
		}
		player.getPersistentData().putInt(EPOCH, state.resets);
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		internal = false;
		publicAddressChecked = false;
		gateSetupChecked = false;
		MinecraftServer server = event.getServer();
		// Any missing dimension throws, because every later step assumes all three exist.
		for (ResourceKey<Level> key : List.of(PLANET, A, B)) {
			ServerLevel level = server.getLevel(key);
			if (level == null) {
				throw new IllegalStateException("Missing P4X-639 dimension " + key.location());
			}
			// A 512-wide border centered on 0 matches the -256..255 snapshot area.
			level.getWorldBorder().setCenter(0, 0);
			level.getWorldBorder().setSize(512);
		}
		LoopState state = LoopState.get(server);
		// A new save starts preparation at cursor -1, which makes the first prepare step build the
		// platforms.
		if (state.phase == LoopState.NEW) {
			state.phase = LoopState.PREPARING;
			state.cursor = -1;
			state.commit(server);
		}
	}

	@SubscribeEvent
	public static void connect(StargateEvent.Connect event) {
		// Dials started by incoming run with internal set and must reach a copy, so they skip this
		// check.
		if (internal) {
			return;
		}
		ResourceKey<Level> target = event.getConnectedStargate().getDimension();
		LoopState state = LoopState.get(event.getServer());
		// No gate may connect into a copy from outside, and the hub accepts connections only while
		// the loop is READY.
		if (copy(target) || (target.equals(PLANET) && state.phase != LoopState.READY)) {
			event.setCanceled(true);
			event.getStargate().resetStargate(StargateInfo.Feedback.TARGET_OUTSIDE_STARGATE_NETWORK);
		}
	}

	@SubscribeEvent
	public static void dial(StargateEvent.Dial event) {
		// Only dials from a gate inside a copy are handled; once the loop is complete they proceed
		// normally.
		if (internal || !copy(event.getStargate().getDimension())) {
			return;
		}
		LoopState state = LoopState.get(event.getServer());
		if (state.phase == LoopState.COMPLETE) {
			return;
		}
		event.setCanceled(true);
		// Every dialing step is cancelled, but only the final EXECUTE step starts the repeat,
		// aimed at the dialing gate.
		if (event.action() == Dialing.Action.EXECUTE) {
			event.getStargate().resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_AUTOCLOSE);
			request(event.getServer(), state, BlockPos.containing(event.getStargate().getPosition()));
		}
	}

	@SubscribeEvent
	public static void traverse(StargateEvent.WormholeTravel event) {
		if (internal) {
			return;
		}
		LoopState state = LoopState.get(event.getServer());
		// Travel into a copy or the hub is refused in every phase except READY.
		if ((copy(event.getDestinationStargate().getDimension()) || event.getDestinationStargate().getDimension().equals(PLANET))
				&& state.phase != LoopState.READY) {
			event.setCanceled(true);
			return;
		}
		// Stepping out of a copy through a gate is blocked until COMPLETE; a player who tries
		// starts the repeat, aimed at that gate, while other travelers are only stopped.
		if (copy(event.getStargate().getDimension()) && state.phase != LoopState.COMPLETE) {
			event.setCanceled(true);
			if (event.getTraveler() instanceof ServerPlayer) {
				request(event.getServer(), state, BlockPos.containing(event.getStargate().getPosition()));
			}
		}
	}

	@SubscribeEvent
	public static void travel(EntityTravelToDimensionEvent event) {
		if (internal || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		LoopState state = LoopState.get(player.server);
		// Any change of dimension out of a copy before COMPLETE is cancelled and starts the repeat
		// with the default target point.
		if (copy(player.level().dimension()) && !player.level().dimension().equals(event.getDimension()) && state.phase != LoopState.COMPLETE) {
			event.setCanceled(true);
			request(player.server, state, null);
		}
	}

	@SubscribeEvent
	public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (internal || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		LoopState state = LoopState.get(player.server);
		// There are three cases. Arriving at the hub sends the player into the active copy when
		// READY, and to overworld spawn otherwise. Leaving a copy for any non-copy dimension ends
		// waiting after completion, and otherwise pulls the player back and starts the repeat.
		// Entering a copy directly during READY or INCOMING puts the player at the active copy's
		// arrival point.
		if (player.level().dimension().equals(PLANET)) {
			if (state.phase == LoopState.READY) {
				enter(player, state, true);
			} else {
				message(player, "P4X-639 is unavailable.");
				rescue(player, state);
			}
		} else if (copy(event.getFrom()) && !copy(player.level().dimension())) {
			if (state.phase == LoopState.COMPLETE) {
				state.waiting.remove(player.getUUID());
				state.setDirty();
			} else {
				enter(player, state, false);
				request(player.server, state, null);
			}
		} else if (copy(player.level().dimension()) && (state.phase == LoopState.READY || state.phase == LoopState.INCOMING)) {
			enter(player, state, true);
		}
	}

	@SubscribeEvent
	public static void resetProtection(LivingIncomingDamageEvent event) {
		// While the incoming wormhole counts down, all damage to living entities in the copies is
		// cancelled.
		if (copy(event.getEntity().level().dimension()) && event.getEntity().level() instanceof ServerLevel level
				&& LoopState.get(level.getServer()).phase == LoopState.INCOMING) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		LoopState state = LoopState.get(player.server);
		// Progress of players recorded by a full reset is cleared at their first login after it;
		// clearTestProgress also removes them from resetPlayers, so the local flag keeps the
		// earlier answer.
		boolean resetPlayer = state.resetPlayers.contains(player.getUUID());
		if (resetPlayer) {
			clearTestProgress(player, state);
		}
		// This reads as (not a reset player and no reset running) or (player outside all loop
		// dimensions), so only a player logging in inside a loop dimension who was reset, or while
		// a reset runs, is rescued.
		if (!resetPlayer && !state.resetting
				|| (!copy(player.level().dimension()) && !player.level().dimension().equals(PLANET))) {
			awards(player, state);
			if (copy(player.level().dimension()) && (state.phase == LoopState.READY || state.phase == LoopState.INCOMING || state.phase == LoopState.COMPLETE)) {
				// A player in a copy is stale when standing in the spare copy or carrying an epoch
				// from another reset count; stale players are re-entered, and after completion
				// they are also told the loop has ended.
				boolean stale = !player.level().dimension().equals(active(player.server, state).dimension())
						|| player.getPersistentData().getInt(EPOCH) != state.resets;
				if (stale) {
					enter(player, state, true);
				}
				if (stale && state.phase == LoopState.COMPLETE) {
					message(player, END);
				}
			}
		} else {
			rescue(player, state);
		}
	}

	/**
	 * Starts the repeat only from READY and only when someone is in the active copy, and each such
	 * player becomes participant and waiting. A null target falls back to the point (0, arrivalY +
	 * 2, 6) on the platform, from which target picks the nearest gate; the point is stored packed
	 * into a long.
	 */
	private static void request(MinecraftServer server, LoopState state, BlockPos target) {
		if (state.phase != LoopState.READY) {
			return;
		}
		ServerLevel level = active(server, state);
		if (level == null || level.players().isEmpty()) {
			return;
		}
		for (ServerPlayer player : level.players()) {
			state.participants.add(player.getUUID());
			state.waiting.add(player.getUUID());
		}
		state.phase = LoopState.INCOMING;
		state.incomingTicks = 0;
		state.wormholeReadyTicks = 0;
		state.targetGate = (target == null ? new BlockPos(0, state.arrivalY + 2, 6) : target).asLong();
		state.commit(server);
		for (ServerPlayer player : level.players()) {
			message(player, "Unscheduled incoming wormhole. The sequence is repeating...");
		}
	}

	/**
	 * Returns the registered gate in the active copy with the smallest squared distance to the
	 * stored target point, or null when that copy has no gates.
	 */
	private static Stargate target(MinecraftServer server, LoopState state) {
		return StargateNetwork.get(server).getStargatesInDimension(active(server, state).dimension()).stream()
				.min(Comparator.comparingDouble(gate -> gate.getPosition()
						.distanceToSqr(BlockPos.of(state.targetGate).getCenter()))).orElse(null);
	}

	/**
	 * Iterates over a copy of the gate list, so the loop does not depend on the network list
	 * staying the same while gates disconnect.
	 */
	private static void close(MinecraftServer server, ServerLevel level) {
		for (Stargate gate : List.copyOf(StargateNetwork.get(server).getStargatesInDimension(level.dimension()))) {
			gate.bypassDisconnect(StargateInfo.Feedback.CONNECTION_ENDED_BY_AUTOCLOSE.withInfo());
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		LoopState state = LoopState.get(server);
		// NEW waits for started to begin preparation; FAILED stays paused until the retry command.
		if (state.phase == LoopState.NEW || state.phase == LoopState.FAILED) {
			return;
		}
		// Any exception in a tick moves the loop to FAILED and keeps the error text for status;
		// the snapshot files are not touched.
		try {
			if (state.phase == LoopState.RESETTING) {
				resetTick(server, state);
				return;
			}
			P4X639Golf.installChest(server, state);
			// Runs once per server run, as soon as the loop is playable.
			if (!publicAddressChecked && (state.phase == LoopState.READY || state.phase == LoopState.COMPLETE)) {
				checkPublicAddress(server);
			}
			if (state.phase == LoopState.PREPARING) {
				prepare(server, state);
				return;
			}
			// Before the first repeat of each run, gate setup is finished in all three levels, and
			// the hub must have at least one registered gate, because incoming dials from it.
			if (!gateSetupChecked && (state.phase == LoopState.READY || state.phase == LoopState.INCOMING)) {
				for (ResourceKey<Level> key : List.of(PLANET, A, B)) {
					finishArrivalGate(server.getLevel(key));
				}
				if (StargateNetwork.get(server).getStargatesInDimension(PLANET).isEmpty()) {
					throw new IllegalStateException("P4X-639 public gate blocks are missing; repair the gate before retrying.");
				}
				gateSetupChecked = true;
			}
			ServerLevel level = active(server, state);
			if (level == null) {
				return;
			}
			// Players standing in the spare copy are moved to the active one; waiting players
			// found outside the copies are pulled back and start the repeat.
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				awards(player, state);
				if (copy(player.level().dimension()) && !player.level().dimension().equals(level.dimension())) {
					enter(player, state, true);
				}
				if (state.waiting.contains(player.getUUID()) && !copy(player.level().dimension()) && state.phase != LoopState.COMPLETE) {
					enter(player, state, false);
					request(server, state, null);
				}
			}
			for (ServerPlayer player : List.copyOf(level.players())) {
				// The non-short-circuit | makes sure both sets are updated; the state is marked
				// dirty only if either add changed something.
				if (state.phase != LoopState.COMPLETE && (state.participants.add(player.getUUID()) | state.waiting.add(player.getUUID()))) {
					state.setDirty();
				}
				// A player more than 255 blocks from the origin on x or z has left the snapshot
				// area and is returned to the arrival point.
				if (Math.abs(player.getX()) > 255 || Math.abs(player.getZ()) > 255) {
					enter(player, state, false);
				}
			}
			// Background refill restores one spare chunk per tick from its snapshot; after all
			// 1024 the spare is marked ready and the cursor goes back to 0. The state is committed
			// every 32 chunks and at the end.
			if (!state.nextReady && state.phase != LoopState.COMPLETE) {
				restore(server, spare(server, state), state.cursor);
				state.cursor++;
				state.setDirty();
				if (state.cursor == TOTAL) {
					state.nextReady = true;
					state.cursor = 0;
					state.commit(server);
				} else if (state.cursor % 32 == 0) {
					state.commit(server);
				}
			}
			if (state.phase == LoopState.INCOMING) {
				incoming(server, state);
			}
		} catch (Exception error) {
			state.phase = LoopState.FAILED;
			state.failure = error.toString();
			state.commit(server);
			LOG.log(System.Logger.Level.ERROR, "P4X-639 paused; pristine snapshots retained", error);
		}
	}

	/**
	 * Does one step per tick, chosen by cursor. At -1 it builds both platforms and takes arrivalY
	 * from copy A. From 0 to 1023 it saves chunk cursor of A as a snapshot. From 1024 to 2047 it
	 * restores snapshot cursor - 1024 into B. At 2048 both copies match, so the phase becomes
	 * READY with the spare already complete.
	 */
	private static void prepare(MinecraftServer server, LoopState state) throws Exception {
		ServerLevel a = server.getLevel(A), hub = server.getLevel(PLANET);
		if (a == null || hub == null) {
			throw new IllegalStateException("Missing loop levels");
		}
		if (state.cursor < 0) {
			state.arrivalY = build(a);
			// The hub platform's return value is dropped; arrivalY comes from A alone, and
			// resetTick later rebuilds the hub at that same height.
			build(hub);
			state.cursor = 0;
			state.commit(server);
			return;
		} else if (state.cursor < TOTAL) {
			BlockPos pos = origin(a, state.cursor);
			// Loads the chunk first so the template copies its real blocks.
			a.getChunkAt(pos);
			StructureTemplate template = new StructureTemplate();
			// Copies a 16 by 16 column of full level height, without entities.
			template.fillFromWorld(a, pos, new Vec3i(16, a.getHeight(), 16), false, Blocks.STRUCTURE_VOID);
			Path path = file(server, state.cursor);
			Files.createDirectories(path.getParent());
			// The data is written to a .tmp sibling and then moved over the final name, so that
			// name only receives a file that was written in full.
			Path temp = path.resolveSibling(path.getFileName() + ".tmp");
			NbtIo.writeCompressed(template.save(new CompoundTag()), temp);
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
		} else if (state.cursor < TOTAL * 2) {
			restore(server, server.getLevel(B), state.cursor - TOTAL);
		}
		state.cursor++;
		state.setDirty();
		if (state.cursor % 32 == 0) {
			state.commit(server);
		}
		if (state.cursor == TOTAL * 2) {
			state.cursor = 0;
			state.nextReady = true;
			checkPublicAddress(server);
			state.phase = LoopState.READY;
			state.commit(server);
			LOG.log(System.Logger.Level.INFO, "P4X-639: both explorable copies ready");
		}
	}

	/**
	 * Looks up a Milky Way address for all three dimensions. If any is missing, SGJourney's
	 * stellarUpdate runs once, and if one is still missing it throws, which the tick turns into
	 * FAILED. After an update the overworld data storage is saved.
	 */
	private static void checkPublicAddress(MinecraftServer server) {
		ResourceKey<Galaxy> milkyWay = ResourceKey.create(Galaxy.REGISTRY_KEY,
				ResourceLocation.fromNamespaceAndPath("sgjourney", "milky_way"));
		if (List.of(PLANET, A, B).stream()
				.anyMatch(key -> Universe.get(server).getAddressInGalaxyFromDimension(milkyWay, key) == null)) {
			LOG.log(System.Logger.Level.INFO,
					"P4X-639 or a loop copy is missing its Milky Way address region; running SGJourney's normal stellar update after gate setup.");
			StargateNetwork.get(server).stellarUpdate();
			if (List.of(PLANET, A, B).stream()
					.anyMatch(key -> Universe.get(server).getAddressInGalaxyFromDimension(milkyWay, key) == null)) {
				throw new IllegalStateException(
						"SGJourney stellar update did not register all P4X-639 worlds in the Milky Way. Check their address-region and space-location resources.");
			}
			server.overworld().getDataStorage().save();
		}
		publicAddressChecked = true;
	}

	/**
	 * Runs each tick in INCOMING. On tick 1 it shuts every gate in the active copy. On ticks 20,
	 * 100, 180 and so on (incomingTicks % 80 == 20) it redials from the first hub gate, charged to
	 * full, to the nearest copy gate, if that gate is not connected. While a wormhole is open it
	 * counts wormholeReadyTicks, and once the spare is ready it swaps after 160 such ticks.
	 */
	private static void incoming(MinecraftServer server, LoopState state) {
		state.incomingTicks++;
		state.setDirty();
		ServerLevel hub = server.getLevel(PLANET);
		if (hub == null) {
			throw new IllegalStateException("Missing public gate level");
		}
		// Loads the hub's center chunk before its gate entity is looked up.
		hub.getChunk(0, 0);
		ServerLevel level = active(server, state);
		Stargate destination = target(server, state);
		if (state.incomingTicks == 1) {
			close(server, level);
		}
		if (state.incomingTicks % 80 == 20 && destination != null && !destination.isConnected()) {
			Stargate sender = StargateNetwork.get(server).getStargatesInDimension(PLANET).stream().findFirst().orElse(null);
			if (sender instanceof BlockEntityStargate<?> link
					&& link.getStargateEntity(server) instanceof AbstractStargateEntity<?> gate) {
				gate.resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_AUTOCLOSE);
				gate.getEnergyStorage().setEnergy(gate.getEnergyCapacity());
				// internal lets connect accept this dial into a copy, which it would otherwise
				// cancel.
				internal = true;
				try {
					gate.instaDial(destination.get9ChevronAddress(), false, Dialing.Action.EXECUTE);
				} finally {
					internal = false;
				}
			}
		}
		if (destination instanceof BlockEntityStargate<?> link
				&& link.getStargateEntity(server) instanceof AbstractStargateEntity<?> gate
				&& gate.isWormholeEstablished()) {
			state.wormholeReadyTicks++;
			// The countdown is announced on the first open tick; 160 ticks is the eight seconds at
			// 20 ticks per second.
			if (state.wormholeReadyTicks == 1) {
				for (ServerPlayer player : level.players()) {
					message(player, "The wormhole is active. Eight seconds until the loop repeats...");
				}
			}
			if (state.nextReady && state.wormholeReadyTicks >= 160) {
				swap(server, state);
				return;
			}
		} else {
			state.wormholeReadyTicks = 0;
		}
		// After 1200 ticks with the spare ready and no open wormhole, the exception moves the loop
		// to FAILED.
		if (state.incomingTicks > 1200 && state.nextReady && state.wormholeReadyTicks == 0) {
			throw new IllegalStateException("Incoming wormhole did not establish. Repair the current gate, then /sgmobs timeloop retry.");
		}
	}

	/**
	 * An entity counts as a companion when it has an owner or carries the SGMobsCompanion tag;
	 * companions are carried along rather than discarded.
	 */
	private static boolean companion(Entity entity) {
		return entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null
				|| entity.getPersistentData().getBoolean("SGMobsCompanion");
	}

	/**
	 * Records the players and companions of the old copy, then flips the slot, raises resets and
	 * clears the refill cursor, so the old copy becomes the spare to refill. With LIMIT at 3, the
	 * third swap sets COMPLETE. The slot must change before enter runs, because enter reads it to
	 * pick the destination.
	 */
	private static void swap(MinecraftServer server, LoopState state) {
		ServerLevel old = active(server, state);
		ServerLevel next = spare(server, state);
		if (next == null) {
			throw new IllegalStateException("Missing spare world");
		}
		List<ServerPlayer> players = List.copyOf(old.players());
		List<Entity> pets = new ArrayList<>();
		for (Entity entity : old.getAllEntities()) {
			if (!(entity instanceof ServerPlayer) && companion(entity)) {
				pets.add(entity);
			}
		}
		state.slot = 1 - state.slot;
		state.resets++;
		state.nextReady = false;
		state.cursor = 0;
		state.phase = state.resets >= LIMIT ? LoopState.COMPLETE : LoopState.READY;
		state.commit(server);
		close(server, old);
		// The new copy gets the stored time of day and clear weather for 12000 ticks.
		next.setDayTime(state.dayTime);
		next.setWeatherParameters(12000, 0, false, false);
		for (ServerPlayer player : players) {
			state.participants.add(player.getUUID());
			enter(player, state, true);
			// Only on the second swap does each moved player get this extra line.
			if (state.resets == 2) {
				message(player, "Daniel: “You could do anything for as long as you want without having to worry about the consequences.”");
			}
			if (state.phase == LoopState.COMPLETE) {
				message(player, END);
			}
		}
		for (Entity entity : pets) {
			move(entity, next, state.arrivalY);
		}
		// Every online player is checked again, so participants get the completion advancement at
		// once.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			awards(player, state);
		}
		state.commit(server);
	}

	/**
	 * Returns one chunk of a level to its snapshot. Entities inside are handled first: players and
	 * companions go to overworld spawn during a full reset, or to the active copy's arrival point
	 * otherwise, and every other entity is removed. Gates in the chunk are then disconnected and
	 * unregistered, the snapshot is placed without entities, and finishChunkGateSetup sets the
	 * gates up and registers them again.
	 */
	private static void restore(MinecraftServer server, ServerLevel level, int index) throws Exception {
		if (level == null) {
			throw new IllegalStateException("Missing spare world");
		}
		BlockPos pos = origin(level, index);
		LevelChunk chunk = level.getChunkAt(pos);
		BoundingBox box = new BoundingBox(pos.getX(), level.getMinBuildHeight(), pos.getZ(), pos.getX() + 15,
				level.getMaxBuildHeight() - 1, pos.getZ() + 15);
		List<Entity> entities = new ArrayList<>();
		for (Entity entity : level.getAllEntities()) {
			// Entities are matched by block position against the chunk's full-height box, and the
			// list is built first so that nothing is moved while all entities are being iterated.
			if (box.isInside(entity.blockPosition())) {
				entities.add(entity);
			}
		}
		for (Entity entity : entities) {
			if (entity instanceof ServerPlayer player) {
				if (LoopState.get(server).resetting) {
					rescue(player, LoopState.get(server));
				} else {
					enter(player, LoopState.get(server), true);
				}
			} else if (companion(entity)) {
				if (LoopState.get(server).resetting) {
					evacuate(entity, server);
				} else {
					move(entity, active(server, LoopState.get(server)), LoopState.get(server).arrivalY);
				}
			} else {
				entity.discard();
			}
		}
		for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
			if (be instanceof AbstractStargateEntity<?> gateEntity) {
				Stargate gate = gateEntity.getStargate();
				if (gate != null) {
					gate.bypassDisconnect(StargateInfo.Feedback.CONNECTION_ENDED_BY_AUTOCLOSE.withInfo());
					StargateNetwork.get(server).removeStargate(gate);
				}
			}
		}
		CompoundTag data = NbtIo.readCompressed(file(server, index), NbtAccounter.unlimitedHeap());
		for (Tag tag : data.getList("blocks", Tag.TAG_COMPOUND)) {
			CompoundTag block = (CompoundTag) tag;
			if (block.contains("nbt", Tag.TAG_COMPOUND)) {
				CompoundTag nbt = block.getCompound("nbt");
				String id = nbt.getString("id");
				// SGJourney stargate and DHD block entities lose their saved address and are
				// marked new at the READY generation step, so after each restore
				// finishChunkGateSetup generates them again as fresh gates.
				if (id.startsWith("sgjourney:") && (id.contains("stargate") || id.contains("dhd"))) {
					nbt.remove("9_chevron_address");
					nbt.putBoolean("is_new", true);
					nbt.putByte("generation_step", StructureGenEntity.Step.READY.byteValue());
				}
			}
		}
		// Scheduled block and fluid ticks in the box are cleared both before and after placement,
		// so no pending updates run on the restored chunk.
		level.getBlockTicks().clearArea(box);
		level.getFluidTicks().clearArea(box);
		StructureTemplate template = new StructureTemplate();
		template.load(level.holderLookup(Registries.BLOCK), data);
		// Flag 18 is 2 (send to clients) plus 16 (skip neighbour shape updates), matching
		// setKnownShape; a false result throws so the loop pauses.
		if (!template.placeInWorld(level, pos, pos, new StructurePlaceSettings().setIgnoreEntities(true).setKnownShape(true),
				level.random, 18)) {
			throw new IllegalStateException("Failed restoring chunk " + index);
		}
		level.getBlockTicks().clearArea(box);
		level.getFluidTicks().clearArea(box);
		finishChunkGateSetup(level, chunk);
	}

	/**
	 * The platform sits at the surface height at 0,0 plus 2, clamped to 72..160: a surface of 64
	 * gives 72, and a surface of 100 gives 102.
	 */
	private static int build(ServerLevel level) {
		int y = Math.max(72, Math.min(160, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0) + 2));
		return build(level, y);
	}

	/**
	 * Builds the platform with its floor at y and returns y + 1, the standing height, so resetTick
	 * passes arrivalY - 1 to rebuild at the same floor. The floor covers x -30..30 and z -28..30
	 * with 13 blocks of air cleared above it, and the SGJourney pedestal gate template is placed
	 * at (-3, y + 1, -3).
	 */
	private static int build(ServerLevel level, int y) {
		for (int x = -30; x <= 30; x++)
			for (int z = -28; z <= 30; z++) {
				// Mossy bricks fall on every seventh diagonal, where (x + z) % 7 == 0, as at 3,4
				// or at -7,0.
				level.setBlock(new BlockPos(x, y, z),
						((x + z) % 7 == 0 ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState(), 2);
				for (int dy = 1; dy < 14; dy++)
					level.setBlock(new BlockPos(x, y + dy, z), Blocks.AIR.defaultBlockState(), 2);
			}
		for (int x : new int[] { -24, 24 })
			for (int z = -20; z <= 20; z += 10)
				for (int dy = 1; dy <= 6; dy++)
					level.setBlock(new BlockPos(x, y + dy, z), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 2);
		for (int z : new int[] { 14, 24 })
			for (int x = -14; x <= 14; x++)
				for (int dy = 1; dy <= 4; dy++)
					if (dy < 4 || x % 3 == 0)
						level.setBlock(new BlockPos(x, y + dy, z), ((x + dy) % 4 == 0 ? Blocks.CHISELED_STONE_BRICKS : Blocks.MOSSY_STONE_BRICKS).defaultBlockState(), 2);
		for (int x = -3; x <= 3; x++)
			for (int z = 15; z <= 21; z++)
				level.setBlock(new BlockPos(x, y + 1, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 2);
		for (int dy = 2; dy <= 4; dy++)
			level.setBlock(new BlockPos(0, y + dy, 18), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 2);
		level.setBlock(new BlockPos(0, y + 5, 18), Blocks.SEA_LANTERN.defaultBlockState(), 2);
		StructureTemplate gate = level.getStructureManager().getOrCreate(ResourceLocation.fromNamespaceAndPath("sgjourney", "stargate/milky_way/pedestal/stargate_pedestal_1"));
		if (!gate.placeInWorld(level, new BlockPos(-3, y + 1, -3), new BlockPos(-3, y + 1, -3), new StructurePlaceSettings().setIgnoreEntities(true), level.random, 3))
			throw new IllegalStateException("SGJourney gate template failed");
		// The placed gate block entities still wait for SGJourney's generation; finish them right away.
		finishArrivalGate(level);
		// Gate entities in the chunk holding (0, y, 6) are filled to capacity.
		for (BlockEntity be : List.copyOf(level.getChunkAt(new BlockPos(0, y, 6)).getBlockEntities().values()))
			if (be instanceof AbstractStargateEntity<?> gate2)
				gate2.getEnergyStorage().setEnergy(gate2.getEnergyCapacity());
		// Place the golf chest on the arrival platform.
		P4X639Golf.placeChest(level, y + 1);
		// Sets the time to noon and the weather to clear for 12000 ticks.
		level.setDayTime(6000);
		level.setWeatherParameters(12000, 0, false, false);
		return y + 1;
	}

	/**
	 * Runs gate setup on the four chunks with coordinates -1..0 on both axes, covering blocks
	 * -16..15, where build places its gate template.
	 */
	private static void finishArrivalGate(ServerLevel level) {
		if (level == null) {
			throw new IllegalStateException("Missing P4X-639 gate level");
		}
		for (int x = -1; x <= 0; x++) {
			for (int z = -1; z <= 0; z++) {
				LevelChunk chunk = level.getChunk(x, z);
				finishChunkGateSetup(level, chunk);
			}
		}
	}

	/**
	 * Works on a copy of the block-entity map, so generation cannot disturb the iteration. Every
	 * gate that has a Stargate object is added to the network, including gates already set up, so
	 * this also registers again the gates that restore removed.
	 */
	private static void finishChunkGateSetup(ServerLevel level, LevelChunk chunk) {
		List<BlockEntity> entities = List.copyOf(chunk.getBlockEntities().values());
		// Stargates are set up before DHDs.
		boolean initializedGate = false;
		for (BlockEntity be : entities) {
			if (be instanceof AbstractStargateEntity<?> gate) {
				boolean initialized = false;
				if (gate.generationStep() != StructureGenEntity.Step.GENERATED) {
					gate.generateInStructure(level, level.random);
					gate.generate();
					initialized = true;
				} else if (gate.getStargate() == null) {
					// A generated gate without a Stargate object is regenerated in place.
					gate.generate();
					initialized = true;
				}
				initializedGate |= initialized;
				if (gate.getStargate() != null) {
					StargateNetwork.get(level.getServer()).addStargate(gate.getStargate());
				}
				// Only freshly initialized gates are charged; existing charge is kept.
				if (initialized) {
					gate.getEnergyStorage().setEnergy(gate.getEnergyCapacity());
				}
				gate.setChanged();
			}
		}
		for (BlockEntity be : entities) {
			if (be instanceof AbstractDHDEntity dhd) {
				boolean generationBlocked = dhd.generationStep() != StructureGenEntity.Step.GENERATED;
				// A DHD that is already generated is still rebuilt when a gate beside it was just
				// set up and it holds no crystal, both in slot 0 and in its saved
				// crystal_inventory list.
				boolean missingCrystalState = !generationBlocked && initializedGate
						&& dhd.energyItemHandler.getStackInSlot(0).isEmpty()
						&& dhd.saveWithFullMetadata(level.registryAccess()).getCompound("crystal_inventory")
								.getList("Items", Tag.TAG_COMPOUND).isEmpty();
				if (generationBlocked || missingCrystalState) {
					// Regenerate only DHDs that are unfinished, or empty beside a freshly initialized gate.
					dhd.generateInStructure(level, level.random);
					dhd.generate();
					dhd.setChanged();
				}
			}
		}
	}

	/**
	 * All checks come before any change: an active reset, an unprepared planet, any of the 1024
	 * snapshot files missing, or a missing dimension each throw with the state untouched. After
	 * that, every known or present player is recorded for clearing, the counters return to
	 * first-arrival values, gates are closed, and players and companions are evacuated; the chunk
	 * work itself happens in resetTick.
	 */
	private static void startReset(MinecraftServer server, LoopState state) {
		if (state.resetting) {
			throw new IllegalStateException("A full reset is already active. Use status, or retry if phase=5.");
		}
		if (state.phase == LoopState.NEW || state.phase == LoopState.PREPARING) {
			throw new IllegalStateException("Finish the initial planet preparation before resetting it.");
		}
		for (int index = 0; index < TOTAL; index++) {
			if (!Files.isRegularFile(file(server, index))) {
				throw new IllegalStateException("Pristine snapshot " + index
						+ " is missing. Full reset stopped before changing story progress.");
			}
		}
		for (ResourceKey<Level> key : List.of(PLANET, A, B)) {
			if (server.getLevel(key) == null) {
				throw new IllegalStateException("Missing P4X-639 dimension " + key.location());
			}
		}
		// Remember every affected player so their progress can be cleared when they next log in.
		state.resetPlayers.addAll(state.participants);
		state.resetPlayers.addAll(state.waiting);
		state.resetPlayers.addAll(state.golfers);
		for (ResourceKey<Level> key : List.of(PLANET, A, B)) {
			for (ServerPlayer player : server.getLevel(key).players()) {
				state.resetPlayers.add(player.getUUID());
			}
		}
		// resetting stays true until resetTick finishes, so that login, restore and retry know a
		// reset is running.
		state.phase = LoopState.RESETTING;
		state.resetting = true;
		state.resetCursor = 0;
		state.resets = 0;
		state.slot = 0;
		state.cursor = 0;
		state.nextReady = false;
		state.incomingTicks = 0;
		state.wormholeReadyTicks = 0;
		state.targetGate = 0L;
		state.failure = "";
		state.participants.clear();
		state.waiting.clear();
		state.golfers.clear();
		publicAddressChecked = false;
		gateSetupChecked = false;
		// The state is committed before gates close and entities move, so an error during
		// evacuation leaves a saved reset that the command then marks FAILED.
		state.commit(server);
		for (ResourceKey<Level> key : List.of(PLANET, A, B)) {
			close(server, server.getLevel(key));
		}
		// Clear the progress of affected players who are online now.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (state.resetPlayers.contains(player.getUUID())) {
				clearTestProgress(player, state);
			}
		}
		// Move players and companions out of the loop dimensions.
		for (ResourceKey<Level> key : List.of(PLANET, A, B)) {
			ServerLevel level = server.getLevel(key);
			List<Entity> entities = new ArrayList<>();
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof ServerPlayer || companion(entity)) {
					entities.add(entity);
				}
			}
			for (Entity entity : entities) {
				evacuate(entity, server);
			}
		}
		state.commit(server);
	}

	/**
	 * Removes the epoch tag and revokes the three loop advancements, then drops the player from
	 * resetPlayers so the clearing happens once per reset.
	 */
	private static void clearTestProgress(ServerPlayer player, LoopState state) {
		player.getPersistentData().remove(EPOCH);
		for (String name : List.of("window_of_opportunity", "backswing", "time_moves_forward")) {
			AdvancementHolder advancement = player.server.getAdvancements().get(id("p4x639/" + name));
			if (advancement != null) {
				player.getAdvancements().revoke(advancement, "triggered");
			}
		}
		state.resetPlayers.remove(player.getUUID());
		state.setDirty();
	}

	/**
	 * Sends the entity to the overworld's shared spawn and keeps its rotation. A non-player moved
	 * across dimensions can be replaced by a new entity while the old one is removed, so only an
	 * entity still present in another level counts as a failure.
	 */
	private static void evacuate(Entity entity, MinecraftServer server) {
		ServerLevel destination = server.overworld();
		BlockPos pos = destination.getSharedSpawnPos();
		boolean wasInternal = internal;
		internal = true;
		try {
			entity.stopRiding();
			entity.setDeltaMovement(0, 0, 0);
			entity.fallDistance = 0.0F;
			entity.teleportTo(destination, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, Set.of(),
					entity.getYRot(), entity.getXRot());
			if (!entity.isRemoved() && entity.level() != destination) {
				throw new IllegalStateException("Could not evacuate " + entity.getUUID() + "; full reset paused.");
			}
		} finally {
			internal = wasInternal;
		}
	}

	/**
	 * Does one step per tick: resetCursor 0..1023 restores A and 1024..2047 restores B, at index
	 * resetCursor % 1024. After that the hub gate is finished, or its platform rebuilt, both
	 * copies get time, weather and gate setup, and the loop reopens as READY with slot 0 and the
	 * spare already pristine.
	 */
	private static void resetTick(MinecraftServer server, LoopState state) throws Exception {
		// Players who came back into the loop dimensions during the reset are cleared and evacuated again.
		for (ResourceKey<Level> key : List.of(PLANET, A, B)) {
			for (ServerPlayer player : List.copyOf(server.getLevel(key).players())) {
				clearTestProgress(player, state);
				evacuate(player, server);
			}
		}
		if (state.resetCursor < TOTAL * 2) {
			// For example, resetCursor 1500 restores chunk 476 of B.
			ServerLevel level = server.getLevel(state.resetCursor < TOTAL ? A : B);
			restore(server, level, state.resetCursor % TOTAL);
			state.resetCursor++;
			state.setDirty();
			if (state.resetCursor % 32 == 0) {
				state.commit(server);
			}
			return;
		}
		ServerLevel hub = server.getLevel(PLANET);
		finishArrivalGate(hub);
		if (StargateNetwork.get(server).getStargatesInDimension(PLANET).isEmpty()) {
			// The public gate is gone; rebuild its arrival platform.
			build(hub, state.arrivalY - 1);
			finishArrivalGate(hub);
		}
		for (ResourceKey<Level> key : List.of(A, B)) {
			ServerLevel level = server.getLevel(key);
			level.setDayTime(state.dayTime);
			level.setWeatherParameters(12000, 0, false, false);
			finishArrivalGate(level);
		}
		// Re-check the Milky Way registration once the arrival gates are set up.
		checkPublicAddress(server);
		state.slot = 0;
		state.cursor = 0;
		state.nextReady = true;
		state.resetting = false;
		state.resetCursor = 0;
		state.phase = LoopState.READY;
		state.failure = "";
		// Makes the gate check in tick run again before the next repeat.
		gateSetupChecked = false;
		state.commit(server);
		LOG.log(System.Logger.Level.INFO, "P4X-639 full test reset complete; first arrival is open again.");
		server.getPlayerList().broadcastSystemMessage(Component.literal(
				"P4X-639 test reset complete. The planet is ready for a new time loop."), false);
	}

	/**
	 * Takes the player out of waiting, moves them into the overworld at the arrival offset through
	 * move, and then puts them on the exact centre of the spawn block; both teleports run with
	 * internal raised, so no loop handler reacts to them.
	 */
	private static void rescue(ServerPlayer player, LoopState state) {
		state.waiting.remove(player.getUUID());
		state.setDirty();
		BlockPos pos = player.server.overworld().getSharedSpawnPos();
		move(player, player.server.overworld(), pos.getY() + 1);
		boolean old = internal;
		internal = true;
		try {
			player.teleportTo(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
		} finally {
			internal = old;
		}
	}

	/**
	 * Registers the /sgmobs timeloop subcommands, all of which need permission level 2.
	 */
	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("sgmobs").requires(source -> source.hasPermission(2))
				.then(Commands.literal("timeloop")
						.then(Commands.literal("status").executes(context -> {
							// Status prints the raw phase number, the cursor, the reset count,
							// whether the spare is ready, reset progress out of 2048, the hub gate
							// count and the last failure text.
							LoopState state = LoopState.get(context.getSource().getServer());
							context.getSource().sendSuccess(() -> Component.literal("P4X-639 phase=" + state.phase
									+ " chunks=" + state.cursor + "/" + TOTAL + " resets=" + state.resets + "/" + LIMIT
									+ " nextReady=" + state.nextReady
									+ " participants=" + state.participants.size()
									+ " resetJobs=" + state.resetCursor + "/" + (TOTAL * 2)
									+ " publicGates=" + StargateNetwork.get(context.getSource().getServer())
											.getStargatesInDimension(PLANET).size()
									+ " " + state.failure), false);
							return 1;
						}))
						.then(Commands.literal("enter").executes(context -> {
							ServerPlayer player = context.getSource().getPlayerOrException();
							LoopState state = LoopState.get(player.server);
							// Entering by command works only in the READY phase.
							if (state.phase != LoopState.READY) {
								message(player, "P4X-639 is preparing, resetting, or closed. Check /sgmobs timeloop status.");
								return 0;
							}
							enter(player, state, true);
							return 1;
						}))
						.then(Commands.literal("reset").executes(context -> {
							MinecraftServer server = context.getSource().getServer();
							LoopState state = LoopState.get(server);
							try {
								startReset(server, state);
								context.getSource().sendSuccess(() -> Component.literal(
										"P4X-639 full test reset started. Players were evacuated with their inventories. Check /sgmobs timeloop status; phase=7 is restoring, phase=2 is ready."), true);
								return 1;
							} catch (Exception error) {
								// Once startReset has set resetting, a failure leaves partial
								// changes, so the loop is marked FAILED for retry; a failure in
								// the earlier checks leaves the phase as it was.
								if (state.resetting) {
									state.phase = LoopState.FAILED;
									state.failure = error.toString();
									state.commit(server);
								}
								context.getSource().sendFailure(Component.literal(error.getMessage()));
								return 0;
							}
						}))
						.then(Commands.literal("finish").executes(context -> {
							MinecraftServer server = context.getSource().getServer();
							LoopState state = LoopState.get(server);
							if (state.phase != LoopState.READY) {
								return 0;
							}
							// Finish jumps from READY straight to COMPLETE with no further swaps,
							// and notifies only participants.
							state.phase = LoopState.COMPLETE;
							state.commit(server);
							for (ServerPlayer player : server.getPlayerList().getPlayers()) {
								if (state.participants.contains(player.getUUID())) {
									awards(player, state);
									message(player, END);
								}
							}
							return 1;
						}))
						.then(Commands.literal("retry").executes(context -> {
							MinecraftServer server = context.getSource().getServer();
							LoopState state = LoopState.get(server);
							if (state.phase != LoopState.FAILED) {
								return 0;
							}
							// Chooses the phase to resume. A running reset continues. A cursor of
							// 1024 or more means preparation was restoring B. Otherwise the phase
							// is READY if the last snapshot file exists, and PREPARING if not. For
							// example, a failure while capturing chunk 500 leaves no chunk_1023
							// file, so preparation resumes at cursor 500.
							state.phase = state.resetting ? LoopState.RESETTING
									: state.cursor >= TOTAL ? LoopState.PREPARING : (Files.exists(file(server, TOTAL - 1)) ? LoopState.READY : LoopState.PREPARING);
							state.failure = "";
							// Clears the incoming timeout; a repeat that failed during its
							// countdown resumes as READY, not INCOMING.
							state.incomingTicks = 0;
							state.commit(server);
							return 1;
						}))
						.then(Commands.literal("rescue").executes(context -> {
							ServerPlayer player = context.getSource().getPlayerOrException();
							rescue(player, LoopState.get(player.server));
							return 1;
						}))));
	}
}
