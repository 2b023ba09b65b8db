/*
 * Carries a client request to save a wand-selected box of blocks as a named structure template,
 * and performs that save on the server. handle moves the work to the server thread. save then runs
 * a chain of checks: permission, a held wand with both corners, a matching dimension, a parseable
 * ID, size limits, build height, loaded chunks and the overwrite flag. Each failed check ends with
 * one red chat message. Once every check passes, the template is captured from the world, stamped
 * with the player's name, written to disk and reported back with its file path, size and origin.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.dungeon.ArmorStandStructureEntities;
import com.welbelix.sgjourney_mobs.items.DungeonBlueprintWandItem;

import io.netty.buffer.ByteBuf;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundSaveDungeonBlueprintPacket(String structureName, boolean overwrite) implements CustomPacketPayload {
    /**
     * Applies twice: the codec refuses longer names while decoding, and parseStructureId rejects a
     * trimmed name above it.
     */
    private static final int MAX_NAME_LENGTH = 200;
    private static final int MAX_AXIS_LENGTH = 512;
    /**
     * 16 × 1024 × 1024 = 16,777,216 blocks, a 256-block cube. The 512-per-axis limit alone would
     * allow 512³ = 134,217,728, so this cap is the tighter one for boxes that are long on every
     * axis.
     */
    private static final long MAX_VOLUME = 16L * 1024L * 1024L;

    public static final Type<ServerboundSaveDungeonBlueprintPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "save_dungeon_blueprint"));
    /**
     * The wire order is the name, then the overwrite flag, matching the record's constructor
     * order.
     */
    public static final StreamCodec<ByteBuf, ServerboundSaveDungeonBlueprintPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(MAX_NAME_LENGTH),
            ServerboundSaveDungeonBlueprintPacket::structureName,
            ByteBufCodecs.BOOL,
            ServerboundSaveDungeonBlueprintPacket::overwrite,
            ServerboundSaveDungeonBlueprintPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundSaveDungeonBlueprintPacket packet, IPayloadContext context) {
        // The work is queued onto the main server thread so world and template access happen
        // there; contexts without a server player do nothing.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                save(player, packet.structureName(), packet.overwrite());
            }
        });
    }

    private static void save(ServerPlayer player, String requestedName, boolean overwrite) {
        // Either creative mode or operator level 2 is enough on its own.
        if (!player.isCreative() && !player.hasPermissions(2)) {
            error(player, "Creative mode or operator permission is required.");
            return;
        }

        ItemStack wand = DungeonBlueprintWandItem.findHeldWand(player);
        // A missing wand and a wand without both corners both end as a null selection and share
        // one error message.
        DungeonBlueprintWandItem.Selection selection = wand == null ? null : DungeonBlueprintWandItem.getSelection(wand);
        if (selection == null) {
            error(player, "Hold the wand with both selection corners set.");
            return;
        }

        ServerLevel level = player.serverLevel();
        // Stored corners are only meaningful in the level they were picked in, so a selection from
        // another dimension is refused.
        if (!selection.dimension().equals(level.dimension())) {
            error(player, "The selected corners are in another dimension.");
            return;
        }

        ResourceLocation structureId = parseStructureId(requestedName);
        if (structureId == null) {
            error(player, "Invalid structure ID. Use namespace:path/name with lowercase characters.");
            return;
        }

        // Corners may come in any order, so the per-axis min and max give a normalised box. For
        // example, corners (10, 64, -5) and (3, 70, 2) give min (3, 64, -5) and max (10, 70, 2).
        BlockPos min = new BlockPos(
                Math.min(selection.first().getX(), selection.second().getX()),
                Math.min(selection.first().getY(), selection.second().getY()),
                Math.min(selection.first().getZ(), selection.second().getZ()));
        BlockPos max = new BlockPos(
                Math.max(selection.first().getX(), selection.second().getX()),
                Math.max(selection.first().getY(), selection.second().getY()),
                Math.max(selection.first().getZ(), selection.second().getZ()));
        // Both corners are inclusive, hence the +1: the example box is 8 × 7 × 8.
        int sizeX = max.getX() - min.getX() + 1;
        int sizeY = max.getY() - min.getY() + 1;
        int sizeZ = max.getZ() - min.getZ() + 1;
        // The first factor is cast to long so the product cannot overflow an int; the example
        // gives 448 blocks and passes.
        long volume = (long) sizeX * sizeY * sizeZ;
        if (sizeX > MAX_AXIS_LENGTH || sizeY > MAX_AXIS_LENGTH || sizeZ > MAX_AXIS_LENGTH || volume > MAX_VOLUME) {
            error(player, "Selection is too large: " + sizeX + "x" + sizeY + "x" + sizeZ
                    + " (maximum 512 per axis and 16,777,216 blocks).");
            return;
        }
        // The maximum build height is exclusive, so a max.y equal to it is already out of range.
        if (min.getY() < level.getMinBuildHeight() || max.getY() >= level.getMaxBuildHeight()) {
            error(player, "Selection extends outside this dimension's build height.");
            return;
        }
        // The whole box must be in loaded chunks before it is read from the world.
        if (!level.hasChunksAt(min, max)) {
            error(player, "Every chunk in the selection must be loaded before saving.");
            return;
        }

        StructureTemplateManager manager = level.getStructureManager();
        // Without overwrite, any template the manager can already find under this ID blocks the
        // save.
        if (!overwrite && manager.get(structureId).isPresent()) {
            error(player, "Structure already exists. Enable overwrite in the save screen to replace it.");
            return;
        }

        try {
            // getOrCreate returns the manager's template for this ID, and fillFromWorld replaces
            // its contents in place. The true flag includes entities, and structure void blocks
            // are left out of the capture.
            StructureTemplate template = manager.getOrCreate(structureId);
            template.fillFromWorld(level, min, new Vec3i(sizeX, sizeY, sizeZ), true, Blocks.STRUCTURE_VOID);
            // The returned count is what the last chat message reports as armor stands.
            int armorStandCount = ArmorStandStructureEntities.retainOnlyArmorStands(level, template);
            template.setAuthor(player.getGameProfile().getName());
            // A false result means the file was not written, so no success messages follow.
            if (!manager.save(structureId)) {
                error(player, "Minecraft could not write the structure file.");
                return;
            }

            // This resolves the generated-structure path for the ID with an .nbt extension and
            // shows it as an absolute path so the file can be found.
            Path path = manager.createAndValidatePathToGeneratedStructure(structureId, ".nbt").toAbsolutePath();
            player.sendSystemMessage(Component.literal("Saved dungeon blueprint: ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(structureId.toString()).withStyle(ChatFormatting.AQUA)));
            player.sendSystemMessage(Component.literal("File: " + path).withStyle(ChatFormatting.GRAY));
            player.sendSystemMessage(Component.literal("Size: " + sizeX + "x" + sizeY + "x" + sizeZ
                            + " (origin " + min.getX() + ", " + min.getY() + ", " + min.getZ() + "); armor stands: " + armorStandCount)
                    .withStyle(ChatFormatting.GOLD));
        } catch (RuntimeException exception) {
            // Any runtime failure while capturing or writing is logged with the ID and player
            // name; the player only gets a short notice.
            SGJourneyMobs.LOGGER.error("Failed to save dungeon blueprint {} for {}", structureId,
                    player.getGameProfile().getName(), exception);
            error(player, "Blueprint save failed. Check the server log for details.");
        }
    }

    /**
     * Turns user text into a structure ID, or null when it is unusable. For example, "
     * ruins/tower.nbt " is trimmed, loses ".nbt", gains the default namespace and becomes
     * sgjourney_mobs:ruins/tower. "Castle" fails in tryParse because uppercase letters are not
     * valid in an ID.
     */
    private static ResourceLocation parseStructureId(String input) {
        if (input == null) {
            return null;
        }
        String normalized = input.trim();
        if (normalized.length() > MAX_NAME_LENGTH) {
            return null;
        }
        // A trailing .nbt is dropped, so a file name can be typed directly.
        if (normalized.endsWith(".nbt")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        // Bare names default to this mod's namespace
        if (!normalized.contains(":")) {
            normalized = "sgjourney_mobs:" + normalized;
        }
        ResourceLocation id = ResourceLocation.tryParse(normalized);
        // Blank paths, and paths starting or ending with a slash such as "mod:dir/", are rejected
        // even when tryParse accepts them.
        return id == null || id.getPath().isBlank() || id.getPath().startsWith("/") || id.getPath().endsWith("/")
                ? null
                : id;
    }

    /**
     * All refusals above use this single red chat line before returning.
     */
    private static void error(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
    }
}
