/*
 * Lets a player who holds the blueprint tablet and is in Creative mode or has permission level 2
 * preview, paste and undo saved structure templates. startPreview resolves the template name,
 * checks its size and sends the client a sampled list of non-air block positions plus a suggested
 * origin in front of the player. place resolves the name again from the client packet and applies
 * rotation, mirror and air handling. It checks build height and chunk loading, records the target
 * region's blocks and armor stands, pastes, and then stores an UndoSnapshot under the player's
 * UUID. undo reverses that snapshot. Each player has at most one snapshot, and each successful
 * paste replaces the previous one.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.dungeon.ArmorStandStructureEntities;
import com.welbelix.sgjourney_mobs.items.DungeonBlueprintWandItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DungeonBlueprintPlacementService {
    /**
     * Checked against the trimmed input, before the ".nbt" suffix is removed and before the
     * default namespace is added.
     */
    private static final int MAX_NAME_LENGTH = 200;
    /**
     * Each axis may reach 512 blocks, but the volume cap below also applies: 512×512×64 equals
     * 16,777,216 and is allowed, while 512×512×65 is rejected.
     */
    private static final int MAX_AXIS_LENGTH = 512;
    private static final long MAX_VOLUME = 16L * 1024 * 1024;
    /**
     * Caps the number of sampled block entries sent to the client in the preview packet.
     */
    private static final int MAX_PREVIEW_BLOCKS = 50_000;
    /**
     * Keyed by player UUID. put replaces any earlier entry, so only the latest paste can be
     * undone; a successful undo removes the entry.
     */
    private static final Map<UUID, UndoSnapshot> UNDO = new ConcurrentHashMap<>();

    private DungeonBlueprintPlacementService() {
    }

    public static void startPreview(ServerPlayer player, String requestedName, BlockPos origin) {
        // Both the permission and a held tablet are required before any lookup is done.
        if (!canAuthor(player) || DungeonBlueprintWandItem.findHeldWand(player) == null) {
            error(player, "Hold the blueprint tablet in Creative mode or as an operator.");
            return;
        }

        ResourceLocation id = parseStructureId(requestedName);
        if (id == null) {
            error(player, "Invalid structure ID.");
            return;
        }

        Optional<StructureTemplate> optional = player.serverLevel()
                .getStructureManager()
                .get(id);
        if (optional.isEmpty()) {
            error(player, "Structure not found: " + id);
            return;
        }

        StructureTemplate template = optional.get();
        Vec3i size = template.getSize();
        if (!validSize(size)) {
            error(player, "Structure is too large for tablet placement.");
            return;
        }

        // The positions are local template coordinates with no rotation applied, so the client
        // must offset them itself.
        List<BlockPos> preview = extractPreview(template);
        // extractPreview returns an empty list when the saved NBT has no palette, or when every
        // sampled entry is air, out of range or malformed.
        if (preview.isEmpty() && size.getX() * size.getY() * size.getZ() > 0) {
            error(player, "Minecraft could not build a preview for this structure.");
            return;
        }

        // Default settings at BlockPos.ZERO give the template's unrotated local extent, which is
        // used only to choose where the preview starts.
        BoundingBox localBounds = template.getBoundingBox(new StructurePlaceSettings(), BlockPos.ZERO);
        BlockPos previewOrigin = originInFrontOfPlayer(player, localBounds);
        PacketDistributor.sendToPlayer(player, new ClientboundStartDungeonBlueprintPlacementPacket(
                id.toString(),
                previewOrigin,
                size.getX(),
                size.getY(),
                size.getZ(),
                preview));
    }

    /**
     * Puts the structure's near edge 4 blocks ahead of the player in the facing direction, centres
     * it on the other horizontal axis and sets its lowest layer at the player's feet. For example,
     * a template 10 wide has local X 0..9, so centerX = floorDiv(9, 2) = 4. For a player at x=20,
     * z=100 facing north with maxZ=9, the origin is x=16, z=87, and the structure spans z 87..96.
     */
    private static BlockPos originInFrontOfPlayer(ServerPlayer player, BoundingBox localBounds) {
        BlockPos playerPos = player.blockPosition();
        int centerX = Math.floorDiv(localBounds.minX() + localBounds.maxX(), 2);
        int centerZ = Math.floorDiv(localBounds.minZ() + localBounds.maxZ(), 2);
        int x;
        int z;
        switch (player.getDirection()) {
            case NORTH -> {
                x = playerPos.getX() - centerX;
                z = playerPos.getZ() - 4 - localBounds.maxZ();
            }
            case SOUTH -> {
                x = playerPos.getX() - centerX;
                z = playerPos.getZ() + 4 - localBounds.minZ();
            }
            case WEST -> {
                x = playerPos.getX() - 4 - localBounds.maxX();
                z = playerPos.getZ() - centerZ;
            }
            // Covers EAST, since getDirection on an entity gives a horizontal direction.
            default -> {
                x = playerPos.getX() + 4 - localBounds.minX();
                z = playerPos.getZ() - centerZ;
            }
        }
        return new BlockPos(x, playerPos.getY() - localBounds.minY(), z);
    }

    /**
     * The client sends only the name, origin, rotation, mirror and air flag. The template and
     * every bound are rebuilt here on the server from those values.
     */
    public static void place(ServerPlayer player, ServerboundPlaceDungeonBlueprintPacket packet) {
        if (!canAuthor(player)) {
            error(player, "Creative mode or operator permission is required.");
            return;
        }
        // The tablet is fetched, not just tested for, because its stored selection is read and
        // then overwritten below.
        ItemStack wand = DungeonBlueprintWandItem.findHeldWand(player);
        if (wand == null) {
            error(player, "Keep the blueprint tablet in either hand while placing.");
            return;
        }

        ResourceLocation id = parseStructureId(packet.structureName());
        if (id == null) {
            error(player, "Invalid structure ID.");
            return;
        }

        ServerLevel level = player.serverLevel();
        Optional<StructureTemplate> optional = level.getStructureManager().get(id);
        if (optional.isEmpty()) {
            error(player, "Structure not found: " + id);
            return;
        }
        StructureTemplate template = ArmorStandStructureEntities.armorStandOnlyCopy(
                level,
                optional.get());

        if (!validSize(template.getSize())) {
            error(player, "Structure is too large for tablet placement.");
            return;
        }

        Rotation rotation = rotation(packet.rotation());
        Mirror mirror = mirror(packet.mirror());
        // Entities are not ignored, so entities saved in the working copy are placed along with
        // the blocks.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotation)
                .setMirror(mirror)
                .setIgnoreEntities(false);
        // Without this processor, air in the template would overwrite the blocks already in the
        // world.
        if (!packet.includeAir()) {
            settings.addProcessor(BlockIgnoreProcessor.AIR);
        }

        // Bounds use the same rotation and mirror as the paste, so min and max are the real world
        // corners of what will change. The snapshot, the height and chunk checks, the armor stand
        // scan and the new selection all use these corners.
        BoundingBox bounds = template.getBoundingBox(settings, packet.origin());
        BlockPos min = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
        BlockPos max = new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ());
        // max is inclusive and the maximum build height is exclusive, so a top layer at that
        // height is rejected.
        if (min.getY() < level.getMinBuildHeight() || max.getY() >= level.getMaxBuildHeight()) {
            error(player, "The preview extends outside this dimension's build height.");
            return;
        }
        if (!level.hasChunksAt(min, max)) {
            error(player, "Every chunk touched by the preview must be loaded.");
            return;
        }

        try {
            // Read before setSelection below so that undo can put back the tablet's earlier
            // selection; the value may be null.
            DungeonBlueprintWandItem.Selection oldSelection = DungeonBlueprintWandItem.getSelection(wand);
            // Armor stands already in the region are recorded so that only the new ones are linked
            // to this paste.
            Set<UUID> armorStandsBefore = armorStandUuids(level, min, max);
            StructureTemplate before = new StructureTemplate();
            // The size is inclusive on both ends; for example, min x 10 and max x 19 give a width
            // of 10. Entities are not captured, and structure void blocks are skipped. Air is
            // recorded, so restoring this template clears the pasted blocks again.
            before.fillFromWorld(
                    level,
                    min,
                    new Vec3i(max.getX() - min.getX() + 1, max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1),
                    false,
                    Blocks.STRUCTURE_VOID);

            // The origin serves as both the position and the pivot. The flag sends block changes
            // to clients.
            boolean placed = template.placeInWorld(
                    level,
                    packet.origin(),
                    packet.origin(),
                    settings,
                    RandomSource.create(),
                    Block.UPDATE_CLIENTS);
            // When placement fails, no snapshot is stored and the selection stays unchanged.
            if (!placed) {
                error(player, "Minecraft could not place the structure.");
                return;
            }

            // Any armor stand in the bounds whose UUID was not there before the paste counts as
            // pasted and is removed by undo.
            List<UUID> pastedArmorStands = armorStandUuids(level, min, max).stream()
                    .filter(uuid -> !armorStandsBefore.contains(uuid))
                    .toList();
            // Stored only after a successful paste. Any earlier snapshot for this player is
            // dropped.
            UNDO.put(player.getUUID(), new UndoSnapshot(level.dimension(), min, before, oldSelection, pastedArmorStands));
            DungeonBlueprintWandItem.setSelection(wand, level.dimension(), min, max);

            player.sendSystemMessage(Component.literal("Placed blueprint: ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(id.toString()).withStyle(ChatFormatting.AQUA)));
            player.sendSystemMessage(Component.literal(
                            "Tablet selection updated to the pasted bounds. Undo is available until your next paste.")
                    .withStyle(ChatFormatting.GOLD));
        } catch (RuntimeException exception) {
            SGJourneyMobs.LOGGER.error("Failed to place dungeon blueprint {}", id, exception);
            error(player, "Blueprint placement failed. Check the server log for details.");
        }
    }

    /**
     * Undo needs the tablet in hand and a stored snapshot, and the player must be in the same
     * dimension as the paste.
     */
    public static void undo(ServerPlayer player) {
        if (!canAuthor(player)) {
            error(player, "Creative mode or operator permission is required.");
            return;
        }
        ItemStack wand = DungeonBlueprintWandItem.findHeldWand(player);
        UndoSnapshot snapshot = UNDO.get(player.getUUID());
        if (wand == null || snapshot == null) {
            error(player, "There is no tablet paste to undo.");
            return;
        }

        ServerLevel level = player.serverLevel();
        // The snapshot's origin and armor stand UUIDs only have meaning in the level where they
        // were recorded.
        if (!snapshot.dimension().equals(level.dimension())) {
            error(player, "Return to the paste dimension before undoing it.");
            return;
        }

        // Pasted armor stands are removed before the blocks are restored. A UUID that no longer
        // resolves to an ArmorStand in this level is skipped.
        for (UUID uuid : snapshot.pastedArmorStands()) {
            if (level.getEntity(uuid) instanceof ArmorStand armorStand) {
                armorStand.discard();
            }
        }
        // The snapshot was taken without entities, so none are placed. There is no air processor
        // here, so recorded air replaces the pasted blocks.
        StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(true);
        boolean restored = snapshot.template().placeInWorld(
                level,
                snapshot.origin(),
                snapshot.origin(),
                settings,
                RandomSource.create(),
                Block.UPDATE_CLIENTS);
        // The snapshot is kept on failure, so undo can be tried again.
        if (!restored) {
            error(player, "Minecraft could not restore the previous blocks.");
            return;
        }

        // Null when the tablet had no selection before the paste; in that case the selection stays
        // on the pasted bounds.
        if (snapshot.oldSelection() != null) {
            DungeonBlueprintWandItem.setSelection(
                    wand,
                    snapshot.oldSelection().dimension(),
                    snapshot.oldSelection().first(),
                    snapshot.oldSelection().second());
        }
        // Removed only after a successful restore, so each paste can be undone once.
        UNDO.remove(player.getUUID());
        player.sendSystemMessage(Component.literal("Undid the last blueprint paste.")
                .withStyle(ChatFormatting.GREEN));
    }

    /**
     * Serializes the template to NBT and reads its block list. When the template has several
     * palettes, the first one is used.
     */
    private static List<BlockPos> extractPreview(StructureTemplate template) {
        CompoundTag root = template.save(new CompoundTag());
        ListTag palette;
        if (root.contains("palette", Tag.TAG_LIST)) {
            palette = root.getList("palette", Tag.TAG_COMPOUND);
        } else if (root.contains("palettes", Tag.TAG_LIST)) {
            ListTag palettes = root.getList("palettes", Tag.TAG_LIST);
            palette = palettes.isEmpty() ? new ListTag() : palettes.getList(0);
        } else {
            return List.of();
        }

        // Indexed in parallel with the palette. An entry is true when that palette state is
        // minecraft:air.
        List<Boolean> airStates = new ArrayList<>(palette.size());
        for (int i = 0; i < palette.size(); i++) {
            airStates.add("minecraft:air".equals(palette.getCompound(i).getString("Name")));
        }

        ListTag blocks = root.getList("blocks", Tag.TAG_COMPOUND);
        List<BlockPos> result = new ArrayList<>(Math.min(blocks.size(), MAX_PREVIEW_BLOCKS));
        // Sample evenly so large structures stay within the preview block limit.
        int stride = Math.max(1, (blocks.size() + MAX_PREVIEW_BLOCKS - 1) / MAX_PREVIEW_BLOCKS);
        for (int i = 0; i < blocks.size(); i += stride) {
            CompoundTag entry = blocks.getCompound(i);
            int paletteIndex = entry.getInt("state");
            // State indexes that are negative or past the palette are skipped, just like air.
            if (paletteIndex < 0 || paletteIndex >= airStates.size() || airStates.get(paletteIndex)) {
                continue;
            }
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            // Position lists that do not have exactly three coordinates are ignored.
            if (pos.size() == 3) {
                result.add(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)));
            }
        }
        return List.copyOf(result);
    }

    private static boolean validSize(Vec3i size) {
        // The product is computed in long, so three 512 axes cannot overflow int.
        long volume = (long) size.getX() * size.getY() * size.getZ();
        return size.getX() > 0
                && size.getY() > 0
                && size.getZ() > 0
                && size.getX() <= MAX_AXIS_LENGTH
                && size.getY() <= MAX_AXIS_LENGTH
                && size.getZ() <= MAX_AXIS_LENGTH
                && volume <= MAX_VOLUME;
    }

    private static Set<UUID> armorStandUuids(ServerLevel level, BlockPos min, BlockPos max) {
        // One is added to each max coordinate because block positions are inclusive; the box then
        // covers the whole far block.
        AABB bounds = new AABB(
                min.getX(), min.getY(), min.getZ(),
                max.getX() + 1.0, max.getY() + 1.0, max.getZ() + 1.0);
        Set<UUID> result = new HashSet<>();
        for (ArmorStand armorStand : level.getEntitiesOfClass(ArmorStand.class, bounds)) {
            result.add(armorStand.getUUID());
        }
        return result;
    }

    private static Rotation rotation(int value) {
        // floorMod wraps any integer into 0..3, so -1 maps to 3, which gives COUNTERCLOCKWISE_90,
        // and 5 maps to 1.
        return switch (Math.floorMod(value, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    private static Mirror mirror(int value) {
        // Any value other than 1 or 2, negatives included, means no mirror.
        return switch (value) {
            case 1 -> Mirror.FRONT_BACK;
            case 2 -> Mirror.LEFT_RIGHT;
            default -> Mirror.NONE;
        };
    }

    /**
     * Returns null for null, overlong or unparsable input. For example, "castle.nbt" becomes
     * "sgjourney_mobs:castle", while a name that already contains a colon keeps its namespace.
     */
    private static ResourceLocation parseStructureId(String input) {
        if (input == null) {
            return null;
        }
        String normalized = input.trim();
        if (normalized.length() > MAX_NAME_LENGTH) {
            return null;
        }
        if (normalized.endsWith(".nbt")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        if (!normalized.contains(":")) {
            normalized = "sgjourney_mobs:" + normalized;
        }
        return ResourceLocation.tryParse(normalized);
    }

    private static boolean canAuthor(ServerPlayer player) {
        // Either Creative mode or permission level 2 is enough.
        return player.isCreative() || player.hasPermissions(2);
    }

    private static void error(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
    }

    /**
     * origin is the min corner of the pasted bounds, and template holds the blocks captured there
     * before the paste. oldSelection may be null.
     */
    private record UndoSnapshot(
            ResourceKey<Level> dimension,
            BlockPos origin,
            StructureTemplate template,
            DungeonBlueprintWandItem.Selection oldSelection,
            List<UUID> pastedArmorStands) {
    }
}
