/*
 * Folds a SQL tree into one value of type T, adding support for DbColumnExpression and
 * DbTableReference nodes. A column expression gives whatever its table reference gives, passed
 * through visitDbColumnExpression. A table reference gives the identity unless
 * visitDbTableReference is overridden, so by default these nodes add nothing to the result.
 */
package com._1c.dmf.internal.migrationbuilder.specialsql;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.e1c.annotations.Nullable;

import java8.util.function.BinaryOperator;

/**
 * {@link BaseSqlAggregator} implementation that handles {@link DbColumnExpression} and {@link DbTableReference}
 * instances.
 */
public abstract class SpecialSqlAggregator<T> extends BaseSqlAggregator<T> {

    protected SpecialSqlAggregator(@Nullable T identity, BinaryOperator<T> accumulator) {
        // The method reference adapts the java8 BinaryOperator to the functional type the base
        // class expects.
        super(identity, accumulator::apply);
    }

    @Override
    public T visit(@Nullable SqlExpression sqlExpression) {
        if (sqlExpression instanceof DbColumnExpression) {
            DbColumnExpression ce = (DbColumnExpression)sqlExpression;
            return visitDbColumnExpression(visit(ce.getTableReference()), ce.getDbColumn());
        } else {
            return super.visit(sqlExpression);
        }
    }

    @Override
    public T visit(@Nullable TableSource tableSource) {
        if (tableSource instanceof DbTableReference) {
            // Only the table is passed to the hook; the reference's position is not used when
            // aggregating.
            return visitDbTableReference(((DbTableReference)tableSource).getDbTable());
        } else {
            return super.visit(tableSource);
        }
    }

    protected T visitDbColumnExpression(T visitedTableReference, IDbColumn dbColumn) {
        // Returns the table reference's value unchanged, so the column itself adds nothing unless
        // this method is overridden.
        return visitedTableReference;
    }

    protected T visitDbTableReference(IDbTable dbTable) {
        return getIdentity();
    }
}
