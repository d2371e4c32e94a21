package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.mapping.IModelDatabaseMapping;
import com._1c.dmf.migrationbuilder.mapping.TableDescription;
import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.model.BaseEntitiesModel;
import com.google.common.base.Preconditions;

/**
 * Entities model based implementation of db tables' builder. Creates an {@link IDbTable} for each entity of the
 * entities model in the given position and fills mapping.
 */
public class DbTablesBuilderFromEntitiesModel<Entity, ChangesModelMapping extends IChangesModelMapping<Entity, ?, ?, ?, ?>>
		implements IDbSpaceBuilder<ChangesModelMapping> {

	private final DbPosition position;
	private final BaseEntitiesModel<Entity, ?> entitiesModel;
	private final BaseCompatibilityMode compatibilityMode;
	private final IDbObjectFactory dbObjectFactory;
	private final IModelDatabaseMapping<Entity, ?, ?> modelDatabaseMapping;

	/**
	 * @param position position of entities we wish to map
	 * @param entitiesModel entities model
	 * @param compatibilityMode compatibility mode of entities model
	 * @param dbObjectFactory db objects factory
	 * @param modelDatabaseMapping model database mapping
	 */
	public DbTablesBuilderFromEntitiesModel(DbPosition position, BaseEntitiesModel<Entity, ?> entitiesModel,
			BaseCompatibilityMode compatibilityMode, IDbObjectFactory dbObjectFactory,
			IModelDatabaseMapping<Entity, ?, ?> modelDatabaseMapping) {
		Preconditions.checkNotNull(position, "position must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(compatibilityMode, "compatibilityMode must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(modelDatabaseMapping, "modelDatabaseMapping must not be null"); //$NON-NLS-1$
		this.position = position;
		this.entitiesModel = entitiesModel;
		this.compatibilityMode = compatibilityMode;
		this.dbObjectFactory = dbObjectFactory;
		this.modelDatabaseMapping = modelDatabaseMapping;
	}

	@Override
	public void build(IDbSpace dbSpace, ChangesModelMapping mapping) {
		Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(mapping, "mapping must not be null"); //$NON-NLS-1$
		// Each entity gets a new table, added to the db space before it is mapped, so later
		// builders that look up a table by entity find this one. An entity listed twice would get
		// a second table and a second mapping call.
		for (Entity entity : entitiesModel.getEntities()) {
			TableDescription tableDescription = modelDatabaseMapping
					.getTableDescriptionForEntity(entity, compatibilityMode);
			// The name and the local flag both come from the table description for the current
			// compatibility mode.
			IDbTable dbTable = dbSpace.addTable(position, dbObjectFactory
					.createDbTable(tableDescription.getName(), tableDescription.isLocal()));
			// This mapping is what other builders read back through getTableByEntity, so this
			// builder must run before them.
			mapping.entityMapTo(position, entity, dbTable);
		}
	}

}
