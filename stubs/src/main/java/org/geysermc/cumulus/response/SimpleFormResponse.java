// Stand-in for Cumulus (not served here): the button clicked on a SimpleForm.
package org.geysermc.cumulus.response;

public interface SimpleFormResponse {
    int clickedButtonId();
}
