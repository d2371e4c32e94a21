package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.common.Pair;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.e1c.annotations.Nullable;

import java.util.Collection;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

/**
 * Оптимизация, которая заменяет обращения к временным колонкам на соответствующие некоторым устоявшимся колонкам,
 * если временная колонка
 * - имеет выражение на вставку данных
 * - получена непосредственно из row source
 * - может быть отождествлена с некоторой постоянной колонкой
 */
public class ReduceTemporaryColumnsOptimizer implements IDbSpaceOptimizer
{

    /**
     * Maps every temporary column that some permanent column can stand for, then rewrites all SQL
     * through that map in one pass.
     */
    @Override
    public void optimize(IDbSpace dbSpace)
    {
        final Map<IDbColumn, IDbColumn> replacementMap =
            StreamSupport
                .stream(dbSpace.getTables())
                .flatMap(dbTable ->
                             StreamSupport.stream(dbTable.getColumns())
                                          .filter(IDbObject::isTemporary)
                                          .map(tempColumn -> Pair.pair(tempColumn,
                                                                         permanentColumnToReplace(
                                                                             tempColumn, dbSpace.getTransfers(dbTable)
                                                                         )))
                                          .filter(pair -> pair.getSecond() != null))
                .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
        if (! replacementMap.isEmpty())
        {
            dbSpace.processSql(new ColumnReplacer(replacementMap));
        }
    }

    /**
     * Найти постоянную колонку, на которую нужно заменить
     *
     * - толкучка берется из rowsource
     * - в каждой толкучке обе колонки должны иметь выражения на вставку
     *
     * @param tempColumn  временная колонка, для которой ищем устоявщуюся для замены
     * @param transfers   толкучки, к которым относится замена
     * @return устоявшаяся колонка для замены
     */
    @Nullable
    @SuppressWarnings("PMD.CompareObjectsWithEquals")
    private IDbColumn permanentColumnToReplace(IDbColumn tempColumn, Collection<IDbTransfer> transfers)
    {
        // ищем первую подходящую для замены колонку
        for (IDbTransfer transfer : transfers)
        {
            // Only transfers with an SQL row source give an expression both columns can be
            // compared by.
            if (transfer.hasSqlRowSource() && transfer.hasSqlExpression(tempColumn))
            {
                IDbColumn toReplace = candidateToReplace(tempColumn, transfer);
                if (toReplace != null)
                {
                    // нашли кандидата на замену, проверим все передачи, вдруг кандидат в какой-то из них не
                    // подходит - тогда его не используем
                    boolean sameInEveryTransfer = StreamSupport.stream(transfers).allMatch(
                        matchingTransfer -> matchingTransfer.hasSqlExpression(tempColumn)
                                            && matchingTransfer.hasSqlExpression(toReplace)
                                            && matchingTransfer.getColumnExpression(tempColumn)
                                                               .equals(matchingTransfer.getColumnExpression(toReplace))
                    );
                    if (sameInEveryTransfer)
                    {
                        return toReplace;
                    }
                }
            }
        }
        // Null when no transfer yields a candidate that holds across all transfers; the column is
        // then left as it is.
        return null;
    }

    /**
     * Поиск кандидата на замену (и проверка, подоходит ли он).
     *
     * @param tempColumn  временная колонка
     * @param transfer    передача
     * @return колонка для замены, если нашли
     */
    @Nullable
    private IDbColumn candidateToReplace(IDbColumn tempColumn, IDbTransfer transfer)
    {
        SqlExpression tempColumnExpression = transfer.getColumnExpression(tempColumn);
        for (IDbColumn column : transfer.getColumns())
        {
            // Identity comparison on purpose: the temporary column itself must not be returned as
            // its own replacement.
            if (column != tempColumn
                && ! column.isTemporary()
                && transfer.hasSqlExpression(column)
                && transfer.getColumnExpression(column).equals(tempColumnExpression))
            {
                return column;
            }
        }
        return null;
    }


    private static class ColumnReplacer extends SpecialCloneSqlVisitor
    {
        private final Map<IDbColumn, IDbColumn> replacementMap;

        private ColumnReplacer(Map<IDbColumn, IDbColumn> replacementMap)
        {
            this.replacementMap = replacementMap;
        }

        @Override
        protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn)
        {
            if (replacementMap.containsKey(dbColumn))
            {
                // The table reference is kept and only the column is swapped, so the replacement
                // must belong to the same table, which holds because candidates come from that
                // table's transfers.
                return new DbColumnExpression(
                    (DbTableReference) visitedTableReference, replacementMap.get(dbColumn));
            }
            else
            {
                return super.visitDbColumnExpression(visitedTableReference, dbColumn);
            }
        }
    }
}
