/*
 * Checks each table of a DbSpace against the changes the migration can carry out and reports the
 * tables that break them. validate pairs every table with its transfers and runs checkDbTable,
 * which calls a fixed series of predicates and adds one localized message per failed check. A
 * table with no messages counts as valid and is dropped from the result. Most predicates compare
 * the source and target projections of columns or indexes present on both sides, while the
 * position check rejects objects placed anywhere but source or target.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

/**
 * Контролирует DbSpace на соответствие ограничениям.
 *
 */
public class DbSpaceValidator implements IDbSpaceValidator {

	/*
	 * Валидные позиции объектов на дельте.
	 */
	private final ImmutableSet<DbPosition> validPositions = ImmutableSet.<DbPosition>of(
			DbPosition.TARGET,
			DbPosition.SOURCE);

	/*
	 * Невалидные позиции.
	 */
	private final ImmutableSet<DbPosition> invalidPositions = ImmutableSet.copyOf(
			Sets.difference(Sets.newHashSet(DbPosition.values()), validPositions));

	/**
	 * Scan dbSpace and generate list of tables with invalid data.
	 *
	 * @param dbSpace Analyzed DbSpace
	 *
	 * @return list of tables with validation result
	 */
	@Override
	public List<TableValidationResult> validate(IDbSpace dbSpace) {
		// An empty list means every table passed all checks.
		Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$

		return StreamSupport.stream(dbSpace.getTables())
			.map(dbTable -> checkDbTable(dbTable, dbSpace.getTransfers(dbTable)))
			.filter(validationResult -> !validationResult.isValid())
			.collect(Collectors.toList());
	}

	/**
	 * Returns true when data is modified, and only for tables present on both source and target
	 * that have at least one transfer.
	 */
	private boolean dataModified(IDbTable table, Collection<IDbTransfer> transfers) {
		/*
		 * Данные существующей таблицы считаются измененными, если она заполняется не единственным
		 * нефильтруемым внутритабличным трансфером, либо трансфер задает выражение
		 * хотя бы для одного из существующих столбцов.
		 */
		return table.presentInSource() && table.presentInTarget() && !transfers.isEmpty() && (transfers.size() != 1
				|| !Iterables.getOnlyElement(transfers).isIntraTable() || Iterables.getOnlyElement(transfers).isFiltered()
				|| !StreamSupport.stream(table.getColumns()).filter(IDbObject::presentInSource)
					.allMatch(column -> !Iterables.getOnlyElement(transfers).hasSqlExpression(column)));
	}

	/**
	 * Each "Changed" check returns true when the property differs between source and target.
	 */
	private boolean columnTypeChanged(IDbTable table) {
		// Objects.equals keeps a null SQL type on either side from throwing, and two nulls count
		// as unchanged.
		return getMigratedColumns(table)
			.anyMatch(column -> !Objects.equals(
				column.onSource().getColumnDefinition().getSqlType(),
				column.onTarget().getColumnDefinition().getSqlType()));
	}

	private boolean columnNullableChanged(IDbTable table) {
		return getMigratedColumns(table)
			.anyMatch(column -> column.onSource().getColumnDefinition().isNullable() != column.onTarget()
				.getColumnDefinition().isNullable());
	}

	private boolean columnPrimaryKeyChanged(IDbTable table) {
		return getMigratedColumns(table)
			.anyMatch(column ->
				column.onSource().getColumnDefinition().isPrimaryKey()
				!= column.onTarget().getColumnDefinition().isPrimaryKey());
	}

	private boolean columnComputedChanged(IDbTable table) {
		return getMigratedColumns(table)
			.anyMatch(column ->  column.onSource().isComputed() != column.onTarget().isComputed());
	}

	/**
	 * Columns that the migration adds or drops fall outside this stream, so none of the four
	 * column checks flags them.
	 */
	private static Stream<IDbColumn> getMigratedColumns(IDbTable table) {
		return StreamSupport.stream(table.getColumns())
			.filter(IDbObject::presentInSource)
			.filter(IDbObject::presentInTarget);
	}

	/**
	 * Each target primary-key column counts as one, so two primary-key columns, or one clustered
	 * index plus a primary key, give a count above 1.
	 */
	private boolean hasMoreThanOneClusteredKey(IDbTable table) {
		// Only the target side counts: an index is tallied when its target projection is
		// clustered, and a column when its target definition is a primary key.
		return StreamSupport.stream(table.getIndexes())
			.filter(IDbObject::presentInTarget)
			.map(IDbObject::onTarget)
			.filter(IDbIndexProjection::isClustered)
			.count()
		+ StreamSupport.stream(table.getColumns())
			.filter(IDbObject::presentInTarget)
			.map(IDbObject::onTarget)
			.map(IDbColumnProjection::getColumnDefinition).filter(ColumnDefinition::isPrimaryKey)
			.count()
		> 1;
	}

	/**
	 * Only indexes kept on both sides are compared, and their names are ignored; added or dropped
	 * indexes pass here, and indexes clustered on target are skipped.
	 */
	private boolean indexesChanged(IDbTable table) {
		return StreamSupport.stream(table.getIndexes())
			.filter(index -> index.presentInSource() && index.presentInTarget())
			.filter(index -> !index.onTarget().isClustered())
			.anyMatch(index -> !index.onSource().equalsExceptNames(index.onTarget()));
	}

	/**
	 * True when the object is present in any position other than SOURCE or TARGET.
	 */
	private boolean isInvalidPosition(IDbObject<?> dbObject) {
		return StreamSupport.stream(invalidPositions).anyMatch(dbObject::presentIn);
	}

	/**
	 * The table fails if it, or any one of its columns or indexes, sits in such a position.
	 */
	private boolean invalidPosition(IDbTable table) {
		return isInvalidPosition(table)
			|| StreamSupport.stream(table.getColumns()).anyMatch(this::isInvalidPosition)
			|| StreamSupport.stream(table.getIndexes()).anyMatch(this::isInvalidPosition);
	}

	@SuppressWarnings("nls")
	private TableValidationResult checkDbTable(IDbTable table, Collection<IDbTransfer> transfers) {
		// Messages are added in a fixed order, so the same faults give the same list.
		ImmutableList.Builder<String> builder = ImmutableList.builder();

		// Example: a table on both sides that is filled by two transfers, or by one filtered
		// intra-table transfer, is reported as modified. A single unfiltered intra-table transfer
		// that sets no SQL expression on any existing column is not.
		if (dataModified(table, transfers)) {
			builder.add(IMessagesList.Messages.data_modification_is_not_supported());
		}
		if (columnTypeChanged(table)) {
			builder.add(IMessagesList.Messages.change_column_type_is_not_supported());
		}
		if (columnNullableChanged(table)) {
			builder.add(IMessagesList.Messages.change_column_nullability_is_not_supported());
		}
		if (columnPrimaryKeyChanged(table)) {
			builder.add(IMessagesList.Messages.changed_primary_key_is_not_supported());
		}
		if (columnComputedChanged(table)) {
			builder.add(IMessagesList.Messages.changed_computable_column_is_not_supported());
		}
		if (hasMoreThanOneClusteredKey(table)) {
			builder.add(IMessagesList.Messages.table_contains_more_than_one_clustered_index());
		}
		if (indexesChanged(table)) {
			builder.add(IMessagesList.Messages.changes_indexes_is_not_supported());
		}
		if (invalidPosition(table)) {
			builder.add(IMessagesList.Messages.object_present_in_invalid_position());
		}

		ImmutableList<String> result = builder.build();
		// Validity is derived from the list: no messages means valid.
		return new TableValidationResult(result.isEmpty(), result, table);
	}
}
