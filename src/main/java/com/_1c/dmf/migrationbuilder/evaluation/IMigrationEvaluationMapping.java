package com._1c.dmf.migrationbuilder.evaluation;

import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.sql.SqlIdentifier;

import java.util.Map;

/**
 * Maps source and target entities, columns and temporary row sources to SQL names; the same entity
 * may map to different tables as source or as target.
 */
public interface IMigrationEvaluationMapping<Entity, Attribute, Expression, ColumnIdInMapping> {
    /**
     * Возвращает имя таблицы по исходной сущности.
     */
    SqlIdentifier getTableNameForSourceEntity(Entity entity);

    /**
     * Возвращает имя таблицы по целевой сущности.
     */
    SqlIdentifier getTableNameForTargetEntity(Entity entity);

    /**
     * Вычисляет имя колонки по идентификатору колонки и имени таблицы
     *
     * @param tableName имя таблицы
     * @param columnId  идентификатор колонки
     *
     * @return имя колонки
     */
    SqlIdentifier getColumnName(SqlIdentifier tableName, ColumnIdInModel<Attribute, ColumnIdInMapping> columnId);

    /**
     * Возвращает мапинг временных таблиц по их именам
     */
    Map<String, TemporaryRowSourceMapping<Expression, ColumnIdInMapping>> getTemporaryRowSourceMappings();
}
