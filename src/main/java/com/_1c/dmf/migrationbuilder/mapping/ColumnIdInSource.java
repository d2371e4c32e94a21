/*
 * Value class pairing a column's id in the mapping with the expression that produces the column in
 * a source. Both parts are mandatory and together define equality and hashing. Evaluation services
 * return these, wrapped in ColumnDescription, from getSourceColumnDescriptions, and take them as
 * the separators to keep in a result.
 */
package com._1c.dmf.migrationbuilder.mapping;

import com.google.common.base.Preconditions;

/**
 * Колонка в источнике: идентификатор колонки в мапинге и выражение, которое её вычисляет.
 *
 * @param <Expression>        тип выражения
 * @param <ColumnIdInMapping> тип идентификатора в мапинге
 */
public class ColumnIdInSource<Expression, ColumnIdInMapping> {
    private final ColumnIdInMapping idInMapping;
    private final Expression expression;

    /**
     * A null in either argument throws NullPointerException.
     */
    public ColumnIdInSource(ColumnIdInMapping idInMapping, Expression expression) {
        Preconditions.checkNotNull(idInMapping, "idInMapping must not be null");
        Preconditions.checkNotNull(expression, "expression must not be null");
        this.idInMapping = idInMapping;
        this.expression = expression;
    }

    public ColumnIdInMapping getIdInMapping() {
        return idInMapping;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ColumnIdInSource<?, ?> that = (ColumnIdInSource<?, ?>) o;

        // The same mapping id with a different expression counts as a different column.
        if (!idInMapping.equals(that.idInMapping)) {
            return false;
        }
        return expression.equals(that.expression);

    }

    @Override
    public int hashCode() {
        int result = idInMapping.hashCode();
        result = 31 * result + expression.hashCode();
        return result;
    }
}
