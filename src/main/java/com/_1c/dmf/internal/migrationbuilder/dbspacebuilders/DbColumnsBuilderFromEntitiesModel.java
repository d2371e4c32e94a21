/*
 * Adds columns from the entity model to the db space at one position, source or target, and
 * records them in the migration mapping. For each entity it takes the table the mapping holds at
 * that position. It then asks modelDatabaseMapping for the column descriptions under the given
 * compatibility mode. When the mapping already knows a column id for that table, the new
 * projection is attached to the existing column. Otherwise a new column is added to the table and
 * mapped. A column id seen at one position therefore gets a second projection instead of a second
 * column.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.migrationbuilder.mapping.IModelDatabaseMapping;
import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.model.BaseEntitiesModel;
import com.google.common.base.Preconditions;

/**
 * Сформировывает в схеме БД колонки из описания моделей.
 * 
 * @param <Entity> тип описания сущности в сущностной модели
 * @param <Attribute> тип описания поля сущности
 * @param <ColumnIdInMapping> тип идентификатора колонки в маппинге миграции
 * @param <ChangesModelMapping> маппинг миграции
 */
public class DbColumnsBuilderFromEntitiesModel<Entity, Attribute, ColumnIdInMapping, ChangesModelMapping extends IChangesModelMapping<Entity, Attribute, ?, ?, ColumnIdInMapping>>
    implements IDbSpaceBuilder<ChangesModelMapping>
{
    /**
     * Side of the db space the created projections are attached to.
     */
    private final DbPosition position;
    private final BaseEntitiesModel<Entity, Attribute> entitiesModel;
    private final BaseCompatibilityMode compatibilityMode;
    private final IDbObjectFactory dbObjectFactory;
    /**
     * Supplies the column names, definitions, computed flags and ids for each entity.
     */
    private final IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> modelDatabaseMapping;

    public DbColumnsBuilderFromEntitiesModel(DbPosition position, BaseEntitiesModel<Entity, Attribute> entitiesModel,
        BaseCompatibilityMode compatibilityMode, IDbObjectFactory dbObjectFactory,
        IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> modelDatabaseMapping)
    {
        Preconditions.checkNotNull(position, "position must not be null"); //$NON-NLS-1$
        Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null"); //$NON-NLS-1$
        Preconditions.checkNotNull(compatibilityMode, "compatibilityMode must not be null"); //$NON-NLS-1$
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null"); //$NON-NLS-1$
        Preconditions.checkNotNull(modelDatabaseMapping, "modelDatabaseMapping must not be null"); //$NON-NLS-1$

        this.position = position;
        this.compatibilityMode = compatibilityMode;
        this.entitiesModel = entitiesModel;
        this.dbObjectFactory = dbObjectFactory;
        this.modelDatabaseMapping = modelDatabaseMapping;
    }

    @Override
    public void build(IDbSpace dbSpace, ChangesModelMapping mapping)
    {
        for (Entity entity : entitiesModel.getEntities())
        {
            // Relies on the mapping already holding a table for this entity at this position.
            IDbTable dbTable = mapping.getTableByEntity(position, entity);
            for (ColumnDescription<ColumnIdInModel<Attribute, ColumnIdInMapping>> columnDescription : modelDatabaseMapping
                .getColumnDescriptions(entity, compatibilityMode))
            {
                // Built before the lookup, so it is discarded when the existing column already has
                // this position.
                IDbColumnProjection columnProjection = dbObjectFactory.createDbColumn(columnDescription.getName(),
                    columnDescription.getColumnDefinition(), columnDescription.isComputed());
                // Matching is by the column id from the mapping, not by name, so a column whose
                // name differs between positions still resolves to the same IDbColumn.
                if (mapping.hasColumn(dbTable, columnDescription.getColumnId()))
                {
                    IDbColumn dbColumn = mapping.getColumn(dbTable, columnDescription.getColumnId());
                    // колонка уже может присутствовать в этой позиции
                    if (!dbColumn.presentIn(position))
                    {
                        // The first projection registered at a position is kept; later duplicates
                        // for the same id are ignored.
                        dbColumn.addProjection(position, columnProjection);
                    }
                }
                else
                {
                    IDbColumn dbColumn = dbTable.addColumn(position, columnProjection);
                    // Mapping the new column right away lets later descriptions and builders with
                    // the same id find it through hasColumn.
                    mapping.mapColumn(dbTable, dbColumn, columnDescription.getColumnId());
                }
            }
        }
    }
}
