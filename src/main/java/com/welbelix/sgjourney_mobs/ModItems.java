/*
 * Declares every item of the sgjourney_mobs namespace as a deferred entry in one item register:
 * single-stack tools and weapons, armour pieces, an iris item, spawn eggs for the mod's entities,
 * companion tokens that summon those entities, and a stackable medical kit. Each static field is a
 * holder that is filled in only when ITEMS, attached to the mod event bus, lets the registry run
 * the stored suppliers, so no item constructor runs during class initialisation. Three private
 * helpers, spawnEgg, companionToken and adriaToken, wrap ITEMS.register with shared settings.
 * Every field that calls them depends on ITEMS being initialised first.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.companion.CompanionRarity;
import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.OriPrior;
import com.welbelix.sgjourney_mobs.items.AsgardConstructionStoneItem;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;
import com.welbelix.sgjourney_mobs.items.DungeonBlueprintWandItem;
import com.welbelix.sgjourney_mobs.items.GoauldConnectionFitterItem;
import com.welbelix.sgjourney_mobs.items.GoauldStargateLocatorItem;
import com.welbelix.sgjourney_mobs.items.JaffaArmorItem;
import com.welbelix.sgjourney_mobs.items.JaffaGuardHelmetItem;
import com.welbelix.sgjourney_mobs.items.KullArmorItem;
import com.welbelix.sgjourney_mobs.items.KullHelmetItem;
import com.welbelix.sgjourney_mobs.items.MedicalKitItem;
import com.welbelix.sgjourney_mobs.items.P90Item;
import com.welbelix.sgjourney_mobs.items.RfIrisItem;
import com.welbelix.sgjourney_mobs.items.VanirArmorItem;
import com.welbelix.sgjourney_mobs.items.WraithStaffItem;
import com.welbelix.sgjourney_mobs.items.ZatItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Applies to every member of the class, so null-analysis warnings raised by the registry calls and
 * method references below are not reported.
 */
@SuppressWarnings("null")
public class ModItems {
    /**
     * Must stay the first static field, because the initialisers below call ITEMS.register in
     * textual order, either directly or through the helpers. If it were moved lower it would still
     * be null when they run, and class initialisation would fail with a NullPointerException.
     * Every id lands under the sgjourney_mobs namespace, so "zat" becomes sgjourney_mobs:zat, and
     * a name registered twice is rejected by the register.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "sgjourney_mobs");

    /**
     * The holder stores a supplier, not an item. The supplier builds a fresh item with a stack
     * limit of one when the registry fires, and the holder's get() returns it only after that,
     * failing if called earlier.
     */
    public static final DeferredHolder<Item, Item> GOAULD_CONNECTION_FITTER =
            ITEMS.register("goauld_connection_fitter",
                    () -> new GoauldConnectionFitterItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> GOAULD_STARGATE_LOCATOR =
            ITEMS.register("goauld_stargate_locator",
                    () -> new GoauldStargateLocatorItem(new Item.Properties().stacksTo(1)));
    /**
     * Weapons use the same single-stack Properties as the tools, so every weapon occupies its own
     * inventory slot.
     */
    public static final DeferredHolder<Item, Item> WRAITH_STAFF =
            ITEMS.register("wraith_staff",
                    () -> new WraithStaffItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> ZAT =
            ITEMS.register("zat",
                    () -> new ZatItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> P90 =
            ITEMS.register("p90",
                    () -> new P90Item(new Item.Properties().stacksTo(1)));
    /**
     * Built the same way as the tools above. Only the item class and the id differ.
     */
    public static final DeferredHolder<Item, Item> DUNGEON_BLUEPRINT_WAND =
            ITEMS.register("dungeon_blueprint_wand",
                    () -> new DungeonBlueprintWandItem(new Item.Properties().stacksTo(1)));

    /**
     * These items receive their Properties here, so their stack limit of one is set in this file.
     * Entries built by constructor reference or by an armour type get whatever properties their
     * own class chooses.
     */
    public static final DeferredHolder<Item, Item> ASGARD_CONSTRUCTION_STONE =
            ITEMS.register("asgard_construction_stone",
                    () -> new AsgardConstructionStoneItem(new Item.Properties().stacksTo(1)));
    /**
     * KullHelmetItem::new can serve as the supplier only because that class has a constructor with
     * no parameters. The register calls it once when it fires.
     */
    public static final DeferredHolder<Item, Item> KULL_HELMET =
            ITEMS.register("kull_helmet", KullHelmetItem::new);
    /**
     * The four Vanir pieces share one class and differ only by the ArmorItem.Type passed in, which
     * selects the equipment slot. Adding a piece takes one more entry with a new id and type.
     */
    public static final DeferredHolder<Item, Item> VANIR_HELMET =
            ITEMS.register("vanir_helmet", () -> new VanirArmorItem(ArmorItem.Type.HELMET));
    public static final DeferredHolder<Item, Item> VANIR_CHESTPLATE =
            ITEMS.register("vanir_chestplate", () -> new VanirArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final DeferredHolder<Item, Item> VANIR_LEGGINGS =
            ITEMS.register("vanir_leggings", () -> new VanirArmorItem(ArmorItem.Type.LEGGINGS));
    public static final DeferredHolder<Item, Item> VANIR_BOOTS =
            ITEMS.register("vanir_boots", () -> new VanirArmorItem(ArmorItem.Type.BOOTS));
    /**
     * Worn guard and Kull armour: the guard helmets share JaffaGuardHelmetItem, the Kull pieces
     * KullArmorItem and the rest JaffaArmorItem, each with its own id and slot.
     */
    public static final DeferredHolder<Item, Item> SERPENT_GUARD_HELMET =
            ITEMS.register("serpent_guard_helmet", JaffaGuardHelmetItem::new);
    /**
     * Same class as the serpent guard helmet. Because each supplier runs separately, these four
     * ids produce four distinct Item instances, which are separate registry entries that behave
     * alike.
     */
    public static final DeferredHolder<Item, Item> ELITE_SERPENT_GUARD_HELMET =
            ITEMS.register("elite_serpent_guard_helmet", JaffaGuardHelmetItem::new);
    public static final DeferredHolder<Item, Item> BIRD_GUARD_HELMET =
            ITEMS.register("bird_guard_helmet", JaffaGuardHelmetItem::new);
    public static final DeferredHolder<Item, Item> DOG_GUARD_HELMET =
            ITEMS.register("dog_guard_helmet", JaffaGuardHelmetItem::new);
    /**
     * The headdress uses JaffaArmorItem with the HELMET type rather than the guard helmet class,
     * so it follows the same generic armour path as the necro pieces below.
     */
    public static final DeferredHolder<Item, Item> RA_HEADDRESS =
            ITEMS.register("ra_headdress", () -> new JaffaArmorItem(ArmorItem.Type.HELMET));
    /**
     * The Kull set spans two classes: the helmet registered earlier uses KullHelmetItem, while
     * chest, legs and boots use KullArmorItem with their slot type.
     */
    public static final DeferredHolder<Item, Item> KULL_CHESTPLATE =
            ITEMS.register("kull_chestplate", () -> new KullArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final DeferredHolder<Item, Item> KULL_LEGGINGS =
            ITEMS.register("kull_leggings", () -> new KullArmorItem(ArmorItem.Type.LEGGINGS));
    public static final DeferredHolder<Item, Item> KULL_BOOTS =
            ITEMS.register("kull_boots", () -> new KullArmorItem(ArmorItem.Type.BOOTS));
    /**
     * Chest, legs and boots only. They share the JaffaArmorItem class with the headdress and are
     * told apart by type and id.
     */
    public static final DeferredHolder<Item, Item> NECRO_JAFFA_CHESTPLATE =
            ITEMS.register("necro_jaffa_chestplate", () -> new JaffaArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final DeferredHolder<Item, Item> NECRO_JAFFA_LEGGINGS =
            ITEMS.register("necro_jaffa_leggings", () -> new JaffaArmorItem(ArmorItem.Type.LEGGINGS));
    public static final DeferredHolder<Item, Item> NECRO_JAFFA_BOOTS =
            ITEMS.register("necro_jaffa_boots", () -> new JaffaArmorItem(ArmorItem.Type.BOOTS));

    /**
     * Built by a no-argument constructor like the Kull helmet, so its stack size and other
     * properties come from RfIrisItem itself.
     */
    public static final DeferredHolder<Item, Item> RF_IRIS =
            ITEMS.register("rf_iris", RfIrisItem::new);

    /**
     * The entity type is passed as a bound method reference. ModEntities.SYSTEM_LORD is read, and
     * ModEntities initialised, at the moment this field is set, but the EntityType itself is
     * fetched only when the egg calls get(). The two ints are RGB tint colours for the egg's base
     * and spots, here 0xB8860B and 0x3A2208.
     */
    public static final DeferredHolder<Item, Item> SYSTEM_LORD_SPAWN_EGG = spawnEgg("system_lord_spawn_egg", ModEntities.SYSTEM_LORD::get, 0xB8860B, 0x3A2208);
    /**
     * Many eggs from here on share the pair 0x355B3B / 0xB5B5A7, so they carry identical tints and
     * are told apart only by id and name.
     */
    public static final DeferredHolder<Item, Item> SAMANTHA_CARTER_SPAWN_EGG = spawnEgg("samantha_carter_spawn_egg", ModEntities.SAMANTHA_CARTER::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> JACK_ONEILL_SPAWN_EGG = spawnEgg("jack_oneill_spawn_egg", ModEntities.JACK_ONEILL::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> DANIEL_JACKSON_SPAWN_EGG = spawnEgg("daniel_jackson_spawn_egg", ModEntities.DANIEL_JACKSON::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> TEALC_SPAWN_EGG = spawnEgg("tealc_spawn_egg", ModEntities.TEALC::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> JOHN_SHEPPARD_SPAWN_EGG = spawnEgg("john_sheppard_spawn_egg", ModEntities.JOHN_SHEPPARD::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> RODNEY_MCKAY_SPAWN_EGG = spawnEgg("rodney_mckay_spawn_egg", ModEntities.RODNEY_MCKAY::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> RONON_DEX_SPAWN_EGG = spawnEgg("ronon_dex_spawn_egg", ModEntities.RONON_DEX::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> TEYLA_EMMAGAN_SPAWN_EGG = spawnEgg("teyla_emmagan_spawn_egg", ModEntities.TEYLA_EMMAGAN::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> GENERAL_HAMMOND_SPAWN_EGG = spawnEgg("general_hammond_spawn_egg", ModEntities.GENERAL_HAMMOND::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> LYA_OF_THE_NOX_SPAWN_EGG = spawnEgg("lya_of_the_nox_spawn_egg", ModEntities.LYA_OF_THE_NOX::get, 0x355B3B, 0xB5B5A7);

    /**
     * Colour pairs repeat within a group; for example, the Nakai, Ori and Asgard eggs below each
     * share one pair. Recolouring a group means editing every line in it.
     */
    public static final DeferredHolder<Item, Item> COLONEL_REYNOLDS_SPAWN_EGG = spawnEgg("colonel_reynolds_spawn_egg", ModEntities.COLONEL_REYNOLDS::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> SG_MARINE_SPAWN_EGG = spawnEgg("sg_marine_spawn_egg", ModEntities.SG_MARINE::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> GENII_SOLDIER_SPAWN_EGG = spawnEgg("genii_soldier_spawn_egg", ModEntities.GENII_SOLDIER::get, 0x5B5A3B, 0x2A2A20);
    public static final DeferredHolder<Item, Item> GAMEKEEPER_SPAWN_EGG = spawnEgg("gamekeeper_spawn_egg", ModEntities.GAMEKEEPER::get, 0x47362C, 0xD8BD82);
    public static final DeferredHolder<Item, Item> VANIR_SOLDIER_SPAWN_EGG = spawnEgg("vanir_soldier_spawn_egg", ModEntities.VANIR_SOLDIER::get, 0xCEC8B0, 0x343D42);
    public static final DeferredHolder<Item, Item> NAKAI_SOLDIER_SPAWN_EGG = spawnEgg("nakai_soldier_spawn_egg", ModEntities.NAKAI_SOLDIER::get, 0x242733, 0x7D8B9C);
    public static final DeferredHolder<Item, Item> NAKAI_ENGINEER_SPAWN_EGG = spawnEgg("nakai_engineer_spawn_egg", ModEntities.NAKAI_ENGINEER::get, 0x242733, 0x7D8B9C);
    public static final DeferredHolder<Item, Item> NAKAI_TECHNICIAN_SPAWN_EGG = spawnEgg("nakai_technician_spawn_egg", ModEntities.NAKAI_TECHNICIAN::get, 0x242733, 0x7D8B9C);
    public static final DeferredHolder<Item, Item> ORI_SOLDIER_SPAWN_EGG = spawnEgg("ori_soldier_spawn_egg", ModEntities.ORI_SOLDIER::get, 0xE8E4D0, 0x9D7A21);
    public static final DeferredHolder<Item, Item> ORI_LIEUTENANT_SPAWN_EGG = spawnEgg("ori_lieutenant_spawn_egg", ModEntities.ORI_LIEUTENANT::get, 0xE8E4D0, 0x9D7A21);
    public static final DeferredHolder<Item, Item> ORI_COMMANDER_SPAWN_EGG = spawnEgg("ori_commander_spawn_egg", ModEntities.ORI_COMMANDER::get, 0xE8E4D0, 0x9D7A21);
    public static final DeferredHolder<Item, Item> TOMIN_SPAWN_EGG = spawnEgg("tomin_spawn_egg", ModEntities.TOMIN::get, 0xE8E4D0, 0x9D7A21);
    public static final DeferredHolder<Item, Item> ASGARD_SCIENTIST_SPAWN_EGG = spawnEgg("asgard_scientist_spawn_egg", ModEntities.ASGARD_SCIENTIST::get, 0xB9C6D3, 0x53606C);
    public static final DeferredHolder<Item, Item> ASGARD_ENGINEER_SPAWN_EGG = spawnEgg("asgard_engineer_spawn_egg", ModEntities.ASGARD_ENGINEER::get, 0xB9C6D3, 0x53606C);
    public static final DeferredHolder<Item, Item> HEIMDALL_SPAWN_EGG = spawnEgg("heimdall_spawn_egg", ModEntities.HEIMDALL::get, 0xB9C6D3, 0x53606C);
    public static final DeferredHolder<Item, Item> HERMIOD_SPAWN_EGG = spawnEgg("hermiod_spawn_egg", ModEntities.HERMIOD::get, 0xB9C6D3, 0x53606C);
    public static final DeferredHolder<Item, Item> FREYR_SPAWN_EGG = spawnEgg("freyr_spawn_egg", ModEntities.FREYR::get, 0xB9C6D3, 0x53606C);
    public static final DeferredHolder<Item, Item> THOR_SPAWN_EGG = spawnEgg("thor_spawn_egg", ModEntities.THOR::get, 0xB9C6D3, 0x53606C);
    public static final DeferredHolder<Item, Item> RADEK_ZELENKA_SPAWN_EGG = spawnEgg("radek_zelenka_spawn_egg", ModEntities.RADEK_ZELENKA::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> CARSON_BECKETT_SPAWN_EGG = spawnEgg("carson_beckett_spawn_egg", ModEntities.CARSON_BECKETT::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> JANET_FRAISER_SPAWN_EGG = spawnEgg("janet_fraiser_spawn_egg", ModEntities.JANET_FRAISER::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> JAY_FELGER_SPAWN_EGG = spawnEgg("jay_felger_spawn_egg", ModEntities.JAY_FELGER::get, 0x355B3B, 0xB5B5A7);
    public static final DeferredHolder<Item, Item> DARREL_SPAWN_EGG = spawnEgg("darrel_spawn_egg", ModEntities.DARREL::get, 0xA31E1E, 0xEAB94D);
    public static final DeferredHolder<Item, Item> REPLICATOR_SPAWN_EGG = spawnEgg("replicator_spawn_egg", ModEntities.REPLICATOR::get, 0x777777, 0x202020);
    public static final DeferredHolder<Item, Item> REPLICATOR_CARTER_SPAWN_EGG = spawnEgg("replicator_carter_spawn_egg", ModEntities.REPLICATOR_CARTER::get, 0x777777, 0x202020);
    public static final DeferredHolder<Item, Item> NECRO_JAFFA_SPAWN_EGG = spawnEgg("necro_jaffa_spawn_egg", ModEntities.NECRO_JAFFA::get, 0xB8860B, 0x3A2208);

    /**
     * Most eggs in this block reuse the System Lord pair, as NECRO_JAFFA does above. Only the
     * Wraith, Bynarr, Adria and Ori eggs use other colours.
     */
    public static final DeferredHolder<Item, Item> SYSTEM_LORD_RA_SPAWN_EGG = spawnEgg("system_lord_ra_spawn_egg", ModEntities.SYSTEM_LORD_RA::get, 0xB8860B, 0x3A2208);
    public static final DeferredHolder<Item, Item> FIRST_PRIME_SPAWN_EGG = spawnEgg("first_prime_spawn_egg", ModEntities.FIRST_PRIME::get, 0xB8860B, 0x3A2208);
    public static final DeferredHolder<Item, Item> DOG_GUARD_SPAWN_EGG = spawnEgg("dog_guard_spawn_egg", ModEntities.DOG_GUARD::get, 0xB8860B, 0x3A2208);
    public static final DeferredHolder<Item, Item> SERPENT_GUARD_SPAWN_EGG = spawnEgg("serpent_guard_spawn_egg", ModEntities.SERPENT_GUARD::get, 0xB8860B, 0x3A2208);
    public static final DeferredHolder<Item, Item> ELITE_SERPENT_GUARD_SPAWN_EGG = spawnEgg("elite_serpent_guard_spawn_egg", ModEntities.ELITE_SERPENT_GUARD::get, 0xB8860B, 0x3A2208);
    public static final DeferredHolder<Item, Item> WRAITH_SPAWN_EGG = spawnEgg("wraith_spawn_egg", ModEntities.WRAITH::get, 0x3F6158, 0xA9D6C8);
    public static final DeferredHolder<Item, Item> WRAITH_QUEEN_SPAWN_EGG = spawnEgg("wraith_queen_spawn_egg", ModEntities.WRAITH_QUEEN::get, 0x3F6158, 0xA9D6C8);
    public static final DeferredHolder<Item, Item> KULL_WARRIOR_SPAWN_EGG = spawnEgg("kull_warrior_spawn_egg", ModEntities.KULL_WARRIOR::get, 0xB8860B, 0x3A2208);
    public static final DeferredHolder<Item, Item> BIRD_GUARD_SPAWN_EGG = spawnEgg("bird_guard_spawn_egg", ModEntities.BIRD_GUARD::get, 0xB8860B, 0x3A2208);
    public static final DeferredHolder<Item, Item> BYNARR_SPAWN_EGG = spawnEgg("bynarr_spawn_egg", ModEntities.BYNARR::get, 0x261E1A, 0x923E27);
    /**
     * Unlike the Adria tokens further down, this egg passes no callback, so nothing in this file
     * sets a phase on the mobs it spawns.
     */
    public static final DeferredHolder<Item, Item> ADRIA_SPAWN_EGG = spawnEgg("adria_spawn_egg", ModEntities.ADRIA::get, 0xE8E4D0, 0x9D7A21);
    /**
     * Likewise, nothing in this file applies a raid tier to a Prior spawned from this egg; only
     * the Prior tokens set one.
     */
    public static final DeferredHolder<Item, Item> ORI_PRIOR_SPAWN_EGG = spawnEgg("ori_prior_spawn_egg", ModEntities.ORI_PRIOR::get, 0xE8E4D0, 0x9D7A21);
    public static final DeferredHolder<Item, Item> ORI_DOCI_SPAWN_EGG = spawnEgg("ori_doci_spawn_egg", ModEntities.ORI_DOCI::get, 0xE8E4D0, 0x9D7A21);

    // Companion tokens
    public static final DeferredHolder<Item, Item> SAMANTHA_CARTER_TOKEN = ITEMS.register("samantha_carter_token",
        () -> new CompanionTokenItem(new Item.Properties(), CompanionRarity.LEGENDARY,
            ModEntities.SAMANTHA_CARTER::get));

    /**
     * Shared form of token registration. The id becomes the registry name, the rarity is passed
     * through unchanged, and the entity supplier is stored unresolved, so the mob type is looked
     * up only when the token uses it. No stack limit is set here, unlike the tools.
     */
    private static DeferredHolder<Item, Item> companionToken(String id,
            CompanionRarity rarity, Supplier<? extends EntityType<? extends Mob>> type) {
        // The lambda captures rarity and type. ITEMS already exists when this runs, because every
        // caller is a static field declared after ITEMS.
        return ITEMS.register(id, () -> new CompanionTokenItem(new Item.Properties(), rarity, type));
    }

    /**
     * SAMANTHA_CARTER_TOKEN above builds the same kind of item inline, which matches a
     * companionToken call with LEGENDARY rarity. Either form registers an equivalent token.
     */
    public static final DeferredHolder<Item, Item> REPLICATOR_CARTER_TOKEN = companionToken("replicator_carter_token",
            CompanionRarity.MYTHIC, ModEntities.REPLICATOR_CARTER::get);

    public static final DeferredHolder<Item, Item> JACK_ONEILL_TOKEN = companionToken("jack_oneill_token",
            CompanionRarity.LEGENDARY, ModEntities.JACK_ONEILL::get);
    public static final DeferredHolder<Item, Item> DANIEL_JACKSON_TOKEN = companionToken("daniel_jackson_token",
            CompanionRarity.LEGENDARY, ModEntities.DANIEL_JACKSON::get);
    public static final DeferredHolder<Item, Item> TEALC_TOKEN = companionToken("tealc_token",
            CompanionRarity.LEGENDARY, ModEntities.TEALC::get);
    public static final DeferredHolder<Item, Item> JOHN_SHEPPARD_TOKEN = companionToken("john_sheppard_token",
            CompanionRarity.LEGENDARY, ModEntities.JOHN_SHEPPARD::get);
    public static final DeferredHolder<Item, Item> RODNEY_MCKAY_TOKEN = companionToken("rodney_mckay_token",
            CompanionRarity.LEGENDARY, ModEntities.RODNEY_MCKAY::get);
    public static final DeferredHolder<Item, Item> RONON_DEX_TOKEN = companionToken("ronon_dex_token",
            CompanionRarity.LEGENDARY, ModEntities.RONON_DEX::get);
    public static final DeferredHolder<Item, Item> TEYLA_EMMAGAN_TOKEN = companionToken("teyla_emmagan_token",
            CompanionRarity.LEGENDARY, ModEntities.TEYLA_EMMAGAN::get);
    public static final DeferredHolder<Item, Item> GENERAL_HAMMOND_TOKEN = companionToken("general_hammond_token",
            CompanionRarity.LEGENDARY, ModEntities.GENERAL_HAMMOND::get);
    public static final DeferredHolder<Item, Item> LYA_OF_THE_NOX_TOKEN = companionToken("lya_of_the_nox_token",
            CompanionRarity.MYTHIC, ModEntities.LYA_OF_THE_NOX::get);
    public static final DeferredHolder<Item, Item> COLONEL_REYNOLDS_TOKEN = companionToken("colonel_reynolds_token",
            CompanionRarity.RARE, ModEntities.COLONEL_REYNOLDS::get);

    /**
     * The rarities used in this file are COMMON, UNCOMMON, RARE, LEGENDARY and MYTHIC. Each token
     * gets exactly one, fixed when its item is built.
     */
    public static final DeferredHolder<Item, Item> SG_MARINE_TOKEN = companionToken("sg_marine_token",
            CompanionRarity.COMMON, ModEntities.SG_MARINE::get);
    public static final DeferredHolder<Item, Item> GENII_SOLDIER_TOKEN = companionToken("genii_soldier_token",
            CompanionRarity.COMMON, ModEntities.GENII_SOLDIER::get);
    public static final DeferredHolder<Item, Item> NAKAI_SOLDIER_TOKEN = companionToken("nakai_soldier_token",
            CompanionRarity.RARE, ModEntities.NAKAI_SOLDIER::get);
    public static final DeferredHolder<Item, Item> NAKAI_ENGINEER_TOKEN = companionToken("nakai_engineer_token",
            CompanionRarity.RARE, ModEntities.NAKAI_ENGINEER::get);
    public static final DeferredHolder<Item, Item> NAKAI_TECHNICIAN_TOKEN = companionToken("nakai_technician_token",
            CompanionRarity.RARE, ModEntities.NAKAI_TECHNICIAN::get);
    public static final DeferredHolder<Item, Item> ORI_SOLDIER_TOKEN = companionToken("ori_soldier_token",
            CompanionRarity.COMMON, ModEntities.ORI_SOLDIER::get);
    public static final DeferredHolder<Item, Item> ORI_LIEUTENANT_TOKEN = companionToken("ori_lieutenant_token",
            CompanionRarity.UNCOMMON, ModEntities.ORI_LIEUTENANT::get);
    public static final DeferredHolder<Item, Item> ORI_COMMANDER_TOKEN = companionToken("ori_commander_token",
            CompanionRarity.RARE, ModEntities.ORI_COMMANDER::get);
    public static final DeferredHolder<Item, Item> TOMIN_TOKEN = companionToken("tomin_token",
            CompanionRarity.RARE, ModEntities.TOMIN::get);
    public static final DeferredHolder<Item, Item> ASGARD_SCIENTIST_TOKEN = companionToken("asgard_scientist_token",
            CompanionRarity.UNCOMMON, ModEntities.ASGARD_SCIENTIST::get);
    public static final DeferredHolder<Item, Item> ASGARD_ENGINEER_TOKEN = companionToken("asgard_engineer_token",
            CompanionRarity.UNCOMMON, ModEntities.ASGARD_ENGINEER::get);
    public static final DeferredHolder<Item, Item> HEIMDALL_TOKEN = companionToken("heimdall_token",
            CompanionRarity.RARE, ModEntities.HEIMDALL::get);
    public static final DeferredHolder<Item, Item> HERMIOD_TOKEN = companionToken("hermiod_token",
            CompanionRarity.RARE, ModEntities.HERMIOD::get);
    public static final DeferredHolder<Item, Item> FREYR_TOKEN = companionToken("freyr_token",
            CompanionRarity.LEGENDARY, ModEntities.FREYR::get);
    public static final DeferredHolder<Item, Item> THOR_TOKEN = companionToken("thor_token",
            CompanionRarity.LEGENDARY, ModEntities.THOR::get);
    public static final DeferredHolder<Item, Item> RADEK_ZELENKA_TOKEN = companionToken("radek_zelenka_token",
            CompanionRarity.RARE, ModEntities.RADEK_ZELENKA::get);
    public static final DeferredHolder<Item, Item> CARSON_BECKETT_TOKEN = companionToken("carson_beckett_token",
            CompanionRarity.LEGENDARY, ModEntities.CARSON_BECKETT::get);
    public static final DeferredHolder<Item, Item> JANET_FRAISER_TOKEN = companionToken("janet_fraiser_token",
            CompanionRarity.LEGENDARY, ModEntities.JANET_FRAISER::get);
    public static final DeferredHolder<Item, Item> JAY_FELGER_TOKEN = companionToken("jay_felger_token",
            CompanionRarity.UNCOMMON, ModEntities.JAY_FELGER::get);

    /**
     * Token ids and entity fields need not match: ra_token summons SYSTEM_LORD_RA,
     * horus_guard_token uses BIRD_GUARD, and tood_token uses WRAITH. Look up a token's entity by
     * its supplier, not by its name.
     */
    public static final DeferredHolder<Item, Item> SYSTEM_LORD_TOKEN = companionToken("system_lord_token",
            CompanionRarity.LEGENDARY, ModEntities.SYSTEM_LORD::get);
    public static final DeferredHolder<Item, Item> RA_TOKEN = companionToken("ra_token",
            CompanionRarity.LEGENDARY, ModEntities.SYSTEM_LORD_RA::get);
    public static final DeferredHolder<Item, Item> FIRST_PRIME_TOKEN = companionToken("first_prime_token",
            CompanionRarity.UNCOMMON, ModEntities.FIRST_PRIME::get);
    public static final DeferredHolder<Item, Item> HORUS_GUARD_TOKEN = companionToken("horus_guard_token",
            CompanionRarity.UNCOMMON, ModEntities.BIRD_GUARD::get);
    public static final DeferredHolder<Item, Item> DOG_GUARD_TOKEN = companionToken("dog_guard_token",
            CompanionRarity.UNCOMMON, ModEntities.DOG_GUARD::get);
    public static final DeferredHolder<Item, Item> SERPENT_GUARD_TOKEN = companionToken("serpent_guard_token",
            CompanionRarity.COMMON, ModEntities.SERPENT_GUARD::get);
    /**
     * The elite serpent guard is RARE, while the plain serpent guard above is COMMON. Rarity is
     * whatever is passed here and is not derived from the entity.
     */
    public static final DeferredHolder<Item, Item> ELITE_SERPENT_GUARD_TOKEN = companionToken("elite_serpent_guard_token",
            CompanionRarity.RARE, ModEntities.ELITE_SERPENT_GUARD::get);
    public static final DeferredHolder<Item, Item> NECRO_JAFFA_TOKEN = companionToken("necro_jaffa_token",
            CompanionRarity.COMMON, ModEntities.NECRO_JAFFA::get);
    public static final DeferredHolder<Item, Item> KULL_WARRIOR_TOKEN = companionToken("kull_warrior_token",
            CompanionRarity.RARE, ModEntities.KULL_WARRIOR::get);
    public static final DeferredHolder<Item, Item> TOOD_TOKEN = companionToken("tood_token",
            CompanionRarity.RARE, ModEntities.WRAITH::get);
    public static final DeferredHolder<Item, Item> WRAITH_QUEEN_TOKEN = companionToken("wraith_queen_token",
            CompanionRarity.LEGENDARY, ModEntities.WRAITH_QUEEN::get);

    // Prior tokens set a fixed raid tier on the summoned Prior.
    public static final DeferredHolder<Item, Item> PRIOR_TIER_2_TOKEN = ITEMS.register("prior_tier_2_token",
            () -> new CompanionTokenItem(new Item.Properties(), CompanionRarity.LEGENDARY,
                    ModEntities.ORI_PRIOR::get, mob -> ((OriPrior) mob).setRaidTier(2)));
    /**
     * Tiers 3 and 4 differ from tier 2 only in rarity and in the value passed to setRaidTier. The
     * lambda casts the mob it is given to OriPrior, which succeeds only while ORI_PRIOR yields
     * OriPrior instances; otherwise it throws a ClassCastException.
     */
    public static final DeferredHolder<Item, Item> PRIOR_TIER_3_TOKEN = ITEMS.register("prior_tier_3_token",
            () -> new CompanionTokenItem(new Item.Properties(), CompanionRarity.MYTHIC,
                    ModEntities.ORI_PRIOR::get, mob -> ((OriPrior) mob).setRaidTier(3)));
    public static final DeferredHolder<Item, Item> PRIOR_TIER_4_TOKEN = ITEMS.register("prior_tier_4_token",
            () -> new CompanionTokenItem(new Item.Properties(), CompanionRarity.MYTHIC,
                    ModEntities.ORI_PRIOR::get, mob -> ((OriPrior) mob).setRaidTier(4)));
    /**
     * Uses the plain three-argument form, so no tier or phase callback is attached to the mob this
     * token summons.
     */
    public static final DeferredHolder<Item, Item> DOCI_TOKEN = companionToken("doci_token",
            CompanionRarity.MYTHIC, ModEntities.ORI_DOCI::get);

    // Adria tokens pin the summoned companion to a fixed phase.
    private static DeferredHolder<Item, Item> adriaToken(String id, CompanionRarity rar, int phase) {
        // Each call registers a separate token whose lambda captures its own phase value, so the
        // three Adria tokens share no state. The cast to Adria relies on ADRIA producing Adria
        // instances.
        return ITEMS.register(id, () -> new CompanionTokenItem(new Item.Properties(), rar, ModEntities.ADRIA::get, mob -> {
            // Records the phase through CompanionMobData before forcing it on the entity, so the
            // companion data and the Adria instance hold the same value. For ADRIA_ARMORED_TOKEN,
            // both receive 2.
            CompanionMobData.setFixedPhase(mob, phase);
            ((Adria) mob).forceCompanionPhase(phase);
        }));
    }

    /**
     * Phase and rarity pair up as 1 with LEGENDARY and as 2 and 3 with MYTHIC. Apart from those
     * two values, only the id differs.
     */
    public static final DeferredHolder<Item, Item> ADRIA_ORICI_TOKEN = adriaToken("adria_orici_token", CompanionRarity.LEGENDARY, 1);
    public static final DeferredHolder<Item, Item> ADRIA_ARMORED_TOKEN = adriaToken("adria_armored_token", CompanionRarity.MYTHIC, 2);
    public static final DeferredHolder<Item, Item> ADRIA_ASCENDED_TOKEN = adriaToken("adria_ascended_token", CompanionRarity.MYTHIC, 3);

    /**
     * The only item in this file with an explicit stack limit above one: up to 16 kits share a
     * slot.
     */
    public static final DeferredHolder<Item, Item> MEDICAL_KIT =
            ITEMS.register("medical_kit",
                    () -> new MedicalKitItem(new Item.Properties().stacksTo(16)));

    /**
     * Builds every spawn egg in the file. The entity supplier is handed to DeferredSpawnEggItem
     * unresolved, which is why this takes a Supplier instead of an EntityType. The two colours are
     * stored as given, with default Properties.
     */
    private static DeferredHolder<Item, Item> spawnEgg(String id,
                                                       Supplier<? extends EntityType<? extends Mob>> entityType,
                                                       int backgroundColor, int highlightColor) {
        // The supplier runs once when the register fires. The caller's string is the id, so
        // "thor_spawn_egg" becomes sgjourney_mobs:thor_spawn_egg.
        return ITEMS.register(id,
                () -> new DeferredSpawnEggItem(entityType, backgroundColor, highlightColor,
                        new Item.Properties()));
    }

    /**
     * Private and empty, so the class is never instantiated and is used only through its static
     * holders.
     */
    private ModItems() {
    }
}
