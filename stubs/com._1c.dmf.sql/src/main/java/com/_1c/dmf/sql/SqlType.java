/* Stand-in for the DMF SQL tree: a column type, with a length for character types. */
package com._1c.dmf.sql;

import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * An SQL data type such as {@code INTEGER} or {@code CHARACTER VARYING(50)}; compared by value.
 */
public final class SqlType {

    private final String name;
    @Nullable
    private final Integer length;

    private SqlType(String name, @Nullable Integer length) {
        this.name = Objects.requireNonNull(name, "name");
        this.length = length;
    }

    /**
     * @return a type without a length, e.g. {@code INTEGER}
     */
    public static SqlType type(String name) {
        return new SqlType(name, null);
    }

    /**
     * @return a type with a length, e.g. {@code CHARACTER VARYING(50)}
     */
    public static SqlType type(String name, int length) {
        return new SqlType(name, length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SqlType that = (SqlType) o;
        return name.equals(that.name) && Objects.equals(length, that.length);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, length);
    }

    @Override
    public String toString() {
        return length == null ? name : name + "(" + length + ")";
    }
}
