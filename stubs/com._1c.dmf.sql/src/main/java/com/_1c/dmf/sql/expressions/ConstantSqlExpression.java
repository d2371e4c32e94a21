/* Stand-in for the DMF SQL tree: a typed literal. */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * A constant of an SQL type; the value may be {@code null}.
 */
public final class ConstantSqlExpression extends SqlExpression {

    private final SqlType type;
    @Nullable
    private final Object value;

    ConstantSqlExpression(SqlType type, @Nullable Object value) {
        this.type = Objects.requireNonNull(type, "type");
        this.value = value;
    }

    public SqlType getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConstantSqlExpression that = (ConstantSqlExpression) o;
        return type.equals(that.type) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public String toString() {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof String) {
            return "'" + ((String) value).replace("'", "''") + "'";
        }
        return String.valueOf(value);
    }
}
