// Stand-in for Cumulus (not served here): a Bedrock form. answer is the host's part: the player's
// text or button number, or null when the form is closed.
package org.geysermc.cumulus.form;

public interface Form {
    String title();

    void answer(String answer);
}
