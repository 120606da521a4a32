// Stand-in for Cumulus (not served here): a form with one text input.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

import org.geysermc.cumulus.response.CustomFormResponse;

public final class CustomForm implements Form {
    private final Builder b;

    private CustomForm(Builder builder) {
        this.b = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String title() {
        return b.title;
    }

    public void answer(String answer) {
        // asInput returns the same text for every index, since this form holds one input; real
        // Cumulus forms answer each component by its index.
        if (answer == null) b.onClosed.run();
        else b.onValid.accept(index -> answer);
    }

    @Override
    public String toString() {
        return "[" + b.title + "] " + b.input + " (" + b.placeholder + ")";
    }

    public static final class Builder {
        private String title;
        private String input;
        private String placeholder;
        private Consumer<CustomFormResponse> onValid = response -> { };
        private Runnable onClosed = () -> { };

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder input(String text, String placeholder) {
            this.input = text;
            this.placeholder = placeholder;
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.onValid = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            this.onClosed = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(this);
        }
    }
}
