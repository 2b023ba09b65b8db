/*
 * Turns galaxy save data into an immutable, sorted view for the map and round-trips it through
 * NBT. capture decides which worlds are visible, keeps only lords homed on those worlds, and
 * blanks any owner that is not a kept lord. save and load write and read the same field keys. The
 * static helpers turn ids into display names, ARGB colors and star coordinates, and percent scales
 * trust values.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import com.welbelix.sgjourney_mobs.galaxy.FactionState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxySaveData;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;
import com.welbelix.sgjourney_mobs.galaxy.WorldState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Immutable snapshot of the galaxy state shown on the map.
 */
public record GalaxyMapSnapshot(List<World> worlds, List<Lord> lords,
        int tokraTrust, int asgardTrust) {
    /**
     * Snapshot with no worlds or lords and zero trust for both factions.
     */
    public static final GalaxyMapSnapshot EMPTY =
            new GalaxyMapSnapshot(List.of(), List.of(), 0, 0);

    /**
     * owner is the empty string when no kept lord owns the world.
     */
    public record World(String id, String faction, String owner,
            boolean liberated, boolean discovered) {}
    public record Lord(String id, String home, boolean alive, int hate,
            int territory, boolean discovered) {}

    /**
     * Copies both lists so later edits to the caller's lists cannot change the snapshot;
     * List.copyOf also rejects null lists and null elements.
     */
    public GalaxyMapSnapshot {
        worlds = List.copyOf(worlds);
        lords = List.copyOf(lords);
    }

    /** Keeps only discovered worlds and discovered lords whose campaign has started. */
    public static GalaxyMapSnapshot capture(GalaxySaveData data) {
        // Earth is always visible. Any other world needs discovered set, and every lord homed
        // there must have started its campaign. A world with no homed lord passes the allMatch
        // trivially, while one whose lord is still waiting stays hidden.
        final Set<String> visible = new HashSet<>();
        for (WorldState w : data.worlds()) {
            if ("earth".equals(w.id())) {
                visible.add(w.id());
            } else if (w.discovered() && data.systemLords().stream()
                    .filter(l -> w.id().equals(l.homeWorldId()))
                    .allMatch(SystemLordState::campaignStarted)) {
                visible.add(w.id());
            }
        }

        // Sorting lords and worlds by id makes equal save data produce equal snapshots, whatever
        // order the save data lists them in.
        List<Lord> lords = data.systemLords().stream()
                .filter(l -> l.campaignStarted() && l.discovered()
                        && visible.contains(l.homeWorldId()))
                .map(l -> new Lord(l.id(), l.homeWorldId(), l.alive(),
                        l.hate(), l.territory(), l.discovered()))
                .sorted(Comparator.comparing(Lord::id)).toList();
        // Owner ids pass through only for lords kept above; any other owner becomes the empty
        // string, which color treats as unowned.
        final Set<String> campaignLords = new HashSet<>();
        for (Lord lord : lords) campaignLords.add(lord.id());
        List<World> worlds = data.worlds().stream()
                .filter(w -> visible.contains(w.id()))
                .map(w -> new World(w.id(), w.ownerFaction(),
                        campaignLords.contains(w.ownerSystemLord())
                                ? w.ownerSystemLord() : "",
                        w.liberated(), w.discovered()))
                .sorted(Comparator.comparing(World::id)).toList();
        // A faction missing from the save data counts as zero trust.
        FactionState tokra = data.getFaction("tokra");
        FactionState asgard = data.getFaction("asgard");
        return new GalaxyMapSnapshot(worlds, lords,
                tokra == null ? 0 : tokra.trust(),
                asgard == null ? 0 : asgard.trust());
    }

    /**
     * The field keys written here must match the ones load reads.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag ws = new ListTag(), ls = new ListTag();
        for (World w : worlds) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", w.id); entry.putString("faction", w.faction);
            entry.putString("owner", w.owner);
            entry.putBoolean("liberated", w.liberated);
            entry.putBoolean("discovered", w.discovered);
            ws.add(entry);
        }
        for (Lord l : lords) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", l.id); entry.putString("home", l.home);
            entry.putBoolean("alive", l.alive); entry.putInt("hate", l.hate);
            entry.putInt("territory", l.territory);
            entry.putBoolean("discovered", l.discovered);
            ls.add(entry);
        }
        tag.put("worlds", ws); tag.put("lords", ls);
        tag.putInt("tokra", tokraTrust); tag.putInt("asgard", asgardTrust);
        return tag;
    }

    /**
     * Missing lists come back empty, and missing keys read as empty string, false or zero, so a
     * tag without these fields yields a snapshot equal to EMPTY.
     */
    public static GalaxyMapSnapshot load(CompoundTag tag) {
        List<World> ws = new ArrayList<>(); List<Lord> ls = new ArrayList<>();
        ListTag worldTags = tag.getList("worlds", Tag.TAG_COMPOUND);
        ListTag lordTags = tag.getList("lords", Tag.TAG_COMPOUND);
        for (int i = 0; i < worldTags.size(); i++) {
            CompoundTag e = worldTags.getCompound(i);
            ws.add(new World(e.getString("id"), e.getString("faction"), e.getString("owner"),
                    e.getBoolean("liberated"), e.getBoolean("discovered")));
        }
        for (int i = 0; i < lordTags.size(); i++) {
            CompoundTag e = lordTags.getCompound(i);
            ls.add(new Lord(e.getString("id"), e.getString("home"), e.getBoolean("alive"),
                    e.getInt("hate"), e.getInt("territory"), e.getBoolean("discovered")));
        }
        return new GalaxyMapSnapshot(ws, ls, tag.getInt("tokra"), tag.getInt("asgard"));
    }

    /**
     * Clamps to 0..1000, then divides by ten with truncation, so 555 gives 55, 1200 gives 100 and
     * -5 gives 0.
     */
    public static int percent(int value) {
        return Math.max(0, Math.min(1000, value)) / 10;
    }

    /**
     * Three ids have fixed names and a blank id means unclaimed. Otherwise, underscores and
     * hyphens in the text after the last colon become spaces, and each word's first letter is
     * upper-cased, so "mod:free_jaffa" becomes "Free Jaffa". Other letters keep their case.
     */
    public static String name(String id) {
        if (id.equals("sgc")) return "SGC";
        if (id.equals("goauld")) return "Goa'uld";
        if (id.equals("tokra")) return "Tok'ra";
        if (id.isBlank()) return "Unclaimed";
        String raw = id.substring(id.lastIndexOf(':') + 1).replace('_', ' ').replace('-', ' ');
        StringBuilder out = new StringBuilder();
        boolean cap = true;
        for (char c : raw.toCharArray()) {
            out.append(cap ? Character.toUpperCase(c) : c);
            cap = c == ' ';
        }
        return out.toString();
    }

    public static int lordColor(String id) {
        return switch (id) {
            case "ra" -> 0xFFE6BA62;
            case "apophis" -> 0xFFE66562;
            case "sokar" -> 0xFFB38AE8;
            case "cronus" -> 0xFF67CDC1;
            // Other ids get a hash-derived color. The mask keeps each channel at most 0x7F and the
            // OR sets 0x60 in every channel, so red, green and blue each land in 0x60..0x7F, with
            // full alpha.
            default -> 0xFF606060 | (id.hashCode() * 0x45D9F3B & 0x7F7F7F);
        };
    }

    public static int color(World world) {
        // An owning lord's color wins, then the liberated color, then the faction's color, with
        // grey for unknown factions.
        if (!world.owner.isBlank()) return lordColor(world.owner);
        if (world.liberated) return 0xFF65D5A3;
        return switch (world.faction) {
            case "sgc" -> 0xFF70B9EE;
            case "asgard" -> 0xFF94DCE7;
            case "tokra" -> 0xFF7CD3A1;
            case "free_jaffa" -> 0xFF65D5A3;
            default -> 0xFFADB6C4;
        };
    }

    /** Deterministic star position on the map. */
    public static int[] position(String id) {
        // Five ids have fixed coordinates. Any other id hashes to x in 34..295 and y in 68..224;
        // floorMod keeps negative hashes in range, and the rotated hash draws y from different
        // bits than x.
        return switch (id) {
            case "earth" -> new int[] {90, 177};
            case "abydos" -> new int[] {168, 98};
            case "chulak" -> new int[] {255, 144};
            case "netu" -> new int[] {225, 208};
            case "unitas" -> new int[] {104, 91};
            default -> {
                int h = id.hashCode();
                yield new int[] {
                        34 + Math.floorMod(h, 262),
                        68 + Math.floorMod(Integer.rotateLeft(h, 13), 157)
                };
            }
        };
    }
}
