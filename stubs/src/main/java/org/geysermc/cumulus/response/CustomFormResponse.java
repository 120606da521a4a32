// Stand-in for Cumulus (not served here): the answer to a CustomForm.
package org.geysermc.cumulus.response;

public interface CustomFormResponse {
    String asInput(int index);
}
