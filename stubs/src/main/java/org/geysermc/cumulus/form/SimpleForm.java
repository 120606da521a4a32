// Stand-in for Cumulus (not served here): a form with content and buttons; the answer is a button
// number from 0.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.SimpleFormResponse;

public final class SimpleForm implements Form {
    private final Builder b;

    private SimpleForm(Builder builder) {
        this.b = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String title() {
        return b.title;
    }

    public void answer(String answer) {
        // Null, text that is not a whole number, and a number past the last button all run the
        // closed-or-invalid handler; with three buttons, "2" picks the third and "3" closes the
        // form.
        int button = answer == null || !answer.trim().matches("\\d+") ? -1 : Integer.parseInt(answer.trim());
        if (button < 0 || button >= b.buttons.size()) b.onClosed.run();
        else b.onValid.accept(() -> button);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[" + b.title + "] " + b.content);
        for (int i = 0; i < b.buttons.size(); i++) sb.append("\n  ").append(i).append(": ").append(b.buttons.get(i));
        return sb.toString();
    }

    public static final class Builder {
        private String title;
        private String content;
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> onValid = response -> { };
        private Runnable onClosed = () -> { };

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.onValid = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            this.onClosed = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(this);
        }
    }
}
