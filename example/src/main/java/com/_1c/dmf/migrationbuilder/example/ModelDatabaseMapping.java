/*
 * Describes how one entities model is laid out in tables, from defaults plus overrides registered
 * through the chained calls table, column, index and primaryKey. The getters combine those
 * overrides with the model's attribute lists when called, so they reflect every override made
 * before the call. Column definitions come from the compatibility mode passed in, which the
 * getters cast to the host's CompatibilityMode. Index columns are declared by attribute name and
 * resolved to column ids only when the indexes are read.
 */
package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.migrationbuilder.mapping.IModelDatabaseMapping;
import com._1c.dmf.migrationbuilder.mapping.IndexDescription;
import com._1c.dmf.migrationbuilder.mapping.TableDescription;
import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.model.ServiceKind;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How the host stores one entities model in the database: a table per entity (named after the
 * entity unless set otherwise), the ID service column and a column per attribute (named after the
 * attribute unless set otherwise), and the indexes declared here. Column definitions follow the
 * compatibility mode asked for.
 */
public final class ModelDatabaseMapping implements IModelDatabaseMapping<Entity, Attribute, String> {

    /**
     * The only column id in the mapping: every attribute and service column has one column.
     */
    public static final String VALUE = "value";
    /**
     * The column name of the ID service column, and also the token index declarations use for it.
     */
    public static final String ID = "ID";

    /**
     * Supplies the attribute lists for both column and index descriptions.
     */
    private final EntitiesModel model;
    private final Map<Entity, TableDescription> tables = new HashMap<>();
    /**
     * Per-entity overrides of attribute column names; an attribute without one keeps its own name.
     */
    private final Map<Entity, Map<Attribute, String>> columnNames = new HashMap<>();
    private final Map<Entity, List<Index>> indexes = new HashMap<>();
    /**
     * Entities whose ID column is declared the primary key.
     */
    private final Set<Entity> primaryKeys = new HashSet<>();

    /**
     * Columns hold names as declared, so an unknown attribute name fails only when
     * getIndexDescription runs, not at declaration.
     */
    private record Index(String name, boolean unique, boolean clustered, String[] columns) {
    }

    public ModelDatabaseMapping(EntitiesModel model) {
        this.model = model;
    }

    /**
     * Replaces any earlier table override for the entity.
     */
    public ModelDatabaseMapping table(Entity entity, String name, boolean local) {
        tables.put(entity, new TableDescription(SqlIdentifier.name(name), local));
        return this;
    }

    public ModelDatabaseMapping column(Entity entity, Attribute attribute, String name) {
        columnNames.computeIfAbsent(entity, e -> new HashMap<>()).put(attribute, name);
        return this;
    }

    /**
     * Declares an index over the ID column and attributes, named by their attribute names.
     */
    public ModelDatabaseMapping index(Entity entity, String name, boolean unique, boolean clustered,
            String... columns) {
        // An entity's indexes accumulate in declaration order; declaring the same name twice adds
        // two entries.
        indexes.computeIfAbsent(entity, e -> new ArrayList<>()).add(new Index(name, unique, clustered, columns));
        return this;
    }

    /**
     * Makes the ID column of the entity's table its primary key.
     */
    public ModelDatabaseMapping primaryKey(Entity entity) {
        primaryKeys.add(entity);
        return this;
    }

    @Override
    public TableDescription getTableDescriptionForEntity(Entity entity, BaseCompatibilityMode compatibilityMode) {
        // The default description is built on each call, named after the entity with local false;
        // the compatibility mode does not affect it.
        return tables.getOrDefault(entity, new TableDescription(SqlIdentifier.name(entity.name()), false));
    }

    @Override
    public List<ColumnDescription<ColumnIdInModel<Attribute, String>>> getColumnDescriptions(Entity entity,
            BaseCompatibilityMode compatibilityMode) {
        List<ColumnDescription<ColumnIdInModel<Attribute, String>>> result = new ArrayList<>();
        ColumnDefinition id = CompatibilityMode.ID_DEFINITION;
        // The ID column always comes first, named ID; for an entity passed to primaryKey it
        // becomes non-nullable with the primary key flag and keeps the INTEGER type, otherwise the
        // shared ID_DEFINITION is used.
        result.add(new ColumnDescription<>(new ColumnIdInModel<Attribute, String>(ServiceKind.ID, VALUE),
                SqlIdentifier.name(ID), primaryKeys.contains(entity) ? new ColumnDefinition(id.getSqlType(), false, true) : id));
        // Attribute columns follow in model order, so CUSTOMER with NAME and ACTIVE gives ID,
        // NAME, ACTIVE unless names are overridden.
        for (Attribute attribute : model.getEntityAttributes(entity)) {
            result.add(new ColumnDescription<>(new ColumnIdInModel<>(attribute, VALUE),
                    SqlIdentifier.name(columnNames.getOrDefault(entity, Map.of()).getOrDefault(attribute, attribute.name())),
                    ((CompatibilityMode) compatibilityMode).definition(attribute)));
        }
        return result;
    }

    @Override
    public List<IndexDescription<Attribute, String>> getIndexDescription(Entity entity,
            BaseCompatibilityMode compatibilityMode) {
        List<IndexDescription<Attribute, String>> result = new ArrayList<>();
        for (Index index : indexes.getOrDefault(entity, List.of())) {
            IndexDescription.Builder<Attribute, String> builder = IndexDescription.<Attribute, String>builder(
                    SqlIdentifier.name(index.name())).setUnique(index.unique()).setClustered(index.clustered());
            for (String column : index.columns()) {
                // ID names the ID service column; any other name must be an attribute of the
                // entity.
                builder.add(ID.equals(column)
                        ? new ColumnIdInModel<Attribute, String>(ServiceKind.ID, VALUE)
                        : new ColumnIdInModel<>(attribute(entity, column), VALUE));
            }
            result.add(builder.build());
        }
        return result;
    }

    private Attribute attribute(Entity entity, String name) {
        // The first attribute with the name wins; when none matches, an IllegalArgumentException
        // names the entity and the attribute.
        return model.getEntityAttributes(entity).stream()
                .filter(attribute -> attribute.name().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(entity + " has no attribute " + name));
    }
}
