/*
 * For every target table fed by exactly one transfer, looks for new NOT NULL columns without a
 * default whose transfer expression is constant. Such a column gets that expression as its default
 * and is dropped from the transfer. ConstantDetector, an aggregator over the SQL expression,
 * decides whether the expression is constant.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com.e1c.annotations.Nullable;
import com.google.common.collect.Iterables;

import java.util.Collection;

/**
 * Переносит константные выражения, заполняющие новые колонки, в значения по умолчанию этих колонок.
 */
public class NewColumnsOptimizer implements IDbSpaceOptimizer
{

	/**
	 * Оптимизирует пространство БД, вынося константные выражения в дефолтное значение для колонки.
	 */
	@Override
	public void optimize(IDbSpace dbSpace)
	{
		ConstantDetector constantDetector = new ConstantDetector();

		for (IDbTable table: dbSpace.getTables())
		{
			Collection<IDbTransfer> transfers = dbSpace.getTransfers(table);

			// Tables absent from the target, and tables with no transfer or more than one, are
			// skipped; this is what lets getOnlyElement below succeed.
			if (!table.presentInTarget() || transfers.size() != 1)
			{
				continue;
			}

			IDbTransfer dbSqlTransfer = Iterables.getOnlyElement(transfers);

			for (IDbColumn column: table.getColumns())
			{
				// Только новые NOT NULL колонки без существующего default
				if (column.presentOnlyInTarget() && !column.onTarget().getColumnDefinition().isNullable() &&
						column.onTarget().getColumnDefinition().getDefaultExpression() == null &&
						dbSqlTransfer.hasSqlExpression(column))
				{
					// Example: a new NOT NULL column filled with the literal 0 gets DEFAULT 0 and
					// leaves the transfer, so the database fills it instead of the copy. An
					// expression the detector rejects leaves both the column and the transfer
					// untouched.
					if (constantDetector.isConstant(dbSqlTransfer.getColumnExpression(column)))
					{
						column.onTarget().setColumnDefinition(column.onTarget().getColumnDefinition()
								.withDefault(dbSqlTransfer.getColumnExpression(column)));
						// The column leaves the transfer only after its definition carries the
						// default, so the target column always has a source for its value.
						dbSqlTransfer.removeColumn(column);
					}
				}
			}
		}
	}

	/**
	 * Посетитель, распознающий, является ли запрос неизменным на всех строках.
	 */
	private class ConstantDetector extends SpecialSqlAggregator<Boolean>
	{

		private ConstantDetector()
		{
			// Passes false and a logical AND to the aggregator. The overrides below answer true
			// for SQL types and constant literals, so any other part of the expression can pull
			// the result to false.
			super(false, (a, b) -> a && b);
		}

		/**
		 * Проверяет, является ли sqlExpression неизменной на строках новой таблицы.
		 * @return true, если выражение принимает одинаковое значение на всех новых строках, иначе false.
		 */
		public boolean isConstant(SqlExpression sqlExpression)
		{
			return visit(sqlExpression);
		}

		@Override
		public Boolean visit(@Nullable SqlType sqlType)
		{
			return true;
		}

		@Override
		protected Boolean visitConstantSqlExpression(@Nullable Boolean targetType, @Nullable Object value)
		{
			return true;
		}
	}

}
