/* Stand-in for the DMF SQL tree: the definition of a table column. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * Type, nullability, primary key flag and optional default of a column; immutable value.
 */
public final class ColumnDefinition {

    private final SqlType sqlType;
    private final boolean nullable;
    private final boolean primaryKey;
    @Nullable
    private final SqlExpression defaultExpression;

    public ColumnDefinition(SqlType sqlType, boolean nullable, boolean primaryKey) {
        this(sqlType, nullable, primaryKey, null);
    }

    private ColumnDefinition(SqlType sqlType, boolean nullable, boolean primaryKey,
            @Nullable SqlExpression defaultExpression) {
        this.sqlType = Objects.requireNonNull(sqlType, "sqlType");
        this.nullable = nullable;
        this.primaryKey = primaryKey;
        this.defaultExpression = defaultExpression;
    }

    public SqlType getSqlType() {
        return sqlType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Nullable
    public SqlExpression getDefaultExpression() {
        return defaultExpression;
    }

    public boolean hasDefault() {
        return defaultExpression != null;
    }

    /**
     * @return the same definition with the given default
     */
    public ColumnDefinition withDefault(SqlExpression defaultExpression) {
        return new ColumnDefinition(sqlType, nullable, primaryKey,
                Objects.requireNonNull(defaultExpression, "defaultExpression"));
    }

    /**
     * @return the same definition without a default
     */
    public ColumnDefinition withoutDefault() {
        return new ColumnDefinition(sqlType, nullable, primaryKey, null);
    }

    /**
     * @return the same definition with the given nullability
     */
    public ColumnDefinition withNullable(boolean nullable) {
        return new ColumnDefinition(sqlType, nullable, primaryKey, defaultExpression);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ColumnDefinition that = (ColumnDefinition) o;
        return nullable == that.nullable && primaryKey == that.primaryKey && sqlType.equals(that.sqlType)
                && Objects.equals(defaultExpression, that.defaultExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sqlType, nullable, primaryKey, defaultExpression);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(sqlType).append(nullable ? " NULL" : " NOT NULL");
        if (primaryKey) {
            sb.append(" PRIMARY KEY");
        }
        if (defaultExpression != null) {
            sb.append(" DEFAULT ").append(defaultExpression);
        }
        return sb.toString();
    }
}
