/*
 * Removes temporary columns that no transfer or control refers to. A collector first walks every
 * transfer's row source, optional SQL row source, filter and column expressions, plus every
 * control's source, and records each temporary column it meets. Tables are scanned only after
 * that, so a column used anywhere in the space survives. Each unused temporary column is removed
 * from every transfer of its table that lists it, and then from the table.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import java8.lang.Iterables;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Удаляет все неиспользуемые в трансферах и управлениях временные колонки
 */
public class NotUsedTemporaryColumnsOptimizer implements IDbSpaceOptimizer
{
	@Override
	public void optimize(IDbSpace dbSpace)
	{
        TemporaryColumnsCollector collector = new TemporaryColumnsCollector();

        // Collection must finish over both transfers and controls before any removal, because a
        // column referenced only by a control is still in use.
        Iterables.forEach(dbSpace.getTransfers(), collector::collectFromDbTransfer);
        Iterables.forEach(dbSpace.getControls(), collector::collectFromDbControl);
		for (IDbTable dbTable : dbSpace.getTables())
		{
			// The columns to remove are copied into a list first, so the table's column collection
			// is not changed while it is being streamed.
			List<IDbColumn> columnsToRemove = StreamSupport.stream(dbTable.getColumns())
					.filter(column -> column.isTemporary() && !collector.usedTemporaryColumns.contains(column))
			        .collect(Collectors.toList());

			for (IDbColumn dbColumn : columnsToRemove)
			{
				// Transfers of the table drop the column before the table does, so no transfer is
				// left listing a column its table no longer holds.
				for (IDbTransfer dbTransfer : dbSpace.getTransfers(dbTable))
				{
					if (dbTransfer.getColumns().contains(dbColumn))
					{
						dbTransfer.removeColumn(dbColumn);
					}
				}
				dbTable.removeColumn(dbColumn);
			}
		}
        Iterables.forEach(dbSpace.getTables(),
                          table -> StreamSupport.stream(table.getColumns())
                                                .filter(IDbObject::isTemporary)
                                                .filter(column -> !collector.usedTemporaryColumns.contains(column))
                                                .forEach(table::removeColumn));
	}

    private class TemporaryColumnsCollector
    {
        /**
         * Filled by the visitor below during collection and read by optimize afterwards; whether a
         * temporary column is in this set decides whether it survives.
         */
        private Set<IDbColumn> usedTemporaryColumns = Sets.newConcurrentHashSet();
        private SpecialSqlAggregator<Void> collector;

        protected TemporaryColumnsCollector()
        {
            // Results are Void and always combine to null; the aggregator is used only for the
            // side effect of recording column references.
            collector = new SpecialSqlAggregator<Void>(null, (a, b) -> null)
            {
            	@Override
                protected Void visitDbColumnExpression(Void targetType, IDbColumn dbColumn)
                {
                    if (dbColumn.isTemporary())
                    {
                        usedTemporaryColumns.add(dbColumn);
                    }

                    return null;
            	}
            };
        }

        public void collectFromDbTransfer(IDbTransfer dbTransfer)
        {
            // The row source is visited through SqlSourceAggregator wrapping the same visitor, so
            // columns referenced from the source structure land in the same set.
            new SqlSourceAggregator(collector).visit(dbTransfer.getRowSource());
            // The SQL row source and the filter are optional and are visited only when present.
            if (dbTransfer.hasSqlRowSource())
            {
                collector.visit(dbTransfer.getSqlRowSource());
            }
            if (dbTransfer.hasFilterSqlExpression())
            {
                collector.visit(dbTransfer.getFilterExpression());
            }

            // Only columns that carry an SQL expression are visited, so a column without one adds
            // nothing to the set.
            StreamSupport.stream(dbTransfer.getColumns())
                    .filter(dbTransfer::hasSqlExpression)
                    .map(dbTransfer::getColumnExpression)
                    .forEach(collector::visit);
        }

        public void collectFromDbControl(IDbControl dbControl)
		{
			// A control contributes only through its control source, using the same wrapping as
			// transfers.
			new SqlSourceAggregator(collector).visit(dbControl.getControlSource());
		}
    }
}
