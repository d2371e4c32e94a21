package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.IEvaluationServiceFactoryInternal;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationService;
import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInSource;
import com._1c.dmf.migrationbuilder.mapping.ITemporaryRowSourceCollector;
import com._1c.dmf.model.BaseEntitiesModel;
import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.g5rt.utils.common.UuidUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

/**
 * Создает временные таблицы на этапе построения DbSpace.
 *
 */
public class TemporaryTablesBuilder<Entity, Attribute, BooleanExpression, Expression,
		RowSource, ColumnIdInMapping, Migration extends com._1c.dmf.model.changes.Migration<Entity, Attribute,
		RowSource, BooleanExpression, Expression>, ChangesModel extends com._1c.dmf.model.changes.ChangesModel<
		? extends BaseEntitiesModel<Entity, Attribute>, Entity, Migration, ?>, ChangesModelMapping extends IChangesModelMapping
			<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>> implements IDbSpaceBuilder<ChangesModelMapping> {

	/**
	 * Префикс для именования таблиц.
	 */
	private static final String TABLE_PREFIX = "_tempTable"; //$NON-NLS-1$
	/**
	 * Префикс для именования полей.
	 */
	private static final String COLUMN_PREFIX = "_col"; //$NON-NLS-1$

	/**
	 * Модель изменений, для которой создается DbSpace.
	 */
	private final ChangesModel changesModel;

	/**
	 * Фабрика для создания объектов DbSpace.
	 */
	private final IDbObjectFactory dbObjectFactory;

	/**
	 * Фабрика IMigrationEvaluationService'ов. Используется для построения аутпута
	 * временной таблицы по строки отбора данных.
	 */
	private final IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, ?,
			RowSource, ColumnIdInMapping> evaluationServiceFactory;

	/**
	 * Сборщик временных строк отбора данных, вызываемых в отборе исходных данных.
	 *
	 * @see com._1c.dmf.migrationbuilder.mapping.ITemporaryRowSourceCollector
	 */
	private final ITemporaryRowSourceCollector<Expression, BooleanExpression, RowSource>
			temporaryRowSourceCollector;

	/**
	 * Конструктор.
	 *
	 * @param changesModel Модель изменений
	 * @param dbObjectFactory Фабрика для создания объектов DbSpace
	 * @param evaluationServiceFactory Фабрика IMigrationEvaluationService'ов
	 * @param temporaryRowSourceCollector Сборщик временных строк отбора данных
	 */
	public TemporaryTablesBuilder(ChangesModel changesModel, IDbObjectFactory dbObjectFactory,
			IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, ?, RowSource, ColumnIdInMapping>
					evaluationServiceFactory,
			ITemporaryRowSourceCollector<Expression, BooleanExpression, RowSource> temporaryRowSourceCollector) {

		Preconditions.checkNotNull(changesModel, "changesModel must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(evaluationServiceFactory, "evaluationServiceFactory must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(temporaryRowSourceCollector, "temporaryRowSourceCollector must not be null"); //$NON-NLS-1$

		this.changesModel = changesModel;
		this.dbObjectFactory = dbObjectFactory;
		this.evaluationServiceFactory = evaluationServiceFactory;
		this.temporaryRowSourceCollector = temporaryRowSourceCollector;
	}

	/**
	 * Наполняет переданную DbSpace описаниями временных таблиц.
	 *
	 * @param dbSpace DbSpace для наполнения
	 */
	@Override
	public void build(IDbSpace dbSpace, ChangesModelMapping mapping) {
		Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(mapping, "mapping must not be null"); //$NON-NLS-1$

		// Every migration is scanned before any table is created, so row sources nested inside
		// other temporary row sources are handled by the recursion below rather than here.
		createTemporaryTableForRowSources(dbSpace, mapping, collectFromMigrations(changesModel.getMigrations()));
	}

	/**
	 * Собирает все временные строки отбора данных, встречающиеся в моделе изменений.
	 *
	 * @param migrations Набор миграций
	 *
	 * @return Коллекция временных строк отбора данных с именами таблиц, под которые они должны быть созданы.
	 */
	private Map<String, RowSource> collectFromMigrations(Collection<Migration> migrations) {
		// A name stands for one row source, so a name that several migrations read is kept once.
		ImmutableMap.Builder<String, RowSource> result = ImmutableMap.builder();

		for (Migration migration : migrations) {
			result.putAll(temporaryRowSourceCollector.collectFromRowSource(
					migration.getRowSource()));

			for (BooleanExpression filter : migration.getFilters()) {
				result.putAll(temporaryRowSourceCollector.collectFromBooleanExpression(filter));
			}
			for (Expression expression : migration.getServiceExpressions()) {
				result.putAll(temporaryRowSourceCollector.collectFromExpression(expression));
			}

			// Only attributes of the target entity are scanned, and an attribute with no
			// expression in this migration contributes nothing.
			for (Attribute attribute : changesModel.getTarget().getEntityAttributes(migration.getEntity())) {
				Expression expression = migration.getAttributeExpression(attribute);
				if (expression != null) {
					result.putAll(temporaryRowSourceCollector.collectFromExpression(expression));
				}
			}
		}

		return result.buildKeepingLast();
	}

	/**
	 * Создает для каждой строки отбора свою таблицу.
	 *
	 * @param dbSpace DbSpace для наполнения
	 * @param mapping Интерфейс для получения информации о сопоставлениях между объектами модели изменений и DbSpace
	 * @param temporaryRowSources Набор временных строк отбора данных для создания таблиц
	 */
	private void createTemporaryTableForRowSources(IDbSpace dbSpace, ChangesModelMapping mapping,
			Map<String, RowSource> temporaryRowSources) {

		for (Map.Entry<String, RowSource> entry : temporaryRowSources.entrySet()) {
			String temporarySourceName = entry.getKey();
			// A name already mapped has its table, so a row source met again (for example as a
			// nested one) is never given a second table.
			if (mapping.isTemporaryRowSourceMapped(temporarySourceName)) {
				continue;
			}

			RowSource rowSource = entry.getValue();

			// Nested row sources are created first, so their tables and column mappings exist
			// before this row source's columns are evaluated against the mapping.
			createTemporaryTableForRowSources(dbSpace, mapping,
					temporaryRowSourceCollector.collectFromRowSource(rowSource));

			// The random UUID with dashes removed keeps each temporary table name unique and made
			// only of letters, digits and the prefix; the false argument is passed through to the
			// factory unchanged.
			IDbTable temporaryTable = dbSpace.addTemporaryTable(dbObjectFactory.createDbTable(
					SqlIdentifier.name(TABLE_PREFIX + UuidUtil.createRandomUUID().toString().replace("-", "")), false //$NON-NLS-1$ //$NON-NLS-2$
			));

			// Both mappings are recorded before the evaluation service is created, so later
			// lookups by name or by table resolve to this table.
			mapping.mapNamedSource(temporarySourceName, temporaryTable);
			mapping.mapTableToRowSource(temporaryTable, rowSource);

			// A new service is created for each table so that it sees the mapping state that
			// includes the tables added so far.
			IMigrationEvaluationService<Expression, ?, RowSource,
					ColumnIdInMapping> evaluationService = evaluationServiceFactory.create(dbSpace, mapping);

			// Columns are named by position: the first is _col0, the second _col1, and so on, in
			// the order the service returns the descriptions.
			int columnIndex = 0;
			for (ColumnDescription<ColumnIdInSource<Expression, ColumnIdInMapping>> columnDescription : evaluationService
					.getSourceColumnDescriptions(rowSource)) {

				IDbColumn dbColumn = temporaryTable.addColumn(DbPosition.TARGET,
						dbObjectFactory.createDbColumn(SqlIdentifier.name(COLUMN_PREFIX + columnIndex), columnDescription
								.getColumnDefinition()));
				++columnIndex;

				// Each column is mapped back to its source expression and id, which the transfer
				// builder later reads to evaluate the same column again.
				mapping.mapColumnToRowSource(dbColumn, columnDescription
						.getColumnId().getExpression(), columnDescription.getColumnId().getIdInMapping());
			}
		}
	}
}
