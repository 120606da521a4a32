/*
 * Detects Bedrock players through Floodgate and sends them two Cumulus forms for an NPC chat. One
 * is a text-input form that passes the trimmed answer to one callback. The other is a reply panel
 * whose two buttons lead to a reply callback or a goodbye callback. Each form is sent by the
 * player's UUID and reports back only through the callbacks it was given, so the caller decides
 * what happens next.
 */
package dev.brirenor.minecraft;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;

/** Small Geyser forms for Bedrock players. */
public final class BedrockForms {

    /** Whether a player is connected through Geyser/Floodgate from Bedrock. */
    public boolean isBedrock(Player player) {
        return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
    }

    /** Ask what the player wants to say next. */
    public void askForMessage(Player player, String npcName, int maxChars,
                              Consumer<String> onText, Runnable onClose) {
        CustomForm form = CustomForm.builder()
                .title("Talk to " + npcName)
                .input("What do you say? (max " + maxChars + " characters)", "Say something...")
                .validResultHandler(response -> {
                    // Index 0 is the single input field added above, and a null or blank answer is
                    // handled exactly like closing the form.
                    String text = response.asInput(0);
                    if (text == null || text.isBlank()) {
                        onClose.run();
                    } else {
                        onText.accept(text.trim());
                    }
                })
                .closedOrInvalidResultHandler(onClose)
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    /** Show the reply and offer both "reply" and "goodbye". */
    public void showReply(Player player, String npcName, String reply,
                          Runnable onReply, Runnable onGoodbye) {
        SimpleForm form = SimpleForm.builder()
                .title(npcName)
                .content(reply)
                .button("Reply")
                .button("Goodbye")
                .validResultHandler(response -> {
                    // Button ids follow the order the buttons were added, so 0 is "Reply" and any
                    // other id goes to goodbye.
                    if (response.clickedButtonId() == 0) onReply.run();
                    else onGoodbye.run();
                })
                .closedOrInvalidResultHandler(onGoodbye)
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }
}
