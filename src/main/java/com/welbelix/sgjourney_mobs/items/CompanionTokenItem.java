/*
 * An unstackable token item that holds one companion mob in its custom data and turns it into a
 * live entity and back. A server-side right-click either returns the linked mob, if it can still
 * be found, or spawns a new one from the token. The token records the spawned entity's UUID, a
 * Deployed flag, a 0–100 Recovery value that becomes the mob's health fraction, and saved
 * equipment. A link UUID is made on first use and ties mob and token together, so the token can be
 * found again in the owner's inventory or roster. Reads go through a copied tag and writes through
 * updateData.
 */
package com.welbelix.sgjourney_mobs.items;

import com.welbelix.sgjourney_mobs.ModAttachments;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.companion.CompanionRarity;
import com.welbelix.sgjourney_mobs.companion.CompanionRosterHandler;
import com.welbelix.sgjourney_mobs.entities.CompanionEntity;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CompanionTokenItem extends Item {
    /**
     * Keys inside the stack's custom data tag; the "RosterAssigned" key is written as a literal
     * further down.
     */
    private static final String LINK_ID = "CompanionLinkId";
    private static final String ENTITY_ID = "DeployedEntityId";
    private static final String RECOVERY = "Recovery";
    private static final String DEPLOYED = "Deployed";
    private static final String EQUIPMENT = "Equipment";

    private final CompanionRarity companionRarity;
    private final Supplier<? extends EntityType<? extends Mob>> companionType;
    /**
     * Runs on each freshly created mob after finalizeSpawn and before naming, ownership and
     * equipment restore, so any gear it equips is replaced when the token has saved equipment.
     */
    private final Consumer<Mob> companionInitializer;

    public CompanionTokenItem(Properties properties, CompanionRarity companionRarity,
            Supplier<? extends EntityType<? extends Mob>> companionType) {
        // Delegates with an initializer that does nothing.
        this(properties, companionRarity, companionType, companion -> {
        });
    }

    public CompanionTokenItem(Properties properties, CompanionRarity companionRarity,
            Supplier<? extends EntityType<? extends Mob>> companionType,
            Consumer<Mob> companionInitializer) {
        // Forced to a stack size of one because each token carries its own link id and companion
        // state.
        super(properties.stacksTo(1));
        this.companionRarity = companionRarity;
        this.companionType = companionType;
        this.companionInitializer = companionInitializer;
    }

    public CompanionRarity getCompanionRarity() {
        return companionRarity;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Tints the item name with the rarity's colour.
        return super.getName(stack).copy().withStyle(companionRarity.color());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack token = player.getItemInHand(usedHand);
        // The client reports success at once; only the server decides between dismissing and
        // deploying.
        if (level.isClientSide) return InteractionResultHolder.sidedSuccess(token, true);

        ServerPlayer serverPlayer = (ServerPlayer) player;
        Mob deployed = findDeployed(serverPlayer, token);
        // A live linked mob means this click dismisses it; otherwise the token tries to deploy,
        // which fails when incapacitated or when the spawn is rejected.
        if (deployed != null) {
            dismiss(serverPlayer, token);
            return InteractionResultHolder.success(token);
        }

        if (!deploy(serverPlayer, token, false)) {
            return InteractionResultHolder.fail(token);
        }
        return InteractionResultHolder.success(token);
    }

    /**
     * Builds a mob from the token at pos for the given owner, using the same setup as deploy. It
     * returns the mob without adding it to the level and without setting Deployed or the entity id
     * on the token, though it may write a new link id. Returns null for a non-token stack, an
     * incapacitated or already deployed token, or a failed create.
     */
    public static Mob createTurretCompanion(ServerLevel level, ItemStack token, UUID owner, Vec3 pos) {
        if (!(token.getItem() instanceof CompanionTokenItem item)) return null;
        if (getRecovery(token) <= 0 || isDeployed(token)) return null;

        Mob mob = item.companionType.get().create(level);
        if (mob == null) return null;

        // Yaw and pitch are both zero here, whereas deploy copies the player's yaw.
        mob.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.EVENT, null);
        item.companionInitializer.accept(mob);
        mob.setCustomName(token.getHoverName());
        mob.setCustomNameVisible(false);
        mob.setPersistenceRequired();

        // CompanionEntity types hold their own tame state and link id; any other mob gets owner
        // and link through CompanionMobData.
        UUID link = getOrCreateLinkId(token);
        if (mob instanceof CompanionEntity companion) {
            companion.setTame(true, true);
            companion.setOwnerUUID(owner);
            companion.setCompanionLinkId(link);
        } else {
            CompanionMobData.activate(mob, owner, link);
        }
        restoreEquipment(token, mob);
        // Health is the recovery percentage of max health, with a floor of 1.0.
        mob.setHealth(Math.max(1.0F, mob.getMaxHealth() * getRecovery(token) / 100.0F));
        return mob;
    }

    public static boolean deploy(ServerPlayer player, ItemStack token, boolean fromRoster) {
        if (!(token.getItem() instanceof CompanionTokenItem companionToken)) return false;
        // A token that is already out counts as success, so a second call does not spawn a
        // duplicate.
        if (findDeployed(player, token) != null) return true;

        int recovery = getRecovery(token);
        if (recovery <= 0) {
            player.displayClientMessage(Component.literal(token.getHoverName().getString()
                    + " is incapacitated. Heal their token with a Medical Kit."), true);
            return false;
        }

        // The link id is written before the spawn can fail, so even a failed deploy leaves the
        // token with its id.
        UUID linkId = getOrCreateLinkId(token);
        Mob companion = companionToken.companionType.get().create(player.serverLevel());
        if (companion == null) return false;

        // Spawns one block off on x and z, facing the player's yaw.
        companion.moveTo(player.getX() + 1.0D, player.getY(), player.getZ() + 1.0D, player.getYRot(), 0.0F);
        companion.finalizeSpawn(player.serverLevel(), player.serverLevel().getCurrentDifficultyAt(companion.blockPosition()),
                MobSpawnType.EVENT, null);
        companionToken.companionInitializer.accept(companion);
        companion.setCustomName(token.getHoverName().copy());
        companion.setCustomNameVisible(false);
        if (companion instanceof CompanionEntity tameCompanion) {
            tameCompanion.tame(player);
            tameCompanion.setCompanionLinkId(linkId);
        } else {
            CompanionMobData.activate(companion, player, linkId);
        }
        // Saved equipment overwrites whatever finalizeSpawn or the initializer put on, and health
        // is set last from recovery. With max health 20 and recovery 35 the mob starts at 7.0;
        // recovery 1 gives 0.2, which is raised to the 1.0 floor.
        restoreEquipment(token, companion);
        companion.setHealth(Math.max(1.0F, companion.getMaxHealth() * recovery / 100.0F));

        // The token is marked deployed only after the level accepts the entity, so a rejected
        // spawn leaves Deployed unchanged.
        if (!player.serverLevel().addFreshEntity(companion)) return false;
        updateData(token, tag -> {
            tag.putBoolean(DEPLOYED, true);
            tag.putUUID(ENTITY_ID, companion.getUUID());
            // Records whether this deployment came from the roster; every path that returns the
            // mob resets it to false.
            tag.putBoolean("RosterAssigned", fromRoster);
        });
        player.displayClientMessage(Component.literal(companion.getDisplayName().getString() + " joined your team."), true);
        return true;
    }

    public static void dismiss(ServerPlayer player, ItemStack token) {
        // Dismisses the linked mob if found, otherwise only clears the token's deployment fields.
        Mob deployed = findDeployed(player, token);
        if (deployed != null) {
            String name = deployed.getDisplayName().getString();
            // CompanionEntity handles storing itself back into the token.
            if (deployed instanceof CompanionEntity tameCompanion) {
                tameCompanion.returnToToken(token, false);
            } else {
                // Equipment is copied into the token first, then the mob's slots are emptied
                // before it is discarded, so the gear remains only in the token's saved copy.
                storeCompanion(token, deployed, false);
                clearEquipment(deployed);
                deployed.discard();
            }
            player.displayClientMessage(Component.literal(name + " returned to the team roster."), true);
        } else {
            // The linked entity is gone; reset the token's deployment state.
            updateData(token, tag -> {
                tag.putBoolean(DEPLOYED, false);
                tag.putBoolean("RosterAssigned", false);
                tag.remove(ENTITY_ID);
            });
        }
    }

    /**
     * Looks up the stored entity UUID in every server level and returns the first match that is a
     * Mob not marked removed. Returns null when no UUID is stored or nothing matches, which use
     * treats as ready to deploy.
     */
    public static Mob findDeployed(ServerPlayer player, ItemStack token) {
        CompoundTag tag = data(token);
        if (!tag.hasUUID(ENTITY_ID)) return null;
        UUID entityId = tag.getUUID(ENTITY_ID);
        for (ServerLevel serverLevel : player.server.getAllLevels()) {
            if (serverLevel.getEntity(entityId) instanceof Mob companion && !companion.isRemoved()) return companion;
        }
        return null;
    }

    public static UUID getDeployedId(ItemStack token) {
        CompoundTag tag = data(token);
        return tag.hasUUID(ENTITY_ID) ? tag.getUUID(ENTITY_ID) : null;
    }

    /**
     * Searches the player's inventory slots first, then the roster attachment, matching by link
     * id; returns ItemStack.EMPTY rather than null when neither holds the token.
     */
    public static ItemStack findLinkedToken(ServerPlayer owner, UUID linkId) {
        for (int slot = 0; slot < owner.getInventory().getContainerSize(); slot++) {
            ItemStack stack = owner.getInventory().getItem(slot);
            if (stack.getItem() instanceof CompanionTokenItem && linkId.equals(getLinkId(stack))) return stack;
        }

        CompanionRosterHandler roster = owner.getData(ModAttachments.COMPANION_ROSTER.get());
        for (int slot = 0; slot < roster.getSlots(); slot++) {
            ItemStack stack = roster.getStackInSlot(slot);
            if (stack.getItem() instanceof CompanionTokenItem && linkId.equals(getLinkId(stack))) return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Creates and stores a random link id the first time it is asked for, then keeps returning
     * that same id.
     */
    public static UUID getOrCreateLinkId(ItemStack token) {
        UUID existing = getLinkId(token);
        if (existing != null) return existing;
        UUID created = UUID.randomUUID();
        updateData(token, tag -> tag.putUUID(LINK_ID, created));
        return created;
    }

    public static UUID getLinkId(ItemStack token) {
        CompoundTag tag = data(token);
        return tag.hasUUID(LINK_ID) ? tag.getUUID(LINK_ID) : null;
    }

    public static int getRecovery(ItemStack token) {
        CompoundTag tag = data(token);
        // A missing key means a fresh, full-health token, so the result is 100; stored values
        // outside 0–100 are clamped.
        return tag.contains(RECOVERY) ? Mth.clamp(tag.getInt(RECOVERY), 0, 100) : 100;
    }

    public static boolean isDeployed(ItemStack token) {
        return data(token).getBoolean(DEPLOYED);
    }

    public static void setRecovery(ItemStack token, int recovery) {
        updateData(token, tag -> tag.putInt(RECOVERY, Mth.clamp(recovery, 0, 100)));
    }

    /**
     * Saves every equipment slot except BODY, with empty stacks saved as empty tags, and turns
     * current health into recovery before clearing the deployment fields. For example, 7 of 20
     * health gives round(35.0) = 35, and 0.1 of 20 gives round(0.5) = 1. The floor of 1 means only
     * incapacitated=true ever stores 0.
     */
    public static void storeCompanion(ItemStack token, Mob companion, boolean incapacitated) {
        CompoundTag equipment = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.BODY) continue;
            ItemStack equipped = companion.getItemBySlot(slot);
            equipment.put(slot.getName(), equipped.saveOptional(companion.registryAccess()));
        }
        int recovery = incapacitated ? 0 : Mth.clamp(Math.round(companion.getHealth() * 100.0F / companion.getMaxHealth()), 1, 100);
        updateData(token, tag -> {
            tag.putInt(RECOVERY, recovery);
            tag.putBoolean(DEPLOYED, false);
            tag.putBoolean("RosterAssigned", false);
            tag.remove(ENTITY_ID);
            tag.put(EQUIPMENT, equipment);
        });
    }

    private static void restoreEquipment(ItemStack token, Mob companion) {
        CompoundTag root = data(token);
        // With no saved equipment, whatever the mob spawned with is kept.
        if (!root.contains(EQUIPMENT)) return;
        CompoundTag equipment = root.getCompound(EQUIPMENT);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // The body slot is only restored when it was explicitly saved.
            if (slot == EquipmentSlot.BODY && !equipment.contains(slot.getName())) continue;
            // A slot missing from the saved tag reads as an empty compound, which parses to an
            // empty stack, so that slot is cleared.
            companion.setItemSlot(slot, ItemStack.parseOptional(companion.registryAccess(), equipment.getCompound(slot.getName())));
        }
    }

    private static CompoundTag data(ItemStack stack) {
        // Returns a copy, so edits to it are never saved; writes must go through updateData.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void updateData(ItemStack stack, Consumer<CompoundTag> updater) {
        // Applies the updater to a copy of the tag and stores the result back as the stack's
        // custom data.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, updater);
    }

    private static void clearEquipment(Mob companion) {
        // Empties every slot, BODY included.
        for (EquipmentSlot slot : EquipmentSlot.values()) companion.setItemSlot(slot, ItemStack.EMPTY);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar is hidden only at full recovery.
        return getRecovery(stack) < 100;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // 13 is the full bar width; recovery 50 gives round(6.5) = 7.
        return Math.round(13.0F * getRecovery(stack) / 100.0F);
    }

    /**
     * Recovery 50 gives hue 50/300 = 1/6, which is yellow.
     */
    @Override
    public int getBarColor(ItemStack stack) {
        // Hue runs from red at 0% recovery to green at 100%.
        return Mth.hsvToRgb(getRecovery(stack) / 300.0F, 1.0F, 1.0F);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // An incapacitated token shows a healing hint in place of the status and recovery lines;
        // the deploy or dismiss hint is always last.
        tooltip.add(Component.literal(companionRarity.displayName() + " Teammate")
                .withStyle(companionRarity.color(), ChatFormatting.BOLD));
        int recovery = getRecovery(stack);
        if (recovery <= 0) {
            tooltip.add(Component.literal("INCAPACITATED").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            tooltip.add(Component.literal("Use a Medical Kit while holding this token in your off hand.")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.literal(isDeployed(stack) ? "Status: Deployed" : "Status: Ready")
                    .withStyle(isDeployed(stack) ? ChatFormatting.GREEN : ChatFormatting.AQUA));
            tooltip.add(Component.literal("Recovery: " + recovery + "%").withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.literal("Right-click to deploy or dismiss.").withStyle(ChatFormatting.DARK_GRAY));
    }
}
