/*
 * Checks that a Bedrock player talks through forms. Floodgate is turned on in the test server,
 * each form shown is put in a queue, and the test answers the forms one by one. It shows that
 * answering the reply form with "0" brings another input form, and that "1" ends the talk. It also
 * checks that a blank answer to the opening input form ends it.
 */
package dev.brirenor.minecraft;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockTest {

    @Test
    void aBedrockPlayerTalksThroughFormsAndClosingOrABlankAnswerEndsIt(@TempDir File dir) throws Exception {
        BlockingQueue<Form> forms = new LinkedBlockingQueue<>();
        // Forms go into the queue instead of to a client, so the test can read titles and answer
        // them.
        FloodgateApi.getInstance().showFormsWith((player, form) -> forms.add(form));
        Files.writeString(dir.toPath().resolve("knowledge.yml"), "rules: [No griefing near spawn]\n");
        try (Harness h = new Harness(dir, "paid", 50, null, true)) {
            h.create("Bram", true);
            h.click("Bram");
            Form input = forms.poll(5, SECONDS);
            assertEquals("Talk to Bram", input.title());
            input.answer("Is griefing allowed?");
            Form reply = forms.poll(5, SECONDS);
            assertEquals("Bram", reply.title());
            h.await("Bram: 1. No griefing near spawn");
            // Answering "0" brings another input form, which is answered with "Thanks".
            reply.answer("0");
            forms.poll(5, SECONDS).answer("Thanks");
            forms.poll(5, SECONDS).answer("1");
            h.await("You stopped talking with Bram.");
            h.seen.clear();
            h.click("Bram");
            // An answer made only of spaces counts as blank and ends the conversation.
            forms.poll(5, SECONDS).answer("   ");
            h.await("You stopped talking with Bram.");
        }
    }
}
