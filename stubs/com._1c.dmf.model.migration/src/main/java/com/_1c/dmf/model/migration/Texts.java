/* Stand-in for the data migration framework's migration model: helpers for readable output. */
package com._1c.dmf.model.migration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Builds the multi-line texts of the model's parts. */
final class Texts {
    static final String INDENT = "    ";

    private Texts() {
    }

    /** One line per item (sets sorted by their text for a stable order), "(none)" when empty. */
    static String lines(Collection<?> items) {
        if (items.isEmpty()) {
            return "(none)";
        }
        List<String> texts = new ArrayList<>();
        for (Object item : items) {
            texts.add(String.valueOf(item));
        }
        if (!(items instanceof List)) {
            texts.sort(Comparator.naturalOrder());
        }
        return String.join("\n", texts);
    }

    /** A titled section: the title line, then the body indented by one level. */
    static String section(String title, Object body) {
        return title + ":\n" + indent(Objects.toString(body));
    }

    static String indent(String text) {
        return INDENT + text.replace("\n", "\n" + INDENT);
    }

    /** Comma-separated texts of the items, in their order. */
    static String joined(Collection<?> items) {
        List<String> texts = new ArrayList<>();
        for (Object item : items) {
            texts.add(String.valueOf(item));
        }
        return String.join(", ", texts);
    }
}
