/*
 * Adds database indexes to the tables of one position, using the index descriptions that the
 * model-to-database mapping gives for each entity of the entities model under a compatibility
 * mode. For each entity, build looks up the table the changes mapping already assigned to it in
 * this position, so table building must run first and the mapping must already resolve every index
 * column. Only tables present solely in this position get indexes; each index takes its name and
 * its unique and clustered flags from its description, and its columns are resolved through the
 * changes mapping before the index is attached to the table.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.migrationbuilder.mapping.IModelDatabaseMapping;
import com._1c.dmf.migrationbuilder.mapping.IndexDescription;
import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.model.BaseEntitiesModel;
import com.google.common.base.Preconditions;

public class DbIndexesBuilderFromEntities<Entity, Attribute, ColumnIdInMapping, ChangesModelMapping extends IChangesModelMapping<
		Entity, Attribute, ?, ?, ColumnIdInMapping>>
		implements IDbSpaceBuilder<ChangesModelMapping> {

	/**
	 * Position whose tables receive indexes; it is also the position passed to presentOnlyIn, so a
	 * table that also exists in the other position is skipped.
	 */
	private final DbPosition position;
	private final BaseCompatibilityMode compatibilityMode;
	private final BaseEntitiesModel<Entity, Attribute> entitiesModel;
	private final IDbObjectFactory dbObjectFactory;
	private final IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> modelDatabaseMapping;

	public DbIndexesBuilderFromEntities(DbPosition position, BaseEntitiesModel<Entity, Attribute> entitiesModel,
			BaseCompatibilityMode compatibilityMode,
			IDbObjectFactory dbObjectFactory,
			IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> modelDatabaseMapping) {
		Preconditions.checkNotNull(position, "position must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(compatibilityMode, "compatibilityMode must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(modelDatabaseMapping, "modelDatabaseMapping must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null"); //$NON-NLS-1$
		this.position = position;
		this.compatibilityMode = compatibilityMode;
		this.entitiesModel = entitiesModel;
		this.modelDatabaseMapping = modelDatabaseMapping;
		this.dbObjectFactory = dbObjectFactory;
	}


	@Override
	public void build(IDbSpace dbSpace, ChangesModelMapping mapping) {
		Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(mapping, "mapping must not be null"); //$NON-NLS-1$
		for (Entity entity : entitiesModel.getEntities()) {
			IDbTable dbTable = mapping.getTableByEntity(position, entity);
			// Only fill indexes for tables that present only in one position
			if (dbTable.presentOnlyIn(position)) {
				for (IndexDescription<Attribute, ColumnIdInMapping> indexDescription : modelDatabaseMapping
						.getIndexDescription(entity, compatibilityMode)) {
					IDbIndexProjection dbIndex = dbObjectFactory.createDbIndex(indexDescription.getName());
					dbIndex.setUnique(indexDescription.isUnique());
					dbIndex.setClustered(indexDescription.isClustered());
					// Columns are added in the order the description lists them, and each column
					// id is resolved against this table, so the table must already hold a mapped
					// column for it.
					for (ColumnIdInModel<Attribute, ColumnIdInMapping> columnIdInModel : indexDescription.getColumns()) {
						dbIndex.add(mapping.getColumn(dbTable, columnIdInModel));
					}
					// The index is attached only after its flags and all of its columns are set.
					dbTable.addIndex(position, dbIndex);
				}
			}
		}
	}

}
