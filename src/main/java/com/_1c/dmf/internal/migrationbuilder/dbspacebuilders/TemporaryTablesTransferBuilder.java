/*
 * Builds, for each temporary table already in the DbSpace, a transfer that fills it from the row
 * source that the mapping ties to that table. The non-separator columns become (id, expression)
 * pairs, the row source is evaluated against them with no filters, and the evaluated source
 * becomes the transfer's row source. A second pass over the same columns pairs each column with
 * its evaluated expression. Ordinary columns take theirs by position and source-separator columns
 * by separator id, so the mapping must already hold the row source and column entries for every
 * temporary table.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.IEvaluationServiceFactoryInternal;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationService;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Создает трансферы для временных таблиц.
 *
 */
public class TemporaryTablesTransferBuilder<Entity, Attribute, Expression, RowSource, ColumnIdInMapping,
	ChangesModelMapping extends IChangesModelMapping<Entity, Attribute, Expression, RowSource,
	ColumnIdInMapping>> implements IDbSpaceBuilder<ChangesModelMapping> {

	/**
	 * Фабрика IMigrationEvaluationService'ов.
	 */
	private final IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, ?, RowSource, ColumnIdInMapping>
			evaluationServiceFactory;

	/**
	 * Конструктор.
	 *
	 * @param evaluationServiceFactory Фабрика IMigrationEvaluationService'ов
	 */
	public TemporaryTablesTransferBuilder(IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, ?,
			RowSource, ColumnIdInMapping> evaluationServiceFactory) {

		// The factory is kept instead of a service because a service is created in each build call
		// for that call's DbSpace and mapping.
		Preconditions.checkNotNull(evaluationServiceFactory, "evaluationServiceFactory must not be null"); //$NON-NLS-1$
		this.evaluationServiceFactory = evaluationServiceFactory;
	}

	/**
	 * Создает трансфера для заполнения временных таблиц.
	 *
	 * @param dbSpace DbSpace для наполнения
	 */
	@Override
	public void build(IDbSpace dbSpace, ChangesModelMapping mapping) {
		Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(mapping, "mapping must not be null"); //$NON-NLS-1$

		// This one evaluation service serves each temporary table of this call.
		IMigrationEvaluationService<Expression, ?, RowSource, ColumnIdInMapping>
				evaluationService = evaluationServiceFactory.create(dbSpace, mapping);

		for (IDbTable table : dbSpace.getTables()) {
			if (!table.isTemporary()) {
				continue;
			}

			// Separator columns are left out here, so the evaluated expression list has one entry
			// per non-separator column, in column order.
			List<ColumnIdInSource<Expression, ColumnIdInMapping>> expressions = Lists.newArrayList();
			for (IDbColumn dbColumn : table.getColumns()) {
				if (mapping.isSourceSeparator(dbColumn)) {
					continue;
				}
				ColumnIdInMapping columnIdInMapping = mapping.getColumnIdInMapping(dbColumn);
				Expression expression = mapping.getSourceColumnExpression(dbColumn);
				expressions.add(new ColumnIdInSource<>(columnIdInMapping, expression));
			}

			IMigrationEvaluationService.EvaluationResult<SourceExpression, Source> eval =
					evaluationService.evaluateSource(
								mapping.getRowSourceForTemporaryTable(table),
								Collections.emptyList(),
								expressions
							);

			IDbTransfer dbTransfer = dbSpace.addTransfer(table);
			dbTransfer.setRowSource(eval.getEvaluatedSource());

			// i walks the evaluated expressions and advances only on non-separator columns, so
			// both passes must see the columns in the same order. Example: for columns A,
			// separator S and B, the expressions are [A, B]; A takes index 0, S is looked up by
			// its id, and B takes index 1.
			int i = 0;
			for (IDbColumn dbColumn : table.getColumns()) {
				SourceExpression expression;
				if (!mapping.isSourceSeparator(dbColumn)) {
					expression = eval.getExpressions().get(i);
					i++;
				} else {
					UUID separatorId = mapping.getSourceSeparatorIdForColumn(dbColumn);
					expression = eval.getSeparators().get(separatorId);
				}
				dbTransfer.addColumn(dbColumn, expression);
			}
		}
	}
}
