/*
 * Simplifies the column expressions of transfers whose row source is a join, replacing expressions
 * that the join conditions equate to ones over the leftmost table. For each such transfer, the
 * TableSource overload of findEquivalentExpression walks the join tree, and the SqlExpression
 * overload collects equalities into a per-transfer map. Replacer then rewrites each column's SQL
 * expression and, wrapped in CloneSqlSourceVisitor, each column's source expression.
 * OnlyTableChecker decides which side of an equality uses only the leftmost table.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.AndSqlExpression;
import com._1c.dmf.sql.expressions.EqSqlExpression;
import com._1c.dmf.sql.operators.JoinedTable;
import com.e1c.annotations.Nullable;
import com.google.common.collect.Maps;

import java.util.Map;

import java8.lang.Iterables;
import java8.util.stream.StreamSupport;

/**
 * Упрощение выражений колонок в передачах с соединениями.
 *
 * Из условий соединения вида <выражение только по левой таблице> = <другое выражение> (в том числе
 * объединенных через AND) собираются эквивалентные выражения, и в выражениях колонок передачи
 * другое выражение заменяется на выражение по левой таблице.
 */
public class SimplifyJoinedExpressionsOptimizer implements IDbSpaceOptimizer
{
    @Override
    public void optimize(IDbSpace dbSpace)
    {
        for (IDbTransfer dbTransfer : dbSpace.getTransfers())
        {
            if (dbTransfer.hasSqlRowSource())
            {
                // Built anew for each transfer, since equalities hold only within the join they
                // came from.
                Map<SqlExpression, SqlExpression> equivalentExpressions = Maps.newHashMap();
                findEquivalentExpression(dbTransfer.getSqlRowSource(), equivalentExpressions);
                if (! equivalentExpressions.isEmpty())
                {
                    Replacer replacer = new Replacer(equivalentExpressions);
                    StreamSupport.stream(dbTransfer.getColumns())
                                 .filter(dbTransfer::hasSqlExpression)
                                 .forEach(column -> {
                                     dbTransfer.setColumnSqlExpression(
                                         column,
                                         replacer.visit(
                                             dbTransfer.getColumnExpression(column)
                                         )
                                     );
                                 });
                    // This pass covers every column, without the hasSqlExpression filter used
                    // above, and stores the rewritten result of getColumnFunction as the column's
                    // source expression.
                    CloneSqlSourceVisitor sourceReplacer = new CloneSqlSourceVisitor(replacer);
                    Iterables.forEach(
                        dbTransfer.getColumns(),
                        column ->
                            dbTransfer.setColumnSourceExpression(column,
                                                                 (SourceExpression) sourceReplacer.visit(
                                                                     dbTransfer.getColumnFunction(column)
                                                                 )
                            )
                    );
                }
            }
        }
    }


    /**
     * Returns the leftmost table reference of a join tree, or null when the source is not a
     * JoinedTable, collecting equalities from every join condition on the way. Example: for (A
     * join B on c1) join C on c2, the inner call returns A after checking c1 against A, and the
     * outer call then checks c2 against A as well.
     */
    @Nullable
    private DbTableReference findEquivalentExpression(
        TableSource tableSource,
        Map<SqlExpression, SqlExpression> equivalentExpressions)
    {
        if (tableSource instanceof JoinedTable)
        {
            JoinedTable joinedTable = (JoinedTable) tableSource;
            DbTableReference dbTableReference = joinedTable.getLeftSource() instanceof DbTableReference ?
                                                ((DbTableReference) joinedTable.getLeftSource()) :
                                                findEquivalentExpression(
                                                    joinedTable.getLeftSource(),
                                                    equivalentExpressions);
            // If the leftmost source is neither a reference nor a join, this join's condition is
            // ignored.
            if (dbTableReference != null)
            {
                findEquivalentExpression(
                    joinedTable.getJoinCondition(),
                    new OnlyTableChecker(dbTableReference),
                    equivalentExpressions
                );
            }
            return dbTableReference;
        }
        else
        {
            return null;
        }
    }

    private void findEquivalentExpression(
        SqlExpression sqlExpression,
        OnlyTableChecker onlyTableChecker,
        Map<SqlExpression, SqlExpression> equivalentExpressions)
    {
        // Example: with A as the left table, B.y = A.x maps B.y to A.x. A.x = 5 maps nothing,
        // because a constant has no table reference and so counts as only A, making both sides
        // true. B.y = C.z also maps nothing.
        if (sqlExpression instanceof EqSqlExpression)
        {
            SqlExpression left = ((EqSqlExpression) sqlExpression).getLeft();
            SqlExpression right = ((EqSqlExpression) sqlExpression).getRight();
            boolean onlyLeft = onlyTableChecker.visit(left);
            boolean onlyRight = onlyTableChecker.visit(right);
            if (onlyLeft && ! onlyRight)
            {
                // A later equality with the same key overwrites this one.
                equivalentExpressions.put(right, left);
            }
            else if (! onlyLeft && onlyRight)
            {
                equivalentExpressions.put(left, right);
            }
        }
        else if (sqlExpression instanceof AndSqlExpression)
        {
            // Both sides of AND are searched; any other operator, such as OR, is skipped because
            // its equalities need not hold for every joined row.
            AndSqlExpression andSqlExpression = (AndSqlExpression) sqlExpression;
            findEquivalentExpression(andSqlExpression.getLeft(), onlyTableChecker, equivalentExpressions);
            findEquivalentExpression(andSqlExpression.getRight(), onlyTableChecker, equivalentExpressions);
        }
    }


    /**
     * Matches whole subexpressions against the map before descending, so the lookup relies on
     * SqlExpression equality and hashing; a match is returned as stored, without cloning.
     */
    private static class Replacer extends SpecialCloneSqlVisitor
    {
        final Map<SqlExpression, SqlExpression> replacementMap;

        Replacer(Map<SqlExpression, SqlExpression> replacementMap)
        {
            this.replacementMap = replacementMap;
        }

        @Override
        public SqlExpression visit(@Nullable SqlExpression sqlExpression)
        {
            if (replacementMap.containsKey(sqlExpression))
            {
                return replacementMap.get(sqlExpression);
            }
            else
            {
                return super.visit(sqlExpression);
            }
        }

        @Override
        public TableSource visit(@Nullable TableSource tableSource)
        {
            // Table references are kept as the same objects instead of being cloned.
            if (tableSource instanceof DbTableReference)
            {
                return tableSource;
            }
            else
            {
                return super.visit(tableSource);
            }
        }
    }

    /**
     * Answers whether every table reference in an expression equals the checked one. Results
     * combine with AND starting from true, so an expression with no reference yields true.
     */
    private static class OnlyTableChecker extends SpecialSqlAggregator<Boolean>
    {

        private final DbTableReference checkedTable;

        @SuppressWarnings("PMD.CompareObjectsWithEquals")
        OnlyTableChecker(DbTableReference checkedTable)
        {
            super(true, (first, second) -> first && second);
            this.checkedTable = checkedTable;
        }

        @Override
        public Boolean visit(@Nullable TableSource tableSource)
        {
            if (tableSource instanceof DbTableReference)
            {
                return checkedTable.equals(tableSource);
            }
            else
            {
                return super.visit(tableSource);
            }
        }
    }
}
