/*
 * Sets up source separator columns in the db space. Source tables already hold their separator
 * columns, so for source entities build only finds each such column by name and records it in the
 * mapping with its separator id and mapping id. Target tables and temporary tables instead get new
 * temporary columns, one for each separator that the separation model lists for their entity or
 * temporary row source. Tables and their mapping must already exist, and this must run before
 * transfers are built, because transfer building reads the separator mapping.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ISeparationModel;
import com._1c.dmf.migrationbuilder.mapping.SeparatorColumnId;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Builds source separator columns in {@link IDbSpace} based on source separators
 */
public class SourceSeparatorColumnsBuilder<Entity, RowSource, ColumnIdInMapping, ChangesModel extends com._1c.dmf.model.changes.ChangesModel<?, Entity, ?, ?>, ChangesModelMapping extends IChangesModelMapping<Entity, ?, ?, RowSource, ColumnIdInMapping>>
		implements IDbSpaceBuilder<ChangesModelMapping> {

	private final ChangesModel changesModel;
	private final IDbObjectFactory dbObjectFactory;
	/**
	 * Supplies the separator column descriptions for each source entity, target entity or
	 * temporary row source: name, column definition, separator id and id in mapping.
	 */
	private final ISeparationModel<Entity, RowSource, ChangesModel, ColumnIdInMapping> separationModel;


	/**
	 * @param changesModel changes model
	 * @param dbObjectFactory db objects factory
	 * @param separationModel separation model
	 */
	public SourceSeparatorColumnsBuilder(ChangesModel changesModel,
			IDbObjectFactory dbObjectFactory,
			ISeparationModel<Entity, RowSource, ChangesModel, ColumnIdInMapping> separationModel) {
		Preconditions.checkNotNull(changesModel, "changesModel must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(separationModel, "separationModel must not be null"); //$NON-NLS-1$
		this.changesModel = changesModel;
		this.dbObjectFactory = dbObjectFactory;
		this.separationModel = separationModel;
	}

	@Override
	public void build(IDbSpace dbSpace, ChangesModelMapping mapping) {
		Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(mapping, "mapping must not be null"); //$NON-NLS-1$

		for (Entity entity : changesModel.getSource().getEntities()) {
			IDbTable dbTable = mapping.getTableByEntity(DbPosition.SOURCE, entity);
			for (ColumnDescription<SeparatorColumnId<ColumnIdInMapping>> separatorColumn : separationModel
					.getSeparatorsForSourceEntity(entity, changesModel)) {
				// The column is looked up by the described name in the source position, so the
				// source table must already contain it.
				mapping.mapSourceSeparator(dbTable, dbTable.getColumn(DbPosition.SOURCE, separatorColumn.getName()),
						separatorColumn.getColumnId().getSeparatorId(), separatorColumn.getColumnId().getIdInMapping());
			}
		}
		for (Entity entity : changesModel.getTarget().getEntities()) {
			addSourceSeparators(mapping.getTableByEntity(DbPosition.TARGET, entity),
					separationModel.getSeparatorsForTargetEntity(entity, changesModel), mapping);
		}

		// Temporary tables are found by scanning every table of the db space, and each one's row
		// source comes from the mapping, so temporary tables must already be mapped to row
		// sources.
		for (IDbTable dbTable : dbSpace.getTables()) {
			if (dbTable.isTemporary()) {
				addSourceSeparators(dbTable, separationModel.getSeparatorsForTemporaryRowSource(
						mapping.getRowSourceForTemporaryTable(dbTable), changesModel),
						mapping);
			}
		}
	}

	private void addSourceSeparators(IDbTable dbTable,
			List<ColumnDescription<SeparatorColumnId<ColumnIdInMapping>>> sourceSeparators,
			ChangesModelMapping mapping) {
		for (ColumnDescription<SeparatorColumnId<ColumnIdInMapping>> columnDescription : sourceSeparators) {
			// The column is named SOURCE_SEP_ followed by the separator id text with hyphens
			// removed, so id text 12ab-34cd gives SOURCE_SEP_12ab34cd. Its definition is made
			// nullable so the column accepts rows that carry no separator value.
			IDbColumn sourceSeparator = dbTable.addTemporaryColumn(dbObjectFactory.createDbColumn(
					SqlIdentifier.name("SOURCE_SEP_" + columnDescription.getColumnId().getSeparatorId().toString() //$NON-NLS-1$
							.replace("-", "")),
					columnDescription.getColumnDefinition().withNullable(true)));
			// Registering the new column in the mapping is how transfer building later recognizes
			// it as a separator and finds its id.
			mapping.mapSourceSeparator(dbTable, sourceSeparator, columnDescription.getColumnId().getSeparatorId(),
					columnDescription.getColumnId().getIdInMapping());
		}

	}

}
