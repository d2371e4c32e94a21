/*
 * Represents one table in the migration model, with columns and indexes in insertion order and a
 * flag marking temporary tables. When a source table is folded into this one, the merge appends
 * its columns and indexes. `mergeColumns` and `mergeIndexes` then fuse matched pairs, and
 * `mergeColumns` also repoints index projections at the fused column. Callers such as
 * `DbSpace.merge` must run the table merge before the column and index merges, because the source
 * columns must already be in this table's lists.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.unmodifiableList;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.List;

import java8.util.stream.StreamSupport;

public class DbTable extends DbObject<IDbTableProjection> implements IDbTable {

	private final boolean temporary;
	private List<DbColumn> columns = Lists.newArrayList();
	private List<DbIndex> indexes = Lists.newArrayList();

	public DbTable(DbPosition position, IDbTableProjection projection, boolean temporary) {
		super(position, projection);
		this.temporary = temporary;
	}

	@Override
	public List<IDbColumn> getColumns() {
		return unmodifiableList(columns);
	}

	@Override
	public List<IDbIndex> getIndexes() {
		return unmodifiableList(indexes);
	}

	@Override
	public IDbColumn addColumn(DbPosition position, IDbColumnProjection projection) {
		return addColumn(position, projection, false);
	}

	@Override
	public IDbColumn addTemporaryColumn(IDbColumnProjection projection) {
		return addColumn(DbPosition.TARGET, projection, true);
	}

	@Override
	public IDbColumn getColumn(DbPosition position, SqlIdentifier name) {
		// Guava's `getOnlyElement` throws if no column has that name at the position, or if more
		// than one does.
		return Iterators.getOnlyElement(StreamSupport.stream(getColumns())
		.filter(column -> column.projectOn(position).getName().equals(name))
		.iterator());
	}

	private IDbColumn addColumn(DbPosition position, IDbColumnProjection projection, boolean temporary) {
		DbColumn dbColumn = new DbColumn(position, projection, temporary);
		columns.add(dbColumn);
		return dbColumn;
	}

	@Override
	public void removeColumn(IDbColumn column) {
		DbColumn dbColumn = findObject(columns, column);
		columns.remove(dbColumn);
	}

	@Override
	public IDbIndex addIndex(DbPosition position, IDbIndexProjection projection) {
		DbIndex dbIndex = new DbIndex(position, projection);
		indexes.add(dbIndex);
		return dbIndex;
	}

	@Override
	public void removeIndex(IDbIndex index) {
		DbIndex dbIndex = findObject(indexes, index);
		indexes.remove(dbIndex);
	}

	@Override
	protected void internalMerge(DbObject<IDbTableProjection> sourceDbObject) {
		checkNotNull(sourceDbObject, "sourceDbObject must not be null");
		checkArgument(sourceDbObject instanceof DbTable, "sourceDbObject must be instance of DbTable");
		DbTable sourceDbTable = (DbTable) sourceDbObject;
		// Appends the absorbed table's columns and indexes after this table's own; matched pairs
		// are fused afterwards through `mergeColumns` and `mergeIndexes`.
		columns.addAll(sourceDbTable.columns);
		indexes.addAll(sourceDbTable.indexes);
	}

	public void mergeColumns(IDbColumn sourceColumn, IDbColumn targetColumn) {
		final DbColumn dbColumn = mergeDbObjects(columns, sourceColumn, targetColumn);
		for (DbIndex dbIndex: indexes) {
			for (IDbIndexProjection indexProjection : dbIndex.getProjections()) {
				// Index projections compare by identity, so only references to the exact source
				// column object are swapped for the merged column.
				indexProjection.replaceAllColumns(column -> column == sourceColumn ? dbColumn : column);
			}
		}
	}

	public void mergeIndexes(IDbIndex sourceIndex, IDbIndex targetIndex) {
		mergeDbObjects(indexes, sourceIndex, targetIndex);
	}

	@Override
	public boolean isTemporary() {
		return temporary;
	}
}
