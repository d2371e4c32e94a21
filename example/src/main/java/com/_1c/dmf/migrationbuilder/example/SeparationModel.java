/*
 * Records, per entity, at most one separator column and reports it alike for source entities,
 * target entities and temporary row sources. separate stores the separator id and its column name
 * under the VALUE column id. All three getters go through separatorsOf and ignore the changes
 * model, so a separated entity is separated on both sides. Temporary row sources are unwrapped
 * through their chain of bases until an entity or target row source supplies the entity.
 */
package com._1c.dmf.migrationbuilder.example;

import static com._1c.dmf.migrationbuilder.example.ModelDatabaseMapping.VALUE;

import com._1c.dmf.migrationbuilder.example.RowSource.EntityRows;
import com._1c.dmf.migrationbuilder.example.RowSource.TargetRows;
import com._1c.dmf.migrationbuilder.example.RowSource.TemporaryRows;
import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ISeparationModel;
import com._1c.dmf.migrationbuilder.mapping.SeparatorColumnId;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.sql.SqlIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The host's data separation: a separated entity keeps, in a column of its source table, the data
 * area each row belongs to. The same entity is separated on both sides, and a sub-query is
 * separated as the entity it reads.
 */
public final class SeparationModel implements ISeparationModel<Entity, RowSource, ChangesModel<EntitiesModel, Entity,
        Migration<Entity, Attribute, RowSource, Filter, Expression>, Control<RowSource>>, String> {

    /**
     * One entry per entity: calling separate again for the same entity replaces the earlier
     * separator.
     */
    private final Map<Entity, ColumnDescription<SeparatorColumnId<String>>> separators = new HashMap<>();

    /**
     * Separates the entity by the given separator, held in the named column of its source table.
     */
    public SeparationModel separate(Entity entity, UUID separatorId, String sourceColumn) {
        // The separator column reuses ID_DEFINITION, the same non-nullable INTEGER definition as
        // the ID column.
        separators.put(entity, new ColumnDescription<>(new SeparatorColumnId<>(VALUE, separatorId),
                SqlIdentifier.name(sourceColumn), CompatibilityMode.ID_DEFINITION));
        return this;
    }

    @Override
    public List<ColumnDescription<SeparatorColumnId<String>>> getSeparatorsForSourceEntity(Entity sourceEntity,
            ChangesModel<EntitiesModel, Entity, Migration<Entity, Attribute, RowSource, Filter, Expression>,
                    Control<RowSource>> changesModel) {
        return separatorsOf(sourceEntity);
    }

    @Override
    public List<ColumnDescription<SeparatorColumnId<String>>> getSeparatorsForTargetEntity(Entity targetEntity,
            ChangesModel<EntitiesModel, Entity, Migration<Entity, Attribute, RowSource, Filter, Expression>,
                    Control<RowSource>> changesModel) {
        // Reads the same map as the source side, so one separate call covers the entity in both
        // models.
        return separatorsOf(targetEntity);
    }

    @Override
    public List<ColumnDescription<SeparatorColumnId<String>>> getSeparatorsForTemporaryRowSource(RowSource rowSource,
            ChangesModel<EntitiesModel, Entity, Migration<Entity, Attribute, RowSource, Filter, Expression>,
                    Control<RowSource>> changesModel) {
        if (rowSource instanceof TemporaryRows) {
            return getSeparatorsForTemporaryRowSource(((TemporaryRows) rowSource).base(), changesModel);
        }
        // Any row source that is not EntityRows here is cast to TargetRows.
        return separatorsOf(rowSource instanceof EntityRows
                ? ((EntityRows) rowSource).entity()
                : ((TargetRows) rowSource).entity());
    }

    private List<ColumnDescription<SeparatorColumnId<String>>> separatorsOf(Entity entity) {
        // An unseparated entity yields an empty list rather than null, and a separated one a
        // one-element list.
        return separators.containsKey(entity) ? List.of(separators.get(entity)) : List.of();
    }
}
