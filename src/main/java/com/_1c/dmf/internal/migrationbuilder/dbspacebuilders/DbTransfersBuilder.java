/*
 * Turns each migration of the changes model into a transfer in the db space, aimed at the target
 * table of the migration's entity. For every transfer it picks the target-only, non-computed,
 * non-separator columns and asks the migration for an expression for each one. It then passes the
 * row source, the filters and these expressions to the evaluation service twice: once for source
 * expressions and once for SQL. When SQL evaluation is unsupported, the transfer carries only the
 * source forms. Source separator columns are filled last from the separator results, so separator
 * mapping must already be in place.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.common.evaluation.UnsupportedEvaluableException;
import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.IEvaluationServiceFactoryInternal;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationService;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * Builds {@link IDbTransfer} in {@link IDbSpace} for each {@link Migration} in {@link ChangesModel}
 */
public class DbTransfersBuilder<Entity, Attribute, Expression, BooleanExpression, RowSource, ColumnIdInMapping, Migration extends com._1c.dmf.model.changes.Migration<Entity, Attribute, RowSource, BooleanExpression, Expression>, ChangesModel extends com._1c.dmf.model.changes.ChangesModel<?, Entity, Migration, ?>, ChangesModelMapping extends IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>>
		implements IDbSpaceBuilder<ChangesModelMapping> {

	/**
	 * Supplies the migrations; each one names the entity whose target table receives its transfer.
	 */
	private final ChangesModel changesModel;
	private final IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, BooleanExpression, RowSource, ColumnIdInMapping> evaluationServiceFactory;

	/**
	 * @param changesModel changes model which migrations must be converted to db transfers
	 * @param evaluationServiceFactory factory for migration evaluation service
	 */
	public DbTransfersBuilder(ChangesModel changesModel,
			IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, BooleanExpression, RowSource, ColumnIdInMapping> evaluationServiceFactory) {
		Preconditions.checkNotNull(changesModel, "changesModel must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(evaluationServiceFactory, "evaluationServiceFactory must not be null"); //$NON-NLS-1$
		this.changesModel = changesModel;
		this.evaluationServiceFactory = evaluationServiceFactory;
	}

	@Override
	public void build(IDbSpace dbSpace, ChangesModelMapping mapping) {
		Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(mapping, "mapping must not be null"); //$NON-NLS-1$
		// One evaluation service is created per build, bound to this db space and mapping, and
		// shared by all migrations.
		IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> evaluationService = evaluationServiceFactory
				.create(dbSpace, mapping);
		for (Migration migration : changesModel.getMigrations()) {
			IDbTable table = mapping.getTableByEntity(DbPosition.TARGET, migration.getEntity());
			// A migration whose entity has no table in the target stops the whole build with an
			// error naming the entity and the table.
			if (table.presentInTarget()) {
				IDbTransfer dbTransfer = dbSpace.addTransfer(table);
				fillDbTransferByMigration(dbTransfer, migration, mapping, evaluationService);
			} else {
				throw new MigrationBuilderException(IMessagesList.Messages
						.entity_must_be_mapped_to_db_table_in_target_position(migration.getEntity(), table));
			}
		}
	}

	private void fillDbTransferByMigration(IDbTransfer dbTransfer, Migration migration, ChangesModelMapping mapping,
			IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> evaluationService) {
		// columns and expressions are parallel lists: result expression i belongs to
		// columns.get(i), so both lists must grow together.
		List<IDbColumn> columns = Lists.newArrayList();
		List<ColumnIdInSource<Expression, ColumnIdInMapping>> expressions = Lists.newArrayList();
		for (IDbColumn dbColumn : dbTransfer.getTargetTable().getColumns()) {
			if (dbColumn.presentOnlyInTarget() && !dbColumn.onTarget().isComputed()
					&& !mapping.isSourceSeparator(dbColumn)) {
				ColumnIdInMapping columnIdInMapping = mapping.getColumnIdInMapping(dbColumn);
				Expression columnExpression = getExpressionForColumn(dbColumn, migration, mapping);
				// Only attribute columns can yield null here, and such columns are left out of the
				// transfer.
				if (columnExpression != null) {
					columns.add(dbColumn);
					expressions.add(new ColumnIdInSource<>(columnIdInMapping, columnExpression));
				}
			}
		}
		IMigrationEvaluationService.EvaluationResult<SourceExpression, Source> sourceResult = evaluationService.evaluateSource(
				migration.getRowSource(),
				migration.getFilters(), expressions);
		// Stays null when the service cannot express the migration in SQL, and every SQL setter
		// below is skipped in that case.
		IMigrationEvaluationService.EvaluationResult<SqlExpression, TableSource> sqlResult = null;
		try {
			sqlResult = evaluationService.evaluateSql(migration.getRowSource(),
					migration.getFilters(), expressions);
		} catch (UnsupportedEvaluableException e) {
			// sqlResult is null
		}
		dbTransfer.setRowSource(sourceResult.getEvaluatedSource());
		if (sqlResult != null) {
			dbTransfer.setSqlRowSource(sqlResult.getEvaluatedSource());
		}
		// Filter predicates are set only when the migration has filters; with none, the transfer
		// gets no filter.
		if (!migration.getFilters().isEmpty()) {
			dbTransfer.setFilter((BooleanSourceExpression) sourceResult.getPredicate());
			if (sqlResult != null) {
				dbTransfer.setSqlRowSource(sqlResult.getEvaluatedSource());
				dbTransfer.setFilterExpression(sqlResult.getPredicate());
			}
		}
		// With columns [A, B] and expressions [eA, eB], the results come back in that order, so A
		// gets element 0 and B gets element 1.
		for (int i = 0; i < columns.size(); i++) {
			IDbColumn dbColumn = columns.get(i);
			dbTransfer.addColumn(dbColumn, sourceResult.getExpressions().get(i));
			if (sqlResult != null) {
				dbTransfer.setColumnSqlExpression(dbColumn, sqlResult.getExpressions().get(i));
			}
		}
		// Separator columns are matched by separator id rather than by position; the separator
		// results map each id to its expression, using the id the mapping stored for the column.
		for (IDbColumn dbColumn : dbTransfer.getTargetTable().getColumns()) {
			if (mapping.isSourceSeparator(dbColumn)) {
				UUID separatorId = mapping.getSourceSeparatorIdForColumn(dbColumn);
				dbTransfer.addColumn(dbColumn, sourceResult.getSeparators().get(separatorId));
				if (sqlResult != null) {
					dbTransfer.setColumnSqlExpression(dbColumn, sqlResult.getSeparators().get(separatorId));
				}
			}
		}
	}

	/**
	 * Attribute columns take the migration's attribute expression, which may be null. Service
	 * columns take the expression for their service kind and throw if it is null. Any other column
	 * throws.
	 */
	private Expression getExpressionForColumn(IDbColumn column, Migration migration,
			IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping> mapping) {
		if (mapping.isAttribute(column)) {
			return migration.getAttributeExpression(mapping.getAttributeForColumn(column));
		} else if (mapping.isServiceColumn(column)) {
			Expression expression = migration.getServiceExpression(mapping.getServiceKindForColumn(column));
			if (expression != null) {
				return expression;
			}
		}
		throw new MigrationBuilderException(IMessagesList.Messages.migration_for_column_is_not_supported(column));
	}
}
