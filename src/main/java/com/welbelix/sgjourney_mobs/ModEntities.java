/*
 * Declares the mod's entity types in one NeoForge deferred register under the namespace
 * sgjourney_mobs. Each static holder pairs a registry name with a supplier that builds an
 * EntityType from a constructor reference, a MobCategory, a hitbox size and optional network-sync
 * settings. Nothing is built when the class loads. The suppliers run only after ENTITIES is
 * attached to a mod event bus and the entity-type registry event fires. From then on, each
 * holder's get() returns the built type.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.AsgardEngineer;
import com.welbelix.sgjourney_mobs.entities.AsgardScientist;
import com.welbelix.sgjourney_mobs.entities.BirdGuard;
import com.welbelix.sgjourney_mobs.entities.Bynarr;
import com.welbelix.sgjourney_mobs.entities.CarsonBeckett;
import com.welbelix.sgjourney_mobs.entities.ColonelReynolds;
import com.welbelix.sgjourney_mobs.entities.DanielJackson;
import com.welbelix.sgjourney_mobs.entities.Darrel;
import com.welbelix.sgjourney_mobs.entities.DogGuard;
import com.welbelix.sgjourney_mobs.entities.EliteSerpentGuard;
import com.welbelix.sgjourney_mobs.entities.FirstPrime;
import com.welbelix.sgjourney_mobs.entities.Freyr;
import com.welbelix.sgjourney_mobs.entities.GeneralHammond;
import com.welbelix.sgjourney_mobs.entities.GeniiSoldier;
import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;
import com.welbelix.sgjourney_mobs.entities.Heimdall;
import com.welbelix.sgjourney_mobs.entities.Hermiod;
import com.welbelix.sgjourney_mobs.entities.HostileUnas;
import com.welbelix.sgjourney_mobs.entities.JackONeill;
import com.welbelix.sgjourney_mobs.entities.JanetFraiser;
import com.welbelix.sgjourney_mobs.entities.JayFelger;
import com.welbelix.sgjourney_mobs.entities.JohnSheppard;
import com.welbelix.sgjourney_mobs.entities.KullWarrior;
import com.welbelix.sgjourney_mobs.entities.LyaOfTheNox;
import com.welbelix.sgjourney_mobs.entities.NakaiEngineer;
import com.welbelix.sgjourney_mobs.entities.NakaiSoldier;
import com.welbelix.sgjourney_mobs.entities.NakaiTechnician;
import com.welbelix.sgjourney_mobs.entities.NecroJaffa;
import com.welbelix.sgjourney_mobs.entities.OriCommander;
import com.welbelix.sgjourney_mobs.entities.OriDoci;
import com.welbelix.sgjourney_mobs.entities.OriLieutenant;
import com.welbelix.sgjourney_mobs.entities.OriPrior;
import com.welbelix.sgjourney_mobs.entities.OriSoldier;
import com.welbelix.sgjourney_mobs.entities.RadekZelenka;
import com.welbelix.sgjourney_mobs.entities.Replicator;
import com.welbelix.sgjourney_mobs.entities.ReplicatorCarter;
import com.welbelix.sgjourney_mobs.entities.RodneyMcKay;
import com.welbelix.sgjourney_mobs.entities.RononDex;
import com.welbelix.sgjourney_mobs.entities.SGMarine;
import com.welbelix.sgjourney_mobs.entities.SamanthaCarter;
import com.welbelix.sgjourney_mobs.entities.SerpentGuard;
import com.welbelix.sgjourney_mobs.entities.SystemLord;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;
import com.welbelix.sgjourney_mobs.entities.Tealc;
import com.welbelix.sgjourney_mobs.entities.TeylaEmmagan;
import com.welbelix.sgjourney_mobs.entities.Thor;
import com.welbelix.sgjourney_mobs.entities.Tomin;
import com.welbelix.sgjourney_mobs.entities.VanirSoldier;
import com.welbelix.sgjourney_mobs.entities.Wraith;
import com.welbelix.sgjourney_mobs.entities.WraithQueen;
import com.welbelix.sgjourney_mobs.entities.projectiles.PriorFireBlast;
import com.welbelix.sgjourney_mobs.entities.projectiles.WraithBlast;
import com.welbelix.sgjourney_mobs.entities.projectiles.ZatBlast;
import com.welbelix.sgjourney_mobs.gamekeeper.GamekeeperEntity;
import com.welbelix.sgjourney_mobs.gamekeeper.SimulationPortalEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration state. Each constant is a DeferredHolder that stays unbound until
 * the registry event, so classes that keep a reference should keep the holder rather than an
 * already resolved EntityType.
 */
public class ModEntities {

    /**
     * Every holder below is added to this single register, and each entry's full id becomes
     * sgjourney_mobs:<name>, for example sgjourney_mobs:bynarr. DeferredRegister rejects a second
     * registration under the same name, so each string passed to register here must stay unique.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "sgjourney_mobs");

    // ── Hostile: Goa'uld ──

    public static final DeferredHolder<EntityType<?>, EntityType<Bynarr>> BYNARR =
            ENTITIES.register("bynarr", () -> EntityType.Builder.of(Bynarr::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("bynarr"));

    /**
     * This entry has no clientTrackingRange call, so the builder's default of 5 chunks applies.
     * Clients within 80 blocks (5 × 16) are sent the entity, half the 160 blocks (10 × 16) that
     * BYNARR gets just above. The same default holds for each entry in this class that omits the
     * call.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SystemLord>> SYSTEM_LORD =
            ENTITIES.register("system_lord", () -> EntityType.Builder.of(SystemLord::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("system_lord"));

    /**
     * The 0.85 width applies to both horizontal axes, giving a footprint of 0.85 × 0.85 blocks. At
     * 2.35 tall, the entity does not fit through a two-block-high opening, unlike the 1.95 and 1.8
     * tall types here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HostileUnas>> UNAS =
            ENTITIES.register("unas", () -> EntityType.Builder.of(HostileUnas::new, MobCategory.MONSTER)
                    .sized(0.85F, 2.35F)
                    .clientTrackingRange(10)
                    .build("unas"));

    // ── SG-1 ──

    public static final DeferredHolder<EntityType<?>, EntityType<SamanthaCarter>> SAMANTHA_CARTER =
            ENTITIES.register("samantha_carter", () -> EntityType.Builder.of(SamanthaCarter::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("samantha_carter"));

    /**
     * Like the other 0.6 × 1.8 entries, this matches the player hitbox. With the default eye
     * height of 0.85 of the height, its eyes sit at 1.53 blocks; a 1.95 tall type gets 1.6575.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JackONeill>> JACK_ONEILL =
            ENTITIES.register("jack_oneill", () -> EntityType.Builder.of(JackONeill::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("jack_oneill"));

    /**
     * CREATURE puts the type in the friendly category, which decides which natural-spawn cap it
     * counts toward. Whether it attacks anything is decided by the entity class's own goals, not
     * by the category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DanielJackson>> DANIEL_JACKSON =
            ENTITIES.register("daniel_jackson", () -> EntityType.Builder.of(DanielJackson::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("daniel_jackson"));

    /**
     * The lambda is only a supplier, so DanielJackson::new is not invoked here. The builder stores
     * the constructor reference, and the game calls it with the EntityType and the Level each time
     * an instance is created.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Tealc>> TEALC =
            ENTITIES.register("tealc", () -> EntityType.Builder.of(Tealc::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("tealc"));

    /**
     * The string passed to build matches the name passed to register. The registry id comes from
     * register, and build uses its argument only as the key for the data-fixer type lookup, so
     * renaming one without the other leaves them out of step.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JohnSheppard>> JOHN_SHEPPARD =
            ENTITIES.register("john_sheppard", () -> EntityType.Builder.of(JohnSheppard::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("john_sheppard"));

    /**
     * The 10-chunk range means a client starts receiving spawn and movement packets for this
     * entity once it is within 160 blocks. The range affects only network tracking, not how far
     * the entity can see or target.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RodneyMcKay>> RODNEY_MCKAY =
            ENTITIES.register("rodney_mckay", () -> EntityType.Builder.of(RodneyMcKay::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("rodney_mckay"));

    /**
     * Each builder call produces its own EntityType, so changing the size or range here affects
     * only this type, even though the settings match its neighbours.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RononDex>> RONON_DEX =
            ENTITIES.register("ronon_dex", () -> EntityType.Builder.of(RononDex::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("ronon_dex"));

    /**
     * The holder's second type parameter must match the builder's generic,
     * EntityType<TeylaEmmagan>. The wildcard first parameter is what lets holders of every entity
     * class share the one ENTITIES register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TeylaEmmagan>> TEYLA_EMMAGAN =
            ENTITIES.register("teyla_emmagan", () -> EntityType.Builder.of(TeylaEmmagan::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("teyla_emmagan"));

    /**
     * Calling get() on this holder before the entity-type registry is populated throws, because
     * the holder is still unbound.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GeneralHammond>> GENERAL_HAMMOND =
            ENTITIES.register("general_hammond", () -> EntityType.Builder.of(GeneralHammond::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("general_hammond"));

    /**
     * Sizes are floats in blocks, so 0.6F by 0.6F gives a footprint of 0.36 square blocks, and
     * 1.8F sets the collision height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LyaOfTheNox>> LYA_OF_THE_NOX =
            ENTITIES.register("lya_of_the_nox", () -> EntityType.Builder.of(LyaOfTheNox::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("lya_of_the_nox"));

    /**
     * Uses the same 10-chunk tracking as the surrounding CREATURE entries. Any AI sight or follow
     * range comes from the entity's attributes, not from this value.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ColonelReynolds>> COLONEL_REYNOLDS =
            ENTITIES.register("colonel_reynolds", () -> EntityType.Builder.of(ColonelReynolds::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("colonel_reynolds"));

    /**
     * Registered as CREATURE. The category only drives spawn-cap bookkeeping, while any hostility
     * lives in the entity class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SGMarine>> SG_MARINE =
            ENTITIES.register("sg_marine", () -> EntityType.Builder.of(SGMarine::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("sg_marine"));

    /**
     * Changing this player-sized box would alter collision and the clearance its pathfinding
     * needs, for example making one-block gaps impassable if the width reached 1.0.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GeniiSoldier>> GENII_SOLDIER =
            ENTITIES.register("genii_soldier", () -> EntityType.Builder.of(GeniiSoldier::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("genii_soldier"));

    // ── Gamekeeper ──

    public static final DeferredHolder<EntityType<?>, EntityType<GamekeeperEntity>> GAMEKEEPER =
            ENTITIES.register("gamekeeper", () -> EntityType.Builder.of(GamekeeperEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("gamekeeper"));

    /**
     * The constant is SIMULATION_PORTAL, but the registry name is the longer
     * gamekeeper_simulation_portal, so any lookup by id must use that string. MISC keeps it out of
     * the natural-spawn categories. Its 1.3 × 2.3 box is larger than a player's 0.6 × 1.8 in both
     * dimensions.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SimulationPortalEntity>> SIMULATION_PORTAL =
            ENTITIES.register("gamekeeper_simulation_portal", () -> EntityType.Builder.of(SimulationPortalEntity::new, MobCategory.MISC)
                    .sized(1.3F, 2.3F)
                    .clientTrackingRange(10)
                    .build("gamekeeper_simulation_portal"));

    /**
     * Unlike the CREATURE entries around it, this type is registered as MONSTER, so it counts
     * toward the monster spawn cap rather than the creature one.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VanirSoldier>> VANIR_SOLDIER =
            ENTITIES.register("vanir_soldier", () -> EntityType.Builder.of(VanirSoldier::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("vanir_soldier"));

    /**
     * Shares the player-sized box and the 160-block tracking range with the other two entries in
     * this group.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NakaiSoldier>> NAKAI_SOLDIER =
            ENTITIES.register("nakai_soldier", () -> EntityType.Builder.of(NakaiSoldier::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("nakai_soldier"));

    /**
     * Identical builder settings to NAKAI_SOLDIER. Only the constructor reference and the name
     * differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NakaiEngineer>> NAKAI_ENGINEER =
            ENTITIES.register("nakai_engineer", () -> EntityType.Builder.of(NakaiEngineer::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("nakai_engineer"));

    /**
     * Follows the same pattern, so it is tracked to 160 blocks with the default update interval of
     * 3 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NakaiTechnician>> NAKAI_TECHNICIAN =
            ENTITIES.register("nakai_technician", () -> EntityType.Builder.of(NakaiTechnician::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("nakai_technician"));

    // ── Ori Ground ──

    public static final DeferredHolder<EntityType<?>, EntityType<OriSoldier>> ORI_SOLDIER =
            ENTITIES.register("ori_soldier", () -> EntityType.Builder.of(OriSoldier::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("ori_soldier"));

    /**
     * Same size and category as ORI_SOLDIER above, with position packets every 3 ticks by default
     * because no updateInterval is set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OriLieutenant>> ORI_LIEUTENANT =
            ENTITIES.register("ori_lieutenant", () -> EntityType.Builder.of(OriLieutenant::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("ori_lieutenant"));

    /**
     * Another CREATURE entry, so it uses the friendly spawn cap like the rest of this group.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OriCommander>> ORI_COMMANDER =
            ENTITIES.register("ori_commander", () -> EntityType.Builder.of(OriCommander::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("ori_commander"));

    /**
     * Ends this group of four identical CREATURE entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Tomin>> TOMIN =
            ENTITIES.register("tomin", () -> EntityType.Builder.of(Tomin::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("tomin"));

    // ── Asgard ──

    public static final DeferredHolder<EntityType<?>, EntityType<AsgardScientist>> ASGARD_SCIENTIST =
            ENTITIES.register("asgard_scientist", () -> EntityType.Builder.of(AsgardScientist::new, MobCategory.CREATURE)
                    .sized(0.3F, 0.9F)
                    .clientTrackingRange(10)
                    .build("asgard_scientist"));

    /**
     * The 0.3 × 0.9 box is half the player's size in each dimension. Its footprint is 0.09 square
     * blocks, a quarter of the 0.36 of a 0.6-wide type, and the default eye height falls at about
     * 0.765 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AsgardEngineer>> ASGARD_ENGINEER =
            ENTITIES.register("asgard_engineer", () -> EntityType.Builder.of(AsgardEngineer::new, MobCategory.CREATURE)
                    .sized(0.3F, 0.9F)
                    .clientTrackingRange(10)
                    .build("asgard_engineer"));

    // ── Named Asgard ──

    public static final DeferredHolder<EntityType<?>, EntityType<Heimdall>> HEIMDALL =
            ENTITIES.register("heimdall", () -> EntityType.Builder.of(Heimdall::new, MobCategory.CREATURE)
                    .sized(0.3F, 0.9F)
                    .clientTrackingRange(10)
                    .build("heimdall"));

    /**
     * Uses the same small Asgard box as the other 0.3 × 0.9 entries, so it fits through gaps under
     * one block high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Hermiod>> HERMIOD =
            ENTITIES.register("hermiod", () -> EntityType.Builder.of(Hermiod::new, MobCategory.CREATURE)
                    .sized(0.3F, 0.9F)
                    .clientTrackingRange(10)
                    .build("hermiod"));

    /**
     * Shares the small hitbox and the 10-chunk tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Freyr>> FREYR =
            ENTITIES.register("freyr", () -> EntityType.Builder.of(Freyr::new, MobCategory.CREATURE)
                    .sized(0.3F, 0.9F)
                    .clientTrackingRange(10)
                    .build("freyr"));

    /**
     * The last of the 0.3 × 0.9 entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Thor>> THOR =
            ENTITIES.register("thor", () -> EntityType.Builder.of(Thor::new, MobCategory.CREATURE)
                    .sized(0.3F, 0.9F)
                    .clientTrackingRange(10)
                    .build("thor"));

    /**
     * Returns to the player-sized 0.6 × 1.8 box after the small Asgard types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RadekZelenka>> RADEK_ZELENKA =
            ENTITIES.register("radek_zelenka", () -> EntityType.Builder.of(RadekZelenka::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("radek_zelenka"));

    /**
     * Same settings as RADEK_ZELENKA: CREATURE, 0.6 × 1.8, tracked to 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarsonBeckett>> CARSON_BECKETT =
            ENTITIES.register("carson_beckett", () -> EntityType.Builder.of(CarsonBeckett::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("carson_beckett"));

    /**
     * Follows the same player-sized CREATURE pattern.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JanetFraiser>> JANET_FRAISER =
            ENTITIES.register("janet_fraiser", () -> EntityType.Builder.of(JanetFraiser::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("janet_fraiser"));

    /**
     * Again CREATURE with a player-sized box and a 10-chunk range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JayFelger>> JAY_FELGER =
            ENTITIES.register("jay_felger", () -> EntityType.Builder.of(JayFelger::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("jay_felger"));

    /**
     * The width of 4.5 exceeds the height of 2.25, giving a flat 4.5 × 4.5 footprint that needs a
     * clear area 5 blocks wide to pass. The 12-chunk range sends it to clients up to 192 blocks
     * away. updateInterval(2) sends position updates every 2 ticks instead of the default 3, which
     * is 10 times a second rather than about 6.7.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Darrel>> DARREL =
            ENTITIES.register("darrel", () -> EntityType.Builder.of(Darrel::new, MobCategory.MONSTER)
                    .sized(4.5F, 2.25F)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .build("darrel"));

    // ── Replicator ──

    public static final DeferredHolder<EntityType<?>, EntityType<Replicator>> REPLICATOR =
            ENTITIES.register("replicator", () -> EntityType.Builder.of(Replicator::new, MobCategory.MONSTER)
                    .sized(1.0F, 0.45F)
                    .clientTrackingRange(10)
                    .build("replicator"));

    /**
     * Registered as CREATURE with a player-sized box. By contrast, REPLICATOR above is a MONSTER
     * only 0.45 tall and 1.0 wide.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ReplicatorCarter>> REPLICATOR_CARTER =
            ENTITIES.register("replicator_carter", () -> EntityType.Builder.of(ReplicatorCarter::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("replicator_carter"));

    /**
     * No tracking range or update interval is set, so the defaults apply: 80 blocks and every 3
     * ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NecroJaffa>> NECRO_JAFFA =
            ENTITIES.register("necro_jaffa", () -> EntityType.Builder.of(NecroJaffa::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("necro_jaffa"));

    /**
     * Same defaults as NECRO_JAFFA, with the 1.95-tall box used by several MONSTER entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SystemLordRa>> SYSTEM_LORD_RA =
            ENTITIES.register("system_lord_ra", () -> EntityType.Builder.of(SystemLordRa::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("system_lord_ra"));

    // ── First Prime ──

    public static final DeferredHolder<EntityType<?>, EntityType<FirstPrime>> FIRST_PRIME =
            ENTITIES.register("first_prime", () -> EntityType.Builder.of(FirstPrime::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("first_prime"));

    /**
     * MONSTER with the 1.95-tall box and the default 80-block tracking.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DogGuard>> DOG_GUARD =
            ENTITIES.register("dog_guard", () -> EntityType.Builder.of(DogGuard::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("dog_guard"));

    /**
     * Identical builder settings to DOG_GUARD.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SerpentGuard>> SERPENT_GUARD =
            ENTITIES.register("serpent_guard", () -> EntityType.Builder.of(SerpentGuard::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("serpent_guard"));

    /**
     * Despite the distinct class, the builder settings match SERPENT_GUARD exactly.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EliteSerpentGuard>> ELITE_SERPENT_GUARD =
            ENTITIES.register("elite_serpent_guard", () -> EntityType.Builder.of(EliteSerpentGuard::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("elite_serpent_guard"));

    /**
     * Uses the default 5-chunk tracking, whereas WRAITH_QUEEN below sets 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Wraith>> WRAITH =
            ENTITIES.register("wraith", () -> EntityType.Builder.of(Wraith::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("wraith"));

    /**
     * Sets clientTrackingRange(10), so it is sent to clients at twice the distance of WRAITH: 160
     * blocks against 80.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WraithQueen>> WRAITH_QUEEN =
            ENTITIES.register("wraith_queen", () -> EntityType.Builder.of(WraithQueen::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("wraith_queen"));

    /**
     * The 0.9 × 2.5 box is the widest and tallest among the humanoid MONSTER entries, so it cannot
     * pass through two-block-high openings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KullWarrior>> KULL_WARRIOR =
            ENTITIES.register("kull_warrior", () -> EntityType.Builder.of(KullWarrior::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.5F)
                    .build("kull_warrior"));

    /**
     * MONSTER with the 1.95-tall box and default tracking.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BirdGuard>> BIRD_GUARD =
            ENTITIES.register("bird_guard", () -> EntityType.Builder.of(BirdGuard::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("bird_guard"));

    // ── Adria ──

    public static final DeferredHolder<EntityType<?>, EntityType<Adria>> ADRIA =
            ENTITIES.register("adria", () -> EntityType.Builder.of(Adria::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F)
                    .build("adria"));

    // ── Ori Prophets ──

    public static final DeferredHolder<EntityType<?>, EntityType<OriPrior>> ORI_PRIOR =
            ENTITIES.register("ori_prior", () -> EntityType.Builder.of(OriPrior::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("ori_prior"));

    /**
     * Same settings as ORI_PRIOR: MONSTER, 0.6 × 1.95, default tracking.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OriDoci>> ORI_DOCI =
            ENTITIES.register("ori_doci", () -> EntityType.Builder.of(OriDoci::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("ori_doci"));

    // ── Projectiles ──

    public static final DeferredHolder<EntityType<?>, EntityType<WraithBlast>> WRAITH_BLAST =
            ENTITIES.register("wraith_blast", () -> EntityType.Builder.<WraithBlast>of(WraithBlast::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .build("wraith_blast"));

    /**
     * The 0.18-block box is the smallest projectile here. The 12-chunk range reaches 192 blocks,
     * and updateInterval(1) sends position every tick, three times the default rate of one every 3
     * ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZatBlast>> ZAT_BLAST =
            ENTITIES.register("zat_blast", () -> EntityType.Builder.<ZatBlast>of(ZatBlast::new, MobCategory.MISC)
                    .sized(0.18f, 0.18f)
                    .clientTrackingRange(12).updateInterval(1)
                    .build("zat_blast"));

    /**
     * 0.3125 is 5/16 of a block. The 8-chunk range reaches 128 blocks, and updateInterval(10)
     * sends position only twice a second, less often than the default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PriorFireBlast>> PRIOR_FIRE_BLAST =
            ENTITIES.register("prior_fire_blast", () -> EntityType.Builder.of(PriorFireBlast::new, MobCategory.MISC)
                    .sized(0.3125f, 0.3125f)
                    .clientTrackingRange(8).updateInterval(10)
                    .build("prior_fire_blast"));

    /**
     * A 0.01-block box is almost a point, so it barely intersects anything. noSave keeps it out of
     * chunk save data, so any instances vanish when their chunk unloads. noSummon stops the summon
     * command from creating it, and updateInterval(20) syncs position once per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GoauldBenchSeatEntity>> GOAULD_BENCH_SEAT =
            ENTITIES.register("goauld_bench_seat", () -> EntityType.Builder.of(GoauldBenchSeatEntity::new, MobCategory.MISC)
                    .sized(0.01F, 0.01F)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .noSave()
                    .noSummon()
                    .build("goauld_bench_seat"));

}
