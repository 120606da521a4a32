/*
 * Reads knowledge.yml and flattens its optional single fields, rules, shops, places and FAQ into
 * one labelled plain-text block capped at MAX_CHARS, plus a one-line count summary. Until load
 * runs, text is empty and summary says nothing yet; each load replaces both.
 */
package dev.brirenor.minecraft;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/** Public world knowledge shared by every NPC, read from knowledge.yml. */
public final class ServerKnowledge {

    /** Cap on the length of the knowledge text; anything beyond it is cut off. */
    public static final int MAX_CHARS = 8000;

    private final File file;
    private final Logger log;
    private String text = "";
    private String summary = "nothing yet";

    public ServerKnowledge(File dataFolder, Logger log) {
        this.file = new File(dataFolder, "knowledge.yml");
        this.log = log;
    }

    public String text() {
        return text;
    }

    public String summary() {
        return summary;
    }

    public File file() {
        return file;
    }

    public void load() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        StringBuilder sb = new StringBuilder();
        // Sections are appended in a fixed order; a missing or blank single value leaves out its
        // whole line.
        line(sb, "Server name", yml.getString("server-name"));
        line(sb, "About the server", yml.getString("about"));

        List<String> rules = yml.getStringList("rules");
        if (!rules.isEmpty()) {
            sb.append("Rules:\n");
            for (int i = 0; i < rules.size(); i++) {
                // Rules are numbered from 1 in file order and trimmed.
                sb.append(i + 1).append(". ").append(rules.get(i).trim()).append('\n');
            }
        }
        List<Map<?, ?>> shops = yml.getMapList("shops");
        if (!shops.isEmpty()) {
            sb.append("Shops:\n");
            for (Map<?, ?> s : shops) {
                // Each map entry is read through get, so a missing key prints as empty; a shop
                // without a name still produces a "- " line.
                sb.append("- ").append(get(s, "name"));
                if (!get(s, "where").isEmpty()) sb.append(" (").append(get(s, "where")).append(")");
                if (!get(s, "sells").isEmpty()) sb.append(": ").append(get(s, "sells"));
                sb.append('\n');
            }
        }
        List<Map<?, ?>> places = yml.getMapList("places");
        if (!places.isEmpty()) {
            sb.append("Places:\n");
            for (Map<?, ?> p : places) {
                sb.append("- ").append(get(p, "name"));
                if (!get(p, "where").isEmpty()) sb.append(" (").append(get(p, "where")).append(")");
                if (!get(p, "about").isEmpty()) sb.append(": ").append(get(p, "about"));
                sb.append('\n');
            }
        }
        List<Map<?, ?>> faq = yml.getMapList("faq");
        if (!faq.isEmpty()) {
            sb.append("Frequently asked questions:\n");
            for (Map<?, ?> f : faq) {
                sb.append("Q: ").append(get(f, "q")).append("\nA: ").append(get(f, "a")).append('\n');
            }
        }
        line(sb, "Other things to know", yml.getString("extra"));

        String result = sb.toString().trim();
        // Truncation happens after trimming and can cut mid-line; the warning reports the full,
        // untruncated length.
        if (result.length() > MAX_CHARS) {
            log.warning("knowledge.yml is " + result.length() + " characters; only the first " + MAX_CHARS
                    + " are used.");
            result = result.substring(0, MAX_CHARS);
        }
        this.text = result;
        // Counts are list entries read, not lines written, and the character figure is taken after
        // truncation, e.g. "3 rules, 0 shops, 2 places, 1 FAQ entries (1200/8000 characters)".
        this.summary = rules.size() + " rules, " + shops.size() + " shops, " + places.size() + " places, "
                + faq.size() + " FAQ entries (" + result.length() + "/" + MAX_CHARS + " characters)";
    }

    /**
     * Null and blank values are dropped so empty settings add no label-only lines.
     */
    private static void line(StringBuilder sb, String label, String value) {
        if (value == null || value.isBlank()) return;
        sb.append(label).append(": ").append(value.trim()).append('\n');
    }

    /**
     * Any non-null value, including numbers, is turned into a string and trimmed; a missing key
     * gives an empty string.
     */
    private static String get(Map<?, ?> map, String key) {
        Object v = map.get(key);
        return v == null ? "" : v.toString().trim();
    }

}
