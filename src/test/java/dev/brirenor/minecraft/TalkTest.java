/*
 * Checks a Java player's conversation from end to end. The player clicks an NPC, chats privately
 * and gets an answer that uses the shared knowledge. Other checks cover the message length limit,
 * a second message while one is waiting, end words and walking away. A local HTTP server, whose
 * status and body can be changed between requests, shows which failure gives which NPC line. A
 * client pointed at a stopped port shows the UNAVAILABLE failure.
 */
package dev.brirenor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalkTest {

    @Test
    void aJavaPlayerClicksChatsPrivatelyAndHearsWhatTheServerKnows(@TempDir File dir) throws Exception {
        Files.writeString(dir.toPath().resolve("knowledge.yml"), "rules: [No griefing near spawn, Be kind]\n");
        try (Harness h = new Harness(dir, "paid", 50)) {
            h.create("Bram", true);
            h.click("Bram");
            h.await("You are talking with Bram.");
            h.server.chat(h.player, "Is griefing allowed?");
            h.await("Bram: 1. No griefing near spawn");
            // The player sees their own message as "You: …" and a thinking notice on the action
            // bar.
            assertTrue(h.seen.contains("You: Is griefing allowed?") && h.seen.contains("[action bar] Bram is thinking..."));
            assertFalse(h.seen.stream().anyMatch(line -> line.startsWith("<Steve>")));
        }
    }

    @Test
    void endWordsLengthWaitingAndDistance(@TempDir File dir) throws Exception {
        try (Harness h = new Harness(dir, "paid", 50)) {
            h.create("Bram", true);
            h.click("Bram");
            // 257 characters is one more than the default conversation.max-message-chars of 256,
            // so the NPC refuses it.
            h.server.chat(h.player, "x".repeat(257));
            h.await("Bram: Bram squints: that is too many words");
            // The second message is sent while the first may still be answered, and draws the
            // "Easy!" line.
            h.server.chat(h.player, "first");
            h.server.chat(h.player, "second");
            h.await("Bram: Easy! Bram");
            // An end word padded with spaces and typed in capitals still ends the talk.
            h.server.chat(h.player, " BYE ");
            h.await("You stopped talking with Bram.");
            h.click("Bram");
            // Nine blocks from where the talk began is far enough that the next message ends it as
            // walking away.
            h.server.teleport(h.player, 9, 64, 0);
            h.server.chat(h.player, "hello?");
            h.await("You walked away from Bram.");
        }
    }

    @Test
    void eachFailureGivesTheNpcsOwnLineOrElseTheMessage(@TempDir File dir) throws Exception {
        // Single-element arrays let the handler lambda read a status and body that the test
        // changes between requests.
        int[] status = {200};
        String[] body = {"{\"lines\":{\"slow\":\"Hold on!\",\"tired\":\"So tired.\",\"busy\":\"Busy busy.\"}}"};
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The length counts characters, which matches the bytes written because every body
            // here is ASCII.
            exchange.sendResponseHeaders(status[0], body[0].length());
            exchange.getResponseBody().write(body[0].getBytes());
            exchange.close();
        });
        service.start();
        String url = "http://localhost:" + service.getAddress().getPort();
        try (Harness h = new Harness(dir, "k", 0, url, false)) {
            h.create("Bram", true);
            // Bram got lines while the status was 200. Zed is created after the switch to 500, so
            // Zed gets none, and create does not wait for them.
            status[0] = 500;
            h.create("Zed a baker", false);
            h.click("Bram");
            // 429, 402, any other status, and a malformed body.
            Object[][] cases = {{429, "{}", "Bram: Hold on!"}, {402, "{}", "Bram: So tired."},
                    {401, "{}", "Bram: Busy busy."}, {200, "{\"text\":", "Bram: Busy busy."}};
            for (Object[] c : cases) {
                h.seen.clear();
                status[0] = (int) c[0];
                body[0] = (String) c[1];
                h.server.chat(h.player, "hi");
                h.await((String) c[2]);
            }
            h.click("Zed");
            status[0] = 402;
            h.server.chat(h.player, "hi");
            // Zed has no own lines, so a 402 gives the general tired message with the NPC's name.
            h.await("Zed is too tired to talk now.");
        } finally {
            service.stop(0);
        }
        // Nothing answers on the stopped service's port.
        ServiceClient gone = new ServiceClient(url, "k", Duration.ofSeconds(2), "s");
        assertEquals(new ServiceClient.Failure(ServiceClient.Kind.UNAVAILABLE),
                gone.chat(new NpcStore.Npc("n", "N", "p", ""), "", "", UUID.randomUUID(), "Steve", "hi").get());
    }
}
