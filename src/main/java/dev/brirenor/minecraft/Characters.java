/*
 * Holds a fixed catalog of ready-made characters and named personality types, each paired with a
 * Look that gives a skin name, a boolean flag, a title and a list of equipment. Name and type
 * lookups first normalize the input, so different spellings of the same name match.
 * lookForExisting rebuilds a look from a stored name and persona: it tries the roster, then an
 * exact persona match among the types, then a keyword search in the persona, and finally a skin
 * chosen from the name's hash. All data is static and built when the class loads, and the class
 * cannot be instantiated.
 */
package dev.brirenor.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;

public final class Characters {

    /**
     * An item for one equipment slot; color is an RGB value, and the two-argument helper stores -1
     * when no color is given.
     */
    public record Gear(EquipmentSlot slot, Material item, int color) {}

    /**
     * title is empty only for the plain fallback built in lookFor; every other look carries a
     * display title.
     */
    public record Look(String skin, boolean slim, String title, List<Gear> gear) {}

    /**
     * Every roster entry has an empty secret.
     */
    public record Character(String name, String persona, String secret, Look look) {}

    public record Type(String persona, Look look) {}

    private Characters() {
    }

    /**
     * -1 marks gear without a dye color, which keeps it apart from any real 0xRRGGBB value.
     */
    private static Gear gear(EquipmentSlot slot, Material item) {
        return new Gear(slot, item, -1);
    }

    private static Gear gear(EquipmentSlot slot, Material item, int rgb) {
        return new Gear(slot, item, rgb);
    }

    /**
     * Short aliases keep the gear tables below on one readable line per look.
     */
    private static final EquipmentSlot HEAD = EquipmentSlot.HEAD;
    private static final EquipmentSlot CHEST = EquipmentSlot.CHEST;
    private static final EquipmentSlot LEGS = EquipmentSlot.LEGS;
    private static final EquipmentSlot FEET = EquipmentSlot.FEET;
    private static final EquipmentSlot HAND = EquipmentSlot.HAND;
    private static final EquipmentSlot OFF = EquipmentSlot.OFF_HAND;

    private static final Material HAT = Material.LEATHER_HELMET;
    private static final Material SHIRT = Material.LEATHER_CHESTPLATE;
    private static final Material PANTS = Material.LEATHER_LEGGINGS;
    private static final Material SHOES = Material.LEATHER_BOOTS;

    /**
     * Named looks can be shared: DIVA, FARM_BOY and ANNOUNCER are used by both the roster and the
     * type table, while BLACKSMITH is used only by the roster.
     */
    private static final Look BLACKSMITH = new Look("steve", false, "Blacksmith", List.of(
            gear(CHEST, SHIRT, 0x5A3A22), gear(LEGS, PANTS, 0x3B3B3B),
            gear(FEET, Material.IRON_BOOTS), gear(HAND, Material.MACE)));

    private static final Look DIVA = new Look("alex", true, "Diva", List.of(
            gear(HEAD, Material.GOLDEN_HELMET), gear(CHEST, SHIRT, 0xFF3FA4),
            gear(LEGS, PANTS, 0xFF3FA4), gear(FEET, Material.GOLDEN_BOOTS),
            gear(HAND, Material.PINK_TULIP)));

    private static final Look FARM_BOY = new Look("kai", false, "Farm Boy", List.of(
            gear(HEAD, HAT, 0xE3C565), gear(CHEST, SHIRT, 0x3C6EB4),
            gear(LEGS, PANTS, 0x3C6EB4), gear(FEET, SHOES, 0x6B4423),
            gear(HAND, Material.WHEAT), gear(OFF, Material.EGG)));

    private static final Look ANNOUNCER = new Look("zuri", false, "Announcer", List.of(
            gear(CHEST, SHIRT, 0xD62828), gear(LEGS, PANTS, 0x1D1D1D),
            gear(FEET, Material.GOLDEN_BOOTS), gear(HAND, Material.GOAT_HORN)));

    /**
     * find returns the first normalized name match and names() lists in this order, so the order
     * here is the order players see.
     */
    private static final List<Character> ROSTER = List.of(
            new Character("Bram",
                    "a grumpy old blacksmith who secretly loves telling stories",
                    "",
                    BLACKSMITH),
            new Character("Seraphina",
                    "a dramatic diva singer who believes she is the most famous star on the server. "
                            + "Calls everyone darling, demands applause, makes everything about herself",
                    "",
                    DIVA),
            new Character("Doodle",
                    "a goofy farm boy who mixes up words, is obsessed with chickens, and laughs "
                            + "at his own jokes before finishing them",
                    "",
                    FARM_BOY),
            new Character("Blaze",
                    "a loud, super excited announcer who hypes up events, contests and quests "
                            + "like a sports commentator",
                    "",
                    ANNOUNCER));

    /**
     * Insertion order matters: lookFor returns the first key found inside a description. "sweet"
     * is put before "grandma", so the grandma persona text ("a sweet, nosy grandparent...") gets
     * the sweet look in lookFor. lookForExisting avoids this by matching the exact persona first.
     */
    private static final Map<String, Type> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("grumpy", new Type("grumpy and impatient, grumbles about everything, but "
                + "secretly has a soft heart and helps anyway",
                new Look("steve", false, "Grump", List.of(
                        gear(CHEST, SHIRT, 0x5A3A22), gear(LEGS, PANTS, 0x3B3B3B),
                        gear(HAND, Material.IRON_PICKAXE)))));
        TYPES.put("sweet", new Type("sweet and kind, calls everyone sweetie, worries about "
                + "whether they have eaten, and loves giving compliments",
                new Look("sunny", true, "Sweetheart", List.of(
                        gear(CHEST, SHIRT, 0xFFB7D5), gear(LEGS, PANTS, 0xFFFFFF),
                        gear(HAND, Material.CAKE)))));
        TYPES.put("diva", new Type("a dramatic diva who calls everyone darling, demands "
                + "applause, and makes everything about themselves", DIVA));
        TYPES.put("manly", new Type("big and manly, talks about strength and hard work, "
                + "calls everyone champ and gives pep talks",
                new Look("steve", false, "Lumberjack", List.of(
                        gear(CHEST, SHIRT, 0xB02E26), gear(LEGS, PANTS, 0x2E3A59),
                        gear(FEET, SHOES, 0x6B4423), gear(HAND, Material.IRON_AXE)))));
        TYPES.put("silly", new Type("silly and playful, speaks in rhymes and puns, and "
                + "giggles at everything",
                new Look("makena", true, "Jester", List.of(
                        gear(HEAD, HAT, 0x8932B8), gear(CHEST, SHIRT, 0xFED83D),
                        gear(LEGS, PANTS, 0x8932B8), gear(HAND, Material.FEATHER)))));
        TYPES.put("goofy", new Type("goofy and clumsy, mixes up words and laughs at their "
                + "own jokes before finishing them", FARM_BOY));
        TYPES.put("mentor", new Type("a calm, wise mentor who welcomes new players, explains "
                + "things step by step, and gives gentle advice",
                new Look("noor", true, "Mentor", List.of(
                        gear(CHEST, SHIRT, 0x23305E), gear(LEGS, PANTS, 0x23305E),
                        gear(HAND, Material.BOOK)))));
        TYPES.put("announcer", new Type("a loud, super excited announcer who hypes "
                + "everything up like a sports commentator", ANNOUNCER));
        TYPES.put("pirate", new Type("a dramatic pirate who calls everyone matey, treats "
                + "every place like treasure, and tells tall tales of the sea",
                new Look("ari", false, "Pirate", List.of(
                        gear(HEAD, HAT, 0x1D1D1D), gear(CHEST, SHIRT, 0x9C2A2A),
                        gear(LEGS, PANTS, 0x1D1D1D), gear(FEET, SHOES, 0x1D1D1D),
                        gear(HAND, Material.IRON_SWORD)))));
        TYPES.put("grandma", new Type("a sweet, nosy grandparent who calls everyone dear, "
                + "offers cookies, and asks lots of questions",
                new Look("efe", true, "Granny", List.of(
                        gear(CHEST, SHIRT, 0xB9A0D6), gear(LEGS, PANTS, 0x8A7BA8),
                        gear(HAND, Material.COOKIE)))));
        TYPES.put("teen", new Type("a sarcastic, bored teenager who rolls their eyes and "
                + "says \"whatever\" a lot, but is secretly helpful",
                new Look("ari", true, "Teen", List.of(
                        gear(CHEST, SHIRT, 0x2B2B2B), gear(LEGS, PANTS, 0x4A5A7A)))));
    }

    /**
     * Fallback skins for descriptions that name no type; the hash in lookFor picks one.
     */
    private static final String[] PLAIN_SKINS = {
            "steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri"
    };

    /**
     * Underscores become spaces before trimming, so " Bram_Smith " becomes " Bram Smith ", then
     * "Bram Smith", then "bram smith".
     */
    private static String norm(String s) {
        return s.replace('_', ' ').trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Both sides are normalized, so the underscore form produced by names() matches a roster name
     * that contains spaces; no match gives an empty Optional.
     */
    public static Optional<Character> find(String name) {
        String n = norm(name);
        return ROSTER.stream().filter(c -> norm(c.name()).equals(n)).findFirst();
    }

    /**
     * Unknown words give an empty Optional rather than a default type.
     */
    public static Optional<Type> type(String word) {
        return Optional.ofNullable(TYPES.get(norm(word)));
    }

    /**
     * The entries are copied to a list so they can be indexed; with the 11 types above, nextInt
     * returns 0 to 10, and a new Random is made on each call.
     */
    public static Map.Entry<String, Type> randomType() {
        List<Map.Entry<String, Type>> all = new ArrayList<>(TYPES.entrySet());
        return all.get(new Random().nextInt(all.size()));
    }

    /** Fallback look: match a type name inside the description. Plain skin fallback. */
    public static Look lookFor(String description, String name) {
        // Matching is a plain substring test on the lowercased text, so "a bored teenager"
        // contains "teen" and gets the teen look.
        String d = description.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Type> t : TYPES.entrySet()) {
            if (d.contains(t.getKey())) return t.getValue().look();
        }
        // floorMod keeps the index between 0 and 8 even when hashCode is negative; for example, a
        // hash of -5 gives 4. The same name always yields the same skin because String.hashCode is
        // deterministic.
        String skin = PLAIN_SKINS[Math.floorMod(
                name.toLowerCase(Locale.ROOT).hashCode(), PLAIN_SKINS.length)];
        return new Look(skin, false, "", List.of());
    }

    public static Look lookForExisting(String name, String persona) {
        Optional<Character> ready = find(name);
        // The roster look is reused only while the stored persona is still the roster's exact
        // text; once the persona changes, the search continues with the types.
        if (ready.isPresent() && ready.get().persona().equals(persona)) {
            return ready.get().look();
        }
        // Exact persona equality is checked here, so a persona copied from a type gets that type's
        // look even if its text contains an earlier type's keyword.
        for (Type t : TYPES.values()) {
            if (t.persona().equals(persona)) return t.look();
        }
        return lookFor(persona, name);
    }

    /**
     * Spaces become underscores so each name is a single token; find turns them back through norm.
     */
    public static List<String> names() {
        return ROSTER.stream().map(c -> c.name().replace(' ', '_')).toList();
    }

    /**
     * Returns the map's key view, so it lists types in insertion order.
     */
    public static Set<String> types() {
        return TYPES.keySet();
    }
}
