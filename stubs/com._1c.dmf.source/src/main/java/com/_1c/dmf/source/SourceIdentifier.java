/* Stand-in for the DMF Source tree: the name of a source or of a source column. */
package com._1c.dmf.source;

import java.util.Objects;

/**
 * A name in the Source tree; compared by value and printed bare.
 */
public final class SourceIdentifier {

    private final String name;

    private SourceIdentifier(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public static SourceIdentifier sourceName(String name) {
        return new SourceIdentifier(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass() && name.equals(((SourceIdentifier) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
