/* Stand-in for the DMF SQL tree: the name of a table, column, index or alias. */
package com._1c.dmf.sql;

import java.util.Objects;

/**
 * An SQL name; compared by value and printed bare.
 */
public final class SqlIdentifier {

    private final String name;

    private SqlIdentifier(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * @return the identifier with the given name
     */
    public static SqlIdentifier name(String name) {
        return new SqlIdentifier(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass() && name.equals(((SqlIdentifier) o).name);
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
