/*
 * Keeps a per-dimension saved directory of gates, each entry holding a network id, block position
 * and address, and handles linking, dialling and teardown around it. register ties a gate entity
 * to an entry and mirrors it into GateUniverse. peer and live check that a connection's far end is
 * loaded and agrees. dial routes to GateUniverse or the Journey bridge, while disconnect, remove
 * and relocate tear down or move links and entries. Only the directory is saved; the travel
 * cooldown starts empty on every load.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateAddress;
import com.welbelix.wayfarer.core.GateConnection;
import com.welbelix.wayfarer.core.GateDirectory;
import com.welbelix.wayfarer.core.TransitCooldown;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

public final class GateNetwork extends SavedData {
	final GateDirectory directory = new GateDirectory();
	final TransitCooldown travelCooldown = new TransitCooldown();

	/**
	 * Holds one instance per level under wayfarer_gate_network, created empty when no saved data
	 * exists.
	 */
	public static GateNetwork get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(GateNetwork::new,
				GateNetwork::load, null), "wayfarer_gate_network");
	}

	public static GateNetwork load(CompoundTag tag, HolderLookup.Provider registries) {
		GateNetwork data = new GateNetwork();
		ListTag gates = tag.getList("Gates", Tag.TAG_COMPOUND);
		for (int i = 0; i < gates.size(); i++) {
			CompoundTag entry = gates.getCompound(i);
			// Entries without an Id are skipped; a missing Position or Address reads as the NBT
			// default.
			if (entry.hasUUID("Id"))
				data.directory.restore(entry.getUUID("Id"), entry.getLong("Position"),
						entry.getIntArray("Address"));
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag gates = new ListTag();
		for (GateDirectory.Entry entry : directory.entries()) {
			CompoundTag nbt = new CompoundTag();
			nbt.putUUID("Id", entry.id());
			nbt.putLong("Position", entry.position());
			nbt.putIntArray("Address", entry.address().symbols());
			gates.add(nbt);
		}
		tag.put("Gates", gates);
		return tag;
	}

	GateDirectory.Entry register(GateBlockEntity gate) {
		long position = gate.getBlockPos().asLong();
		// The entry previously at this position is compared by identity, so the data is marked
		// dirty only when register produced a different entry.
		GateDirectory.Entry before = directory.at(position);
		GateDirectory.Entry entry = directory.register(gate.networkId(), position);
		// The gate adopts the directory's id, which may differ from the one it held.
		gate.networkId(entry.id());
		if (before != entry)
			setDirty();
		// The universe is updated only once the server has an overworld.
		if (((ServerLevel) gate.getLevel()).getServer().overworld() != null)
			GateUniverse.get(((ServerLevel) gate.getLevel()).getServer())
					.remember((ServerLevel) gate.getLevel(), entry);
		return entry;
	}

	public static List<GateBlockEntity> loadedGates(ServerLevel level) {
		List<GateBlockEntity> result = new ArrayList<>();
		for (GateDirectory.Entry entry : get(level).directory.entries()) {
			GateBlockEntity gate = loaded(level, BlockPos.of(entry.position()));
			// Entries whose position now holds a gate with a different id are left out.
			if (gate != null && entry.id().equals(gate.networkId()))
				result.add(gate);
		}
		return result;
	}

	static GateBlockEntity loaded(ServerLevel level, BlockPos pos) {
		// getChunkNow does not load chunks. Shifting by 4 gives chunk coordinates, so x = 37 falls
		// in chunk 2.
		LevelChunk chunk = level.getChunkSource().getChunkNow(
				pos.getX() >> 4, pos.getZ() >> 4);
		return chunk != null
				&& chunk.getBlockEntity(pos) instanceof GateBlockEntity gate
				&& !gate.isRemoved() && gate.functional() ? gate : null;
	}

	/** Returns the loaded peer gate only when both ends agree on the connection. */
	static GateBlockEntity peer(GateBlockEntity gate) {
		if (!(gate.getLevel() instanceof ServerLevel level) || gate.connection() == null)
			return null;
		GateConnection link = gate.connection();
		BlockPos pos = BlockPos.of(link.peerPosition());
		// An empty peer dimension means the peer is in this same level.
		ServerLevel remote = link.peerDimension().isEmpty() ? level
				: GateChunkLoading.level(level.getServer(), link.peerDimension());
		if (remote == null)
			return null;
		GateBlockEntity peer = loaded(remote, pos);
		return peer != null && link.peerId().equals(peer.networkId())
				&& link.matchesAcross(gate.networkId(), gate.getBlockPos().asLong(),
						level.dimension().location().toString(),
						peer.networkId(), peer.getBlockPos().asLong(),
						remote.dimension().location().toString(), peer.connection())
				? peer : null;
	}

	/**
	 * Journey sessions are checked through the bridge; otherwise the connection is live while
	 * its matching peer is in a plot or in a chunk that ticks blocks.
	 */
	static boolean live(GateBlockEntity gate) {
		if (gate.journeySession() != null)
			return JourneyNetworkBridge.live(gate);
		GateBlockEntity peer = peer(gate);
		if (peer == null)
			return false;
		return SableGateArrival.inPlot(peer)
				|| ((ServerLevel) peer.getLevel()).shouldTickBlocksAt(
						new ChunkPos(peer.getBlockPos()).toLong());
	}

	/**
	 * Returns 3 off the server, 2 when the source's DHD is busy and 8 when the source chunk does
	 * not tick blocks; otherwise it returns the result from GateUniverse or the Journey bridge.
	 */
	int dial(GateBlockEntity source, GateAddress address, UUID player) {
		if (!(source.getLevel() instanceof ServerLevel level))
			return 3;
		source.checkConnectionState();
		if (source.dhdBusy()) {
			source.logBusy("dial source");
			return 2;
		}
		// Registration runs before the ticking check, so even a dial refused with 8 leaves the
		// source registered.
		register(source);
		if (!level.shouldTickBlocksAt(new ChunkPos(source.getBlockPos()).toLong()))
			return 8;
		// Addresses known to the universe are dialled directly; all others go through Journey.
		if (GateUniverse.get(level.getServer()).resolve(address) != null)
			return GateUniverse.get(level.getServer()).request(source, address, player);
		return JourneyNetworkBridge.dial(source, address, player);
	}

	static void disconnect(GateBlockEntity gate) {
		gate.interfaceFeedback(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
		gate.interfaceInput().clear();
		if (gate.journeySession() != null) {
			JourneyNetworkBridge.close(gate);
			return;
		}
		if (gate.loadingDestination()) {
			GateUniverse.get(((ServerLevel) gate.getLevel()).getServer()).cancel(gate);
			return;
		}
		// The link and the peer are read before clearing, since peer() needs the gate's connection
		// to find the other end.
		GateConnection link = gate.connection();
		GateBlockEntity other = peer(gate);
		gate.clearConnection();
		if (other != null)
			other.clearConnection();
		gate.stopConnection();
		if (other != null)
			other.stopConnection();
		// The universe is told that the session ended at the overworld's current game time.
		if (link != null)
			GateUniverse.get(((ServerLevel) gate.getLevel()).getServer()).ending(
					link.session(), ((ServerLevel) gate.getLevel())
							.getServer().overworld().getGameTime());
	}

	private GateDirectory.Entry detachPosition(GateBlockEntity gate) {
		UUID id = gate.networkId();
		if (id == null)
			return null;
		ServerLevel level = (ServerLevel) gate.getLevel();
		long position = gate.getBlockPos().asLong();
		// The universe forgets the gate even when the local directory has no matching entry.
		GateUniverse.get(level.getServer()).forget(level, id, position);
		// The entry is fetched before removal so that relocate can carry its id and address to the
		// new position.
		GateDirectory.Entry old = directory.at(position);
		if (!directory.remove(id, position))
			return null;
		setDirty();
		return old;
	}

	void remove(GateBlockEntity gate) {
		disconnect(gate);
		JourneyNetworkBridge.remove(gate);
		detachPosition(gate);
	}

	static void relocate(GateBlockEntity source, GateBlockEntity target) {
		GateDirectory.Entry old = get((ServerLevel) source.getLevel()).detachPosition(source);
		GateNetwork destination = get((ServerLevel) target.getLevel());
		// The old entry moves only when the target already carries the same network id. Restoring
		// it at the target position before register places the old id and address there first.
		if (old != null && old.id().equals(target.networkId())
				&& destination.directory.restore(old.id(), target.getBlockPos().asLong(),
						old.address().symbols()))
			destination.setDirty();
		destination.register(target);
		JourneyNetworkBridge.relocate(source, target);
	}
}
