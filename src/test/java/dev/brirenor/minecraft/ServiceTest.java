/*
 * Checks the status messages for an unrecognized, an unpaid and a subscribed key, and that /npc
 * reload brings in new config and knowledge. It also loads ServerKnowledge directly. That check
 * covers the fixed section order, skipping blanks, trimming, and cutting the text to MAX_CHARS.
 */
package dev.brirenor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceTest {

    @Test
    void statusShowsTheKeysStandingAndReloadBringsNewKnowledgeAndKey(@TempDir File dir) throws Exception {
        // An empty license key is reported as unrecognized.
        try (Harness h = new Harness(dir, "", 0)) {
            h.command("npc status");
            h.await("That license key wasn't recognized.");
            h.write("config.yml", "service:\n  url: " + h.ai.url() + "\n  license-key: key-2\n");
            h.write("knowledge.yml", "rules: [Be kind]\n");
            h.command("npc reload");
            // 17 characters is the length of "Rules:\n1. Be kind": 6 for "Rules:", 1 for the
            // newline and 10 for "1. Be kind".
            h.await("Knowledge: 1 rules, 0 shops, 0 places, 0 FAQ entries (17/8000 characters), from ");
            assertEquals("Rules:\n1. Be kind", h.plugin.sharedKnowledge());
            h.command("npc status");
            h.await("the subscription isn't active (unpaid)");
            // Subscribing the key on the AI service turns the unpaid status into a connected one,
            // with no reload needed.
            h.ai.subscribe("key-2", "Starter", 40);
            h.command("npc status");
            h.await("Connected! Plan: Starter, 40 messages left this period.");
        }
    }

    @Test
    void knowledgeKeepsItsSectionOrderLeavesBlanksOutAndIsCut(@TempDir File dir) throws Exception {
        File file = new File(dir, "knowledge.yml");
        // The file lists its sections in a mixed order, but the text always follows a fixed order.
        // The blank about is left out, and " No griefing " is trimmed.
        Files.writeString(file.toPath(), "extra: Be nice.\nfaq: [{q: 'PvP?', a: 'No.'}]\nabout: '  '\nserver-name: Brire\n"
                + "rules: [' No griefing ']\nshops: [{name: Tools, sells: picks}]\nplaces: [{name: Arena, where: spawn}]\n");
        ServerKnowledge knowledge = new ServerKnowledge(dir, Logger.getAnonymousLogger());
        knowledge.load();
        assertEquals("Server name: Brire\nRules:\n1. No griefing\nShops:\n- Tools: picks\nPlaces:\n- Arena (spawn)\n"
                + "Frequently asked questions:\nQ: PvP?\nA: No.\nOther things to know: Be nice.", knowledge.text());

        // 9000 characters of extra text exceed the limit, so the text is cut to exactly MAX_CHARS
        // (8000) and the summary shows 8000/8000.
        Files.writeString(file.toPath(), "rules: [a]\nextra: " + "x".repeat(9000) + "\n");
        knowledge.load();
        assertTrue(knowledge.text().startsWith("Rules:\n1. a\nOther things to know: xxx"));
        assertEquals(ServerKnowledge.MAX_CHARS, knowledge.text().length());
        assertEquals("1 rules, 0 shops, 0 places, 0 FAQ entries (8000/8000 characters)", knowledge.summary());
    }
}
