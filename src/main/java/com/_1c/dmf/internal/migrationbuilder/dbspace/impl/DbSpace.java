/*
 * Keeps the in-memory model of a migration: source and target tables, temporary tables, row
 * transfers into target tables, controls, and per-position groups of tables. Tables are created
 * here and indexed by position and name; transfers are filed under the target table they fill, and
 * groups map each member table to one shared list. `merge` folds source tables into their target
 * counterparts, then uses `processSql` to repoint every stored SQL and source expression at the
 * surviving tables and columns, and finally re-keys the groups. `processSql` is the single pass
 * that rewrites all expressions held by tables, transfers and controls.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import static com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObject.findObject;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.unmodifiableCollection;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableSet;
import static java8.util.Maps.getOrDefault;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.migration.ResultMapping;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import java8.lang.Iterables;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class DbSpace implements IDbSpace {

	/**
	 * Insertion-ordered, so `processSql` visits tables in the order they were added; a table stays
	 * here even if a later table with the same position and name replaces it in
	 * `tableByNameIndex`.
	 */
	private LinkedHashSet<DbTable> tables = new LinkedHashSet<>();
	/**
	 * Temporary tables keyed by name alone; `getTable` falls back to it for any position.
	 */
	private Map<SqlIdentifier, IDbTable> temporaryTables = Maps.newHashMap();
	/**
	 * Rows are positions, columns are table names, and each cell holds the table last registered
	 * under that pair.
	 */
	private Table<DbPosition, SqlIdentifier, DbTable> tableByNameIndex = HashBasedTable.create();
	/**
	 * Transfers grouped by the target table they write to, in insertion order per table.
	 */
	private ListMultimap<DbTable, DbTransfer> transfers = ArrayListMultimap.create();
	private List<DbControl> controls = Lists.newArrayList();
	/**
	 * Row is a position, column is a member table, and the value is the group's list; every member
	 * of one group maps to the same list object, so replacing entries in it updates the group for
	 * all members.
	 */
	private Table<DbPosition, DbTable, List<DbTable>> tableGroups = HashBasedTable.create();

	@Override
	public Collection<IDbTable> getTables() {
		return unmodifiableSet(tables);
	}

	@Override
	public Collection<IDbTable> getTemporaryTables() {
		// Returns the map's live value view, not a wrapped copy.
		return temporaryTables.values();
	}

	@Override
	public Collection<IDbControl> getControls() {
		return unmodifiableList(controls);
	}

	@Override
	public Collection<IDbTransfer> getTransfers() {
		return unmodifiableCollection(transfers.values());
	}

	@Override
	public Collection<IDbTransfer> getTransfers(IDbTable dbTable) {
		// Resolves the caller's table to the stored `DbTable` so it matches the multimap key.
		DbTable table = findObject(tables, dbTable);
		return unmodifiableCollection(transfers.get(table));
	}

	@Override
	public Collection<IDbTable> getTableGroup(DbPosition position, IDbTable dbTable) {
		checkNotNull(dbTable, "dbTable must not be null");
		checkArgument(dbTable.presentIn(position), "dbTable \"%s\" must present in position %s", dbTable, position);
		DbTable table = findObject(tables, dbTable);
		// A table that was never grouped counts as a group of one, because `addTableGroup` never
		// stores single-table groups.
		return tableGroups.contains(position, table)
		? unmodifiableCollection(tableGroups.get(position, table))
		: ImmutableList.of(table);
	}

	@Override
	public @Nullable IDbTable getTable(DbPosition dbPosition, SqlIdentifier name) {
		// The position-specific index is tried first; temporary tables are also indexed under
		// TARGET. For a SOURCE lookup of a temporary table's name the index misses, and the
		// name-only map still returns it.
		IDbTable dbTable = tableByNameIndex.get(dbPosition, name);
		if (dbTable == null) {
			dbTable = temporaryTables.get(name);
		}
		return dbTable;
	}

	@Override
	public IDbTable addTable(DbPosition position, IDbTableProjection projection) {
		DbTable dbTable = new DbTable(position, projection, false);
		tables.add(dbTable);
		// A second table with the same position and name overwrites this index entry, while both
		// stay in `tables`.
		tableByNameIndex.put(position, projection.getName(), dbTable);
		return dbTable;
	}

	@Override
	public IDbTable addTemporaryTable(IDbTableProjection projection) {
		// Temporary tables always live on the target side and are registered in both the index and
		// the name map.
		DbTable dbTable = new DbTable(DbPosition.TARGET, projection, true);
		tables.add(dbTable);
		tableByNameIndex.put(DbPosition.TARGET, projection.getName(), dbTable);
		temporaryTables.put(projection.getName(), dbTable);
		return dbTable;
	}

	@Override
	public IDbControl addControl(boolean critical, ControlStaticInfo staticInfo, @Nullable ResultMapping resultMapping) {
		DbControl dbControl = new DbControl(critical, staticInfo, resultMapping);
		controls.add(dbControl);
		return dbControl;
	}

	@Override
	public IDbTransfer addTransfer(IDbTable targetTable) {
		DbTable dbTable = findObject(tables, targetTable);
		// The transfer keeps the caller's table object, while the multimap key is the resolved
		// stored `DbTable`.
		DbTransfer dbTransfer = new DbTransfer(targetTable);
		transfers.put(dbTable, dbTransfer);
		return dbTransfer;
	}

	@Override
	public void addTableGroup(DbPosition position, Collection<IDbTable> group) {
		// All members are checked while collecting, before anything is stored. If any table fails,
		// nothing is added to `tableGroups`.
		List<DbTable> collection =
		StreamSupport.stream(group)
		.map(dbTable -> findObject(tables, dbTable))
		.peek(dbTable -> {
			if (!dbTable.presentIn(position)) {
				throw new MigrationBuilderException(IMessagesList.Messages.table_must_be_present_in_position(dbTable, position));
			}
			// A table may belong to at most one group per position; membership is checked against
			// groups stored earlier.
			if (tableGroups.contains(position, dbTable)) {
				throw new MigrationBuilderException(IMessagesList.Messages.table_is_already_included_in_another_group(dbTable));
			}
		})
		.collect(Collectors.toList());
		// A one-table group is not stored, because `getTableGroup` already answers with a
		// singleton; an empty group stores nothing either.
		if (collection.size() != 1) {
			Iterables.forEach(collection, dbTable -> tableGroups.put(position, dbTable, collection));
		}
	}

	@Override
	public void merge(MergingMap<IDbTable, TableMergePair> mergingMap) {
		Map<IDbTable, DbTable> tableReplacementMap = Maps.newHashMap();
		Map<IDbColumn, IDbColumn> columnReplacementMap = Maps.newHashMap();
		// Each pair folds a source table into its target table; replacements are collected so all
		// SQL can be repointed after every pair is merged.
		for (TableMergePair tableMergePair : mergingMap.getMergingPairs()) {

			// A source-side table being merged must not be the target of any transfer.
			if (!getTransfers(tableMergePair.getFromSource()).isEmpty()) {
				throw new MigrationBuilderException(
				IMessagesList.Messages.for_merging_table_must_not_have_transfers(tableMergePair.getFromSource())
				);
			}

			DbTable mergedTable = DbObject.mergeDbObjects(
			tables, tableMergePair.getFromSource(), tableMergePair.getFromTarget()
			);
			tableReplacementMap.put(tableMergePair.getFromSource(), mergedTable);
			// The merged table takes over the SOURCE-side name entry from the table it absorbed.
			tableByNameIndex.put(DbPosition.SOURCE, mergedTable.onSource().getName(), mergedTable);

			for (MergePair<IDbColumn> columnsPair : tableMergePair.getColumnsMergingMap().getMergingPairs()) {
				mergedTable.mergeColumns(columnsPair.getFromSource(), columnsPair.getFromTarget());
				// Later SQL references to the source column are redirected to the target column.
				columnReplacementMap.put(columnsPair.getFromSource(), columnsPair.getFromTarget());
			}

			for (MergePair<IDbIndex> indexesPair : tableMergePair.getIndexesMergingMap().getMergingPairs()) {
				mergedTable.mergeIndexes(indexesPair.getFromSource(), indexesPair.getFromTarget());
			}

			// A target-only column that is NOT NULL and has no default gets a default: a NULL
			// constant of the column's own SQL type.
			for (IDbColumn column : mergedTable.getColumns()) {
				if (column.presentOnlyInTarget()) {
					ColumnDefinition cd = column.onTarget().getColumnDefinition();
					if (!cd.isNullable() && cd.getDefaultExpression() == null) {
						column.onTarget().setColumnDefinition(cd.withDefault(constant(cd.getSqlType(), null)));
					}
				}
			}

			// The pair's transfer becomes an intra-table update on the given table reference.
			// Columns present in the source are dropped from it, so it only assigns target-only
			// columns.
			DbTransfer dbTransfer = (DbTransfer) tableMergePair.getDbTransfer();
			dbTransfer.setIntraTable(tableMergePair.getTableReference());
			List<IDbColumn> columnToRemove =
			StreamSupport.stream(dbTransfer.getColumns())
			.filter(IDbObject::presentInSource)
			.collect(Collectors.toList());
			Iterables.forEach(columnToRemove, dbTransfer::removeColumn);
		}
		// This one rewrite pass swaps column and table references for their replacements and
		// leaves references that have none unchanged.
		processSql(new SpecialCloneSqlVisitor() {

			@Override
			protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn) {
				return new DbColumnExpression((DbTableReference) visitedTableReference,
				getOrDefault(columnReplacementMap, dbColumn, dbColumn));
			}

			@Override
			protected TableSource visitDbTableReference(DbPosition position, IDbTable dbTable) {
				return new DbTableReference(position,
				tableReplacementMap.containsKey(dbTable) ? tableReplacementMap.get(dbTable) : dbTable);
			}

		});
		// Group lists are shared by their members, so replacing entries once per list updates
		// every member's view.
		Iterables.forEach(tableGroups.values(), group -> java8.util.Lists.replaceAll(group,
		dbTable -> getOrDefault(tableReplacementMap, dbTable, dbTable)));
		// Group keys still point at the replaced tables. Each is moved to its merged table under
		// every position, keeping the same list.
		for (DbPosition position : DbPosition.values()) {
			for (IDbTable dbTable : tableReplacementMap.keySet()) {
				if (tableGroups.contains(position, dbTable)) {
					List<DbTable> group = tableGroups.get(position, dbTable);
					tableGroups.remove(position, dbTable);
					tableGroups.put(position, tableReplacementMap.get(dbTable), group);
				}
			}
		}
	}

	@Override
	public void remove(IDbTransfer dbTransfer) {
		checkNotNull(dbTransfer, "dbTransfer must not be null");
		// Matches by identity, so an equal but different transfer object is not found and the call
		// throws.
		final DbTransfer transfer =
		StreamSupport.stream(transfers.values())
		.filter(candidate -> candidate == dbTransfer)
		.findAny()
		.orElseThrow(() -> new MigrationBuilderException(IMessagesList.Messages.db_space_has_no_db_transfer(dbTransfer)));

		transfers.remove(transfer.getTargetTable(), transfer);
	}

	@Override
	public void processSql(SpecialCloneSqlVisitor sqlProcessor) {
		checkNotNull(sqlProcessor, "sqlProcessor must not be null");
		CloneSqlSourceVisitor sourceProcessor = new CloneSqlSourceVisitor(sqlProcessor);
		for (DbTable dbTable : tables) {
			for (IDbColumn dbColumn : dbTable.getColumns()) {
				for (IDbColumnProjection projection : dbColumn.getProjections()) {
					projection.setColumnDefinition(
					(ColumnDefinition) sqlProcessor.visit(projection.getColumnDefinition())
					);
				}
			}
		}
		for (DbTransfer dbTransfer : transfers.values()) {
			dbTransfer.setRowSource(
			(Source) sourceProcessor.visit(dbTransfer.getRowSource())
			);
			// Only intra-table transfers hold an update table reference.
			if (dbTransfer.isIntraTable()) {
				dbTransfer.setUpdateTableReference(
				(DbTableReference) sqlProcessor.visit(dbTransfer.getUpdateTableReference())
				);
			}
			if (dbTransfer.hasSqlRowSource()) {
				dbTransfer.setSqlRowSource(sqlProcessor.visit(dbTransfer.getSqlRowSource()));
			}
			// A filter expression is visited only when the transfer is filtered and its filter is
			// in SQL form.
			if (dbTransfer.isFiltered() && dbTransfer.hasFilterSqlExpression()) {
				dbTransfer.setFilterExpression(sqlProcessor.visit(dbTransfer.getFilterExpression()));
			}
			for (IDbColumn dbColumn : dbTransfer.getColumns()) {
				if (dbTransfer.hasSqlExpression(dbColumn)) {
					dbTransfer.setColumnSqlExpression(dbColumn,
					sqlProcessor.visit(dbTransfer.getColumnExpression(dbColumn)));
				}
				// Every transfer column has its source-side function rewritten, whether or not it
				// also has an SQL expression.
				dbTransfer.setColumnSourceExpression(dbColumn,
				(SourceExpression) sourceProcessor.visit(dbTransfer.getColumnFunction(dbColumn)));
			}
		}
		for (DbControl control : controls) {
			control.setControlSource(
			(Source) sourceProcessor.visit(control.getControlSource())
			);
		}
	}

}
