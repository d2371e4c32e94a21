package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationSeparationService;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.model.ServiceKind;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

public class ChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>
        implements IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping> {

    /**
     * One HashBiMap is created up front for every DbPosition, so get(position) never returns null.
     * A BiMap also rejects binding a table that is already bound to a different entity at the same
     * position.
     */
    private final Map<DbPosition, BiMap<Entity, IDbTable>> dbTablesByEntities = RefStreams.of(DbPosition.values())
            .collect(Collectors.toMap(Functions.identity(), position -> HashBiMap.<Entity, IDbTable>create()));
    /**
     * Shared by mapColumn, mapSourceSeparator and mapColumnToRowSource. The consistency checks in
     * the latter two are made against this map.
     */
    private final Map<IDbColumn, ColumnIdInMapping> columnIdMap = Maps.newHashMap();
    /**
     * Indexed by table and model column id. A second put for the same cell replaces the earlier
     * column.
     */
    private final Table<IDbTable, ColumnIdInModel<Attribute, ColumnIdInMapping>, IDbColumn> entityToColumnMap = HashBasedTable
            .create();
    /**
     * A column registered through mapColumn lands in this map or in columnServiceKindMap, never in
     * both, depending on isServiceColumn.
     */
    private final Map<IDbColumn, Attribute> columnToAttributeMap = Maps.newHashMap();
    private final Map<IDbColumn, ServiceKind> columnServiceKindMap = Maps.newHashMap();

    /**
     * A list multimap keeps the order of registration and allows repeated entries.
     * getSourceSeparationInfo returns separators in that order.
     */
    private final ListMultimap<IDbTable, IDbColumn> sourceSeparators = ArrayListMultimap.create();
    private final Map<IDbColumn, UUID> sourceSeparatorsMap = Maps.newHashMap();

    /**
     * Bidirectional, so a name can belong to only one table. Putting a name that is already held
     * by another table throws IllegalArgumentException.
     */
    private final BiMap<IDbTable, String> temporarySourceMap = HashBiMap.create();
    private final Map<IDbTable, RowSource> tableSourcesMap = Maps.newHashMap();
    private final Map<IDbColumn, Expression> dbColumnRowSourceMap = Maps.newHashMap();

    @Override
    public void entityMapTo(DbPosition position, Entity entity, IDbTable dbTable) {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(entity, "entity must not be null");
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        // Mapping the same entity again at the same position replaces its table.
        dbTablesByEntities.get(position).put(entity, dbTable);
    }

    @Override
    public void mapColumn(IDbTable dbTable, IDbColumn column,
            ColumnIdInModel<Attribute, ColumnIdInMapping> columnIdInModel) {
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        Preconditions.checkNotNull(column, "column must not be null");
        Preconditions.checkNotNull(columnIdInModel, "columnIdInModel must not be null");
        // Overwrites any earlier id without checking it, unlike mapSourceSeparator and
        // mapColumnToRowSource.
        columnIdMap.put(column, columnIdInModel.getColumnIdInMapping());

        entityToColumnMap.put(dbTable, columnIdInModel, column);
        // Service columns record their ServiceKind, and ordinary columns record their attribute.
        // The answers of isServiceColumn and isAttribute come from this branch.
        if (columnIdInModel.isServiceColumn()) {
            columnServiceKindMap.put(column, columnIdInModel.getServiceKind());
        } else {
            columnToAttributeMap.put(column, columnIdInModel.getAttribute());
        }
    }

    @Override
    public void mapSourceSeparator(IDbTable dbTable, IDbColumn column, UUID separatorId,
            ColumnIdInMapping columnIdInMapping) {
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        Preconditions.checkNotNull(column, "column must not be null");
        Preconditions.checkNotNull(separatorId, "separatorId must not be null");
        Preconditions.checkNotNull(columnIdInMapping, "columnKind must not be null");
        // A column may already be known, for example from mapColumn, but only with an equal id. A
        // differing id fails here before any state is changed.
        Preconditions.checkArgument(
                !columnIdMap.containsKey(column) || columnIdMap.get(column).equals(columnIdInMapping),
                "Column \"%s\" already present in mapping and has another kind %s", column, columnIdInMapping);
        columnIdMap.put(column, columnIdInMapping);
        // Registering the same column twice for a table adds a second entry, so it would be listed
        // twice.
        sourceSeparators.put(dbTable, column);
        sourceSeparatorsMap.put(column, separatorId);
    }

    @Override
    public void mapNamedSource(String name, IDbTable dbTable) {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        // Giving the same table a new name replaces the old one. Reusing a name held by a
        // different table throws from the BiMap.
        temporarySourceMap.put(dbTable, name);
    }

    @Override
    public void mapTableToRowSource(IDbTable dbTable, RowSource rowSource) {
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        Preconditions.checkNotNull(rowSource, "rowSource must not be null");
        // A table can receive a row source only once. The earlier mapping is never silently
        // replaced.
        Preconditions.checkArgument(!tableSourcesMap.containsKey(dbTable),
                "DbTable \"%s\" must not be mapped to row source", dbTable);
        tableSourcesMap.put(dbTable, rowSource);
    }

    @Override
    public void mapColumnToRowSource(IDbColumn dbColumn, Expression sourceColumnExpression,
            ColumnIdInMapping columnIdInMapping) {
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        Preconditions.checkNotNull(sourceColumnExpression, "sourceColumnExpression must not be null");
        Preconditions.checkNotNull(columnIdInMapping, "columnKind must not be null");
        // The column must be new to every column registration. Registering it here first means a
        // later mapSourceSeparator call with an equal id is still accepted.
        Preconditions.checkArgument(!columnIdMap.containsKey(dbColumn), "DbColumn \"%s\" must not be present in mapping",
                dbColumn);
        Preconditions.checkArgument(!dbColumnRowSourceMap.containsKey(dbColumn),
                "DbColumn \"%s\" must not map to row source", dbColumn);

        columnIdMap.put(dbColumn, columnIdInMapping);
        dbColumnRowSourceMap.put(dbColumn, sourceColumnExpression);
    }

    @Override
    public IDbTable getTableByEntity(DbPosition position, Entity entity) {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(entity, "entity must not be null");
        // An unmapped entity fails fast rather than yielding null.
        Preconditions.checkArgument(dbTablesByEntities.get(position).containsKey(entity),
                "Entity \"%s\" must be present in mapping", entity);
        return dbTablesByEntities.get(position).get(entity);
    }

    @Override
    public Entity getEntityByTable(IDbTable dbTable) {
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        // The lookup side is chosen from the table itself. A table that is present in the target
        // is searched only among TARGET mappings, otherwise among SOURCE ones. If the table is
        // unmapped there, null is returned.
        DbPosition position = dbTable.presentInTarget() ? DbPosition.TARGET : DbPosition.SOURCE;
        return dbTablesByEntities.get(position).inverse().get(dbTable);
    }

    @Override
    public IDbColumn getColumn(IDbTable dbTable, ColumnIdInModel<Attribute, ColumnIdInMapping> columnIdInModel) {
        Preconditions.checkNotNull(dbTable, "attribute must not be null");
        Preconditions.checkNotNull(columnIdInModel, "columnKind must not be null");
        Preconditions.checkArgument(entityToColumnMap.contains(dbTable, columnIdInModel),
                "dbTable \"%s\" does not contain column \"%s\"", dbTable, columnIdInModel);
        return entityToColumnMap.get(dbTable, columnIdInModel);
    }

    @Override
    public Attribute getAttributeForColumn(IDbColumn dbColumn) {
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        Preconditions.checkArgument(columnToAttributeMap.containsKey(dbColumn),
                "DbColumn \"%s\" does not map to attribute", dbColumn);
        return columnToAttributeMap.get(dbColumn);
    }

    @Override
    public ServiceKind getServiceKindForColumn(IDbColumn dbColumn) {
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        Preconditions.checkArgument(columnServiceKindMap.containsKey(dbColumn), "DbColumn \"%s\" is not service column",
                dbColumn);
        return columnServiceKindMap.get(dbColumn);

    }

    @Override
    public boolean isTemporaryRowSourceMapped(String rowSourceName) {
        // Looks the name up in the BiMap's values, which is backed by its inverse index.
        return temporarySourceMap.containsValue(rowSourceName);
    }

    @Override
    public boolean hasColumn(IDbTable dbTable, ColumnIdInModel<Attribute, ColumnIdInMapping> columnIdInModel) {
        Preconditions.checkNotNull(dbTable, "attribute must not be null");
        Preconditions.checkNotNull(columnIdInModel, "columnKind must not be null");
        // Non-throwing counterpart of getColumn, for callers that must test before reading.
        return entityToColumnMap.contains(dbTable, columnIdInModel);
    }

    @Override
    public boolean isAttribute(IDbColumn dbColumn) {
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        return columnToAttributeMap.containsKey(dbColumn);
    }

    @Override
    public boolean isServiceColumn(IDbColumn dbColumn) {
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        return columnServiceKindMap.containsKey(dbColumn);
    }

    @Override
    public boolean isSourceSeparator(IDbColumn dbColumn) {
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        // True only for columns registered through mapSourceSeparator.
        return sourceSeparatorsMap.containsKey(dbColumn);
    }

    @Override
    public UUID getSourceSeparatorIdForColumn(IDbColumn dbColumn) {
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        Preconditions.checkArgument(sourceSeparatorsMap.containsKey(dbColumn),
                "DbColumn \"%s\" is not source separator column", dbColumn);
        return sourceSeparatorsMap.get(dbColumn);
    }

    @Override
    public List<IMigrationSeparationService.SeparatorColumnDescription<ColumnIdInMapping>> getSourceSeparationInfo(
            IDbTable dbTable) {
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        // Yields an empty list for a table with no separators. Each description combines the
        // separator UUID, the column's mapping id and the column name. The name is taken from the
        // source projection when the column exists in the source, otherwise from the target
        // projection.
        return StreamSupport.stream(sourceSeparators.get(dbTable))
                .map(column -> new IMigrationSeparationService.SeparatorColumnDescription<>(
                        sourceSeparatorsMap.get(column), columnIdMap.get(column),
                        ((IDbColumnProjection) (column.presentInSource() ? column.onSource() : column.onTarget()))
                                .getName()))
                .collect(Collectors.toList());
    }

    @Override
    public String getNameForTemporaryTable(IDbTable dbTable) {
        Preconditions.checkNotNull(dbTable, "name must not be null");
        // Returns null for a table that was never given a name through mapNamedSource.
        return temporarySourceMap.get(dbTable);
    }

    @Override
    public RowSource getRowSourceForTemporaryTable(IDbTable temporaryTable) {
        Preconditions.checkNotNull(temporaryTable, "temporaryTable must not be null");
        Preconditions.checkArgument(tableSourcesMap.containsKey(temporaryTable),
                "DbTable \"%s\" does not map to row source", temporaryTable);
        return tableSourcesMap.get(temporaryTable);
    }

    @Override
    public Expression getSourceColumnExpression(IDbColumn dbColumn) {
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        // Only columns registered through mapColumnToRowSource carry an expression.
        Preconditions.checkArgument(dbColumnRowSourceMap.containsKey(dbColumn),
                "DbColumn \"%s\" does not map to source", dbColumn);
        return dbColumnRowSourceMap.get(dbColumn);
    }

    @Override
    public ColumnIdInMapping getColumnIdInMapping(IDbColumn column) {
        Preconditions.checkNotNull(column, "column must not be null");
        // Covers columns from every register method, since all of them write to columnIdMap.
        Preconditions.checkArgument(columnIdMap.containsKey(column), "DbColumn \"%s\" does not present in mapping",
                column);
        return columnIdMap.get(column);
    }
}
