package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationSeparationService;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.model.ServiceKind;

import java.util.List;
import java.util.UUID;

/**
 * Two-way mapping between the entities, attributes and row sources of the changes model and the
 * tables and columns of the db space.
 */
public interface IChangesModelMapping<
        Entity,
        Attribute,
        Expression,
        RowSource,
        ColumnIdInMapping> {
    /**
     * Маппит сущность модели с таблицей БД.
     * В момент маппинга рассчитывается отображение таблицы БД на исходную и целевую таблицу.
     * Допустимо отображение сущности на {@code null}, что означает, что данная сущность недоступна в исходных данных/создается в целевых,
     * однако должно использоваться только совместно с {@link #isTemporaryRowSourceMapped(String)}
     *
     * @param position       - положение таблицы БД, представляющей сущность
     * @param entity         - сущность, для которой создается отображение
     * @param dbTable        - таблица БД, на которую отображается сущность или {@code null}
     */
    void entityMapTo(DbPosition position, Entity entity, IDbTable dbTable);

    /**
     * Маппит метаданные колонки в промежуточный БД.
     *
     * @param dbTable         - таблица БД, в которой находится колонка
     * @param dbColumn        - колонка, для которой создается отображение
     * @param columnIdInModel - метаданные, соответствующие колонке
     */
    void mapColumn(IDbTable dbTable, IDbColumn dbColumn, ColumnIdInModel<Attribute, ColumnIdInMapping> columnIdInModel);

    /**
     * Маппит источник отделения в исходной таблице.
     *
     * @param dbTable          - таблица БД, в которой находится колонка
     * @param dbColumn         - колонка, для которой создается отображение
     * @param separatorId      - идентификатор маппимого источкика отделения
     * @param columnIdInMapping - идентификатор колонки в маппинге
     */
    void mapSourceSeparator(IDbTable dbTable, IDbColumn dbColumn, UUID separatorId, ColumnIdInMapping columnIdInMapping);

    /**
     * Маппит временный источник строк в исходных данных с именем в модели изменений
     *
     * @param modelName - имя в моделе изменений
     * @param table     - таблица БД, которая будет использоваться для созданных на данный временный источник ссылок
     */
    void mapNamedSource(String modelName, IDbTable table);

    /**
     * Маппит временную таблицу к временному источнику строк.
     *
     * @param table     - таблица БД
     * @param rowSource - источник строк
     */
    void mapTableToRowSource(IDbTable table, RowSource rowSource);

    /**
     * Маппит колонку таблицы БД к выражению из источника строк.
     *
     * @param dbColumn      - колонка
     * @param expression    - выражение
     * @param columnIdInMapping - идентификатор колонки в маппинге
     */
    void mapColumnToRowSource(IDbColumn dbColumn, Expression expression, ColumnIdInMapping columnIdInMapping);

    /**
     * Gives the db table for an entity on the given side; the evaluation mapping then takes its
     * name on the source or target side.
     */
    IDbTable getTableByEntity(DbPosition position, Entity entity);

    Entity getEntityByTable(IDbTable table);

    ColumnIdInMapping getColumnIdInMapping(IDbColumn dbColumn);

    IDbColumn getColumn(IDbTable dbTable, ColumnIdInModel<Attribute, ColumnIdInMapping> columnIdInModel);

    Attribute getAttributeForColumn(IDbColumn dbColumn);

    ServiceKind getServiceKindForColumn(IDbColumn dbColumn);

    boolean isTemporaryRowSourceMapped(String modelName);

    boolean hasColumn(IDbTable dbTable, ColumnIdInModel<Attribute, ColumnIdInMapping> columnIdInModel);

    boolean isAttribute(IDbColumn dbColumn);

    boolean isServiceColumn(IDbColumn dbColumn);

    boolean isSourceSeparator(IDbColumn dbColumn);

    UUID getSourceSeparatorIdForColumn(IDbColumn dbColumn);

    List<IMigrationSeparationService.SeparatorColumnDescription<ColumnIdInMapping>> getSourceSeparationInfo(IDbTable table);

    /**
     * The result is the key of the temporary row source map, so different temporary tables need
     * different names.
     */
    String getNameForTemporaryTable(IDbTable dbTable);

    /**
     * Returns the row source bound by mapTableToRowSource.
     */
    RowSource getRowSourceForTemporaryTable(IDbTable dbTable);

    /**
     * The expression bound by mapColumnToRowSource; it is the row key in the column table of a
     * temporary row source.
     */
    Expression getSourceColumnExpression(IDbColumn dbColumn);
}
