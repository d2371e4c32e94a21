/*
 * Gathers the tables referenced in an SQL expression; the aggregated Void value is ignored and
 * only the usedTables set carries the result.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.sql.SqlExpression;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Собирает таблицы, используемые в sql-expression.
 */
public class UsedTablesCollector extends SpecialSqlAggregator<Void>
{
    /**
     * Filled as a side effect of visiting, so each call of collectUsedTables uses a fresh
     * collector.
     */
    private final Set<IDbTable> usedTables = Sets.newHashSet();

    public static Set<IDbTable>  collectUsedTables(SqlExpression sqlExpression)
    {
        UsedTablesCollector collector = new UsedTablesCollector();
        collector.visit(sqlExpression);
        return collector.usedTables;
    }

    public static boolean checkUsedTables(SqlExpression sqlExpression, IDbTable... dbTables)
    {
        // True when every used table is among dbTables, so an expression with no table reference
        // passes; ImmutableSet.copyOf throws on a null element.
        return ImmutableSet.copyOf(dbTables).containsAll(collectUsedTables(sqlExpression));
    }

    private UsedTablesCollector()
    {
        super(null, (first, second) -> {
            return null;
        });
    }

    @Override
    protected Void visitDbTableReference(IDbTable dbTable) {
        usedTables.add(dbTable);
        return super.visitDbTableReference(dbTable);
    }
}
